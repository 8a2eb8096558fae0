package com.callera.nissasabyanfull;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task about twice a second on the main thread, from start() until stop(). The screens use
 * it to blink the current time while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting itself only after the task has run keeps one tick pending at a time, until
            // stop() removes it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking; a timer that is already running starts over, so it never runs twice.
     */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start(), not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
