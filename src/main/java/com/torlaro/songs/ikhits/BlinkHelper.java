package com.torlaro.songs.ikhits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running, to blink a view.
 * The owner starts it by posting blinkRunnable on handler and setting running.
 */
public class BlinkHelper {
    /**
     * While running is true, each run performs the action and posts itself again.
     */
    public boolean running;
    public int intervalMillis = 500;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable blinkRunnable;

    public BlinkHelper(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    // The runnable re-posts itself, so the action repeats every intervalMillis
                    // until running is false.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        // Also drops the pending post, so a start right after stop doesn't find an old post still
        // queued and end up with two chains.
        handler.removeCallbacks(blinkRunnable);
    }
}
