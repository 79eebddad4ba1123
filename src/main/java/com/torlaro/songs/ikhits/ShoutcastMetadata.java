package com.torlaro.songs.ikhits;

/**
 * Statistics of a SHOUTcast server as read from its /7.html page.
 */
public class ShoutcastMetadata {
	// Callers compare with empty() by identity, so there is only one empty instance.
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

	/**
	 * These stay 0 in the shared empty instance.
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Package-private, so StreamInfoLoader sets it. It is read through getSongTitle.
	 */
	String songTitle = "";

	public String getSongTitle() {
		return songTitle;
	}

	public static ShoutcastMetadata empty() {
		return EMPTY;
	}
}
