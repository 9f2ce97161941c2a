package app.logging;

import android.util.Log;

public class LogUtil {
    private static final boolean enabled = false;
    private static final String tag = "lpt3";

    public static void log(String str, String str2) {
        // enabled is a false constant, so nothing is ever logged; null tag and message get
        // defaults.
        if (enabled) {
            if (str == null) {
                str = tag;
            }
            if (str2 == null) {
                str2 = "";
            }
            Log.i(str, str2);
        }
    }
}
