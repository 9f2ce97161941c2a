/*
 * Writes info-level lines only when isLoggable is true, using TAG for a null tag and an empty
 * string for a null message.
 */
package app.log;

import android.util.Log;

/**
 * Logger for android
 */
public class Logger {

    private static final String TAG = "lpt3";

    public static void log(String tag, String msg) {
        if (isLoggable())
            Log.i(null == tag ? TAG : tag, null == msg ? "" : msg);
    }

    public static boolean isLoggable() {
        return false;
    }
}
