/*
 * Tests the home torch screen on top of TestHost's camera and a bound TorchService. Setup
 * registers the service's binder before building the activity, which then starts the service and
 * registers itself with StrobeController. Tests tap the knob and drag a finger around it, and
 * watch both the camera's torch mode and the light image. Others call refreshState and
 * turnOffTorch directly, or flip the shake switch and check the stored setting and the wake lock.
 * The last test clicks each entry and checks which screen it starts.
 */
package com.elvenex.brightlight.home.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.TestHost;
import com.elvenex.brightlight.TorchService;
import com.elvenex.brightlight.setting.callshine.CallShineSettingActivity;
import com.elvenex.brightlight.setting.callshow.InCallShowActivity;
import com.elvenex.brightlight.setting.lock.SmartLockerActivity;
import com.elvenex.brightlight.setting.notification.NotificationSettingActivity;
import com.elvenex.brightlight.view.MyPowerImage;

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
import org.robolectric.shadows.ShadowPowerManager;

/** The home torch screen. */
@RunWith(RobolectricTestRunner.class)
public class TorchActivityTest {
    /**
     * Gives each test a fresh camera and releases StrobeController afterwards, so a lit torch or a
     * running SOS pattern ends with its test.
     */
    @Rule
    public final TestHost host = new TestHost();

    private TorchService service;
    private TorchActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must come before the activity is built, so the activity's bind reaches this service.
        service = TestHost.startTorchService();
        activity = Robolectric.buildActivity(TorchActivity.class).setup().get();
        // Runs the work the activity posted while starting.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The drawable resource iv_light was last set from, used to tell the on and off images apart.
     */
    private int lightImage() {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_light)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void knobTapTogglesTheTorchAndTheLightFollows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Besides binding, the activity starts TorchService.
        assertEquals(TorchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The activity registers itself with the controller while it starts.
        assertEquals(activity, StrobeController.getInstance().getActivity());

        activity.findViewById(R.id.iv_knob).performClick();
        idle();
        assertTrue(TestHost.torchOn());
        assertEquals(R.drawable.light_on, lightImage());

        // A second tap within StrobeController's 300 ms wall-clock guard would be dropped as a
        // repeat.
        Thread.sleep(310);
        activity.findViewById(R.id.iv_knob).performClick();
        idle();
        assertFalse(TestHost.torchOn());
        assertEquals(R.drawable.light_off, lightImage());
    }

    @Test
    public void aFingerTurningTheLitKnobToSosRunsThePatternFromOff() {
        MyPowerImage knob = activity.findViewById(R.id.iv_knob);
        knob.performClick();
        idle();
        // The knob has to be lit before it can be turned.
        assertTrue(TestHost.torchOn());

        // A finger on the default screen, between MyPowerImage's 80 px centre zone and the knob's
        // edge, dragged 80 degrees clockwise through the window: the SOS sector.
        int[] at = new int[2];
        knob.getLocationInWindow(at);
        float cx = at[0] + knob.getWidth() / 2f, cy = at[1] + knob.getHeight() / 2f;
        // Halfway between the 80 px centre zone and the knob's edge; a 400 px knob, for instance,
        // gives (200 + 80) / 2 = 140 px.
        float r = (knob.getWidth() / 2f + 80) / 2;
        // Every event of the gesture shares this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        for (int deg = 0; deg <= 80; deg += 10) {
            double a = Math.toRadians(deg);
            // Screen y grows downward, so rising angles from 0 to 80 in steps of 10 sweep
            // clockwise.
            int action = deg == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(down, action, cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)));
        }
        touch(down, MotionEvent.ACTION_UP, cx + (float) (r * Math.cos(Math.toRadians(80))),
                cy + (float) (r * Math.sin(Math.toRadians(80))));
        // The knob's background shows the SOS level once the finger lifts.
        assertEquals(R.drawable.poweron_levelsos, shadowOf(knob.getBackground()).getCreatedFromResId());

        idle();
        assertTrue(TestHost.torchOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(TestHost.torchOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The SOS pattern starts lit, goes dark after 300 ms and lights again 200 ms later.
        assertTrue(TestHost.torchOn());
    }

    private void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Sent through the decor view, so the knob gets it by ordinary touch dispatch.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // Advances about one 16 ms frame between events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void turnOffTorchAndRefreshStateFollowTheController() {
        StrobeController.getInstance().toggle();
        idle();
        // refreshState reads the state from the controller, which was toggled without the screen's
        // help.
        activity.refreshState();
        assertEquals(R.drawable.light_on, lightImage());

        activity.turnOffTorch();
        assertFalse(TestHost.torchOn());
        assertFalse(StrobeController.isRunning());
        // turnOffTorch darkens the camera, stops the controller and shows the off image.
        assertEquals(R.drawable.light_off, lightImage());
    }

    @Test
    public void shakeSwitchStoresTheSettingAndTellsTheService() {
        activity.findViewById(R.id.iv_shake_switch).performClick();
        assertTrue(TorchPreferences.getBoolean(activity, "isShakeOpen", false));
        // The switch stores the setting and tells the service, which takes a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        activity.findViewById(R.id.iv_shake_switch).performClick();
        assertFalse(TorchPreferences.getBoolean(activity, "isShakeOpen", true));
        // Switching it off again stores false, and the wake lock is released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void entriesOpenTheirScreens() {
        assertEntry(R.id.tv_screen_light, ScreenBrightActivity.class);
        assertEntry(R.id.tv_call_flicker, CallShineSettingActivity.class);
        Intent callShow = assertEntry(R.id.tv_call_show, InCallShowActivity.class);
        // Call show opened from here is marked as coming from home.
        assertTrue(callShow.getBooleanExtra("call_show_from_home", false));
        assertEntry(R.id.tv_lock_screen, SmartLockerActivity.class);
        assertEntry(R.id.tv_notification_flash, NotificationSettingActivity.class);

        activity.findViewById(R.id.tv_gift).performClick();
        // The gift screen is started for a result, unlike the other entries.
        assertEquals(PresentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private Intent assertEntry(int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        // Each entry starts its screen with startActivity, which getNextStartedActivity records.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
