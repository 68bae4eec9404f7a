// Stand-in for the analytics service: page starts and ends are accepted and sent nowhere.
package net.calteno;

import android.content.Context;

public class PageTracker {
    public static void onPageStart(Context context, String page) {
    }

    public static void onPageEnd(Context context, String page) {
    }
}
