/*
 * Lazily builds one shared scheduler over a scheduled pool of two threads named "io", so at most
 * two due tasks run at the same time.
 */
package net.calteno;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class WorkSchedulers {
    private static Scheduler io;

    /**
     * Runs work on background daemon threads, started as they are needed.
     */
    public static synchronized Scheduler io() {
        if (io == null) {
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "io");
                    // Daemon threads do not keep the JVM from exiting.
                    thread.setDaemon(true);
                    return thread;
                }
            });
            io = new Scheduler() {
                @Override
                public void schedule(Runnable task, long delayMs) {
                    // Takes the delay in ms and runs the task once.
                    executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
                }
            };
        }
        return io;
    }
}
