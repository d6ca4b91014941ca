package com.evretec.smoke.detector.sounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Wraps a task so it can be run later on the main thread; posting it again replaces the pending
 * run.
 */
public class DelayedRunnable implements Runnable {

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DelayedRunnable(Runnable task) {
        this.task = task;
    }

    public void postDelayed(long delayMillis) {
        handler.removeCallbacks(this);
        handler.postDelayed(this, delayMillis);
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
    }
}
