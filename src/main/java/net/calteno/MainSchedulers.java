/*
 * Lazily builds one shared main-looper scheduler; the method is synchronized so racing first calls
 * still create only one.
 */
package net.calteno;

import android.os.Looper;

public class MainSchedulers {
    private static Scheduler main;

    /**
     * Runs work on the main looper.
     */
    public static synchronized Scheduler mainThread() {
        if (main == null) {
            main = LooperScheduler.from(Looper.getMainLooper());
        }
        return main;
    }
}
