package com.evretec.smoke.detector.sounds;

/**
 * Wraps a task that the screen runs later; running the wrapper runs the task.
 */
public class DelayedRunnable implements Runnable {

    private final Runnable task;

    public DelayedRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
