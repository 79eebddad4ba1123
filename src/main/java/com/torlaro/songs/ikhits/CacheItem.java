package com.torlaro.songs.ikhits;

/**
 * One entry of an AudioCacheMap: where the download of a uri is stored and what is happening to
 * it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // Full path of the downloaded file, "" while none is chosen
    public String fileName = "";
    // True while the file is in the cache
    public boolean flagged;
    public CacheState state = CacheState.NONE;
    // Playback position in milliseconds
    public int position;

    /**
     * A new item with no file and state NONE, for uris the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a new item, so callers can change it without affecting any other.
        return new CacheItem();
    }
}
