package com.torlaro.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the phone's part that Robolectric leaves out: one live instance of each service the app
 * starts or binds, each started intent handed to its onStartCommand, media info for the player
 * and mounted storage.
 */
class Phone {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric lists bind requests among the started services: these are only bound
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    Phone() {
        // Process-wide state outlives a test's application: start each run anew
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "serviceCaches", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(new Intent("com.torlaro.songs.ikhits.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bind(Intent intent) {
        Class<? extends Service> type = serviceClass(intent);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, the started services and their worker threads until all is quiet. */
    void settle() {
        int quiet = 0;
        for (int round = 0; (round < 500) && (quiet < 3); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (!isBindIntent(intent)) {
                    service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
                }
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            busy |= (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
