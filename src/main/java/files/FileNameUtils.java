/*
 * Static string helpers for file paths and for byte sizes shown to people.
 */
package files;

import java.util.Locale;

public final class FileNameUtils {

    /**
     * The last segment of a path, e.g. "/a/b/clip.mp4" gives "clip.mp4".
     */
    public static String getFileName(String path) {
        // A path without '/' gives lastIndexOf -1, so the whole string is returned; a path ending
        // in '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The file name without its extension, e.g. "/a/clip.mp4" gives "clip".
     */
    public static String getBaseName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // The test dot > 0 means a name that starts with its only dot, such as ".nomedia", counts
        // as having no extension.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension without its dot, e.g. "/a/clip.mp4" gives "mp4"; "" when there is none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    public static boolean isUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /**
     * A size for people, e.g. 1572864 gives "1.5 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // For example, 1572864 is divided once to 1536 (KB) and again to 1.5 (MB); the unit stops
        // at TB, so larger sizes show as more than 1024 TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US always gives a dot as the decimal point, whatever the device locale.
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
