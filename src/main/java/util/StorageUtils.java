/*
 * Builds the path of the app's output folder from the external storage root and the app name.
 */
package util;

import android.os.Environment;

import com.galvolix.videoeditor.R;

import java.io.File;

public final class StorageUtils {

    /**
     * The folder the app writes its outputs to, "<external storage>/<app name>".
     */
    public static String getDefaultDir() {
        // Needs AppConfig.init to have run, or getContext returns null here; the folder is only
        // named here, not created.
        String appName = AppConfig.getContext().getString(R.string.app_name);
        return new File(Environment.getExternalStorageDirectory(), appName).getAbsolutePath();
    }
}
