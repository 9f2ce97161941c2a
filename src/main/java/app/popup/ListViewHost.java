/*
 * Exposes a ListView together with dismiss, recycle and showing-state calls on whatever hosts it.
 */
package app.popup;

import android.widget.ListView;

public interface ListViewHost {
    ListView getListView();

    void dismiss();

    void recycle();

    boolean isShowing();
}
