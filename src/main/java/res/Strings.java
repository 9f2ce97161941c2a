/*
 * Re-exports, from the app's R class, the string ids used when a video is unavailable.
 */
package res;

import com.galvolix.videoeditor.R;

public final class Strings {
    public static final int video_unavailable = R.string.video_unavailable;
    public static final int video_unavailable_title = R.string.video_unavailable_title;
    public static final int video_unavailable_message = R.string.video_unavailable_message;
}
