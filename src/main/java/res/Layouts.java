/*
 * Re-exports the en_video_view layout id from the app's R class.
 */
package res;

import com.galvolix.videoeditor.R;

public final class Layouts {
    public static final int en_video_view = R.layout.en_video_view;
}
