/*
 * Tests the smart-lock settings screen: the turn-on dialog and switch that control walllock, the
 * system-lock entry, and the wallpaper entry. open builds and resumes the activity, then drains
 * the main looper so that a posted dialog exists before a test looks for it. icon reads which
 * resource the switch image was created from, so that switch state can be compared with SkinStyles
 * and switch_icon_off.
 */
package com.elvenex.brightlight.setting.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.elvenex.BrightLight.R;

import net.calteno.SkinStyles;
import net.calteno.TorchPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The smart-lock settings. */
@RunWith(RobolectricTestRunner.class)
public class SmartLockerActivityTest {

    private static SmartLockerActivity open() {
        SmartLockerActivity activity = Robolectric.buildActivity(SmartLockerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int icon(SmartLockerActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_lock_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dialogAndSwitchTurnTheWallLockOnAndOff() {
        SmartLockerActivity activity = open();
        // While walllock is off, opening the screen shows the dialog. Its turnOn button sets
        // walllock and gives the switch the skin's icon.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.turnOn).performClick();
        assertTrue(TorchPreferences.getBoolean(activity, "walllock", false));
        assertEquals(SkinStyles.getSwitchIcon(), icon(activity));

        // The switch click turns walllock off and shows switch_icon_off.
        activity.findViewById(R.id.iv_lock_button).performClick();
        assertFalse(TorchPreferences.getBoolean(activity, "walllock", true));
        assertEquals(R.drawable.switch_icon_off, icon(activity));

        // Resetting the shadow first makes sure that a dialog from the first screen can't be
        // found. With walllock already true, a fresh screen shows none.
        ShadowAlertDialog.reset();
        TorchPreferences.putBoolean(activity, "walllock", true);
        open();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void systemLockOpensTheVendorScreenElseSecuritySettings() {
        SmartLockerActivity activity = open();
        // The first click starts the settings ChooseLockGeneric screen for a result.
        activity.findViewById(R.id.ll_system_lock).performClick();
        assertEquals("com.android.settings.ChooseLockGeneric",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With checkActivities on, starting an intent that no activity resolves throws. The
        // ChooseLockGeneric start now fails, and only SECURITY_SETTINGS, registered below, can be
        // launched.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent security = new Intent("android.settings.SECURITY_SETTINGS");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Security";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(security, info);
        activity.findViewById(R.id.ll_system_lock).performClick();
        assertEquals("android.settings.SECURITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void changeWallpaperOpensTheChoice() {
        SmartLockerActivity activity = open();
        activity.findViewById(R.id.ll_change_wallpaper).performClick();
        assertEquals(WallpaperSelectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
