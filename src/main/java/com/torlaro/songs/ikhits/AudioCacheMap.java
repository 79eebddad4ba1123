package com.torlaro.songs.ikhits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: a CacheItem for each uri, least recently used first. Past its capacity the
 * least recently used item is dropped and its file deleted. The methods are synchronized, as
 * background tasks and services read and change the map too. It is stored as JSON in the app's
 * files directory.
 */
public class AudioCacheMap {

    /**
     * Told of each file the map deletes when it drops an item.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean result);
    }

    /**
     * Placeholder for "no map"; never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: every get moves the item to the end, so the eldest is the least recently
        // used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This is called after each put, and size() already counts the new item. With
                // capacity 5, the sixth uri drops the eldest item and deletes its file.
                if (size() <= AudioCacheMap.this.capacity) return false;
                // This runs inside put, so from the synchronized methods the delete listener is
                // called with this map locked.
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(String uri, String path) {
        // Items that never got a file leave nothing to delete.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            // The listener gets false when the delete fails. When no file exists, it is not told
            // at all.
            boolean result = new File(path).delete();
            if (deleteListener != null) deleteListener.onFileDeleted(uri, path, result);
        }
    }

    /**
     * Callers hold the lock. The get moves an existing item to most recently used, while a new
     * item goes to the end and may push out the eldest.
     */
    private CacheItem obtainItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A copy, so the caller can walk it after this map's lock is released.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Adds copies of the other map's items for the uris this map does not hold.
     */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied first, so the two maps are never locked together.
        List<Map.Entry<String, CacheItem>> otherEntries = other.entries();
        synchronized (this) {
            // Items this map already holds win over the other's. The copies are added in the
            // other's order as most recently used, and they may evict items past capacity.
            for (Map.Entry<String, CacheItem> entry : otherEntries) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem source = entry.getValue();
                    // New objects, so a later change in one map does not show in the other.
                    CacheItem item = new CacheItem();
                    item.fileName = source.fileName;
                    item.flagged = source.flagged;
                    item.state = source.state;
                    item.position = source.position;
                    items.put(entry.getKey(), item);
                }
            }
        }
    }

    public synchronized boolean isCached(String uri) {
        // Only flagged items count as cached; an item with a path but no flag does not. Reading it
        // counts as a use.
        CacheItem item = items.get(uri);
        return item != null && item.flagged;
    }

    /**
     * The full path of the uri's file, "" when it has none.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String uri, String path) {
        obtainItem(uri).fileName = path;
    }

    /**
     * A path in getDirectory() named after the uri's last path segment. A name that another
     * file or item already has gets a number added; the uri's own path is kept, so downloading
     * it again replaces its file.
     */
    public synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "download";
        // getLastPathSegment is decoded, so an encoded slash could reach the name; replacing it
        // keeps the file inside the folder.
        name = name.replace('/', '_');
        String base = name;
        String extension = "";
        int dotPos = name.lastIndexOf('.');
        // The test is dotPos > 0, so a name like ".mp3" stays whole and numbers go at its end,
        // giving ".mp3-1".
        if (dotPos > 0) {
            base = name.substring(0, dotPos);
            extension = name.substring(dotPos);
        }
        // getPath takes the same lock again, which Java allows. The read also marks the uri as
        // used.
        String ownPath = getPath(uri);
        String path = new File(getDirectory(), name).getAbsolutePath();
        // The loop stops at the uri's own path even when that file exists, so a new download
        // overwrites it. Example: song.mp3 taken, then song-1.mp3, then song-2.mp3.
        for (int i = 1; !path.equals(ownPath) && (new File(path).exists() || isPathUsed(path)); i++) {
            path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathUsed(String path) {
        // Callers hold the lock. Walking values() leaves the access order unchanged.
        for (CacheItem item : items.values()) {
            if (path.equals(item.fileName)) return true;
        }
        return false;
    }

    /**
     * The folder downloads go to, in the public music directory.
     */
    public String getDirectory() {
        // This reads no map state, so it is not synchronized. The folder is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ikhits").getAbsolutePath();
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtainItem(uri).flagged = cached;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            obtainItem(uri).state = status;
        }
        // The listener is told outside the lock.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtainItem(uri).position = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            obtainItem(uri).position = progress;
        }
        // Progress and status are set under separate locks. A reader between the two sees the new
        // progress with the old state.
        setStatus(uri, status);
    }

    /**
     * The uri's item, or CacheItem.empty() when the map does not hold it.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The name of the uri's file without its folder, "" when it has none.
     */
    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? new File(item.fileName).getName() : "";
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri reads NONE without adding an item.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Reads the map saved under filename in the app's files directory. Throws
     * FileNotFoundException when there is no such file, JSONException when it is broken.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The whole file is read into memory before parsing, and try-with-resources closes the
        // stream on every path.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] bytes = new byte[8192];
            int count;
            while ((count = in.read(bytes)) != -1) buffer.write(bytes, 0, count);
        }
        // A missing "items" array or a missing key throws JSONException. An unknown state name
        // throws IllegalArgumentException from valueOf.
        JSONArray array = new JSONObject(buffer.toString("UTF-8")).getJSONArray("items");
        // The capacity is the current default, not the saved one. A file holding more items loses
        // its eldest while loading, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Items are stored least recently used first, so putting them in order restores it.
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = json.getString("fileName");
            item.flagged = json.getBoolean("flagged");
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.position = json.getInt("position");
            // A direct put locks nothing and tells no listener, as the new map is not yet shared.
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }

    /**
     * Writes the map under filename in the app's files directory.
     */
    synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Entries are written in access order, least recently used first, which load relies on.
        // Iterating does not change that order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("fileName", item.fileName);
            json.put("flagged", item.flagged);
            json.put("state", item.state.name());
            json.put("position", item.position);
            array.put(json);
        }
        String text = new JSONObject().put("items", array).toString();
        // MODE_PRIVATE truncates the file, so each save rewrites it in full.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
