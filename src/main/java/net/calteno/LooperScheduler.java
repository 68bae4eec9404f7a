/*
 * Wraps a Handler on the given looper, so Stream steps can post delayed work to that looper's
 * thread.
 */
package net.calteno;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on one looper's thread.
 */
public class LooperScheduler implements Scheduler {
    private final Handler handler;

    private LooperScheduler(Looper looper) {
        handler = new Handler(looper);
    }

    public static LooperScheduler from(Looper looper) {
        return new LooperScheduler(looper);
    }

    @Override
    public void schedule(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }
}
