/*
 * Re-exports the play and pause drawable ids from the app's R class as constants.
 */
package res;

import com.galvolix.videoeditor.R;

public final class Drawables {
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_pause = R.drawable.ic_pause;
}
