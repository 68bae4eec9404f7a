/*
 * Tests the lock screen: the battery level and wallpaper it shows, its torch and SOS buttons, the
 * exit dialog, its shortcuts, and the door view swiped aside to dismiss it. The TestHost rule and
 * startTorchService supply the torch that the buttons drive. setUp stores wallpaper index 2 and
 * sends a sticky battery broadcast before building the activity, because the screen reads both
 * when it is created.
 */
package com.elvenex.brightlight.setting.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.TestHost;

import java.time.Duration;

import net.calteno.StrobeController;
import net.calteno.TorchPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    private final Application app = RuntimeEnvironment.getApplication();
    private LockScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.startTorchService();
        // Index 2 here is what makes the screen show R.drawable.wallpaper3, as asserted below.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("wallpaper", 2).apply();
        // Sticky, so a receiver registered later still gets this intent right away. Level 90 out
        // of scale 200 is shown as 45%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 200));
        activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The resource id that the view's background was inflated from.
     */
    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsBatteryWallpaperAndRunsTheTorchAndSosButtons() throws Exception {
        assertEquals("45%", ((TextView) activity.findViewById(R.id.tv_power)).getText().toString());
        assertEquals(R.drawable.wallpaper3, background(R.id.ll_lockmain));

        // The torch button needs a looper pass before the torch reads on and the button shows
        // wall_button_bg_on.
        activity.findViewById(R.id.btn_torch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestHost.torchOn());
        assertEquals(R.drawable.wall_button_bg_on, background(R.id.btn_torch));

        // A wall-clock pause of 310 ms between the two presses; the looper clock is not moved by
        // it.
        Thread.sleep(310);
        activity.findViewById(R.id.btn_sos).performClick();
        assertTrue(StrobeController.isSosOn());
        assertEquals(R.drawable.wall_button_bg_on, background(R.id.btn_sos));
        // After SOS is on, 300 ms of main-looper time runs, and by then the lamp must read off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(TestHost.torchOn());
    }

    @Test
    public void exitDialogClosesOnceOrAlwaysTurnsTheWallLockOff() {
        TorchPreferences.putBoolean(app, "walllock", true);
        activity.findViewById(R.id.tv_wall_exit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button closes the screen and leaves walllock true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(TorchPreferences.getBoolean(app, "walllock", false));

        LockScreenActivity other = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        other.findViewById(R.id.tv_wall_exit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        assertFalse(TorchPreferences.getBoolean(app, "walllock", true));
    }

    @Test
    public void shortcutsOpenWallpaperChoiceDialerAndCamera() {
        // The wallpaper shortcut opens WallpaperSelectActivity with the lockscreen flag set, so
        // that screen knows it was started from here.
        activity.findViewById(R.id.tv_wall_setect_paper).performClick();
        Intent wallpaper = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperSelectActivity.class.getName(), wallpaper.getComponent().getClassName());
        assertTrue(wallpaper.getBooleanExtra("lockscreen", false));

        activity.findViewById(R.id.iv_wall_call).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // The dialer and camera shortcuts start their system actions. Finishing is checked only
        // after the camera shortcut.
        activity.findViewById(R.id.iv_wall_camera).performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /**
     * One DOWN, one MOVE and one UP, all stamped with the same time, so the whole gesture takes no
     * time.
     */
    private static void swipe(PullDoorView door, int fromX, int fromY, int toX, int toY) {
        long now = SystemClock.uptimeMillis();
        door.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        door.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        door.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * 30 rounds of 20 ms looper time, 600 ms in all. computeScroll is called by hand each round,
     * because nothing draws the view here.
     */
    private static void settle(PullDoorView door) {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            door.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doorSwipedAcrossFinishesTheScreen() {
        // The door is the parent of the lock screen's main layout, so touches are sent to it
        // directly.
        PullDoorView door = (PullDoorView) activity.findViewById(R.id.ll_lockmain).getParent();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // A long swipe up from the left edge, above the bottom corner, never slid the door.
        swipe(door, 10, height - 150, 12, 10);
        settle(door);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // A swipe across almost the full width at y=200 does not finish the screen at once.
        // Finishing happens only after settle runs the door's scroll to its end.
        swipe(door, 10, 200, width - 10, 200);
        assertFalse(activity.isFinishing());
        settle(door);
        assertTrue(activity.isFinishing());
    }
}
