/*
 * Draws and drives a two-thumb range bar whose state is kept as two fractions, normalizedMin and
 * normalizedMax, of the absolute range. toValue and toNormalized convert between those fractions
 * and typed values, and toScreen and the float toNormalized convert between fractions and x
 * positions on the track. A touch picks a thumb, moves its fraction through setNormalizedMin or
 * setNormalizedMax, which clamp against the other thumb, and redraws. Listeners hear of changes
 * only from touches. setRangeValues resets the selection, so selected values must be set after it.
 */
package com.galvolix.videoeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum. Values are
 * of the number type given to setRangeValues (Long until then). The selected minimum never passes
 * the selected maximum, and both stay within the absolute range.
 */
public class RangeSeekBar<T extends Number> extends View {

    public enum Thumb {MIN, MAX}

    /**
     * onRangeDragged is called while a thumb moves (only with setNotifyWhileDragging(true));
     * when the thumb is let go, onRangeChanged gives the final values and onRangeReleased follows.
     * Values set in code notify nobody.
     */
    public interface OnRangeChangeListener<T extends Number> {
        void onRangeChanged(RangeSeekBar<T> seekBar, Thumb thumb, T min, T max);

        void onRangeDragged(RangeSeekBar<T> seekBar, Thumb thumb, T min, T max);

        void onRangeReleased(RangeSeekBar<T> seekBar, Thumb thumb, T min, T max);
    }

    /**
     * One Paint serves the track, thumbs and labels, so each drawing step sets its own colour
     * before it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final float textSize;

    private T absoluteMinValue;
    private T absoluteMaxValue;
    /** The selected values as fractions of the absolute range, 0 to 1. */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;

    /**
     * The thumb being dragged, or null when none is; it is set on ACTION_DOWN, cleared on up or
     * cancel, and read by onDraw to colour that thumb as pressed.
     */
    private Thumb pressedThumb;
    private boolean notifyWhileDragging;
    private boolean showLabelsAbove;
    private OnRangeChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        textSize = 12 * density;
        absoluteMinValue = (T) Long.valueOf(0);
        absoluteMaxValue = (T) Long.valueOf(100);
        setFocusable(true);
    }

    public void setRangeValues(T minValue, T maxValue) {
        // No check is made that minValue is below maxValue; the selection is reset to the whole
        // range because the old fractions would mean other values in a new range.
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        normalizedMin = 0d;
        normalizedMax = 1d;
        invalidate();
    }

    public T getSelectedMinValue() {
        // The value is rebuilt from the fraction on every call, so whole-number types are rounded;
        // in a 0..10000 Integer range a fraction of 0.33333 gives 3333.
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    /**
     * Clamped between the absolute minimum and the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        // A value outside the absolute range gives a fraction below 0 or above 1; for example, in
        // a 0..100 range with the maximum at 80, asking for 150 gives 1.5, which is clamped to
        // 0.8.
        setNormalizedMin(toNormalized(value));
    }

    /**
     * Clamped between the selected minimum and the absolute maximum.
     */
    public void setSelectedMaxValue(T value) {
        setNormalizedMax(toNormalized(value));
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setShowLabelsAbove(boolean show) {
        // Layout is requested only when the setting flips, because the label band changes the
        // measured height; a redraw is always asked for.
        if (showLabelsAbove != show) {
            showLabelsAbove = show;
            requestLayout();
        }
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeChangeListener<T> listener) {
        this.listener = listener;
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    private void setNormalizedMin(double value) {
        // The order of clamping, first down to normalizedMax and then up to 0, keeps the minimum
        // from ever passing the maximum.
        normalizedMin = Math.max(0d, Math.min(value, normalizedMax));
        invalidate();
    }

    private void setNormalizedMax(double value) {
        normalizedMax = Math.min(1d, Math.max(value, normalizedMin));
        invalidate();
    }

    private double toNormalized(T value) {
        double min = absoluteMinValue.doubleValue();
        double span = absoluteMaxValue.doubleValue() - min;
        // A zero-width range maps every value to 0 so that there is no division by zero; the
        // setters then pin both thumbs to the left end.
        if (span == 0) {
            return 0d;
        }
        // For example, in a 0..60000 range the value 15000 gives (15000 - 0) / 60000 = 0.25; the
        // result is not clamped here.
        return (value.doubleValue() - min) / span;
    }

    /**
     * Turns a fraction of the range back into a value of the range's own number type, rounded for
     * whole-number types.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double min = absoluteMinValue.doubleValue();
        // For example, 0.25 of 0..60000 gives 15000.0, which the Integer branch rounds to 15000.
        double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
        Number result;
        if (absoluteMinValue instanceof Integer) {
            result = (int) Math.round(value);
        } else if (absoluteMinValue instanceof Double) {
            result = value;
        } else if (absoluteMinValue instanceof Float) {
            result = (float) value;
        } else if (absoluteMinValue instanceof Short) {
            result = (short) Math.round(value);
        } else if (absoluteMinValue instanceof Byte) {
            result = (byte) Math.round(value);
        } else {
            // This branch covers Long and any other Number type; Math.round on a double returns a
            // long, so the result is a Long.
            result = Math.round(value);
        }
        return (T) result;
    }

    private float labelsHeight() {
        // onMeasure and onDraw both use this height to push the track below the label text.
        return showLabelsAbove ? textSize + thumbRadius / 2 : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the bar asks for 200 px; AT_MOST and EXACTLY both take the
        // whole offered width.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // For example, at density 2 with no labels and no padding the height is 2 × 24 = 48 px;
        // only an EXACTLY height overrides this.
        int height = (int) (thumbRadius * 2 + labelsHeight()) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    private float left() {
        // The track ends are inset by the thumb radius so that thumbs at fractions 0 and 1 are
        // still drawn whole inside the view.
        return getPaddingLeft() + thumbRadius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toScreen(double normalized) {
        // For example, with a width of 500, no padding and a radius of 24, left is 24 and right is
        // 476, so the fraction 0.5 maps to 250.
        return (float) (left() + normalized * (right() - left()));
    }

    private double toNormalized(float x) {
        float width = right() - left();
        // Before layout, or when the view is narrower than both insets, the track has no width,
        // and every touch maps to 0.
        if (width <= 0) {
            return 0d;
        }
        // The clamp pins a thumb at an end when the finger moves past it.
        return Math.max(0d, Math.min(1d, (x - left()) / width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + labelsHeight() + thumbRadius;
        float minX = toScreen(normalizedMin);
        float maxX = toScreen(normalizedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        // The full grey track is drawn first and the selected segment over it, so the highlighted
        // part only covers the span between the thumbs.
        canvas.drawRect(left(), centerY - lineHeight / 2, right(), centerY + lineHeight / 2, paint);
        paint.setColor(isEnabled() ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        // Thumbs are drawn after the track so their circles cover the segment ends.
        drawThumb(canvas, minX, centerY, pressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, centerY, pressedThumb == Thumb.MAX);

        if (showLabelsAbove) {
            paint.setTextSize(textSize);
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            float textY = getPaddingTop() + textSize;
            // Labels print the typed values as they are, so an Integer range in milliseconds shows
            // raw millisecond counts.
            canvas.drawText(String.valueOf(getSelectedMinValue()), minX, textY, paint);
            canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, textY, paint);
        }
    }

    /**
     * A pressed thumb is orange, an idle one blue, a disabled one grey.
     */
    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        if (!isEnabled()) {
            paint.setColor(Color.GRAY);
        } else {
            paint.setColor(pressed ? Color.rgb(0xFB, 0x8C, 0x00) : Color.rgb(0x1E, 0x88, 0xE5));
        }
        canvas.drawCircle(x, y, thumbRadius, paint);
    }

    /**
     * The thumb within reach of x, the nearer one when both are; with both on the same spot the
     * MAX thumb is taken unless it is at the right end, so the range can still be widened.
     */
    private Thumb findThumb(float x) {
        float minDistance = Math.abs(x - toScreen(normalizedMin));
        float maxDistance = Math.abs(x - toScreen(normalizedMax));
        // A thumb is in reach within two radii of the touch, for example 48 px at a 24 px radius;
        // when both are out of reach no thumb is taken.
        if (minDistance > thumbRadius * 2 && maxDistance > thumbRadius * 2) {
            return null;
        }
        if (minDistance == maxDistance) {
            return normalizedMax >= 1d ? Thumb.MIN : Thumb.MAX;
        }
        return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private void trackTouch(MotionEvent event) {
        double value = toNormalized(event.getX());
        // The moving thumb is clamped against the other through the setters, so dragging the
        // minimum past the maximum stops it on the maximum.
        if (pressedThumb == Thumb.MIN) {
            setNormalizedMin(value);
        } else {
            setNormalizedMax(value);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar consumes no events, so they go to other views.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = findThumb(event.getX());
                if (pressedThumb == null) {
                    // A touch away from both thumbs gets the default View handling, and later
                    // moves of that gesture do not move any thumb.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // This keeps a scrolling parent from taking the gesture while a thumb is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the finger on the first touch, not on the first move.
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouch(event);
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeDragged(this, pressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    // The final position is applied and the drag cleared before the listener runs,
                    // so a listener that sets values, as a length rule might, works on the
                    // released state.
                    trackTouch(event);
                    Thumb thumb = pressedThumb;
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                    if (listener != null) {
                        listener.onRangeChanged(this, thumb, getSelectedMinValue(), getSelectedMaxValue());
                        listener.onRangeReleased(this, thumb, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag leaves the thumb where it last moved and notifies no listener.
                pressedThumb = null;
                setPressed(false);
                invalidate();
                break;
        }
        // Every event of a gesture that grabbed a thumb is consumed.
        return true;
    }
}
