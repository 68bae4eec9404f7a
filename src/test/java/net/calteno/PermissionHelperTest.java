/*
 * Tests the permission helpers under Robolectric. hasUsageStatsAccess must follow the usage-stats
 * app op set through the AppOpsManager shadow. openAutoStartSettings picks a vendor auto-start
 * screen by Build.MANUFACTURER and starts it for a result with the caller's request code. For an
 * unmatched maker, or when the vendor screen cannot be started, it starts the app's details
 * settings instead. Each check reads the next started-for-result intent from the activity's
 * shadow.
 */
package net.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The permission helpers. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void usageStatsAccessFollowsTheAppOp() {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        // MODE_IGNORED reads as no access and MODE_ALLOWED as access, for the same uid and
        // package.
        assertFalse(PermissionHelper.hasUsageStatsAccess(app));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        assertTrue(PermissionHelper.hasUsageStatsAccess(app));
    }

    @Test
    public void autoStartOpensTheVendorScreenElseTheAppDetails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // checkActivities is off here, so Robolectric records the start even though no security
        // centre app is installed.
        ShadowBuild.setManufacturer("Xiaomi");
        PermissionHelper.openAutoStartSettings(activity, 7);
        ShadowActivityResult started = next(activity);
        assertEquals("com.miui.securitycenter", started.intent.getComponent().getPackageName());
        assertEquals(7, started.requestCode);

        // A maker with no vendor screen gets the details screen.
        ShadowBuild.setManufacturer("Google");
        PermissionHelper.openAutoStartSettings(activity, 7);
        assertDetails(activity, next(activity).intent);
    }

    @Test
    public void aVendorScreenThatCannotOpenFallsBackToTheAppDetails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With checkActivities on, starting an intent that no installed activity resolves throws,
        // which is how the missing vendor screen fails. The details intent is registered below so
        // the fallback can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, info);
        ShadowBuild.setManufacturer("HUAWEI");
        PermissionHelper.openAutoStartSettings(activity, 3);
        assertDetails(activity, next(activity).intent);
    }

    @Test
    public void installedOlderOppoAndCoolpadScreensOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName oppo = new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
        ComponentName coolpad = new ComponentName("com.yulong.android.coolsafe",
                "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity");
        // Registering both components makes their intents resolve, so these screens start despite
        // checkActivities.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(oppo);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(coolpad);

        ShadowBuild.setManufacturer("OPPO");
        PermissionHelper.openAutoStartSettings(activity, 5);
        assertEquals(oppo, next(activity).intent.getComponent());
        // The maker string here is ulong, and the Coolpad screen is still expected.
        ShadowBuild.setManufacturer("ulong");
        PermissionHelper.openAutoStartSettings(activity, 5);
        assertEquals(coolpad, next(activity).intent.getComponent());
    }

    private static ShadowActivityResult next(Activity activity) {
        // Each call removes the next recorded start from the shadow's list, so calls must match
        // the starts in order. With none left it yields null and r.intent throws.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        return new ShadowActivityResult(r.intent, r.requestCode);
    }

    private static void assertDetails(Activity activity, Intent intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), intent.getData());
    }

    /**
     * Holds the intent and request code together so next can return both.
     */
    private static final class ShadowActivityResult {
        final Intent intent;
        final int requestCode;

        ShadowActivityResult(Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }
}
