/*
 * Looks up the version name recorded for the app's own package, so callers get a plain string and
 * never handle the package manager's checked exception.
 */
package io.ixlefen.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /**
     * Returns the version name of the context's package, or an empty string when the package
     * can't be found.
     */
    public static String getVersion(Context context) {
        try {
            // Flag 0 asks for no optional package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }
}
