/*
 * Seek bar that keeps its own reference to the thumb drawable for getThumb and treats the enabled
 * flag as a touch switch: setEnabled stores the flag without calling the superclass, so the bar
 * keeps its look while touches are dropped.
 */
package com.galvolix.envideoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SaveThumbSeekBar extends AppCompatSeekBar {
    private boolean touchEnabled = true;
    private Drawable thumbDrawable;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Rejected touches return false, passing the event on unhandled.
        if(touchEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public Drawable getThumb() {
        return thumbDrawable;
    }

    @Override
    public void setThumb(Drawable thumb) {
        thumbDrawable = thumb;
        super.setThumb(thumb);
    }

    public SaveThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
