/*
 * Lazily starts one shared HandlerThread and returns its Looper, so every caller posts work to the
 * same background thread; synchronized keeps two concurrent first calls from starting two threads.
 */
package net.calteno;

import android.os.HandlerThread;
import android.os.Looper;

public class OperatorLooper {
    private static HandlerThread thread;
    private static Looper looper = null;
    public static synchronized Looper getLooper() {
        if(looper == null) {
            if(thread == null) {
                thread = new HandlerThread("operator thread");
                thread.start();
            }

            looper = thread.getLooper();
        }

        return looper;
    }
}
