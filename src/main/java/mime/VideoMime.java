/*
 * Tests whether a MIME type's top-level part, before the "/", is "video"; null or slashless input
 * counts as not video.
 */
package mime;

public final class VideoMime {
    private static String getMediaType(String mime) {
        if (mime == null) {
            return "";
        }

        int slash = mime.indexOf('/');
        if (slash == -1) {
            return "";
        }

        return mime.substring(0, slash);
    }

    public static boolean isVideo(String mime) {
        return getMediaType(mime).equals("video");
    }
}
