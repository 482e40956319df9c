/*
 * Checks and watches whether the app holds usage access through the get-usage-stats app op. The
 * mode check resolves the op for this process's uid and package, falling back to the permission
 * only when the op is left at its default. The watch pair registers and later removes one listener
 * for changes to that op.
 */
package com.welvotia.vertosdk.android.shared;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * Usage access ("get usage stats" app op), which the user grants in the system settings.
 */
public class AppUsageStatsPermissionUtils {

    public static boolean hasUsageStatsApi(Context context) {
        // Only the API level decides; the context argument is not read.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The op's default mode leaves the decision to the PACKAGE_USAGE_STATS permission.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports a mode instead of throwing a SecurityException when the uid and
        // package do not match.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());

        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        }
        // MODE_IGNORED, MODE_ERRORED or any other mode gives false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void startListeningPermissionChange(Context context, AppOpsManager.OnOpChangedListener listener) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Watches this package's entry for the op only.
        appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName(), listener);
    }

    public static void stopListeningPermissionChange(Context context, AppOpsManager.OnOpChangedListener listener) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Removal goes by the listener object, so pass the same instance that was given when
        // watching started.
        appOps.stopWatchingMode(listener);
    }
}
