package com.torlaro.songs.ikhits;

/**
 * Artist, album and year of one track.
 */
public class TrackMetadata {
	/**
	 * Plain public fields with no defaults, so each is null until set.
	 */
	public String artist;
	public String album;
	public String year;
}
