/*
 * Repeats a task on the main looper: each tick runs it and reposts itself 500 ms later, until stop
 * removes the pending tick.
 */
package com.mivorio.dev880560.app1029758;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second while started. */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Dropping a pending tick first stops repeated starts from running two chains.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
