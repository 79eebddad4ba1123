package com.torlaro.songs.ikhits;

import android.app.PendingIntent;

/**
 * Operations of the download cache, implemented by AudioCacheService.
 */
public interface AudioCacheApi {

    /**
     * Told of each status set on an item of the cache.
     */
    interface StatusListener {
        /**
         * Called on the thread that set the status and outside the map's lock, so it may run off
         * the main thread.
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    /**
     * Queues a download of fromPath into the cache. The autoplay intent is sent once the file is
     * downloaded, when doAutoplay is set. Returns false when nothing could be queued.
     */
    boolean download(String fromPath, boolean overwrite, boolean doAutoplay, PendingIntent autoplayIntent);

    /**
     * Deletes the cached file of fromPath.
     */
    boolean deleteItem(String fromPath);

    /**
     * The folder downloads are saved in.
     */
    String getCacheDirectory();
}
