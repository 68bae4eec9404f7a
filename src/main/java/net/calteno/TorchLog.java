/*
 * Debug logging that prefixes each message with the calling class and line number, and writes it
 * to logcat under sample_torch only while enabled is true.
 */
package net.calteno;

import android.util.Log;

public class TorchLog {
    private static boolean enabled = false;

    public static void e(String msg) {
        log(msg);
    }

    public static void log(String msg) {
        StackTraceElement e = caller();
        msg = String.format("%s#%s: %s", e.getClassName(), e.getLineNumber(), msg);
        if (enabled) {
            Log.d("sample_torch", msg);
        }
    }

    // Frame of the code that called log().
    private static StackTraceElement caller() {
        return Thread.currentThread().getStackTrace()[4];
    }
}
