/*
 * Wraps onClick with a per-listener time check and forwards only the accepted clicks to
 * onSafeClick.
 */
package util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming less than a second after the last one, so a double
 * tap does not start a job twice.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 1000;
    private long lastClick;

    public abstract void onSafeClick(View view);

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // A lastClick of 0 means no click yet. With clicks at 5000 ms and 5600 ms, the second is
        // dropped; a click at 6100 ms passes, because dropped clicks do not move lastClick.
        if (lastClick != 0 && now - lastClick < MIN_INTERVAL_MS) {
            return;
        }
        lastClick = now;
        onSafeClick(view);
    }
}
