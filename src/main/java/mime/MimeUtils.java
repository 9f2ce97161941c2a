/*
 * Maps a file path to a MIME type by its extension through Android's MimeTypeMap, and sorts it
 * into audio, video or other.
 */
package mime;

import android.webkit.MimeTypeMap;

import java.io.File;

public final class MimeUtils {
    /**
     * Returns the extension with its dot, e.g. "a.MP4" gives ".MP4"; a name without a dot gives an
     * empty string.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return "";
        }

        int dotPos = filename.lastIndexOf(".");
        if (dotPos >= 0) {
            return filename.substring(dotPos);
        }

        return "";
    }

    public static String getMimeType(File file) {
        String extension = getExtension(file.getName());

        if (extension.length() > 0) {
            // MimeTypeMap expects the extension lowercased and without the dot; an unknown
            // extension gives null, which getMediaType counts as 0.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase().substring(1));
        }

        return "";
    }

    /**
     * 2 for an audio file, 3 for a video file, 0 for anything else, by the path's MIME type.
     */
    public static int getMediaType(String path) {
        String mime = getMimeType(new File(path));
        if (VideoMime.isVideo(mime)) {
            return 3;
        }
        return mime != null && mime.startsWith("audio/") ? 2 : 0;
    }
}
