/*
 * Gathers the view ids of the video view and its controls from the app's R class into one class.
 * Code can refer to them through Ids, and each constant equals its R.id counterpart.
 */
package res;

import com.galvolix.videoeditor.R;

public final class Ids {
    public static final int video_view = R.id.video_view;
    public static final int top_controls = R.id.top_controls;
    public static final int bottom_controls = R.id.bottom_controls;
    public static final int play_pause_button = R.id.play_pause_button;
    public static final int trim_button = R.id.trim_button;
    public static final int current_time = R.id.current_time;
    public static final int seek_bar = R.id.seek_bar;
    public static final int total_time = R.id.total_time;
}
