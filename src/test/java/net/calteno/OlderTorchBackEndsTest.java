/*
 * Drives the two older torch back ends directly under Robolectric. LegacyFlashlight runs on a fake
 * camera2 camera set up through shadows. Turning it on must survive the asynchronous open, session
 * and capture steps, a disconnect must reach listeners as a close, and off then on must work
 * again. FallbackTorch uses the old Camera API: its on flag is set at once, while the flash mode
 * is changed on the OperatorLooper thread, so the test waits for that looper before reading the
 * camera parameters.
 */
package net.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The older torch back ends, called directly. */
@RunWith(RobolectricTestRunner.class)
public class OlderTorchBackEndsTest {

    private static void waitForLooper(Looper looper) throws Exception {
        // The sleep gives other threads time to post their work, and idle then runs whatever the
        // looper has due. Anything posted later than 200 ms is missed.
        Thread.sleep(200);
        shadowOf(looper).idle();
    }

    @Test
    public void legacyFlashlightRunsItsCaptureSessionAndTurnsOff() throws Exception {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", c);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LegacyFlashlight flashlight = LegacyFlashlight.getInstance(RuntimeEnvironment.getApplication());
        flashlight.setTorchEnabled(true);
        // Ten rounds of sleeping and idling the main looper, about a second in all, let camera
        // callbacks that arrive from other threads run one after another.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A failed open, session or capture would have cleared the request.
        assertTrue(flashlight.isTorchOn());

        // Another client takes the camera: a listener hears it close, and off then on works again without an error.
        final int[] events = new int[2];
        LegacyFlashlight.Listener listener = new LegacyFlashlight.Listener() {
            public void onError() { events[0]++; }
            public void onClosed() { events[1]++; }
            public void onAvailabilityChanged(boolean available) { }
        };
        flashlight.addListener(listener);
        // Acts as another client taking the camera, and exactly one onClosed is expected.
        shadowOf(manager).triggerDisconnect();
        Thread.sleep(200);
        assertEquals(1, events[1]);
        flashlight.setTorchEnabled(false);
        flashlight.setTorchEnabled(true);
        Thread.sleep(300);
        assertTrue(flashlight.isTorchOn());
        // No onError may come through the disconnect, the off or the new on.
        assertEquals(0, events[0]);
        // Keeps the listener reachable up to here, so it cannot be collected while its counts are
        // still being checked.
        java.lang.ref.Reference.reachabilityFence(listener);
        flashlight.setTorchEnabled(false);
        Thread.sleep(300);
        assertFalse(flashlight.isTorchOn());
    }

    @Test
    public void fallbackTorchSetsTheFlashModeOnTheOperatorThread() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        FallbackTorch torch = FallbackTorch.getInstance();
        torch.setTorch(true);
        // Checked before the looper runs: the on flag changes at once, and only the flash mode
        // waits for the operator thread.
        assertTrue(torch.isTorchOn());
        waitForLooper(OperatorLooper.getLooper());
        Camera camera = Camera.open(0);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        torch.setTorch(false);
        waitForLooper(OperatorLooper.getLooper());
        assertFalse(torch.isTorchOn());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }
}
