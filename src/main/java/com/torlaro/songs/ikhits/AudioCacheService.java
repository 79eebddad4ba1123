/*
 * Keeps a map from audio source URIs to downloaded local files and runs the background services
 * that download files and save, load or update the map's storage, reacting to their local
 * broadcasts. Requests arrive as start actions in onStartCommand or as bound calls through
 * AudioCacheApi. download queues a URI, shows a foreground notification and starts FileDownloader,
 * and FileDownloaderReceiver later updates the item's state; when pendingDownloads drops to zero
 * it saves any changes and leaves the foreground. Every status change passes through
 * statusBroadcaster, which stamps lastChangeTime, and a save is due while that is newer than
 * lastSaveTime. The static serviceCaches map hands cache objects to the saver and loader by file
 * name. onCreate must run first, since it creates localBroadcastManager and registers the
 * receivers that onDestroy removes.
 */
package com.torlaro.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide map from cache file name to cache object, shared by every instance of this
     * service and created lazily by putCache. ConcurrentHashMap accepts no null keys or values,
     * which is why putCache skips empty names and removes the entry instead of storing a null
     * cache.
     */
    private static Map<String, AudioCacheMap> serviceCaches;
    /**
     * Time of the last status change, set by statusBroadcaster and after a load; compared with
     * lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Set to saveStartTime when a save reports SAVED, not to the time it finished.
     */
    private long lastSaveTime;
    /**
     * Time the save now running was started, recorded just before the saver service is launched.
     */
    private long saveStartTime;
    /**
     * Name of the cache file whose map is active. It stays empty until activateCache runs, and
     * saves and loads fall back to it when their intent carries no name.
     */
    String currentFilename = "";
    /**
     * Name of the save now running, or empty. A second save of the same name is dropped while it
     * runs, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load now running, or empty. startLoading skips a repeat of the same name, and
     * the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFilename;
    /**
     * File to load once the running save ends. Each saver outcome checks it, and a non-empty value
     * starts that load and is then cleared.
     */
    private String pendingFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * Extra listener that statusBroadcaster calls after it has sent its own broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download has been queued or reported as downloading. The set is created lazily
     * and set back to null once it empties, so every reader checks for null first.
     */
    private Set<String> queuedUris;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of foreground requests that have not finished yet. Each download call that starts a
     * download adds one, and each finishing event for a tracked URI subtracts one. Example: two
     * downloads bring it to 2; the first DOWNLOADED leaves 1 and the notification stays; the
     * second brings it to 0, which saves pending changes and stops the foreground.
     */
    private int pendingDownloads;

    /**
     * Passed to each cache map so deletions the map performs on its own turn into a DELETED
     * broadcast, or into an ERROR broadcast carrying the failed path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean result) {
            if (result) broadcastDeleted(uri, path);
            else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the object is constructed, before onCreate. statusBroadcaster is declared further
     * down, and field initializers run in textual order, so that listener is still null here;
     * onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * 1024 is the first constructor argument of every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Builds one builder lazily and reuses it, so progress updates edit the same notification. Its
     * channel id must match the channel created in onCreate, and setOnlyAlertOnce keeps later
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one pending download and re-enters the foreground under the same id. That id
     * is the one PROGRESS updates post to, so they replace this notification rather than adding
     * another.
     */
    private void showForegroundNotification(Notification notification) {
        pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a cache under a file name, or removes the entry when cache is null. Null or empty
     * names are ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (serviceCaches == null)
                serviceCaches = new ConcurrentHashMap<>();
            if (serviceCaches != null) {
                if (cache != null) {
                    serviceCaches.put(filename, cache);
                } else {
                    serviceCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name with no entry, or before any cache has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (serviceCaches != null) {
                result = serviceCaches.get(filename);
            }
        }
        return result;
    }

    /**
     * Reads the flag that markNotFound writes under the key "notfound_" plus the name. An empty
     * name returns false without reading preferences, and a null name is not accepted because
     * length is called on it directly.
     */
    static boolean isMarkedNotFound(Context ctx, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences pref = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) result = pref.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Stores the not-found flag for a name. apply commits the change to memory at once and writes
     * it to disk in the background.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes the cache under filename in serviceCaches before starting the saver, because the
     * saver's intent carries only the name and the saver must find the object by that name.
     * saveStartTime is taken just before the start so that changes made while the save runs still
     * count as unsaved afterwards.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A save of the same name that is already running makes this call return without
            // effect; changes made meanwhile stay newer than saveStartTime and are picked up by
            // the next saveIfPending.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                intent.putExtra("com.melodyapps.songs.ikhits.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map for filename, installs a fresh empty map and starts loading the file;
     * the current map is replaced without merging. The LOADED broadcast later calls this again
     * with merge true, now finding whatever map serviceCaches holds for the name, and merges the
     * interim map into it. With a registered map, the service's listeners are attached, the
     * current map is merged in if requested, and the registered map becomes current.
     * currentFilename is set in both cases.
     */
    final void activateCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            putCache(filename, cacheMap);
            startLoading(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            // The identity check stops a map from being merged into itself when it is already
            // current.
            if (merge && cacheMap != null && newCache != cacheMap) newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Example: a save starts at t=100 and a status change follows at t=105; SAVED sets
     * lastSaveTime to 100, and 105 > 100 keeps this true, so the change is saved again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename; while that name is empty, startSaving ignores the call.
     */
    private void saveIfPending() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Returns true when the URI is already queued, when it is already cached with its file
     * present, or when a download was started. It returns false for a null or empty URI, a null
     * map, or no connection. A download is started when overwrite is set, when the URI is not
     * cached, or when its recorded file no longer exists on disk.
     */
    @Override public final boolean download(String fromPath, boolean overwrite, boolean doAutoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isQueued(fromPath)) {
            result = true;
        } else {
            if (cacheMap != null  && fromPath != null && fromPath.length() > 0) {
                if (overwrite || !cacheMap.isCached(fromPath) || !new File(cacheMap.getPath(fromPath)).exists()) {
                    // Without a connection nothing is queued and the method returns false.
                    if (ConnectionUtils.isConnected()) {
                        // The foreground notification is shown before the downloader starts, and
                        // this call also counts the download in pendingDownloads.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        cacheMap.setStatus(fromPath, CacheItem.CacheState.QUEUED);
                        // mkdirs creates any missing directories in the path and changes nothing
                        // when they already exist.
                        File dir = new File(cacheMap.getDirectory());
                        dir.mkdirs();
                        // The new path is stored in the map first because the TO_PATH extra below
                        // reads it back from the map.
                        String filePath = cacheMap.createPath(fromPath);
                        cacheMap.setPath(fromPath, filePath);

                        Intent downloaderIntent = new Intent(this, FileDownloader.class);
                        downloaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", fromPath);
                        downloaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.TO_PATH", cacheMap.getPath(fromPath));
                        downloaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY", doAutoplay);
                        // The receiver compares this name with currentFilename to tell whether the
                        // finished download belongs to the active cache or must be recorded in
                        // another file through the updater.
                        downloaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) downloaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY_INTENT", autoplayIntent);
                        // The downloader always receives OVERWRITE false; the overwrite argument
                        // only decides here whether a download is started.
                        downloaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.OVERWRITE", false);
                        ArrayList<String> badTypes = new ArrayList<>();
                        badTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.melodyapps.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                        startService(downloaderIntent);
                        // Recording the URI after starting the downloader makes later calls for
                        // the same URI return true at the isQueued check without starting a second
                        // download.
                        addToQueue(fromPath);
                        result = true;
                    }
                } else {
                    // The file is already on disk: it is marked READY and listeners are told its
                    // path, with no download and no change to pendingDownloads.
                    cacheMap.setStatus(fromPath, CacheItem.CacheState.READY);
                    String filePath = cacheMap.getPath(fromPath);
                    broadcastAlreadyInCache(fromPath, filePath);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Works only while connected and only for a cached URI, and it returns true whenever those
     * checks pass, even if the path is empty. The result of deleting the file arrives later
     * through the FileDeleteTask callback. When the file is already gone, the item is marked not
     * cached and READY at once, with no broadcast.
     */
    @Override
    public final boolean deleteItem(final String fromPath) {
        boolean isDeleting = false;
        if (cacheMap != null && fromPath != null && fromPath.length() > 0 && ConnectionUtils.isConnected() && cacheMap.isCached(fromPath)) {
            final String cachePath = cacheMap.getPath(fromPath);
            if (cachePath != null && cachePath.length() > 0) {
                if (new File(cachePath).exists()) {
                    // The callback clears the cached flag and resets the status only after a
                    // successful delete; a failed delete leaves the item cached and sends an error
                    // naming the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                cacheMap.setCached(fromPath, false);
                                cacheMap.setStatus(fromPath, CacheItem.CacheState.READY);
                                broadcastDeleted(fromPath, cachePath);
                            } else {
                                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    }).execute(cachePath);
                } else {
                    cacheMap.setCached(fromPath, false);
                    cacheMap.setStatus(fromPath, CacheItem.CacheState.READY);
                }
            }
            isDeleting = true;
        }
        return isDeleting;
    }

    /**
     * Same as a plain download request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromPath) {
        return download(fromPath, false, false, null);
    }

    /**
     * This and the accessors below forward to the current map. After onDestroy sets the map to
     * null, the writers do nothing and the readers return neutral values.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(uri, progress);
    }

    public final void setProgress(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setProgress(uri, progress, status);
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(uri, status);
    }

    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null) cacheMap.setCached(uri, cached);
    }

    /**
     * Without a map, the result is CacheItem.empty() rather than null, so callers need no null
     * check.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cacheMap != null) return cacheMap.hasItem(uri);
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) return cacheMap.isCached(uri);
        return false;
    }

    public final String getPath(String uri) {
        if (cacheMap != null) return cacheMap.getPath(uri);
        return "";
    }

    public final String getFileName(String uri) {
        if (cacheMap != null) return cacheMap.getFileName(uri);
        return "";
    }

    /**
     * Each bind hands out a new ServiceBinder wrapping this instance, through which clients call
     * the service directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager must exist before any receiver is registered, and the notification
     * channel before the first foreground notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // * create notification channel for api 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" is the one the notification builder uses. Low importance,
            // hidden on the lock screen, and no badge, lights or vibration keep the download
            // notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Installs a fresh map when there is none or the current one is the EMPTY instance, then
        // attaches statusBroadcaster, which was still null when the field initializer built the
        // first map.
        if (cacheMap == null ||cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;

        // A receiver field that is null marks a receiver not yet registered, so each receiver is
        // registered once; onDestroy unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.melodyapps.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.melodyapps.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melodyapps.songs.ikhits.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.melodyapps.songs.ikhits.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melodyapps.songs.ikhits.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.melodyapps.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melodyapps.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melodyapps.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with an empty savingFilename lets the first save of any name go ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starting with an empty loadingFilename lets the first load of any name go ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.melodyapps.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.melodyapps.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melodyapps.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * The receivers are unregistered first so no result arrives while the service shuts down.
     * saveIfPending runs next, because it needs cacheMap, which is set to null only afterwards.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfPending();

        // The map may still be registered in serviceCaches, so its listeners are detached to stop
        // it calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the platform to call onRebind when a client binds again after all
     * clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
     * started. START_NOT_STICKY means the system does not restart the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.melodyapps.songs.ikhits.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.melodyapps.songs.ikhits.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
            // An empty or missing name falls back to currentFilename; if both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.melodyapps.songs.ikhits.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // startLoading ignores an empty name and any repeat of the load already running.
            startLoading(filename);
        }
        else if (action.equals("com.melodyapps.songs.ikhits.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.melodyapps.songs.ikhits.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.melodyapps.songs.ikhits.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FROM_URI");

            deleteItem(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns an empty string when no map is active.
     */
    @Override
    public String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) result = cacheMap.getDirectory();
        return result;
    }

    /**
     * Like every broadcast from this class, this one goes through LocalBroadcastManager and
     * reaches only receivers in this process.
     */
    final void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", fromPath);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", fromPath);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", fromPath);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded map has been activated or merged, with the file name in the FILENAME
     * extra.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melodyapps.songs.ikhits.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to each active map. Every status change stamps lastChangeTime, which marks the
     * cache as unsaved, then sends STATUS_CHANGE with the enum constant's name and forwards the
     * change to statusListener.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melodyapps.songs.ikhits.extra.STATUS", status.name());
            intent.putExtra("com.melodyapps.songs.ikhits.extra.FILE", uri);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Returns false while the set is null, which is how an empty queue is represented.
     */
    final boolean isQueued(final String uri) {
        return queuedUris != null && uri != null && queuedUris.contains(uri);
    }

    /**
     * Being a set, it holds each URI once however often it is added.
     */
    private void addToQueue(final String uri) {
        if (queuedUris == null) queuedUris = new ArraySet<>();
        queuedUris.add(uri);
    }

    final void saveCache(final String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Ignores empty names and repeats of the running load; the loader receiver clears
     * loadingFilename when the load ends. Clearing a matching pendingFilename stops the end of a
     * save from starting this same load again.
     */
    final void startLoading(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melodyapps.songs.ikhits.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) pendingFilename = "";
            }
        }
    }

    /**
     * Handles the downloader's five actions. An event counts when its cache file name equals
     * currentFilename or the current map already holds the URI; other events are ignored, except
     * that a DOWNLOADED event for another cache file is passed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "list1" was current, with "list1" still current,
            // gives true; after switching to "list2" it gives false, and the event then counts
            // only if the "list2" map holds the URI.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.melodyapps.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    String filePath = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Recording the URI also makes a later download call for it return true
                    // without starting another download.
                    addToQueue(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.melodyapps.songs.ikhits.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.melodyapps.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    String filePath = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.TO_PATH");
                    cacheMap.setCached(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean doAutoplay = intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY", false);
                    // The autoplay intent is sent only after the file is marked cached and
                    // DOWNLOADED. A CanceledException, thrown when its sender has cancelled it, is
                    // ignored.
                    if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URI is removed, since isQueued would be false
                    // afterwards.
                    boolean decreasePendingDownloads = isCurrent || isQueued(uri);
                    if (queuedUris != null) {
                        queuedUris.remove(uri);
                        if (queuedUris.isEmpty()) queuedUris = null;
                    }
                    broadcastDownloaded(uri, filePath);
                    if (decreasePendingDownloads) {
                        pendingDownloads--;
                        // The count is clamped at zero; when nothing is left, pending changes are
                        // saved before stopForeground(true) removes the notification.
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the URI was also handled above through the current map. The
                // updater gets all of the downloader's extras plus the cache name, KEY and PATH,
                // and its result comes back to AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // the download belongs to another cache file: let the updater record it there
                    String dstPath = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty()
                            && uri != null && !uri.isEmpty()
                            && dstPath != null && !dstPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.melodyapps.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.melodyapps.songs.ikhits.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.melodyapps.songs.ikhits.extra.KEY", uri);
                        updaterIntent.putExtra("com.melodyapps.songs.ikhits.extra.PATH", dstPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                    }
                }
            }
            if ("com.melodyapps.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    // Missing byte counts default to 0. Both values are cast to int for the
                    // notification's progress bar, with total as its maximum.
                    long progress = intent.getLongExtra("com.melodyapps.songs.ikhits.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.melodyapps.songs.ikhits.extra.TOTAL_BYTES", 0L);
                    String dstPath = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.TO_PATH");
                    int slashPos;
                    String fileName = "";
                    if (dstPath != null) {
                        // Takes the part after the last slash, or after the last backslash when
                        // there is no slash. Example: "/files/audio/song.mp3" gives "song.mp3"; a
                        // path with neither separator is used whole.
                        slashPos = dstPath.lastIndexOf('/');
                        if (slashPos < 0) slashPos = dstPath.lastIndexOf('\\');
                        if (slashPos >= 0) fileName = dstPath.substring(slashPos+1);
                        else fileName = dstPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the foreground notification's id replaces that notification
                    // with the updated text and progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.melodyapps.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    // A cancel is counted down exactly like a finished download, but it sends no
                    // DOWNLOADED broadcast and does not mark the item cached.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    boolean decreasePendingDownloads = isCurrent || isQueued(uri);
                    if (queuedUris != null) {
                        queuedUris.remove(uri);
                        if (queuedUris.isEmpty()) queuedUris = null;
                    }
                    if (decreasePendingDownloads) {
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.melodyapps.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorDescription = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.ERROR_MESSAGE");
                    if (errorDescription != null && errorDescription.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error description is placed in the FILE extra, with no ERROR_MESSAGE
                        // extra; without a description, broadcastError sends an empty FILE
                        // instead.
                        errorIntent.putExtra("com.melodyapps.songs.ikhits.extra.FILE", errorDescription);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean decreasePendingDownloads = isCurrent || isQueued(uri);
                    if (queuedUris != null) {
                        queuedUris.remove(uri);
                        if (queuedUris.isEmpty()) queuedUris = null;
                    }
                    if (decreasePendingDownloads) {
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose name equals savingFilename, so results of an older save are
     * ignored. Each of the three outcomes clears savingFilename and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melodyapps.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the time the save started makes hasUnsavedChanges false until the
                    // next status change; changes made while it ran are saved again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melodyapps.songs.ikhits.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melodyapps.songs.ikhits.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.melodyapps.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left unchanged after a cancel, so the changes stay unsaved
                    // and the next saveIfPending tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.melodyapps.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // As with a cancel, lastSaveTime keeps its old value, so hasUnsavedChanges
                    // stays true after a failed save.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal LOADED is applied only when its file is still current. With
     * MERGE_AND_DELETE, the map loaded from another file absorbs the current map and becomes
     * current under currentFilename, and that other file is deleted, marked not found and dropped
     * from serviceCaches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.MERGE_AND_DELETE", false);
                    boolean loaded = false;
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one, then drop its file
                        if (filename != null && filename.length() > 0) {
                            // Example: with "main" current, LOADED "old" in merge mode merges the
                            // "main" map into the "old" map, stores the result under "main",
                            // deletes the "old" file and stores notfound_old as true.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap newCache = getCache(filename);
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = statusBroadcaster;
                                    if (newCache != cacheMap && cacheMap != null) newCache.merge(cacheMap);
                                    cacheMap = newCache;
                                    putCache(currentFilename, cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the file is deleted if present.
                                    File serviceFile = getFileStreamPath(filename);
                                    String serviceFilePath = serviceFile.getAbsolutePath();
                                    if (serviceFile.exists())
                                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean result) {
                                            }
                                        })).execute(serviceFilePath);
                                    // Marked not found even when no file existed to delete, so
                                    // isMarkedNotFound reports true for this name from now on.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (serviceCaches != null) serviceCaches.remove(filename);
                                    loaded = true;
                                }
                            }
                        }
                        if (loaded) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfPending writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load applies only to the file that is still current; results
                        // for any other name change nothing here.
                        if (filename.equals(currentFilename)) {
                            // Passing merge true folds entries gathered in the interim map, while
                            // the load ran, into the loaded map.
                            activateCache(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
                // In merge mode, a missing file is only recorded as not found, with no error
                // broadcast; otherwise an error is sent if it is the load now running.
                boolean mergeAndDelete = intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.melodyapps.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are ignored; other errors are reported only for the
                // load now running.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording a download in another cache file. SAVED runs the autoplay
     * intent and always sends DOWNLOADED. For a URI still queued, SAVED, CANCELLED and ERROR all
     * remove it and count down pendingDownloads with the same save and foreground handling as the
     * downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melodyapps.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a queued URI counts down pendingDownloads here, which keeps a URI that
                    // FileDownloaderReceiver already removed from being counted twice.
                    if (isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) queuedUris = null;
                        }
                        broadcastDownloaded(uri, path);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            if ("com.melodyapps.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) queuedUris = null;
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.melodyapps.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melodyapps.songs.ikhits.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) queuedUris = null;
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
