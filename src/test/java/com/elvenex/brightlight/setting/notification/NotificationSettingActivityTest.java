/*
 * Tests the notification-flash settings screen. setUp installs three user apps and one system app.
 * openLoaded waits for the app list, which shows up later than setup returns. One test checks
 * which apps are listed and that the checked ones are saved when the screen goes away. Another
 * follows the listener-access dialog and the switch. A third checks that resetNotificationService
 * leaves the listener component enabled.
 */
package com.elvenex.brightlight.setting.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elvenex.BrightLight.R;

import java.util.ArrayList;
import java.util.Arrays;

import net.calteno.PackageListPrefs;
import net.calteno.TorchPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notification-flash settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {
    /**
     * The same preference key under which the monitor service test saves its chosen apps.
     */
    private static final String KEY = "NOTIFCATION_APP_PACKAGENAMES";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        install("com.whatsapp", "WhatsApp", 0);
        install("org.example.notes", "Notes", 0);
        install("org.example.clock", "Clock", 0);
        // Marked with FLAG_SYSTEM, so the list must leave it out.
        install("android.system.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM);
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Up to 20 rounds, each a 50 ms real sleep and then a looper drain, stopping once the list
     * view has an adapter. That is about one second at most, and the controller is returned even
     * if no adapter has appeared.
     */
    private static ActivityController<NotificationSettingActivity> openLoaded() throws Exception {
        ActivityController<NotificationSettingActivity> controller =
                Robolectric.buildActivity(NotificationSettingActivity.class).setup();
        for (int i = 0; i < 20 && ((ListView) controller.get().findViewById(R.id.lv_appinfo)).getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /**
     * Listener access is granted by writing the listener's flattened component name into the
     * enabled_notification_listeners secure setting.
     */
    private void grantListenerAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationMonitorService.class).flattenToString());
    }

    @Test
    public void listsUserAppsHotFirstAndSavesTheCheckedOnesOnLeaving() throws Exception {
        // Notes is saved as chosen beforehand, so its box must start checked.
        PackageListPrefs.saveList(app, new ArrayList<>(Arrays.asList("org.example.notes")), KEY);
        ActivityController<NotificationSettingActivity> controller = openLoaded();
        ListAdapter adapter = ((ListView) controller.get().findViewById(R.id.lv_appinfo)).getAdapter();
        // Header, WhatsApp, header, Clock, Notes: no system app and not this app.
        assertEquals(5, adapter.getCount());
        CheckBox whatsapp = (CheckBox) adapter.getView(1, null, null).findViewById(R.id.apps_checkbox);
        CheckBox clock = (CheckBox) adapter.getView(3, null, null).findViewById(R.id.apps_checkbox);
        CheckBox notes = (CheckBox) adapter.getView(4, null, null).findViewById(R.id.apps_checkbox);
        assertFalse(whatsapp.isChecked());
        assertTrue(notes.isChecked());

        whatsapp.setChecked(true);
        notes.setChecked(false);
        assertFalse(clock.isChecked());
        // Only a full pause, stop and destroy saves the list. After that, only WhatsApp is stored
        // and the static enabledPackages is cleared to null.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("com.whatsapp"), PackageListPrefs.loadList(app, KEY));
        assertNull(NotificationSettingActivity.enabledPackages);
    }

    @Test
    public void switchTurnsOnOnlyWithListenerAccess() throws Exception {
        NotificationSettingActivity activity = openLoaded().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's open-permission button starts the system listener settings for a result.
        dialog.findViewById(R.id.tv_popwindow_open_permission).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Without access, the switch starts a request with code 0 instead of turning on.
        activity.findViewById(R.id.iv_notification_remind_switch).performClick();
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(TorchPreferences.getBoolean(app, "NOTIFICATION_FLASH", false));

        grantListenerAccess();
        // The result is matched by its intent's action. With access now granted, the feature turns
        // on, and the next switch click turns it off.
        shadowOf(activity).receiveResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 0, null);
        assertTrue(TorchPreferences.getBoolean(app, "NOTIFICATION_FLASH", false));
        activity.findViewById(R.id.iv_notification_remind_switch).performClick();
        assertFalse(TorchPreferences.getBoolean(app, "NOTIFICATION_FLASH", true));
    }

    @Test
    public void resetNotificationServiceLeavesTheListenerEnabled() {
        PackageManager pm = app.getPackageManager();
        ComponentName listener = new ComponentName(app, NotificationMonitorService.class);
        // The listener component is disabled first, so the check shows that the reset leaves it
        // enabled.
        pm.setComponentEnabledSetting(listener, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        NotificationSettingActivity.resetNotificationService(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));
    }
}
