/*
 * Repeats a Runnable every 500 ms on the main thread between start() and stop(); the first tick
 * comes one interval after start(), not at once.
 */
package com.melsano.wannaone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread twice a second until stopped, for the blinking time display.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The flag ends the loop even when a run was already taken off the queue before stop()
            // removed callbacks.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start while running is ignored, so at most one loop is ever posted.
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        // Removes the pending run so no tick follows stop; a later start() begins a new loop.
        handler.removeCallbacks(loop);
    }
}
