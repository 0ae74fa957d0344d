/*
 * Wraps android.util.Log behind one switch taken from BuildConfig.DEBUG, so all SDK logging turns
 * on or off together. Tagged calls log under "Ixlefen.<tag>" and the untagged call logs under
 * "Ixlefen".
 */
package io.ixlefen.sdk.internal;

import android.util.Log;

import io.ixlefen.sdk.BuildConfig;

public class Logger {
    private static final String BASE_TAG = "Ixlefen";

    /**
     * The switch is read once when the class loads, and nothing here changes it afterwards.
     */
    private static boolean enabled = BuildConfig.DEBUG;

    public static void debug(String message) {
        if (enabled)
            Log.d(BASE_TAG, message);
    }

    public static void debug(String tag, String message) {
        // Tags come out as "Ixlefen.<tag>".
        if (enabled)
            Log.d(BASE_TAG + "." + tag, message);
    }

    public static void error(String tag, String message, Throwable ex) {
        if (enabled)
            Log.e(BASE_TAG + "." + tag, message, ex);
    }

}
