/*
 * Lets the user choose a span of a video and hands it back to the caller. A caller builds the
 * intent with createTrimIntent and starts this screen for a result. onCreate reads the extras,
 * sets up an Integer millisecond range bar and a VideoView preview, and shows the first range.
 * While a thumb is dragged the text and the preview frame follow it. On release, keepLength holds
 * the span between minTrim and maxTrim before the display is updated.
 */
package com.galvolix.videotrimmer;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.galvolix.fmpegmediaconverter.util.IntentUtils;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.view.RangeSeekBar;

import base.BaseActivity;

/**
 * The trim screen: a preview of the video and a range bar. The action button returns the chosen
 * start (EXTRA_TRIM_START_POSITION) and length (EXTRA_TRIM_TIME), both in ms, with RESULT_OK.
 */
public class VidTrimmer extends BaseActivity {
    /**
     * The result keys are public for the caller, while the input keys stay private, so only
     * createTrimIntent builds a valid request.
     */
    public static final String EXTRA_TRIM_START_POSITION = "EXTRA_TRIM_START_POSITION";
    public static final String EXTRA_TRIM_TIME = "EXTRA_TRIM_TIME";

    private static final String EXTRA_PATH = "EXTRA_PATH";
    private static final String EXTRA_DURATION = "EXTRA_DURATION";
    private static final String EXTRA_MIN_TRIM = "EXTRA_MIN_TRIM";
    private static final String EXTRA_MAX_TRIM = "EXTRA_MAX_TRIM";
    private static final String EXTRA_START = "EXTRA_START";
    private static final String EXTRA_END = "EXTRA_END";
    private static final String EXTRA_ACTION_TEXT = "EXTRA_ACTION_TEXT";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    private RangeSeekBar<Integer> rangeBar;
    private VideoView preview;
    private TextView rangeText;
    /**
     * The least and most span lengths in ms, read once in onCreate and used by keepLength on each
     * release.
     */
    private int minTrim;
    private int maxTrim;

    /**
     * maxTrimMs -1 sets no upper limit on the range's length.
     */
    public static Intent createTrimIntent(Context context, String path, int durationMs, int minTrimMs,
                                          int maxTrimMs, int start, int end, String actionText, String title) {
        Intent intent = new Intent(context, VidTrimmer.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_DURATION, durationMs);
        intent.putExtra(EXTRA_MIN_TRIM, minTrimMs);
        intent.putExtra(EXTRA_MAX_TRIM, maxTrimMs);
        intent.putExtra(EXTRA_START, start);
        intent.putExtra(EXTRA_END, end);
        intent.putExtra(EXTRA_ACTION_TEXT, actionText);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vidt_activity_trimmer);
        Intent intent = getIntent();
        minTrim = intent.getIntExtra(EXTRA_MIN_TRIM, 0);
        // Any maxTrim of 0 or below leaves the length uncapped, since keepLength tests maxTrim >
        // 0.
        maxTrim = intent.getIntExtra(EXTRA_MAX_TRIM, -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(intent.getStringExtra(EXTRA_TITLE));
        configureToolbar(toolbar);

        rangeText = findViewById(R.id.vidt_range_text);
        rangeBar = findViewById(R.id.vidt_range_bar);
        // Integer bounds make the bar return Integer milliseconds; a missing duration gives a zero
        // span, which maps every value to 0.
        rangeBar.setRangeValues(0, intent.getIntExtra(EXTRA_DURATION, 0));
        // The selection is set after setRangeValues, which resets it, and the minimum comes first;
        // an end below the start, such as the default 0, is raised to the start, so start 2000
        // with end 0 gives 2000..2000.
        rangeBar.setSelectedMinValue(intent.getIntExtra(EXTRA_START, 0));
        rangeBar.setSelectedMaxValue(intent.getIntExtra(EXTRA_END, 0));
        rangeBar.setNotifyWhileDragging(true);
        rangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener<Integer>() {
            @Override
            public void onRangeChanged(RangeSeekBar<Integer> seekBar, RangeSeekBar.Thumb thumb, Integer min, Integer max) {
                // The length is corrected before the range is shown, so the text and frame reflect
                // the final values.
                keepLength(thumb);
                showRange(thumb);
            }

            @Override
            public void onRangeDragged(RangeSeekBar<Integer> seekBar, RangeSeekBar.Thumb thumb, Integer min, Integer max) {
                showRange(thumb);
            }

            @Override
            public void onRangeReleased(RangeSeekBar<Integer> seekBar, RangeSeekBar.Thumb thumb, Integer min, Integer max) {
            }
        });

        preview = findViewById(R.id.vidt_preview);
        preview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once the video is ready, the preview shows the frame at the chosen start.
                preview.seekTo(rangeBar.getSelectedMinValue());
            }
        });
        // A video that cannot be played leaves the preview out; the range can still be chosen.
        preview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                preview.setVisibility(View.INVISIBLE);
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
        preview.setVideoPath(intent.getStringExtra(EXTRA_PATH));

        Button action = findViewById(R.id.vidt_action);
        action.setText(intent.getStringExtra(EXTRA_ACTION_TEXT));
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int start = rangeBar.getSelectedMinValue();
                Intent result = new Intent();
                result.putExtra(EXTRA_TRIM_START_POSITION, start);
                // For example, a range of 5000..12000 returns a start of 5000 and a time of 7000.
                result.putExtra(EXTRA_TRIM_TIME, rangeBar.getSelectedMaxValue() - start);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // The range's times and the frame at the start are shown before any touch.
        showRange(RangeSeekBar.Thumb.MIN);
    }

    /**
     * A range shorter than the least or longer than the most length is brought to that length by
     * moving the thumb that was let go; where the video's end stops it, the other thumb moves.
     */
    private void keepLength(RangeSeekBar.Thumb thumb) {
        int min = rangeBar.getSelectedMinValue();
        int max = rangeBar.getSelectedMaxValue();
        int length;
        // For example, with minTrim 3000, releasing the MIN thumb at 10000 with the maximum at
        // 11000 gives a length of 3000, so the minimum moves to 8000.
        if (max - min < minTrim) {
            length = minTrim;
        } else if (maxTrim > 0 && max - min > maxTrim) {
            length = maxTrim;
        } else {
            return;
        }
        if (thumb == RangeSeekBar.Thumb.MIN) {
            // If max - length is below 0 the minimum clamps to 0, and the next line pushes the
            // maximum out to 0 + length instead; for example, a maximum of 2000 with length 3000
            // ends as 0..3000.
            rangeBar.setSelectedMinValue(max - length);
            rangeBar.setSelectedMaxValue(rangeBar.getSelectedMinValue() + length);
        } else {
            rangeBar.setSelectedMaxValue(min + length);
            // The maximum clamps at the duration, so the minimum is set from the clamped maximum
            // and the other thumb moves back to keep the length.
            rangeBar.setSelectedMinValue(rangeBar.getSelectedMaxValue() - length);
        }
    }

    /**
     * Shows the range's times and the frame at the thumb that moved.
     */
    private void showRange(RangeSeekBar.Thumb thumb) {
        int min = rangeBar.getSelectedMinValue();
        int max = rangeBar.getSelectedMaxValue();
        // The text gets three times formatted by the same pattern: start, end and length.
        rangeText.setText(getString(R.string.vidt_range, IntentUtils.formatTime("HH:mm:ss.SS", min),
                IntentUtils.formatTime("HH:mm:ss.SS", max), IntentUtils.formatTime("HH:mm:ss.SS", max - min)));
        // The preview seeks to the thumb that moved, so the user sees the frame at the edge being
        // set.
        preview.seekTo(thumb == RangeSeekBar.Thumb.MAX ? max : min);
    }
}
