/*
 * Declares background and padding access for an object that holds a drawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {
    boolean hasBackground();

    void setBackground(Drawable drawable);

    void setPadding(int left, int top, int right, int bottom);
}
