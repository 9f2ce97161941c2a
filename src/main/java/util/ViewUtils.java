/*
 * Two window helpers for drawing behind the system bars. enableEdgeToEdge lets the window's layout
 * extend under the bars. applyWindowInsets then pads a chosen view so its content is not covered.
 * The first is applied to the activity and the second to each view that must stay clear.
 */
package util;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

public final class ViewUtils {

    /**
     * Lets the activity's window draw under the status and navigation bars.
     */
    public static void enableEdgeToEdge(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Pads the view by the system bars' insets, so its content stays clear of them.
     */
    public static void applyWindowInsets(View view) {
        // The padding is captured once, before any insets arrive, so each dispatch adds the insets
        // to the layout's own padding instead of stacking them: a top padding of 16 with a 24 px
        // inset gives 40 on every dispatch.
        final int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(),
                bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                v.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(),
                        right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
                // Returned unconsumed, so child views still receive the same insets.
                return insets;
            }
        });
        // Asks for a dispatch now, since the listener only acts on insets delivered after it is
        // set.
        view.requestApplyInsets();
    }
}
