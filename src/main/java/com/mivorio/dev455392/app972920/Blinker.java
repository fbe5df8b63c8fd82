/*
 * Repeats a task on the main thread every 500 ms: start() schedules the first run one interval
 * later, and each run reposts itself until stop().
 */
package com.mivorio.dev455392.app972920;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second, from start() until stop().
 */
public class Blinker {
    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Clearing first stops a repeated start() from running two tick chains.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
