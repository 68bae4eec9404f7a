/*
 * Tests the call-show settings screen: its on/off switch, the effect gallery, and the permission
 * steps taken before the feature can turn on. open builds the activity with the
 * call_show_from_home extra and drains the main looper so that posted work has run. Each test sets
 * the three runtime permissions and the overlay permission before open, then checks ledshine_open,
 * ledshine_position and the resource the switch was drawn from.
 */
package com.elvenex.brightlight.setting.callshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.view.FullScreenVideoView;

import net.calteno.TorchPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The call-show settings. */
@RunWith(RobolectricTestRunner.class)
public class InCallShowActivityTest {
    /**
     * The permission-result test relies on this order: each 0 in its results array is
     * PackageManager.PERMISSION_GRANTED for the name at the same index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible. The idle afterwards
     * runs posted tasks, such as the dialog or the toast.
     */
    private static ActivityController<InCallShowActivity> open(boolean fromHome) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InCallShowActivity.class)
                .putExtra("call_show_from_home", fromHome);
        ActivityController<InCallShowActivity> controller =
                Robolectric.buildActivity(InCallShowActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The drawable resource id that the switch's background was inflated from, as recorded by the
     * shadow.
     */
    private static int switchIcon(Activity activity) {
        return shadowOf(activity.findViewById(R.id.led_shine_open_switch).getBackground()).getCreatedFromResId();
    }

    @Test
    public void fromHomeWithEverythingAllowedTurnsOnAtOnce() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        // Coming from home with all three permissions and overlay access granted, the feature
        // turns on as soon as the screen opens, and the switch takes the skin's icon.
        InCallShowActivity activity = open(true).get();
        assertTrue(TorchPreferences.getBoolean(app, "ledshine_open", false));
        assertEquals(net.calteno.SkinStyles.getSwitchIcon(), switchIcon(activity));

        // One click turns the feature off again and shows switch_icon_off.
        activity.findViewById(R.id.led_shine_open_switch).performClick();
        assertFalse(TorchPreferences.getBoolean(app, "ledshine_open", true));
        assertEquals(R.drawable.switch_icon_off, switchIcon(activity));
    }

    @Test
    public void pickingAnEffectStoresItAndPreviewsItsVideo() {
        TorchPreferences.putBoolean(app, "ledshine_open", true);
        InCallShowActivity activity = open(false).get();
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.id_horizontalScrollView)).getChildAt(0);
        // The gallery row has five effect items. The third one (index 2) is labelled
        // incall_led_name_5.
        assertEquals(5, row.getChildCount());
        assertEquals(activity.getString(R.string.incall_led_name_5),
                ((TextView) row.getChildAt(2).findViewById(R.id.id_index_gallery_item_text)).getText().toString());

        // Clicking the item at index 3 stores position 3, so the stored position is the child
        // index. Its preview video is call_effector7.
        row.getChildAt(3).performClick();
        assertEquals(3, TorchPreferences.getInt(app, "ledshine_position", 0));
        // The highlight moves: the first pick loses it.
        assertNull(row.getChildAt(0).getBackground());
        // The new pick gets led_shine_click_bg.
        assertEquals(R.drawable.led_shine_click_bg, shadowOf(row.getChildAt(3).getBackground()).getCreatedFromResId());
        FullScreenVideoView video = activity.findViewById(R.id.id_content);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.call_effector7));
    }

    @Test
    public void withoutTheOverlayGrantItShowsANoticeAndRechecksOnReturn() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<InCallShowActivity> controller = open(true);
        InCallShowActivity activity = controller.get();
        // The toast's text is read through the R.id.message view inside its own view.
        assertEquals(activity.getString(R.string.led_turn_on_notice),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        // Without overlay access, the screen opens the system overlay-permission page and the
        // feature stays off.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(TorchPreferences.getBoolean(app, "ledshine_open", false));

        ShadowSettings.setCanDrawOverlays(true);
        // Going through pause, stop, restart, start and resume, now with overlay access granted,
        // turns the feature on. So the check runs again when the screen returns.
        controller.pause().stop().restart().start().resume();
        assertTrue(TorchPreferences.getBoolean(app, "ledshine_open", false));
    }

    @Test
    public void dialogAsksTheSystemForThePermissionsAndTurnsOnWhenGranted() {
        ShadowSettings.setCanDrawOverlays(true);
        // Opened without the from-home flag and with no runtime permissions granted, the screen
        // shows the turn-on dialog.
        InCallShowActivity activity = open(false).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.turnOn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records a runtime-permission request as a started-for-result intent with
        // ACTION_REQUEST_PERMISSIONS. The feature stays off until the result arrives.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertFalse(TorchPreferences.getBoolean(app, "ledshine_open", false));
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0, 0, 0});
        // The answer is matched to the request by its intent. Permissions are granted first, so a
        // check on the application also passes, and the feature then turns on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        assertTrue(TorchPreferences.getBoolean(app, "ledshine_open", false));
    }
}
