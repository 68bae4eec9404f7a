/*
 * Listens to posted notifications and blinks the torch from a background thread when the
 * "NOTIFICATION_FLASH" preference is on and the posting package is enabled. The enabled set comes
 * from NotificationSettingActivity.enabledPackages while that screen holds it, and otherwise from
 * the list saved under "NOTIFCATION_APP_PACKAGENAMES". blinkTorch clears flashReady and the blink
 * sets it again when it ends, so notifications that arrive during a blink are dropped, not queued.
 */
package com.elvenex.brightlight.setting.notification;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

import net.calteno.PackageListPrefs;
import net.calteno.TorchPreferences;
import net.calteno.TorchLog;
import net.calteno.TorchSwitch;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationMonitorService extends NotificationListenerService {
    /**
     * True while no blink is running; onNotificationPosted returns early while it is false.
     */
    private boolean flashReady = true;
    private TorchSwitch torchController;
    private boolean torchOn;
    public Runnable flashRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        torchController = TorchSwitch.getInstance();
        TorchLog.e("NotificationMonitorService onCreate ");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        String packageName = sbn.getPackageName();

        TorchLog.e("Notification posted " + packageName);

        if (TorchPreferences.getBoolean(this, "NOTIFICATION_FLASH", false)) {

            if (!flashReady)
                return;

            // The static list is non-null only while the settings screen has it loaded, so
            // checkbox changes take effect before they are saved. That screen's onDestroy saves
            // the list and sets the field back to null, which sends this branch to the saved copy.
            if (NotificationSettingActivity.enabledPackages != null) {
                if (packageName != null && NotificationSettingActivity.enabledPackages.contains(packageName)) {
                    blinkTorch();
                }
            } else {
                ArrayList<String> flashAppPackageNames = PackageListPrefs.loadList(this, "NOTIFCATION_APP_PACKAGENAMES");

                if (packageName != null && flashAppPackageNames.contains(packageName)) {
                    blinkTorch();
                }
            }
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    /**
     * Six toggles 300 ms apart take about 1.8 seconds. Each step inverts the current state, so an
     * even count leaves the torch as it was found: starting off, it goes on, off, on, off, on,
     * off.
     */
    public void blinkTorch() {

        flashRunnable = new Runnable() {
            @Override
            public void run() {
                TorchLog.e("turnOn()");

                // flashReady was cleared before this thread started, so no second blink runs
                // beside this one; it is set again when the blink ends.
                synchronized (this) {
                    // toggle the torch six times, 300 ms apart
                    for (int i = 0; i < 6; i++) {

                        torchOn = torchController.isTorchOn();
                        torchController.setTorch(!torchOn);

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    flashReady = true;
                }
            }
        };

        // Cleared on the calling thread before the worker starts, so a notification that arrives
        // right after already sees false.
        flashReady = false;
        new Thread(flashRunnable).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TorchLog.e("onDestroy");
    }


}
