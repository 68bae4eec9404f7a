/*
 * Drives the app's cold start under Robolectric. The first test checks the application singleton
 * and default skin, builds the splash from the package's launch intent and waits past its delay.
 * It then follows the started intent into the torch screen and taps the knob there. The second
 * test checks the two cases where the splash opens nothing: a brought-to-front launch, and a
 * splash finished before its delay ran out.
 */
package com.elvenex.brightlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.home.WelcomeActivity;
import com.elvenex.brightlight.home.torch.TorchActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start in its host: the system launches the app, the splash opens the home
 * screen after its second, and the knob lights the torch.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * before() waits out the tap guard and installs the back camera; after() releases
     * StrobeController so torch state does not leak into the next test.
     */
    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        // Registers a running TorchService's binder first, so that a bind made by the torch screen
        // connects to it.
        TestHost.startTorchService();
    }

    @Test
    public void launchOpensHomeAfterASecondAndTheKnobLightsTheTorch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        // A fresh start uses skin 0.
        assertEquals(0, App.skinIndex);

        // The intent resolved from the package, so the splash sees an ordinary launch without
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        assertEquals(R.drawable.welcome, shadowOf(splash.get().getWindow().getDecorView().getBackground()).getCreatedFromResId());
        // Idling runs only what is due now, so the splash has not started anything yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Real time passes here instead of advancing the looper's clock; 1300 ms leaves 300 ms
        // over the splash's one second before the looper is idled.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TorchActivity.class.getName(), home.getComponent().getClassName());
        // The splash finishes itself once it has opened the home screen.
        assertTrue(splash.get().isFinishing());

        // Builds the home screen from the very intent the splash started.
        TorchActivity torch = Robolectric.buildActivity(TorchActivity.class, home).setup().get();
        torch.findViewById(R.id.iv_knob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("torch mode after tapping the knob: " + TestHost.torchOn());
        assertTrue(TestHost.torchOn());
    }

    @Test
    public void broughtToFrontFinishesAtOnceAndAnEarlyFinishOpensNothing() throws Exception {
        Intent front = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        WelcomeActivity broughtBack = Robolectric.buildActivity(WelcomeActivity.class, front).setup().get();
        // With the flag set, the splash finishes during setup.
        assertTrue(broughtBack.isFinishing());

        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        left.get().finish();
        // Finished and destroyed well before its one second is up.
        left.pause().stop().destroy();
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        // After waiting past the delay, neither splash has started an activity.
        assertNull(shadowOf(broughtBack).getNextStartedActivity());
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
