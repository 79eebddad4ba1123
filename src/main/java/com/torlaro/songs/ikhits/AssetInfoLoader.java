/*
 * Reads the tags of the first asset descriptor into a TrackInfo and reports that, or the failure,
 * to the listener unless the task was cancelled; the retriever and descriptor are closed either
 * way.
 */
package com.torlaro.songs.ikhits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, which is closed afterwards.
 */
public class AssetInfoLoader extends LoaderTask<AssetFileDescriptor> {
	private final LoadLocalInfoListener listener;

	public AssetInfoLoader(LoadLocalInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... afds) {
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo trackInfo = null;
		try {
			// The offset and length select the asset within the larger file the descriptor points
			// into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			trackInfo = new TrackInfo(retriever);
		} catch (RuntimeException ex) {
			// setDataSource throws when the asset can't be read
			ex.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
		// A cancelled task tells the listener nothing; trackInfo is still null after any read
		// failure, so that case reports an error.
		if (!isCancelled()) {
			if (trackInfo != null) {
				listener.onLoadLocalInfoSuccess(null, trackInfo);
			} else {
				listener.onLoadLocalInfoError(null);
			}
		}
		return null;
	}
}
