package com.torlaro.songs.ikhits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Foreground IntentService that writes the map registered with AudioCacheService.putCache under
 * FILENAME to that file in the app's files directory, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // Not R.id.audio_download_notification: leaving the foreground here must not remove the
    // download notification of AudioCacheService.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache services' foreground work, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // The two-argument builder needs API 26. The channel id is that of AudioCacheService's
        // channel.
        return new Notification.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true removes this service's notification. Id 2 leaves the other services' notifications
        // in place.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
        // The answer stays ERROR when no map is registered under the filename, and when save
        // throws, since the exception is dropped.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
            }
        }
        Intent broadcast = new Intent("com.melodyapps.songs.ikhits.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melodyapps.songs.ikhits.extra.FILENAME", filename);
        // The answer carries the filename, which lets a receiver tell several saves apart.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
