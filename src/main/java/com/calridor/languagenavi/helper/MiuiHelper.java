/*
 * Tells whether the device sets any of the listed ro.miui.* system properties or has an installed
 * package starting with "com.miui.", and opens two system settings screens through custom intent
 * actions. Detection runs getprop in a child process for each key, then scans the installed
 * applications. Both open methods pass the caller's requestCode to startActivityForResult, so the
 * result comes back to that activity.
 */
package com.calridor.languagenavi.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public final class MiuiHelper {

    /**
     * Any one of these properties with a non-blank value is enough for isMiuiRom to return true.
     */
    private static final String[] miuiPropertyKeys = {
        "ro.miui.cust_variant",
        "ro.miui.has_cust_partition",
        "ro.miui.has_handy_mode_sf",
        "ro.miui.has_real_blur",
        "ro.miui.mcc",
        "ro.miui.mnc",
        "ro.miui.region",
        "ro.miui.ui.version.code",
        "ro.miui.ui.version.name",
        "ro.miui.version.code_time"
    };

    /**
     * Returns the first line of getprop's output, or null on an IOException. The reader is closed
     * and the process destroyed in finally, on both the normal and the failing path.
     */
    private static String getSystemProperty(String propertyName) {
        BufferedReader reader = null;
        Process process = null;
        String property = null;
        try {
            process = Runtime.getRuntime().exec("getprop " + propertyName);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            property = reader.readLine();
        } catch (IOException ignored) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return property;
    }

    private static void startActivitySafely(Activity activity,
                                            Intent intent,
                                            int requestCode) {
        try {
            // Any Exception is swallowed, including ActivityNotFoundException when no activity
            // handles the intent, so callers learn nothing on failure.
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
            // A failure to start the activity is ignored.
        }
    }

    /**
     * Returns at the first match. For example, if "ro.miui.cust_variant" already has a non-blank
     * value, no further keys are read and no packages are scanned. A failed run can start up to
     * ten getprop processes before the package scan.
     */
    public static boolean isMiuiRom(Context context) {
        try {
            for (String propertyKey : miuiPropertyKeys) {
                String value = getSystemProperty(propertyKey);
                // Blank output is treated as an unset property.
                if (value != null && !value.trim().isEmpty())
                    return true;
            }

            PackageManager pm = context.getPackageManager();
            // Flag 0 asks only for basic application info, which is enough to read the package
            // name.
            List<ApplicationInfo> installedPackages = pm.getInstalledApplications(0);
            for (ApplicationInfo packageInfo : installedPackages) {
                final String prefix = "com.miui.";
                if (packageInfo.packageName != null &&
                        packageInfo.packageName.startsWith(prefix))
                    return true;
            }
        } catch (Exception ignored) {
            // If the check fails, the ROM is taken to be other than MIUI.
        }
        return false;
    }

    public static void openAutoStartSettings(Activity activity, int requestCode) {
        Intent intent = new Intent("miui.intent.action.OP_AUTO_START")
                .addCategory(Intent.CATEGORY_DEFAULT);
        startActivitySafely(activity, intent, requestCode);
    }

    public static void openPowerHideSettings(Activity activity, int requestCode) {
        Intent intent = new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST")
                .addCategory(Intent.CATEGORY_DEFAULT);
        startActivitySafely(activity, intent, requestCode);
    }
}
