package com.torlaro.songs.ikhits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of the SHOUTcast server of a live stream from its /7.html page, whose
 * body holds seven comma-separated values: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and song title.
 */
public class StreamInfoLoader extends LoaderTask<String> {

	/**
	 * Receives the loaded info, or the stream's address and an error code.
	 */
	public interface Listener {
		void onInfoLoaded(ShoutcastMetadata metadata);

		void onError(String address, int errorCode);
	}

	private final LoadStreamInfoListener listener;

	public StreamInfoLoader(LoadStreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... uris) {
		ShoutcastMetadata metadata = load(uris[0]);
		// Once cancelled, the listener gets no callback at all.
		if (!isCancelled()) {
			if (metadata != null) {
				listener.onLoadStreamInfoSuccess(metadata);
			} else {
				// Failure is reported with the shared empty instance, so listeners can test for it
				// by identity.
				listener.onLoadStreamInfoError(ShoutcastMetadata.empty());
			}
		}
		return null;
	}

	// Returns null when the page can't be read or doesn't hold the seven values
	private static ShoutcastMetadata load(String uri) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(uri);
			// The stream's scheme, host and port are kept, with port -1 meaning the scheme's
			// default. Its path and query are replaced by /7.html.
			URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) url.openConnection();
			// SHOUTcast servers send the page to browsers only; other clients get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 15 s each for connecting and for reading.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				// readLine drops line breaks, so the lines are joined with no separator between
				// them.
				while ((line = reader.readLine()) != null) {
					page.append(line);
				}
			} finally {
				reader.close();
			}
			// Keep what is inside <body>, then drop any remaining tags
			String text = page.toString();
			int start = text.toLowerCase().indexOf("<body");
			if (start >= 0) {
				// If no '>' follows "<body", indexOf gives -1 and +1 gives 0, so the text is left
				// whole.
				text = text.substring(text.indexOf('>', start) + 1);
			}
			int end = text.toLowerCase().indexOf("</body>");
			if (end >= 0) {
				text = text.substring(0, end);
			}
			text = text.replaceAll("<[^>]*>", "").trim();
			// The song title is everything after the sixth comma, commas included
			String[] values = text.split(",", 7);
			// Fewer than six commas, or a page that is not the statistics, gives null.
			if (values.length < 7) {
				return null;
			}
			ShoutcastMetadata metadata = new ShoutcastMetadata();
			// A value that is not an integer throws NumberFormatException, which makes the result
			// null.
			metadata.currentListeners = Integer.parseInt(values[0].trim());
			metadata.status = Integer.parseInt(values[1].trim());
			metadata.peakListeners = Integer.parseInt(values[2].trim());
			metadata.maxListeners = Integer.parseInt(values[3].trim());
			metadata.uniqueListeners = Integer.parseInt(values[4].trim());
			metadata.bitrate = Integer.parseInt(values[5].trim());
			// For example "12,1,30,100,8,128,Artist - Song, Live" gives the title "Artist - Song,
			// Live".
			metadata.songTitle = values[6].trim();
			return metadata;
		} catch (IOException | NumberFormatException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			// Runs on the early returns too.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
