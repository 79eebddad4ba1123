/*
 * Reads the four tags once, in the constructor, from a MediaMetadataRetriever that the caller has
 * already given a data source, and keeps them fixed after that.
 */
package com.torlaro.songs.ikhits;

import android.media.MediaMetadataRetriever;

/**
 * Title, artist, album and year tags of a file; a missing tag is an empty string.
 */
public class TrackInfo {
	private final String title;
	private final String artist;
	private final String album;
	private final String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * extractMetadata gives null for a tag the file lacks; trimming also turns a blank tag into an
	 * empty string.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value.trim() : "";
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
