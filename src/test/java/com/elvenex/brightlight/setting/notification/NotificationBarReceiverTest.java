/*
 * Tests the notification-bar buttons by passing their action intents straight to
 * NotificationBarReceiver and draining the main looper after each one. The Wi-Fi action flips
 * Wi-Fi, the torch action turns the torch on and refreshes the home screen's lamp icon, and the
 * SOS action starts SOS. With NOTIFICATION_BUTTON set to false, the Wi-Fi and torch actions change
 * nothing. The TestHost rule and startTorchService supply the torch.
 */
package com.elvenex.brightlight.setting.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.TestHost;
import com.elvenex.brightlight.home.torch.TorchActivity;

import net.calteno.StrobeController;
import net.calteno.TorchPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification-bar buttons. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBarReceiverTest {
    @Rule
    public final TestHost host = new TestHost();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * onReceive is called directly; the idle then runs whatever it posted to the main thread, such
     * as the refresh of an open home screen.
     */
    private void press(String action) {
        new NotificationBarReceiver().onReceive(app, new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsToggleWifiTorchAndSosAndRefreshHome() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Compared with whatever state the shadow started in, so the test does not depend on Wi-Fi
        // being on or off by default.
        boolean wifiBefore = wifi.isWifiEnabled();
        press("com.bingcoo.torch.wifi");
        assertEquals(!wifiBefore, wifi.isWifiEnabled());

        TestHost.startTorchService();
        // The home screen is opened before the press so that its lamp image can be checked for
        // light_on afterwards.
        TorchActivity home = Robolectric.buildActivity(TorchActivity.class).setup().get();
        press("com.bingcoo.torch.torch");
        assertTrue(TestHost.torchOn());
        assertEquals(R.drawable.light_on, shadowOf(((ImageView) home.findViewById(R.id.iv_light)).getDrawable())
                .getCreatedFromResId());

        // A wall-clock pause of 310 ms before the SOS press, as in the lock screen test.
        Thread.sleep(310);
        press("com.bingcoo.torch.sos");
        assertTrue(StrobeController.isSosOn());
    }

    @Test
    public void nothingHappensWithTheButtonsOff() {
        TorchPreferences.putBoolean(app, "NOTIFICATION_BUTTON", false);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean wifiBefore = wifi.isWifiEnabled();
        press("com.bingcoo.torch.wifi");
        press("com.bingcoo.torch.torch");
        assertEquals(wifiBefore, wifi.isWifiEnabled());
        assertFalse(TestHost.torchOn());
        // Neither the torch nor the strobe runs.
        assertFalse(StrobeController.isRunning());
    }
}
