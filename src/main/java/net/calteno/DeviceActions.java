/*
 * Static helpers for device actions: they query and switch Wi-Fi through WifiManager, and launch
 * the still camera or the dialer by intent.
 */
package net.calteno;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;

public final class DeviceActions {
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService
                (Context.WIFI_SERVICE);
        boolean wifiEnabled = false;
        if (wifiManager != null) {
            int wifiState = wifiManager.getWifiState();
            // ENABLING counts as on, so a radio that is still starting reports true; a missing
            // WifiManager reports false.
            wifiEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState ==
                    WifiManager.WIFI_STATE_ENABLING;
        }
        return wifiEnabled;
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService
                (Context.WIFI_SERVICE);
        // Without a WifiManager the request is silently ignored.
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    public static void openStillCamera(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        context.startActivity(intent);
    }

    public static void openDialer(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // NEW_TASK lets the dialer start from a context that isn't an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
