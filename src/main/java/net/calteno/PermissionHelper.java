/*
 * Helpers for two settings-related tasks: checking whether the app holds the usage-stats app-op,
 * and opening a device settings page where autostart can be managed. The launcher picks a
 * component or action by exact match on Build.MANUFACTURER and uses this app's details page for
 * unmatched names. Any exception during lookup or launch leads to a second attempt at that details
 * page.
 */
package net.calteno;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class PermissionHelper {

    /**
     * 检测是否有“使用情况访问”特殊权限
     */
    public static boolean hasUsageStatsAccess(Context context) {
        // Starts true, so an unknown package name, caught below, is the only failure that leaves
        // the check reporting granted.
        boolean granted = true;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOps = (AppOpsManager)
                    context.getSystemService(Context.APP_OPS_SERVICE);
            // Without an AppOpsManager the mode is MODE_DEFAULT, which fails the check below; only
            // MODE_ALLOWED counts as granted.
            int mode = (appOps != null)
                    ? appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    info.uid,
                    info.packageName)
                    : AppOpsManager.MODE_DEFAULT;
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            // 获取包信息失败时按已授权处理
        }
        return granted;
    }

    /**
     * 获取厂商标识
     */
    private static String getManufacturer() {
        return Build.MANUFACTURER;
    }
    /**
     * 启动对应厂商的自启动管理页面
     *
     * @param activity    发起跳转的 Activity
     * @param requestCode onActivityResult 时使用的请求码
     */
    public static void openAutoStartSettings(Activity activity, int requestCode) {
        Intent intent = new Intent();
        try {
            String manufacturer = getManufacturer();
            ComponentName cn = null;

            // Comparisons are exact and case-sensitive, so a manufacturer string that differs only
            // in case falls through to the details page.
            if (manufacturer.equals("Xiaomi")) {
                cn = new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                );
            } else if (manufacturer.equals("Letv")) {
                // This branch sets an action instead of a component, so cn stays null.
                intent.setAction("com.letv.android.permissionautoboot");
            } else if (manufacturer.equals("samsung")) {
                cn = ComponentName.unflattenFromString(
                        "com.samsung.android.sm_cn/com.samsung.android.sm.ui.ram.AutoRunActivity"
                );
            } else if (manufacturer.equals("HUAWEI")) {
                // unflattenFromString expands a class name that starts with '.' by prefixing the
                // package, here and in the branches below.
                cn = ComponentName.unflattenFromString(
                        "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"
                );
            } else if (manufacturer.equals("Meizu")) {
                cn = ComponentName.unflattenFromString(
                        "com.meizu.safe/.permission.PermissionMainActivity"
                );
            } else if (manufacturer.equals("OPPO")) {
                cn = ComponentName.unflattenFromString(
                        "com.oppo.safe/.permission.startup.StartupAppListActivity"
                );
                // 旧页面不可用时改用 ColorOS 页面
                Intent fallback = new Intent();
                fallback.setComponent(cn);
                // A null from resolveActivity means no installed activity matches the first
                // component, so the alternative component is tried instead.
                if (activity.getPackageManager().resolveActivity(fallback, 0) == null) {
                    cn = ComponentName.unflattenFromString(
                            "com.coloros.safecenter/.startupapp.StartupAppListActivity"
                    );
                }
            } else if (manufacturer.equals("ulong")) {
                // The constructor takes the class name whole; only unflattenFromString expands a
                // leading '.'.
                cn = new ComponentName(
                        "com.yulong.android.coolsafe",
                        "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity"
                );
            } else {
                // 其他厂商或官方，直接打开本应用详情页
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The data URI has the form package:<this app's package name>, which selects whose
                // details page opens.
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            }

            // 如果不是详情页，就设置 ComponentName
            if (cn != null) {
                intent.setComponent(cn);
            }

            // A component that isn't installed makes this throw, and the catch then opens the
            // details page. The result returns to onActivityResult with requestCode.
            activity.startActivityForResult(intent, requestCode);

        } catch (Exception e) {
            // 所有异常都走官方详情页降级
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The fallback launch has no catch of its own, so an exception here reaches the
            // caller.
            fallback.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(fallback, requestCode);
        }
    }

}
