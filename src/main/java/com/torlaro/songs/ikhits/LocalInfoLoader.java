package com.torlaro.songs.ikhits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file given by its path or its http(s) address.
 */
public class LocalInfoLoader extends LoaderTask<String> {
	private final LoadLocalInfoListener listener;

	public LocalInfoLoader(LoadLocalInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... uris) {
		// Only the first uri is used.
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo trackInfo = null;
		try {
			// Remote files go through the form that takes headers; a plain path through the other.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			// trackInfo stays null on failure, which leads to the error callback.
			trackInfo = new TrackInfo(retriever);
		} catch (RuntimeException ex) {
			// setDataSource throws when the file can't be opened or read
			ex.printStackTrace();
		} finally {
			try {
				// Released on every path. Its IOException is ignored because the result is already
				// settled.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
		// A cancelled task calls neither listener method. The listener runs on this background
		// thread.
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
