package app.touch;

import android.view.MotionEvent;

/**
 * TouchListener interface for handling touch events
 */
public interface TouchListener {

    /**
     * Single abstract method, so a lambda can implement it.
     */
    boolean handleTouch(MotionEvent motionEvent);
}
