/*
 * Handles broadcasts from the notification-bar buttons for Wi-Fi, torch and strobe, acting only
 * while the "NOTIFICATION_BUTTON" preference is true (default true). A Wi-Fi click sets Wi-Fi to
 * the opposite of the state read when the broadcast arrived. Torch and strobe clicks change the
 * shared StrobeController and then refresh LockScreenActivity and, when the controller holds one,
 * its activity, so those screens show the new state.
 */
package com.elvenex.brightlight.setting.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.elvenex.brightlight.setting.lock.LockScreenActivity;

import net.calteno.TorchPreferences;
import net.calteno.StrobeController;
import net.calteno.TorchLog;
import net.calteno.DeviceActions;

public class NotificationBarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TorchLog.e("NotificationBarReceiver - intent.action = " + intent.getAction());

        StrobeController strobeController = StrobeController.getInstance();
        // Read before any branch, so a Wi-Fi click sets the opposite of the state at the moment
        // the broadcast arrived.
        boolean isWifi = DeviceActions.isWifiEnabled(context);

        if (TorchPreferences.getBoolean(context, "NOTIFICATION_BUTTON", true)) {

            // Actions are tested in order: the Wi-Fi click, the system Wi-Fi state change, then
            // the torch and sos clicks. An action that matches none of these does nothing.
            if (intent.getAction() != null && intent.getAction().equals("com.bingcoo.torch.wifi")) {
                TorchLog.e("NotificationBarReceiver - click wifi");
                // click wifi
                DeviceActions.setWifiEnabled(context, !isWifi);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                TorchLog.e("NotificationBarReceiver - wifi state changed");

                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        //wifi关闭中
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        //wifi已经关闭
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        //wifi正在打开
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        //wifi已经打开
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        //未知状态
                        break;
                }
            } else if (intent.getAction().equals("com.bingcoo.torch.torch")) {

                TorchLog.e("NotificationBarReceiver - click torch");

                // click flash light

                strobeController.toggle();
                // After toggle flips the torch, the lock screen buttons are refreshed, and the
                // controller's activity is refreshed if one is set, so both match the new torch
                // state.
                LockScreenActivity.refreshButtonStates();

                if (strobeController.getActivity() != null) {
                    strobeController.getActivity().refreshState();
                }
            } else if (intent.getAction().equals("com.bingcoo.torch.sos")) {
                TorchLog.e("NotificationBarReceiver - click sos");

                // click strobe
                strobeController.onTap();
                // onTap drives the strobe, followed by the same refresh sequence as the torch
                // branch.
                LockScreenActivity.refreshButtonStates();

                if (strobeController.getActivity() != null) {
                    strobeController.getActivity().refreshState();
                }
            }

        }
    }

}
