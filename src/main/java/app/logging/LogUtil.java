/*
 * Writes info-level log lines only when the constant enabled is true, putting TAG in place of a
 * null tag and an empty string in place of a null message.
 */
package app.logging;

import android.util.Log;

public class LogUtil {
    private static final boolean enabled = false;
    private static final String TAG = "lpt3";

    public static void log(String tag, String msg) {
        if (enabled) {
            if (tag == null) {
                tag = TAG;
            }
            if (msg == null) {
                msg = "";
            }
            Log.i(tag, msg);
        }
    }
}
