package com.torlaro.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * IntentService that reads the cache file FILENAME from the app's files directory, registers the
 * map with AudioCacheService.putCache under that name and answers LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread when the service is stopped while a load runs.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This is set before super.onDestroy, so a load still running in onHandleIntent sees it
        // and answers CANCELLED without registering its map.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent answers nothing.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Registered before LOADED is sent, so the receivers find it with getCache.
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melodyapps.songs.ikhits.extra.FILENAME", filename);
        // MERGE_AND_DELETE goes back unchanged for the receiver to act on. It is false when the
        // request did not set it.
        broadcast.putExtra("com.melodyapps.songs.ikhits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(broadcast);
    }
}
