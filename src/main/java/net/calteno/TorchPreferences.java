/*
 * Reads and writes int, long and boolean values in one private preferences file, preference_torch,
 * which is opened afresh on each call. Writes use apply(), which updates memory at once and saves
 * to disk in the background, so a get right after a put sees the new value.
 */
package net.calteno;

import android.content.Context;
import android.content.SharedPreferences;

public class TorchPreferences {

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("preference_torch", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        // apply() returns without reporting whether the disk write succeeded.
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("preference_torch", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("preference_torch", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * An absent key returns defaultValue; a key stored under another type throws
     * ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("preference_torch", Context.MODE_PRIVATE)
                .getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return context.getSharedPreferences("preference_torch", Context.MODE_PRIVATE)
                .getLong(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences("preference_torch", Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }
}
