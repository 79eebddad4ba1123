package com.torlaro.songs.ikhits;

/**
 * Receives the result of a StreamInfoLoader; on error the result is ShoutcastMetadata.empty().
 */
public interface LoadStreamInfoListener {
	/**
	 * Called instead of the error method only when the stream info was loaded.
	 */
	void onLoadStreamInfoSuccess(ShoutcastMetadata result);

	void onLoadStreamInfoError(ShoutcastMetadata result);
}
