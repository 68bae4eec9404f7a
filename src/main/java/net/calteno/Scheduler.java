package net.calteno;

/**
 * Where a Stream's work runs.
 */
public interface Scheduler {
    void schedule(Runnable task, long delayMs);
}
