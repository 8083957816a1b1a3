// Stand-in for the Tencent MTA analytics SDK class com.tencent.stat.StatConfig (not served).
// Crash reporting is a no-op; the install channel is read from the manifest meta-data
// "InstallChannel" as the SDK does, and is "" when none is set.
package com.tencent.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class StatConfig {

    public static void initNativeCrashReport(Context context, String tombstonePath) {
    }

    public static String getInstallChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("InstallChannel") != null) {
                return String.valueOf(info.metaData.get("InstallChannel"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no channel configured
        }
        return "";
    }
}
