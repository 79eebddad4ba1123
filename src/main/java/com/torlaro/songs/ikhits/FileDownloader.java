package com.torlaro.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one download at a time, and reports through
 * local broadcasts that echo the request's extras. The CANCEL action stops the download of its
 * FROM_URI, running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.melodyapps.songs.ikhits.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.melodyapps.songs.ikhits.FileDownloader.broadcast.";
    private static final String EXTRA = "com.melodyapps.songs.ikhits.extra.";

    private LocalBroadcastManager broadcastManager;
    /**
     * Uris whose download is cancelled. Filled on the main thread in onStartCommand and read by
     * the download loop on the worker thread.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the cancel action right away, outside the queue of the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent is still queued afterwards: when the worker reaches it, every earlier
        // download of the uri has been stopped, so the uri is cleared for later downloads.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Marked here rather than in the queue, so a running download sees the mark at its
            // next buffer read.
            if (uri != null) cancelledUris.add(uri);
        }
        // Hands every intent, cancel included, to the queue of the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // The download itself was stopped in onStartCommand. Here the mark is only cleared.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) cancelledUris.remove(fromUri);
            return;
        }
        // A download queued before the cancel reaches this point while its uri is still marked, so
        // it is skipped.
        if (cancelledUris.contains(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // Set up before the connection opens, so it is ready for the cleanup in finally.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        boolean writing = false;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s without data while reading. A timeout is an IOException and
            // is reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // This connects. Any code other than 200 is reported as an error, and the file is
            // never opened.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, responseCode, fromUri));
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Compared without parameters and in lower case, so the list must hold plain
                // lowercase types such as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.download_error_mime_type, mimeType, fromUri));
                    return;
                }
            }
            // An unknown length (-1) is sent as 0, so receivers must read a total of 0 as unknown.
            long total = Math.max(0L, connection.getContentLengthLong());
            long progress = 0L;
            long lastReport = 0L;
            // Set only after the HTTP and MIME checks, so those errors never delete an existing
            // file at TO_PATH.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so the buffer read after a cancel is dropped.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most four progress reports a second
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first buffer is always reported.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        Intent progressIntent = new Intent();
                        progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                        progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", progressIntent);
                    }
                }
            }
            // Checked again because the loop ends both on break and at end of stream. A late
            // cancel still leaves done false, so the file is deleted.
            if (cancelledUris.contains(fromUri)) {
                broadcast(intent, "CANCELLED", null);
            } else {
                done = true;
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers a uri whose connection is not HTTP, where the cast
            // fails.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
            // A download that did not finish leaves no partial file behind.
            if (writing && !done) file.delete();
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(request, "ERROR", extras);
    }

    /**
     * Sends the broadcast with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY, AUTOPLAY_INTENT...) and those of the extras intent, when given.
     */
    private void broadcast(Intent request, String name, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras so receivers can match the broadcast to its request. The
        // extras intent is added after it and wins on a shared key.
        intent.putExtras(request);
        if (extras != null) intent.putExtras(extras);
        broadcastManager.sendBroadcast(intent);
    }
}
