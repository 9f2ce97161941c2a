/*
 * Keeps one process-wide application context for helpers such as StorageUtils; init must run
 * before getContext returns anything but null.
 */
package util;

import android.content.Context;

/**
 * Holds the application context for the app's helpers.
 */
public final class AppConfig {
    private static Context context;

    public static void init(Context context) {
        // Only the application context is stored, so this static field keeps no activity alive.
        AppConfig.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
