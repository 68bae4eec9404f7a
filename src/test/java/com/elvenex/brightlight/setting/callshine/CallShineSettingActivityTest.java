/*
 * Tests the call flicker settings screen. On opening it shows a popup offering to turn flicker on.
 * Each setting row opens an AlertDialog whose SwitchSeekBar snaps a progress to a stored value and
 * a stored bar level. Both are written only when the dialog's confirm text is clicked, and the row
 * text then changes. choose imitates a finger by setting progress and calling onStopTrackingTouch.
 * The mode dialog also previews its speed on TestHost's camera torch.
 */
package com.elvenex.brightlight.setting.callshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.TestHost;
import com.elvenex.brightlight.view.SwitchSeekBar;

import java.time.Duration;

import net.calteno.TorchPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The call flicker settings. */
@RunWith(RobolectricTestRunner.class)
public class CallShineSettingActivityTest {
    /**
     * The camera is needed for the mode preview, and StrobeController is released after each test
     * so the preview stops.
     */
    @Rule
    public final TestHost host = new TestHost();

    private CallShineSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(CallShineSettingActivity.class).setup().get();
        // Idling lets the popup that the screen opens on start appear.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog open(int row) {
        activity.findViewById(row).performClick();
        // The row's dialog is the latest one shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Opens a setting's dialog and drags its bar to progress, as a finger would. */
    private AlertDialog choose(int row, int progress) {
        AlertDialog dialog = open(row);
        SwitchSeekBar bar = dialog.findViewById(R.id.ssb);
        bar.setProgress(progress);
        // Setting progress alone is not a finished drag; onStopTrackingTouch is where the bar
        // snaps and reports the choice.
        bar.onStopTrackingTouch(bar);
        return dialog;
    }

    @Test
    public void popupOffersToTurnOnAndTheSwitchStoresIt() {
        // The popup shown at start is the latest dialog before any row is clicked.
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.tv_popwindow_open_permission).performClick();
        assertTrue(TorchPreferences.getBoolean(activity, "isFlickerOpen", false));

        activity.findViewById(R.id.bt_close).performClick();
        // The close button stores the switch as off.
        assertFalse(TorchPreferences.getBoolean(activity, "isFlickerOpen", true));
    }

    @Test
    public void timeIsSavedOnConfirmOnly() {
        assertEquals(activity.getString(R.string.time), text(R.id.tv_ftime));
        AlertDialog dialog = choose(R.id.flicker_time, 45);
        dialog.dismiss();
        // Dismissing without confirming writes nothing, so the level still reads its default of 0.
        assertEquals(0, TorchPreferences.getInt(activity, "FLICKER_TIME_level", 0));

        dialog = choose(R.id.flicker_time, 90);
        dialog.findViewById(R.id.tv_dialog).performClick();
        assertEquals(60, TorchPreferences.getInt(activity, "flicker_time", 0));
        // Progress 90 snaps to level 100, stored as a time of 60, which the row shows as the never
        // text.
        assertEquals(100, TorchPreferences.getInt(activity, "FLICKER_TIME_level", 0));
        assertEquals(activity.getString(R.string.never_time), text(R.id.tv_ftime));
    }

    @Test
    public void okWithoutADragStoresWhatTheBarShows() {
        // A fresh screen: OK stores the defaults that the bars and texts show.
        open(R.id.flicker_time).findViewById(R.id.tv_dialog).performClick();
        // The default time is 5.
        assertEquals(5, TorchPreferences.getInt(activity, "flicker_time", 0));
        open(R.id.battery_ctrl).findViewById(R.id.tv_ctrl_dialog).performClick();
        // The default battery limit is -10.
        assertEquals(-10, TorchPreferences.getInt(activity, "battery_ctrl", 0));

        // A cancelled drag, then OK on the reopened dialog, keeps the saved choice.
        choose(R.id.flicker_time, 90).findViewById(R.id.tv_dialog).performClick();
        choose(R.id.flicker_time, 10).dismiss();
        // A cancelled drag to 10 does not stick: the reopened bar shows the saved level 100, so OK
        // stores 60 again.
        open(R.id.flicker_time).findViewById(R.id.tv_dialog).performClick();
        assertEquals(60, TorchPreferences.getInt(activity, "flicker_time", 0));
        assertEquals(activity.getString(R.string.never_time), text(R.id.tv_ftime));

        choose(R.id.flicker_mode, 10).dismiss();
        open(R.id.flicker_mode).findViewById(R.id.tv_mode_dialog).performClick();
        // A fresh mode dialog holds the default interval of 500 ms, shown as normal.
        assertEquals(500L, TorchPreferences.getLong(activity, "flicker_mode", 0));
        assertEquals(activity.getString(R.string.normal_mode), text(R.id.tv_fmode));

        choose(R.id.battery_ctrl, 90).dismiss();
        open(R.id.battery_ctrl).findViewById(R.id.tv_ctrl_dialog).performClick();
        // The battery limit likewise stays at its default after a cancelled drag to 90.
        assertEquals(-10, TorchPreferences.getInt(activity, "battery_ctrl", 0));
        assertEquals(activity.getString(R.string.ctrl), text(R.id.tv_bctrl));
    }

    @Test
    public void modePreviewsItsSpeedAndIsSavedOnConfirm() {
        AlertDialog dialog = choose(R.id.flicker_mode, 85);
        // Idling starts the preview, whose first state may be either lit or dark.
        shadowOf(Looper.getMainLooper()).idle();
        boolean first = TestHost.torchOn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Progress 85 previews a 300 ms interval, so the torch has changed 300 ms later.
        assertEquals(!first, TestHost.torchOn());

        dialog.findViewById(R.id.tv_mode_dialog).performClick();
        assertEquals(300L, TorchPreferences.getLong(activity, "flicker_mode", 0));
        // 85 snaps to level 100, stored as 300 ms and shown as fast.
        assertEquals(100, TorchPreferences.getInt(activity, "FLICKER_MODE_LEVEL", 0));
        assertEquals(activity.getString(R.string.fast_mode), text(R.id.tv_fmode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Confirming ends the preview and leaves the torch dark.
        assertFalse(TestHost.torchOn());
    }

    @Test
    public void batteryLimitHasFourStops() {
        AlertDialog dialog = choose(R.id.battery_ctrl, 60);
        dialog.findViewById(R.id.tv_ctrl_dialog).performClick();
        assertEquals(20, TorchPreferences.getInt(activity, "battery_ctrl", 0));
        // Progress 60 snaps to level 66, a 20 % limit shown with its own text.
        assertEquals(66, TorchPreferences.getInt(activity, "BATTERY_CTRL_LEVEL", 0));
        assertEquals(activity.getString(R.string.ctrl_2), text(R.id.tv_bctrl));

        dialog = choose(R.id.battery_ctrl, 10);
        dialog.findViewById(R.id.tv_ctrl_dialog).performClick();
        assertEquals(-10, TorchPreferences.getInt(activity, "battery_ctrl", 0));
        // Progress 10 snaps to level 0, which stores the limit of -10.
        assertEquals(0, TorchPreferences.getInt(activity, "BATTERY_CTRL_LEVEL", 1));
    }
}
