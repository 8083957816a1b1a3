/*
 * Sends debug messages to logcat under the "FFApp" tag or a given one, and drops them all until
 * setDebug(true) turns the static flag on.
 */
package cn.dorreza.library.common;

import android.util.Log;

/**
 * The app's one logger: debug output to logcat, switched on by FFApp through setDebug.
 */
public class Logger {
    private static final String TAG = "FFApp";
    private static boolean debug = false;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.d.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void json(String json) {
        // Logs under "JSON" rather than TAG, so filtering by the app tag hides these lines.
        log("JSON", json);
    }
}
