/*
 * Tests the notification flash. setUp turns the flash on, saves com.whatsapp as the only chosen
 * app, and creates NotificationMonitorService. Notifications are fed in by calling
 * onNotificationPosted directly. torchChanges then samples the real torch state, so the tests take
 * wall-clock time. The service field flashRunnable shows whether a second notification started a
 * new blink.
 */
package com.elvenex.brightlight.setting.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.elvenex.brightlight.TestHost;

import java.util.ArrayList;
import java.util.Arrays;

import net.calteno.PackageListPrefs;
import net.calteno.TorchPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification flash. */
@RunWith(RobolectricTestRunner.class)
public class NotificationMonitorServiceTest {
    @Rule
    public final TestHost host = new TestHost();

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationMonitorService service;

    @Before
    public void setUp() throws Exception {
        TorchPreferences.putBoolean(app, "NOTIFICATION_FLASH", true);
        PackageListPrefs.saveList(app, new ArrayList<>(Arrays.asList("com.whatsapp")), "NOTIFCATION_APP_PACKAGENAMES");
        service = Robolectric.buildService(NotificationMonitorService.class).create().get();
    }

    /**
     * A notification from the given package with id 1, no tag, an empty Notification and post time
     * 0, owned by this process's uid and user.
     */
    private static StatusBarNotification from(String packageName) {
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                new Notification(), UserHandle.getUserHandleForUid(Process.myUid()), null, 0L);
    }

    /** Counts the torch's changes from the given state over the next 2.2 s. */
    private static int torchChanges(boolean from) throws Exception {
        int changes = 0;
        boolean last = from;
        for (int i = 0; i < 110; i++) {
            Thread.sleep(20);
            boolean now = TestHost.torchOn();
            if (now != last) {
                changes++;
                last = now;
            }
        }
        return changes;
    }

    @Test
    public void aChosenAppBlinksTheTorchSixTimesAndOthersDuringItAreIgnored() throws Exception {
        boolean before = TestHost.torchOn();
        // Two at once, such as a message and its group summary: one blink, the second ignored.
        service.onNotificationPosted(from("com.whatsapp"));
        Runnable blink = service.flashRunnable;
        service.onNotificationPosted(from("com.whatsapp"));
        // The same runnable object, so the second notification did not start a new blink.
        assertSame(blink, service.flashRunnable);
        assertEquals(6, torchChanges(before));
        // After the six changes, the torch ends off.
        assertFalse(TestHost.torchOn());
        // Once the blink has ended, the next notification blinks again.
        service.onNotificationPosted(from("com.whatsapp"));
        // Counted from false, because the previous blink ended with the torch off.
        assertEquals(6, torchChanges(false));
    }

    @Test
    public void otherAppsAndTheSwitchOffLeaveTheTorchAlone() throws Exception {
        service.onNotificationPosted(from("org.example.notes"));
        TorchPreferences.putBoolean(app, "NOTIFICATION_FLASH", false);
        service.onNotificationPosted(from("com.whatsapp"));
        // A package not in the list, and then a chosen one with the switch off, both leave the
        // torch unchanged for the whole 2.2 s.
        assertEquals(0, torchChanges(TestHost.torchOn()));
    }
}
