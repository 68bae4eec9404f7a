/*
 * Checks StrobeController's timing and tap rules end to end, reading the torch through the
 * TestHost rule. Scheduled steps run only when the main looper is idled over a span of clock time,
 * so each expected torch state is checked after advancing by exact millisecond gaps. Taps and
 * toggles that must count separately are split by Thread.sleep(310), because the first test shows
 * a second toggle straight after the first being ignored.
 */
package net.calteno;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvenex.brightlight.TestHost;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The strobe rules, through TorchSwitch and Flashlight to the camera torch. */
@RunWith(RobolectricTestRunner.class)
public class StrobeControllerTest {
    @Rule
    public final TestHost host = new TestHost();

    private final StrobeController controller = StrobeController.getInstance();

    private static void advance(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task falling due within that
        // span, in time order. This includes steps scheduled by earlier steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Asserts the torch state at each step, advancing the clock by the step's wait first. */
    private static void assertSteps(long[] waits, boolean[] states) {
        for (int i = 0; i < waits.length; i++) {
            advance(waits[i]);
            assertTrue("step " + i, TestHost.torchOn() == states[i]);
        }
    }

    @Test
    public void toggleWithinTheTapGuardIsIgnored() {
        controller.toggle();
        controller.toggle();
        advance(0);
        assertTrue(StrobeController.isRunning());
        assertTrue(TestHost.torchOn());
    }

    @Test
    public void sosPatternFollowsItsTimings() {
        controller.onTap();
        // Waits are relative, so states change at 0, 300, 500, 800, 1000, 1300, 1900, 2800 and
        // 3100 ms, starting on and alternating after that.
        assertSteps(new long[]{0, 300, 200, 300, 200, 300, 600, 900, 300},
                new boolean[]{true, false, true, false, true, false, true, false, true});
        assertTrue(StrobeController.isSosOn());
    }

    @Test
    public void sosFromALitTorchStartsFromOff() throws Exception {
        controller.toggle();
        advance(0);
        // setMode(4) while lit: the pattern's first 300 ms are on.
        controller.setMode(4);
        assertSteps(new long[]{0, 300, 200}, new boolean[]{true, false, true});
        Thread.sleep(310);
        controller.onTap();
        advance(0);
        Thread.sleep(310);
        // Leaving onTap's pattern goes back to mode 4 through scheduleBlink, again from off.
        controller.onTap();
        assertSteps(new long[]{0, 300, 200}, new boolean[]{true, false, true});
    }

    @Test
    public void onTapFromIdleResetsOnTheNextTap() throws Exception {
        controller.onTap();
        advance(0);
        Thread.sleep(310);
        controller.onTap();
        // From idle, the second onTap stops the pattern and restores nothing, leaving the strobe
        // stopped and the torch off.
        assertFalse(StrobeController.isRunning());
        assertFalse(StrobeController.isSosOn());
        assertFalse(TestHost.torchOn());
    }

    @Test
    public void onTapWhileAModeRunsReturnsToThatMode() throws Exception {
        controller.setMode(1);
        controller.toggle();
        Thread.sleep(310);
        controller.onTap();
        // onTap while mode 1 runs switches to SOS at once, before any looper time passes.
        assertTrue(StrobeController.isSosOn());
        advance(0);
        Thread.sleep(310);
        controller.onTap();
        assertFalse(StrobeController.isSosOn());
        assertTrue(StrobeController.isRunning());
        // The blink flips the torch from where the pattern left it (on), every 800 ms.
        assertSteps(new long[]{0, 800, 800}, new boolean[]{false, true, false});
    }

    @Test
    public void modeIsKeptAcrossToggles() throws Exception {
        controller.setMode(2);
        controller.toggle();
        assertSteps(new long[]{0, 500, 500}, new boolean[]{true, false, true});
        Thread.sleep(310);
        // toggle turns the strobe and torch off but keeps mode 2, so the next toggle blinks at 500
        // ms again.
        controller.toggle();
        assertFalse(TestHost.torchOn());
        Thread.sleep(310);
        controller.toggle();
        assertSteps(new long[]{0, 500}, new boolean[]{true, false});
    }

    @Test
    public void steadyModeStaysOn() {
        controller.setMode(3);
        // The last setMode wins: mode 0 is steady, so the torch is still on after 2000 ms.
        controller.setMode(0);
        controller.toggle();
        assertSteps(new long[]{0, 2000}, new boolean[]{true, true});
    }

    @Test
    public void preBlinkFlipsAtItsIntervalAndStopsARunningMode() throws Exception {
        controller.toggle();
        advance(0);
        Thread.sleep(310);
        controller.startPreBlink(300);
        // startPreBlink stops the running mode at once, yet flips the torch on its own 300 ms
        // interval.
        assertFalse(StrobeController.isRunning());
        assertSteps(new long[]{0, 300, 300}, new boolean[]{true, false, true});

        controller.stopFromActivity();
        advance(1000);
        assertFalse(TestHost.torchOn());
    }
}
