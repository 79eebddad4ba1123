package com.torlaro.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Foreground IntentService that records a finished download (KEY = uri, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the active one, and answers SAVED or ERROR with the extras
 * it got.
 */
public class AudioCacheUpdater extends IntentService {

    // Apart from AudioCacheService's and AudioCacheSaver's notifications
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Any other action is ignored, and no answer is sent.
        if (!"com.melodyapps.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.KEY");
        String path = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.PATH");
        String result = "SAVED";
        try {
            // The map registered under the filename is the newest; otherwise the file is read,
            // and a missing file starts a new map.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A new map gets the default capacity and no delete listener, so any file it
                    // drops is deleted without notice.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and flag are set before the status. A status listener on a registered map then
            // sees a complete item, called on this worker thread.
            map.setPath(uri, path);
            map.setCached(uri, true);
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            // A registered map is saved too, so the file matches it. If the save fails the answer
            // is ERROR, although the map in memory has already changed.
            map.save(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.melodyapps.songs.ikhits.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so the receiver can tell which uri and file the answer is
        // about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
