/*
 * Page and event reporting hooks whose bodies are empty, so calls do nothing.
 */
package net.calteno;

import android.content.Context;

public class TorchEvents {
    public static void reportPage(Context context, String name) {
    }

    public static void reportEvent(Context context, String name) {
    }
}
