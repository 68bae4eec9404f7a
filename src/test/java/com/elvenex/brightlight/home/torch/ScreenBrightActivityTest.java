/*
 * Checks the screen-light screen. On opening, its bar maps the system brightness onto 20 to 80.
 * Moving the bar sets the window's brightness to (4.25 × progress − 85) / 255, with a floor of
 * 0.2. Progress outside 20 to 80 is pulled back into range. Both the jump button and Back open the
 * torch screen, marked as coming from this screen.
 */
package com.elvenex.brightlight.home.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;

import com.elvenex.BrightLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen light. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBrightActivityTest {

    private ScreenBrightActivity open(int systemBrightness) {
        // Written before the build, because the screen reads the system brightness when it is set
        // up.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, systemBrightness);
        return Robolectric.buildActivity(ScreenBrightActivity.class).setup().get();
    }

    private static float windowBrightness(ScreenBrightActivity activity, int progress) {
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // setProgress calls the bar's listener as a drag would; idling runs anything it posted.
        bar.setProgress(progress);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void barStartsFromTheSystemBrightnessAndMovesTheWindowBrightness() {
        ScreenBrightActivity activity = open(255);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // 255 maps to 20 + 60 × 255 / 255 = 80.
        assertEquals(80, bar.getProgress());
        // 51 maps to 20 + 60 × 51 / 255 = 32, in integer arithmetic.
        assertEquals(20 + 60 * 51 / 255, ((SeekBar) open(51).findViewById(R.id.seekBar)).getProgress());

        // Progress 50 gives (212.5 − 85) / 255 = 0.5.
        assertEquals((4.25f * 50 - 85) / 255, windowBrightness(activity, 50), 0.001f);
        assertEquals(1f, windowBrightness(activity, 80), 0.001f);
    }

    @Test
    public void barAndBrightnessAreHeldInTheirRanges() {
        ScreenBrightActivity activity = open(128);
        // The rule would give about 0.083 at 25, but the window brightness is held at 0.2.
        assertEquals(0.2f, windowBrightness(activity, 25), 0.001f);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        windowBrightness(activity, 5);
        // Progress 5 is pulled back to the bar's floor of 20.
        assertEquals(20, bar.getProgress());
        windowBrightness(activity, 95);
        assertEquals(80, bar.getProgress());
        // 95 is pulled back to 80, which is full brightness.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void jumpButtonAndBackReturnHome() {
        ScreenBrightActivity activity = open(100);
        activity.findViewById(R.id.bt_jump).performClick();
        assertHome(activity);

        ScreenBrightActivity other = open(100);
        other.onBackPressed();
        assertHome(other);
    }

    private static void assertHome(ScreenBrightActivity activity) {
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(TorchActivity.class.getName(), home.getComponent().getClassName());
        // The home intent is marked as coming from the screen light, and this screen finishes.
        assertTrue(home.getBooleanExtra("from_screen", false));
        assertTrue(activity.isFinishing());
    }
}
