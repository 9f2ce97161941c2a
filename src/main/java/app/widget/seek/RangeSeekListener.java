/*
 * Callback contract for a RangeSeekBarView: each method receives the bar that raised it, plus
 * either one slider's index and value or the current minimum and maximum.
 */
package app.widget.seek;

import com.galvolix.videotrimmer.view.RangeSeekBarView;

/**
 * RangeSeekListener<br/>
 * <p>A listener for a {@link RangeSeekBarView}.</p>
 */
public interface RangeSeekListener {

    void onRangeSet(RangeSeekBarView rangeSeekBar, float minValue, float maxValue);

    void onRangeStart(RangeSeekBarView rangeSeekBar, int index, float value);

    /**
     * Unlike the others, this passes both ends of the range together with the index of the slider
     * being moved.
     */
    void onRangeSeek(RangeSeekBarView rangeSeekBar, int currentSliderIndex, float minValue, float maxValue);

    void onRangeUpdate(RangeSeekBarView rangeSeekBar, int index, float value);

    void onRangeEnd(RangeSeekBarView rangeSeekBar, int index, float value);
}
