package com.torlaro.songs.ikhits;

/**
 * Receives the metadata of one track (null when there is none).
 */
public interface MetadataCallback {
	void onMetadata(TrackMetadata md);
}
