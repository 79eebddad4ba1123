package com.torlaro.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String URL = WebServer.BASE + "/music/evening.wav";
    private static final String X = "com.melodyapps.songs.ikhits.";
    private static final String[] HEARD = { "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
            "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR",
            "FileDownloader.broadcast.PROGRESS" };
    private final List<String> heard = new ArrayList<>();
    private Phone phone;
    private AudioCacheService cache;
    private ActivityController<Audio573050> activity;

    @Before
    public void setUp() {
        phone = new Phone();
        cache = phone.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : HEARD) filter.addAction(X + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // registered after the service's receivers, so it hears each broadcast once they have acted
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(X.length());
                if (action.endsWith("PROGRESS")) {
                    Notification n = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    action += " " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                heard.add(action);
            }
        }, filter);
    }

    private WebServer serve(String type) throws Exception {
        return new WebServer().put("/music/evening.wav", type, new byte[20000]);
    }

    private Intent action(String name) {
        return new Intent(X + "AudioCache.action." + name, null, phone.app, AudioCacheService.class).putExtra(X + "extra.FROM_URI", URL);
    }

    private Audio573050 open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(phone.app, Audio573050.class);
        activity = Robolectric.buildActivity(Audio573050.class, launch).setup();
        phone.settle();
        return activity.get();
    }

    private void menu(Audio573050 activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void downloadNotifiesCachesThenDeletes() throws Exception {
        try (WebServer web = serve("audio/x-wav")) {
            assertTrue(cache.download(URL));
            assertNotNull(shadowOf(cache).getLastForegroundNotification());
            phone.settle();
            File file = new File(cache.getPath(URL));
            assertTrue(file.exists() && cache.isCached(URL));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).state);
            assertEquals("FileDownloader.broadcast.PROGRESS 20000", heard.get(0));
            assertEquals("AudioCache.broadcast.DOWNLOADED", heard.get(heard.size() - 1));
            assertNull(shadowOf(cache).getLastForegroundNotification());
            heard.clear();
            phone.app.startService(action("DOWNLOAD"));
            phone.settle();
            assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), heard);
            assertNull(shadowOf(cache).getLastForegroundNotification());
            phone.app.startService(action("DELETE"));
            phone.settle();
            assertFalse(file.exists() || cache.isCached(URL));
            assertTrue(heard.contains("AudioCache.broadcast.DELETED"));
        }
    }

    @Test
    public void saveThenLoadReadsTheFileBack() {
        cache.activateCache("audio_cache.dat", false);
        cache.setCached(URL, true);
        cache.setProgress(URL, 1234);
        phone.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, phone.app, AudioCacheService.class));
        phone.settle();
        assertTrue(heard.contains("AudioCache.broadcast.SAVED"));
        cache.setProgress(URL, 5);
        phone.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, phone.app, AudioCacheService.class));
        phone.settle();
        assertTrue(heard.contains("AudioCache.broadcast.LOADED"));
        assertEquals(1234, cache.getItem(URL).position);
        assertTrue(cache.isCached(URL));
    }

    @Test
    public void activityMergesAndDeletesItsOldCacheFile() {
        cache.setProgress(URL, 777);
        phone.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, phone.app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", "Audio573050_cache.dat"));
        phone.settle();
        cache.setProgress(URL, 5);
        open();
        assertEquals(777, cache.getItem(URL).position);
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertFalse(phone.app.getFileStreamPath("Audio573050_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(phone.app, "Audio573050_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        try (WebServer web = serve("audio/x-wav")) {
            cache.activateCache("old.dat", false);
            cache.download(URL);
            cache.activateCache("audio_cache.dat", false);
            phone.settle();
            AudioCacheMap old = AudioCacheMap.load(phone.app, "old.dat");
            assertTrue(old.isCached(URL) && new File(old.getPath(URL)).exists());
            assertFalse(cache.hasItem(URL));
            assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADED"));
            assertNull(shadowOf(cache).getLastForegroundNotification());
        }
    }

    @Test
    public void contextMenuDownloadCancelDelete() throws Exception {
        try (WebServer web = serve("audio/x-wav")) {
            Audio573050 screen = open();
            menu(screen, 12, 2);
            menu(screen, 13, 2);
            phone.settle();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(URL).state);
            assertFalse(new File(cache.getPath(URL)).exists());
            menu(screen, 12, 2);
            phone.settle();
            File file = new File(cache.getPath(URL));
            assertTrue(file.exists() && cache.isCached(URL));
            menu(screen, 19, 2);
            phone.settle();
            assertFalse(file.exists() || cache.isCached(URL));
        }
    }

    @Test
    public void contextMenuDownloadAndPlay() throws Exception {
        try (WebServer web = serve("audio/x-wav")) {
            Audio573050 screen = open();
            menu(screen, 11, 2);
            phone.settle();
            AudioService player = phone.service(AudioService.class);
            assertTrue(cache.isCached(URL));
            assertTrue(player.isPlaying());
            assertEquals(URL, player.getCurrentItem().uri);
        }
    }

    @Test
    public void contextMenuPlayPauseStopReset() {
        Audio573050 screen = open();
        AudioService player = phone.service(AudioService.class);
        menu(screen, 14, 0);
        phone.settle();
        assertTrue(player.isPlaying());
        menu(screen, 16, 0);
        phone.settle();
        assertTrue(player.isPaused());
        cache.setProgress("tone_a.wav", 1500);
        menu(screen, 18, 0);
        assertEquals(0, cache.getItem("tone_a.wav").position);
        menu(screen, 17, 0);
        phone.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void cacheSyncUnflagsMissingFile() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(URL, new File(phone.app.getFilesDir(), "gone.wav").getPath());
        map.setCached(URL, true);
        AudioCacheService.putCache("audio_cache.dat", map);
        open();
        // the first connection comes before the playlist is loaded (reported): the next start syncs
        activity.pause().stop().start();
        phone.settle();
        assertFalse(cache.isCached(URL));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        String missing = WebServer.BASE + "/music/none.wav";
        try (WebServer web = serve("text/html; charset=utf-8")) {
            cache.download(URL);
            cache.download(missing);
            phone.settle();
        }
        for (String uri : new String[] { URL, missing }) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cacheFileMissingOrBrokenGivesErrors() throws Exception {
        cache.activateCache("audio_cache.dat", false);
        phone.settle();
        try (FileOutputStream out = phone.app.openFileOutput("audio_cache.dat", 0)) {
            out.write("{broken".getBytes());
        }
        phone.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, phone.app, AudioCacheService.class));
        phone.settle();
        assertEquals(List.of("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR",
                "AudioCacheLoader.broadcast.ERROR", "AudioCache.broadcast.ERROR"), heard);
    }

    @Test
    public void evictionDeletesTheEldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        File a = new File(phone.app.getFilesDir(), "a.wav");
        assertTrue(a.createNewFile());
        map.setPath("a", a.getPath());
        map.setPath("b", "");
        map.setPath("c", "");
        assertFalse(a.exists() || map.hasItem("a"));
        assertTrue(map.hasItem("b") && map.hasItem("c"));
        assertEquals(List.of("a true"), deleted);
    }
}
