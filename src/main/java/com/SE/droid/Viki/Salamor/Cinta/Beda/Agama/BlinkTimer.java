package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from {@link #start()} until
 * {@link #stop()}. The audio screens use it to blink the time label while playback is paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, PERIOD_MILLIS);
                }
            }
        };
    }

    /**
     * Starts the ticks; a timer that is already running keeps its pace.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
