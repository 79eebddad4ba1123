package com.torlaro.songs.ikhits;

/**
 * Receives the tags read by a LocalInfoLoader or AssetInfoLoader.
 */
public interface LoadLocalInfoListener {
	/**
	 * LocalInfoLoader passes null for itemResult and calls this on its background thread.
	 */
	void onLoadLocalInfoSuccess(AudioItem itemResult, TrackInfo trackInfo);

	/**
	 * LocalInfoLoader passes null here as well.
	 */
	void onLoadLocalInfoError(AudioItem itemResult);
}
