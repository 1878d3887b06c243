package net.mivorio.dev622020.app613952;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started: the screens blink the current
 * time with it while playback is paused.
 */
public class BlinkTimer {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    /**
     * @param tick Run on the main thread at each interval.
     */
    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, one interval from now; a running timer keeps its pace. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
