package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers of the app.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * @return The versionName of this app's package, "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
