/*
 * Exercises TorchService's reactions to system events. Ringing calls drive a flicker whose on and
 * off interval, length and battery cutoff come from TorchPreferences. Accelerometer events toggle
 * the torch once they pass a sensitivity threshold, and screen-off broadcasts open the lock
 * screen. Preferences are written before TestHost starts the service. Each event arrives as a
 * broadcast, a shadow call-state change or a shadow sensor event. The main looper's fake clock is
 * then advanced to run the service's posted work. The torch is read as the torch mode of
 * TestHost's camera "0".
 */
package com.elvenex.brightlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.elvenex.brightlight.setting.lock.LockScreenActivity;

import java.time.Duration;

import net.calteno.StrobeController;
import net.calteno.TorchPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Call flicker, shake and the lock screen's start: what TorchService does once the home screen started it. */
@RunWith(RobolectricTestRunner.class)
public class TorchServiceTest {
    /**
     * Installs the camera before each test and releases StrobeController after it, so a flicker
     * left running cannot carry into the next test.
     */
    @Rule
    public final TestHost host = new TestHost();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every main-looper task due within ms of fake time, which is the clock the flicker
     * timings are checked against.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void battery(int level, int scale) {
        // The battery percentage is level over scale, e.g. 40 and 200 give 20 %.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
        // A zero advance delivers the broadcast to the service's receiver.
        advance(0);
    }

    private void callState(int state) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow telephony manager tells its registered listeners about the new state, with
        // the given number.
        shadowOf(tm).setCallState(state, "5550100");
        advance(0);
    }

    /**
     * Flicker on for 5 seconds at a 300 ms interval, kept dark when the battery is below
     * batteryCtrl percent.
     */
    private void flickerSettings(int batteryCtrl) {
        TorchPreferences.putBoolean(app, "isFlickerOpen", true);
        TorchPreferences.putInt(app, "flicker_time", 5);
        TorchPreferences.putLong(app, "flicker_mode", 300L);
        TorchPreferences.putInt(app, "battery_ctrl", batteryCtrl);
    }

    @Test
    public void ringingFlickersForTheSetTimeAndHangingUpRestoresTheTorch() throws Exception {
        flickerSettings(20);
        TestHost.startTorchService();
        // 50 % is above the 20 % limit, so the flicker may run.
        battery(50, 100);

        // The torch lights at once on ringing and changes every 300 ms.
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(TestHost.torchOn());
        advance(300);
        assertFalse(TestHost.torchOn());
        advance(300);
        assertTrue(TestHost.torchOn());
        advance(5000);
        // At 5600 ms a 300 ms pattern that starts lit would be in a lit phase, so darkness here
        // means the 5 s run has ended.
        assertFalse(TestHost.torchOn());
        advance(1000);
        // It stays dark after the run rather than starting over.
        assertFalse(TestHost.torchOn());

        // A torch that was on before the ring is on again once the call goes idle.
        StrobeController.getInstance().toggle();
        // Runs the toggle's posted work, so the torch is on before the ring.
        advance(0);
        // Waits past StrobeController's 300 ms wall-clock tap guard so that the next toggle is not
        // dropped as a repeat.
        Thread.sleep(310);
        callState(TelephonyManager.CALL_STATE_RINGING);
        advance(300);
        Thread.sleep(310);
        callState(TelephonyManager.CALL_STATE_IDLE);
        // Going idle hands control back to the controller, running with the torch it had before
        // the ring.
        assertTrue(StrobeController.isRunning());
        advance(1000);
        assertTrue(TestHost.torchOn());
    }

    @Test
    public void untouchedSettingsFlickerAtTheScreensNormalSpeed() {
        // Only the switch is set, so every other flicker setting keeps its default.
        TorchPreferences.putBoolean(app, "isFlickerOpen", true);
        TestHost.startTorchService();
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(TestHost.torchOn());
        // The default interval is 500 ms, the speed the settings screen calls normal.
        advance(500);
        assertFalse(TestHost.torchOn());
        advance(500);
        assertTrue(TestHost.torchOn());
    }

    @Test
    public void lowBatteryOrFlickerOffKeepsTheTorchDark() {
        flickerSettings(30);
        TestHost.startTorchService();
        // 40 over 200 is 20 %, below the 30 % limit.
        battery(40, 200);
        callState(TelephonyManager.CALL_STATE_RINGING);
        advance(1000);
        assertFalse(TestHost.torchOn());
        // Going idle first makes the next ring a new change of state.
        callState(TelephonyManager.CALL_STATE_IDLE);

        TorchPreferences.putBoolean(app, "isFlickerOpen", false);
        // A limit of -10 is below any percentage from 0 to 100, so only the switch can keep this
        // ring dark.
        TorchPreferences.putInt(app, "battery_ctrl", -10);
        callState(TelephonyManager.CALL_STATE_RINGING);
        advance(1000);
        assertFalse(TestHost.torchOn());
    }

    @Test
    public void shakeAboveTheThresholdTogglesTheTorchOncePer800Ms() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The service can register for shake only if the sensor manager has an accelerometer.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TorchPreferences.putBoolean(app, "isShakeOpen", true);
        TorchPreferences.putInt(app, "Shake_progress", 50);
        TorchService service = TestHost.startTorchService();
        // Turning shake on also takes a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The threshold is 0.5 × 50 + 25 = 50.
        shake(shadowSensors, 20, 20, 9);
        // This event stays below the threshold and changes nothing.
        assertFalse(TestHost.torchOn());
        // Shake events are spaced 160 ms apart in real time.
        Thread.sleep(160);
        shake(shadowSensors, 20, 20, 11);
        assertTrue(TestHost.torchOn());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A shake toggle vibrates for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        Thread.sleep(160);
        shake(shadowSensors, 20, 20, 11);
        // A shake 160 ms after a toggle falls inside the 800 ms window and is ignored.
        assertTrue(TestHost.torchOn());
        Thread.sleep(800);
        shake(shadowSensors, 20, 20, 11);
        // Now more than 800 ms after the last toggle, the same shake turns the torch off.
        assertFalse(TestHost.torchOn());

        service.setShakeEnabled(false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Turning shake off releases the wake lock and unregisters the listener.
        assertTrue(shadowSensors.getListeners().isEmpty());

        // Destroyed while shake is on, the service stops the sensor too.
        service.setShakeEnabled(true);
        service.onDestroy();
        // After onDestroy no sensor listener is left.
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    private static void shake(ShadowSensorManager sensors, float x, float y, float z) {
        // The event carries its own accelerometer instance, and its values are the x, y and z
        // acceleration.
        SensorEvent event = SensorEventBuilder.newBuilder().setValues(new float[]{x, y, z})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build();
        sensors.sendSensorEventToListeners(event);
        // Runs whatever the listener posted.
        advance(0);
    }

    @Test
    public void screenOffOpensTheLockScreenOnlyWithTheWallLockOn() {
        TestHost.startTorchService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(0);
        // With the wall-lock preference unset, screen-off starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        TorchPreferences.putBoolean(app, "walllock", true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(0);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        // The lock screen is started from the application context rather than an activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
