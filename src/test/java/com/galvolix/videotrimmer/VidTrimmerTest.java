/*
 * Checks the VidTrimmer range screen and its RangeSeekBar. One test builds the screen from
 * createTrimIntent, drags a thumb with synthetic touch events and reads back the range the action
 * button returns. The other sets values directly on a bare bar to check clamping, ordering and
 * resetting.
 */
package com.galvolix.videotrimmer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.Screens;
import com.galvolix.videoeditor.view.RangeSeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VidTrimmerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
    }

    /**
     * Each call sends one event at the bar's vertical middle, then recycles it back to the
     * MotionEvent pool once dispatch returns.
     */
    private static void touch(RangeSeekBar<?> bar, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Dragging the end thumb onto the start gives a range of the least length, which the action
     * button returns.
     */
    @Test
    public void returnsTheRangeKeptAtTheLeastLength() throws Exception {
        File clip = Screens.clip(tmp.getRoot(), "clip.mp4", "320x240", 6, false);
        // Read against the assertions below: a 6000 ms clip, a least length of 1000 ms and an
        // opening selection of 2000..6000 ms, with "Next" as the action label.
        Intent intent = VidTrimmer.createTrimIntent(RuntimeEnvironment.getApplication(), clip.getPath(), 6000,
                1000, -1, 2000, 6000, "Next", "clip");
        VidTrimmer trimmer = Robolectric.buildActivity(VidTrimmer.class, intent).setup().get();
        assertEquals("00:00:02.00 – 00:00:06.00 (00:00:04.00)",
                ((TextView) trimmer.findViewById(R.id.vidt_range_text)).getText().toString());

        RangeSeekBar<?> bar = trimmer.findViewById(R.id.vidt_range_bar);
        // Pressing one pixel inside the right padding lands on the end thumb at 6000 ms; moving to
        // x 0 then pulls it left past the start.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - bar.getPaddingRight() - 1);
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        touch(bar, MotionEvent.ACTION_UP, 0);
        // The start stays at 2000 and the end stops at 3000, one least length after it, instead of
        // crossing over.
        assertEquals(2000, bar.getSelectedMinValue().intValue());
        assertEquals(3000, bar.getSelectedMaxValue().intValue());

        TextView action = trimmer.findViewById(R.id.vidt_action);
        assertEquals("Next", action.getText().toString());
        action.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        Intent result = shadowOf(trimmer).getResultIntent();
        assertEquals(2000, result.getIntExtra(VidTrimmer.EXTRA_TRIM_START_POSITION, -1));
        // The result carries the start and the length (1000), not the end position.
        assertEquals(1000, result.getIntExtra(VidTrimmer.EXTRA_TRIM_TIME, -1));
    }

    @Test
    public void rangeBarKeepsTheSelectionInOrderAndInRange() {
        RangeSeekBar<Long> bar = new RangeSeekBar<>(RuntimeEnvironment.getApplication());
        bar.setRangeValues(0L, 6000L);
        // Values outside 0..6000 are clamped to the ends of the range.
        bar.setSelectedMinValue(-500L);
        bar.setSelectedMaxValue(9000L);
        assertEquals(Long.valueOf(0), bar.getSelectedMinValue());
        assertEquals(Long.valueOf(6000), bar.getSelectedMaxValue());
        bar.setSelectedMinValue(5000L);
        // A max below the current min is raised to it, so 4000 becomes 5000; likewise a min of
        // 5800 above the max of 5500 is lowered to 5500.
        bar.setSelectedMaxValue(4000L);
        assertEquals(Long.valueOf(5000), bar.getSelectedMaxValue());
        bar.setSelectedMaxValue(5500L);
        bar.setSelectedMinValue(5800L);
        assertEquals(Long.valueOf(5500), bar.getSelectedMinValue());
        // New range values reset the selection to the whole new range: the min goes to 0 instead
        // of being clamped to 100.
        bar.setRangeValues(0L, 100L);
        assertEquals(Long.valueOf(0), bar.getSelectedMinValue());
        assertEquals(Long.valueOf(100), bar.getSelectedMaxValue());
    }
}
