/*
 * Lets the user pick a time range of one video, preview it, and hand an ffmpeg cut command to the
 * converter screen. onCreate either loads the file named by the intent data, through MediaLoader
 * into mediaInfo and then loadVideo, or opens the media picker and closes at once. The range bar
 * and the 300 ms nudge buttons set the range in milliseconds, the play bar holds a position
 * relative to the range start, and updateTimeTask polls the VideoView every 200 ms to keep them in
 * step and stop at the range end. Output settings live in the arguments map, seeded by
 * updateSettingsSummary and overwritten by results from the settings screen. The cut button then
 * runs startCut, ConvertTask's output choice, launchConvert and buildCutCommand in that order.
 */
package com.galvolix.videoeditor.activity;

import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.audiovideoconfig.AVConfigUtils;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.fmpegmediaconverter.util.IntentUtils;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.view.RangeSeekBar;

import app.log.Logger;
import ffmpeg.FFmpegCommand;
import ffmpeg.FileResult;
import files.FileNameUtils;
import loader.MediaLoader;
import media.MediaInfo;
import output.ConvertTask;
import output.OutputSettings;
import util.SafeClickListener;
import util.StorageUtils;
import util.ViewUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VideoTrimmer extends BaseToolbarActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Output settings keyed by ARG_* names. updateSettingsSummary writes defaults here,
     * onActivityResult merges the settings screen's choices over them, and the command builders
     * read them, so a key never set reads as null.
     */
    private Map<String, String> arguments = new HashMap<>();
    /**
     * Stays null until the loader callback reports a valid result; its resolution is then stored
     * already swapped for 90 or 270 degree rotation.
     */
    private MediaInfo mediaInfo;

    @BindView(R.id.thumb)
    ImageView mVidThumb;

    @BindView(R.id.start_cut)
    TextView mStartCutTime;

    @BindView(R.id.end_cut)
    TextView mEndCutTime;

    @BindView(R.id.surface_view)
    VideoView mVideoView;

    @BindView(R.id.play_icon)
    ImageView mIcPlay;

    @BindView(R.id.seek_bar_play)
    SeekBar mPlaySeekBar;

    @BindView(R.id.deactive_region)
    SeekBar mDeactiveRegion;

    @BindView(R.id.range_seek_bar)
    RangeSeekBar<Long> mRangeSeekBar;

    @BindView(R.id.video_view_container)
    FrameLayout mVideoViewContainer;

    @BindView(R.id.change_settings_btn)
    Button mChangeOutSettings;

    @BindView(R.id.btn_cut)
    LinearLayout mBtnCut;

    @BindView(R.id.cut_duration)
    TextView mCutDuration;

    @BindView(R.id.min_left_seeking)
    FrameLayout mMinLeftSeeking;

    @BindView(R.id.min_right_seeking)
    FrameLayout mMinRightSeeking;

    @BindView(R.id.max_left_seeking)
    FrameLayout mMaxLeftSeeking;

    @BindView(R.id.max_right_seeking)
    FrameLayout mMaxRightSeeking;



    private Handler handler;

    /**
     * Playback position in ms kept across onPause and onResume, never restored below 200.
     */
    private int savedPosition;

    /**
     * Maps the absolute VideoView position to a progress relative to the range start; for a range
     * of 5000 to 9000 ms and a position of 6500, progress becomes 1500.
     */
    private Runnable updateTimeTask = new Runnable() {
        public void run() {
            long currentPosition = mVideoView.getCurrentPosition();
            long rangeEnd = getRangeEnd();
            long rangeStart = getRangeStart();
            // Reaching the range end pins the bar to its max and pauses; pausePlayback removes
            // this task and no repost follows, so polling stops.
            if (currentPosition >= rangeEnd) {
                mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
                updateTimeLabels();
                pausePlayback();
                Logger.log("mUpdateTimeTask::", currentPosition + ", " + rangeEnd+", " + rangeStart );
            } else {
                Logger.log("mUpdateTimeTask2::", currentPosition + ", " + rangeEnd+", " + rangeStart );
                mPlaySeekBar.setProgress((int) ((currentPosition - rangeStart)));
                updateTimeLabels();
                // Reposting itself is what keeps the 200 ms polling loop alive while playback
                // runs.
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Keeps the play bar sized to the selected range and the video frame on the thumb that moved.
     */
    private RangeSeekBar.OnRangeChangeListener<Long> rangeChangeListener = new RangeSeekBar.OnRangeChangeListener<Long>() {
        @Override
        public void onRangeChanged(RangeSeekBar<Long> seekBar, RangeSeekBar.Thumb thumb, Long min, Long max) {
            mIcPlay.setVisibility(View.VISIBLE);
            mRangeSeekBar.setShowLabelsAbove(true);
            // A range of 2000 to 7000 ms gives the play bar a max of 5000.
            mPlaySeekBar.setMax((int) (max - min));
            if (thumb == RangeSeekBar.Thumb.MAX) {
                mVideoView.seekTo(max.intValue());
                mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
            } else {
                mVideoView.seekTo(min.intValue());
                mPlaySeekBar.setProgress(0);
            }
            updateTimeLabels();
        }

        @Override
        public void onRangeDragged(RangeSeekBar<Long> seekBar, RangeSeekBar.Thumb thumb, Long min, Long max) {
            // onHandleMoved reads both values back from the bar instead of using min and max from
            // the event.
            onHandleMoved(thumb);
        }

        @Override
        public void onRangeReleased(RangeSeekBar<Long> seekBar, RangeSeekBar.Thumb thumb, Long min, Long max) {
            // Releasing a thumb always leaves playback paused at the frame that thumb last sought
            // to.
            pausePlayback();
            mIcPlay.setVisibility(View.INVISIBLE);
            mRangeSeekBar.setShowLabelsAbove(true);
        }
    };

    /**
     * Cut type dialog, replaced each time showCutTypeDialog runs; its button handlers dismiss it
     * through this field.
     */
    private AlertDialog dialog;

    /**
     * Each of the four nudge buttons shifts one thumb by 300 ms, then reuses onHandleMoved to
     * resize the play bar and seek.
     */
    private View.OnClickListener seekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int offset = 300;
            // A view not listed below leaves thumb null, and onHandleMoved then takes the
            // max-thumb branch.
            RangeSeekBar.Thumb thumb = null;
            switch (v.getId()) {
                case R.id.min_left_seeking: {
                    thumb = RangeSeekBar.Thumb.MIN;
                    mRangeSeekBar.setSelectedMinValue(mRangeSeekBar.getSelectedMinValue() - offset);
                    break;
                }

                case R.id.min_right_seeking: {
                    thumb = RangeSeekBar.Thumb.MIN;
                    mRangeSeekBar.setSelectedMinValue(mRangeSeekBar.getSelectedMinValue() + offset);
                    break;
                }

                case R.id.max_left_seeking: {
                    thumb = RangeSeekBar.Thumb.MAX;
                    mRangeSeekBar.setSelectedMaxValue(mRangeSeekBar.getSelectedMaxValue() - offset);
                    break;
                }

                case R.id.max_right_seeking: {
                    thumb = RangeSeekBar.Thumb.MAX;
                    mRangeSeekBar.setSelectedMaxValue(mRangeSeekBar.getSelectedMaxValue() + offset);
                    break;
                }
            }

            onHandleMoved(thumb);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 103 is the request code passed to AVConfigActivity.launch; the result's data string
        // holds the chosen settings as JSON.
        if (requestCode == 103) {
            if(resultCode == RESULT_OK && data != null && data.getDataString() != null){
                Map<String, String> args = AVConfigUtils.fromJson(data.getDataString());
                if(args !=  null && !args.isEmpty()) {
                    // putAll lets returned keys override the defaults while keys the result omits
                    // keep their earlier values; a cancelled or empty result changes nothing.
                    this.arguments.putAll(args);
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer);
        // Views must be bound before any listener or label update below touches them.
        ButterKnife.bind(this);

        ViewUtils.enableEdgeToEdge(this);
        View content_view = findViewById(R.id.content);
        ViewUtils.applyWindowInsets(content_view);
        // Same 200 ms starting point that loadVideo and onResume use.
        savedPosition = 200;

        // No media controller is attached; taps on the container toggle playback instead.
        mVideoView.setMediaController(null);
        mRangeSeekBar.setNotifyWhileDragging(true);

        mBtnCut.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A cut must cover at least 1000 ms; a range of 3000 to 3800 ms, only 800 ms,
                // shows the toast.
                if (getRangeEnd() - getRangeStart() < 1000) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.video_too_short_error),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // Quick cut is offered only when the codecs allow copying; otherwise the slow
                    // re-encode starts without asking.
                    if(!isStreamCopyable()) {
                        startCut(CutMode.SLOW);
                    } else {
                        showCutTypeDialog();
                    }
                }
            }
        });

        mVideoViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });

        mRangeSeekBar.setOnRangeSeekBarChangeListener(rangeChangeListener);
        mPlaySeekBar.setOnSeekBarChangeListener(this);

        mMinLeftSeeking.setOnClickListener(seekClickListener);
        mMinRightSeeking.setOnClickListener(seekClickListener);

        mMaxLeftSeeking.setOnClickListener(seekClickListener);
        mMaxRightSeeking.setOnClickListener(seekClickListener);

        // Created here, before any call to pausePlayback or startProgressUpdates can use it.
        handler = new Handler();

        // With no video loaded yet, both labels show a zero time.
        updateTimeLabels();

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own; this one closes the activity once dismissed.
                showMessage(getString(R.string.envv_cannot_play_video), true);
                return true;
            }
        });

        mChangeOutSettings.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Sends the current arguments to the settings screen; its answer arrives in
                // onActivityResult under request code 103.
                AVConfigActivity.launch(VideoTrimmer.this, 1,
                        Boolean.valueOf(arguments.get("ARG_VIDEO_HAS_AUDIO")), mediaInfo.hasAudio(),
                        false, arguments, true, 103);
            }
        });

        // When ARG_RETURN_DATA is true the intent data string names the video to trim; otherwise
        // the picker is opened and this screen closes at once.
        boolean is_internal = getIntent().getBooleanExtra("ARG_RETURN_DATA", false);
        if (is_internal) {
            readMediaInfo(getIntent().getDataString());
        } else {
            pickMedia();
            finish();
        }
    }

    /**
     * Returns early with no mediaInfo or path; otherwise shows the video and resets the range to
     * cover the whole file.
     */
    private void loadVideo() {
        String video_path = mediaInfo != null ? mediaInfo.getPath() : null;

        if (video_path == null) {
            return;
        }

        mVidThumb.setVisibility(View.INVISIBLE);
        mRangeSeekBar.setShowLabelsAbove(true);
        mRangeSeekBar.setEnabled(true);
        mPlaySeekBar.setEnabled(true);

        mVideoView.setVideoPath(video_path);
        savedPosition = 200;
        // Starts at the same 200 ms position that onResume enforces as a floor.
        mVideoView.seekTo(200);
        mVideoViewContainer.setVisibility(View.VISIBLE);

        if (mVideoView.isPlaying()) {
            pausePlayback();
        }

        long video_duration = mediaInfo.getDuration();
        // The range spans 0 to the full duration in ms, and the play bar covers that whole length
        // until the first range change.
        mRangeSeekBar.setRangeValues(0l, video_duration);
        mPlaySeekBar.setMax((int) video_duration);
        mRangeSeekBar.refresh();
        mPlaySeekBar.setProgress(0);
        updateTimeLabels();

        // Runs after mediaInfo is set, because the defaults depend on the source's frame rate,
        // size, codec and bit rate.
        updateSettingsSummary();
    }

    /**
     * Swaps width and height for sideways rotations. Negative values are shifted into range first,
     * so -90 becomes 270; at 90 or 270 degrees, 1920x1080 becomes 1080x1920.
     */
    private String getRotatedSize(String size, int rotation) {
        int rotation_val = rotation >= 0 ? rotation % 360 : rotation%360 + 360;
        switch (rotation_val) {
            case 0:
            case 180:{
                return size;
            }
        }

        // A size that cannot be parsed is returned unchanged.
        Point frame_size = AVConfigUtils.parseSize(size);
        if(frame_size == null){
            return size;
        }

        return String.format(Locale.US, "%dx%d", frame_size.y, frame_size.x);
    }

    /**
     * Selected max of the range bar, in ms.
     */
    private long getRangeEnd() {
        return Long.parseLong(String.valueOf(mRangeSeekBar.getSelectedMaxValue()));
    }

    /**
     * Selected min of the range bar, in ms.
     */
    private long getRangeStart() {
        return Long.parseLong(String.valueOf(mRangeSeekBar.getSelectedMinValue()));
    }

    /**
     * Maps ARG_VIDEO_ROTATION to an ffmpeg transpose chain; null or any value other than 90, 180
     * or 270 yields an empty filter, meaning no rotation.
     */
    private String getRotationFilter(String rotation) {
        if(rotation == null) {
            return "";
        }
        switch (rotation.trim()) {
            case "90" : {
                        // 90 clockwise rotation
                        return "transpose=1";
                    }
            case "180" : {
                        // Two 90 degree counter-clockwise turns give 180 degrees.
                        return "transpose=2,transpose=2";
                    }
            case "270" : {
                    // 90 Counter clockwise rotation
                    return "transpose=2";
                }
        }

        return "";
    }

    /**
     * Returns the rotation filter, followed by a pad, scale and aspect chain when the chosen frame
     * size differs from the source resolution.
     */
    private String getPadFilter() {
        String frame_size = arguments.get("ARG_VIDEO_FRAME_SIZE");
        String rotation_filter = getRotationFilter(arguments.get("ARG_VIDEO_ROTATION"));
        // The source resolution was already swapped for rotation in readMediaInfo, so a portrait
        // recording compares as, for example, 1080x1920.
        if(!mediaInfo.getResolution().equalsIgnoreCase(frame_size)) {
            Point output_size = AVConfigUtils.parseSize(frame_size);
            if(output_size != null) {
                double ar = (double)output_size.x / (double)output_size.y;
                double inverse_ar = (double)output_size.y / (double)output_size.x;

                if(!TextUtils.isEmpty(rotation_filter)) {
                    rotation_filter = rotation_filter + ",";
                }

                // Pads the frame to the target aspect with the picture centred, then scales to the
                // exact size. For a 1280x720 target, ar is about 1.778; a 720x1280 source has a of
                // 0.5625, which is not greater, so it is padded to about 2276x1280 before scaling
                // to 1280x720.
                rotation_filter = rotation_filter + "pad='if(gt(a," + ar + ")," +
                        "iw,ih*" + ar + ")':'if(gt(a," + ar + ")," +
                        "iw*" + inverse_ar + ",ih)':(ow-iw)/2:(oh-ih)/2," +
                        "scale=" + output_size.x + ":" + output_size.y + "," +
                        "setdar=dar=" + ar + "," + "setsar=sar=1/1";
            }
        }

        return rotation_filter;
    }

    /**
     * Loads media details asynchronously; a failed load or an invalid first result shows a dialog
     * that closes the activity.
     */
    private void readMediaInfo(String filePath){
        MediaLoader.MediaLoaderCallback callback = new MediaLoader.MediaLoaderCallback() {
            @Override
            public void onLoaded(FileResult... results) {
                if(results[0].isValid()) {
                    mediaInfo = MediaInfo.from(VideoTrimmer.this, results[0]);
                    // Storing the rotated size lets the defaults and the pad check work on the
                    // displayed orientation.
                    mediaInfo.setResolution(getRotatedSize(mediaInfo.getResolution(), mediaInfo.getRotation()));

                    loadVideo();
                } else {
                    showMessage(getString(R.string.read_file_failed), true);
                }
            }

            @Override
            public void onFailed() {
                showMessage(getString(R.string.read_file_failed), true);
            }
        };

        MediaLoader.load(this, callback, filePath);
    }

    /**
     * Fills arguments with defaults for an mp4 output based on the source; when no video is loaded
     * it does nothing.
     */
    private void updateSettingsSummary() {
        if(mediaInfo == null) {
            return;
        }

        mediaInfo.getVideoCodec();
        // The file size in bytes, with the duration, gives the source's bit rate.
        AVConfigUtils.applyDefaults("mp4", mediaInfo.getFrameRate(), mediaInfo.getResolution(),
                mediaInfo.getAudioCodec(),
                mediaInfo.getFileSize() > 0 ? mediaInfo.getFileSize() : (new File(mediaInfo.getPath())).length(), mediaInfo.getDuration(),
                mediaInfo.hasAudio(), false, this.arguments);

        // The button label switches to "change" once the defaults are in place.
        mChangeOutSettings.setText(getString(R.string.change));
    }

    /**
     * Quick cut is allowed only for an mpeg4 or H.264 video stream and, when audio is present, an
     * mp3, aac or mp4 audio codec.
     */
    private boolean isStreamCopyable() {
        if(mediaInfo == null) {
            return false;
        }
        String video_codec = mediaInfo.getVideoCodec();
        String audio_codec = mediaInfo.getAudioCodec();
        if(TextUtils.isEmpty(video_codec)) {
            return false;
        }

        // An empty audio codec also fails when audio is present, because isAudioCodecCompatible
        // rejects it below.
        if(TextUtils.isEmpty(audio_codec) && !mediaInfo.hasAudio()) {
            return false;
        }

        if(!isVideoCodecCompatible(video_codec) || (mediaInfo.hasAudio() && !isAudioCodecCompatible(audio_codec))) {
            return false;
        }

        return true;
    }

    private boolean isVideoCodecCompatible(String videoCodec) {
        if(videoCodec == null) {
            return false;
        }

        // Substring matching, so a codec name such as "h264 (High)" also counts.
        return videoCodec.toLowerCase().trim().contains("mpeg4") || videoCodec.toLowerCase().trim().contains("h264") || videoCodec.toLowerCase().trim().contains("h.264");
    }

    private boolean isAudioCodecCompatible(String audioCodec) {

        if (TextUtils.isEmpty(audioCodec)) {
            return false;
        }

        audioCodec = audioCodec.trim().toLowerCase();
        Logger.log("AudioCodc::", "" + audioCodec);
        return (audioCodec.contains("mp3") || audioCodec.contains("aac") || audioCodec.contains("mp4"));
    }

    /**
     * Reads both values back from the range bar, so it also works after the nudge buttons set them
     * directly.
     */
    private void onHandleMoved(RangeSeekBar.Thumb thumb) {
        long minVal = getRangeStart();
        long maxVal = getRangeEnd();

        // The play bar always spans the range length, so its progress is an offset from the range
        // start.
        mPlaySeekBar.setMax((int) (maxVal - minVal));

        if (thumb == RangeSeekBar.Thumb.MIN) {
            mVideoView.seekTo((int) minVal);
            mPlaySeekBar.setProgress(0);
        } else {
            mVideoView.seekTo((int) maxVal);
            mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
        }
        updateTimeLabels();
    }

    /**
     * Also called when nothing is playing, for example from onRangeReleased and onDestroy;
     * removing the callbacks ends the polling loop.
     */
    private void pausePlayback() {
        mIcPlay.setVisibility(View.VISIBLE);
        mVideoView.pause();
        handler.removeCallbacks(updateTimeTask);
    }

    /**
     * Opens the media picker in place of this screen; onCreate calls finish right after.
     */
    private void pickMedia() {
        Intent intent = MediaPickActivity.createIntent(this, 0,
                0, MainActivity.class,
                null, false, StorageUtils.getDefaultDir());
        startActivity(intent);
    }

    private void showCutTypeDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View cutTypeView = inflater.inflate(R.layout.cut_type_dialog, null);
        cutTypeView.findViewById(R.id.slow_cut).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // dialog is assigned before show, so it is set by the time either button can be
                // clicked.
                if(dialog != null) {
                    dialog.dismiss();
                    startCut(CutMode.SLOW);
                }
            }
        });

        cutTypeView.findViewById(R.id.quick_cut).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                startCut(CutMode.QUICK);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlert);
        builder.setView(cutTypeView);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Goes through runOnUiThread so it can also be called from loader callbacks; finish true
     * closes the activity once the dialog goes away.
     */
    private void showMessage(String msg, boolean finish){
        runOnUiThread(new ErrorDialogTask(this, msg, finish));
    }

    private void startCut(final CutMode cutMode) {
        // A dash and the current millisecond time keep repeated outputs from the same source
        // apart.
        String stamp = "-"+System.currentTimeMillis();
        String outputName = mediaInfo.getName();
        int index = outputName.lastIndexOf(stamp);
        if(index >= 0) {
            outputName = outputName.substring(0, index);
        }
        // Long names keep only their first 15 characters before the stamp is added; an empty name
        // becomes "VID".
        if(outputName.length() > 15) {
            outputName = outputName.substring(0, 15);
        }

        if(outputName.isEmpty()) {
            outputName = "VID";
        }
        outputName = outputName + stamp;

        // Quick cut copies streams, so it always writes mp4; slow cut uses the container chosen in
        // the settings.
        String outputFormat = cutMode == CutMode.QUICK ? "mp4" : arguments.get("ARG_VIDEO_FORMAT");

        // The output dialog's choice comes back through onOutputSelected, which carries on to
        // launchConvert with the same cut mode.
        ConvertTask.show(getFragmentManager(), "VideoEditor/Video Trimmer", "trimmer",
                        outputName, outputFormat, 0, new ConvertTask.ConvertCallback() {
                            @Override
                            public void onOutputSelected(OutputSettings outputSettings) {
                                launchConvert(outputSettings, cutMode);
                            }
                        });
    }

    private enum CutMode {QUICK, SLOW}

    /**
     * The left label shows the play position within the range and the right label the range
     * length; both show zero until a video path is known.
     */
    private void updateTimeLabels() {
        String video_path = mediaInfo != null ? mediaInfo.getPath() : null;

        long minVal = getRangeStart();
        long maxVal = getRangeEnd();
        long play_val = mPlaySeekBar.getProgress();
        // The position is clamped to the range length; with a range of 2000 to 9500 ms and a
        // progress of 8000, it becomes 7500.
        if(play_val > (maxVal - minVal)) {
            play_val = maxVal - minVal;
        }
        String format = "HH:mm:ss";
        String start_time = IntentUtils.formatTime(format, video_path == null ? 0 : play_val);
        mStartCutTime.setText(start_time);
        mEndCutTime.setText(IntentUtils.formatTime(format, video_path == null ? 0 : maxVal - minVal));
    }

    /**
     * Hands the built command and the range length in ms to ConverterActivity, then closes this
     * screen.
     */
    private void launchConvert(OutputSettings outputSettings, CutMode mode) {
        // Stops the polling loop before this screen finishes.
        pausePlayback();
        long minVal = getRangeStart();
        long maxVal = getRangeEnd();
        FFmpegCommand command = buildCutCommand(outputSettings, mode);
        String outputPath = outputSettings.outputPath;
        String outputName = FileNameUtils.getFileName(outputPath);
        // The range length in ms, 7500 for a range of 2000 to 9500, is passed as an int.
        startActivity(ConverterActivity.createIntent(this, MainActivity.class, command, outputPath,
                (int) (float) (maxVal - minVal), outputName, R.drawable.video_editor_notification, null));
        finish();
    }

    /**
     * Builds the ffmpeg argument list in order: overwrite, threads, start seek, input, then
     * filters and encoder options for slow mode or stream copy for quick mode, duration, metadata
     * and finally the output path.
     */
    private FFmpegCommand buildCutCommand(OutputSettings outputSettings, CutMode mode) {


        int processors = Runtime.getRuntime().availableProcessors();

        long cutStart = getRangeStart();
        long cutDuration = getRangeEnd() - cutStart;

        FFmpegCommand.Builder builder = new FFmpegCommand.Builder();
        builder.addFlag("-y");
        builder.addOption("-threads", ""+processors);
        // Placing -ss before -i makes ffmpeg seek the input before decoding it.
        builder.addOption("-ss", IntentUtils.formatTime("HH:mm:ss.SS", cutStart));
        builder.addOption("-i", mediaInfo.getPath());
        if(mode == CutMode.SLOW) {
            String rotation_filter = getRotationFilter(arguments.get("ARG_VIDEO_ROTATION"));
            if(!TextUtils.isEmpty(rotation_filter)) {
                // The frames are rotated by the filter, so the stream's rotate tag is reset to 0
                // to keep players from rotating them again.
                builder.addOption("-metadata:s:v:0", "rotate=0");
            }

            // getPadFilter already includes the rotation filter, so this one option carries both.
            String padFilter = getPadFilter();
            if(!TextUtils.isEmpty(padFilter)) {
                builder.addOption("-filter:v", padFilter);
            }
                addVideoOptions(builder);

            // Boolean.valueOf of a missing or non-"true" value is false, which drops audio with
            // -an.
            if(!Boolean.valueOf(arguments.get("ARG_VIDEO_HAS_AUDIO"))){
                builder.addFlag("-an");
            } else {
                addAudioOptions(builder);
            }
        } else {
            // Streams are copied without re-encoding, so rotation, size and audio settings from
            // arguments are not applied.
            builder.addOption("-c", "copy");
        }

        // Duration in seconds; a range of 12500 to 20000 ms gives "7.5".
        builder.addOption("-t", "" + cutDuration / 1000.0);
        builder.addOption("-metadata", "title="+outputSettings.title);
        builder.addOption("-metadata", "artist="+outputSettings.artist);
        builder.addOption("-metadata", "album="+outputSettings.album);
        builder.addOption("-strict", "experimental");
        builder.addValue(outputSettings.outputPath);

        return builder.build();
    }

    /**
     * Adds the configured audio encoder options; a null builder is replaced by a new one.
     */
    private FFmpegCommand.Builder addAudioOptions(FFmpegCommand.Builder builder){
        if(builder == null){
            builder = new FFmpegCommand.Builder();
        }

        String acodec = arguments.get("ARG_AUDIO_CODEC");
        String aformat = arguments.get("ARG_AUDIO_FORMAT");

        String bitrate_mode = arguments.get("ARG_BITRATE_MODE");
        String bitrate = arguments.get("ARG_BITRATE");
        String audio_quality = arguments.get("ARG_AUDIO_QUALITY");

        String audio_bit_depth = arguments.get("ARG_AUDIO_BIT_DEPTH");
        String sample_rate = arguments.get("ARG_AUDIO_SAMPLE_RATE");
        String channel_layout = arguments.get("ARG_AUDIO_CHANNEL");

        String is_lossless = arguments.get("ARG_AUDIO_IS_LOOSLESS");

        if(!TextUtils.isEmpty(acodec)) {
            builder.addOption("-acodec", acodec);
        }
        builder.addOption("-ar", sample_rate);
        builder.addOption("-ac", channel_layout);
        if(!Boolean.valueOf(is_lossless)) {
            // Lossy output uses a quality level in vbr mode and otherwise a bit rate, where "192"
            // becomes "192k".
            if("vbr".equalsIgnoreCase(bitrate_mode)) {
                builder.addOption("-q:a", audio_quality);
            } else{
                builder.addOption("-b:a", ""+bitrate+"k");
            }
        } else {
            if("flac".equalsIgnoreCase(aformat)) {
                // For flac, 16 maps to s16 and 24 to s32; other depths pass through unchanged as
                // the sample format.
                switch (audio_bit_depth) {
                    case "16":
                        audio_bit_depth = "s16";
                        break;
                    case "24":
                        audio_bit_depth = "s32";
                        break;
                }
                builder.addOption("-sample_fmt", audio_bit_depth);
            } else if("wav".equalsIgnoreCase(aformat)) {
                // For wav, the depth picks a little-endian PCM codec; 24 becomes pcm_s24le, added
                // after any earlier -acodec.
                switch (audio_bit_depth) {
                    case "16":
                        audio_bit_depth = "s16le";
                        break;
                    case "24":
                        audio_bit_depth = "s24le";
                        break;
                    case "32":
                        audio_bit_depth = "s32le";
                        break;
                }
                builder.addOption("-acodec", "pcm_"+audio_bit_depth);

            }
        }

        return builder;
    }

    /**
     * Adds the encoder options AVConfigUtils derives from the format, frame size and quality,
     * followed by the frame rate.
     */
    private void addVideoOptions(FFmpegCommand.Builder builder){
        String frame_rate = arguments.get("ARG_VIDEO_FRAME_RATE");

        if(builder == null){
            builder = new FFmpegCommand.Builder();
        }

        builder.addOptions(AVConfigUtils.buildVideoOptions(this,
                arguments.get("ARG_VIDEO_FORMAT"),
                AVConfigUtils.parseSize(arguments.get("ARG_VIDEO_FRAME_SIZE")),
                arguments.get("ARG_VIDEO_QUALITY")));
        builder.addOption("-r", frame_rate);
    }

    public void startProgressUpdates() {
        // Runs the first poll at once; each run reposts itself every 200 ms until pausePlayback
        // removes it.
        handler.post(updateTimeTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pausePlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers where playback was so onResume can seek back to it.
        savedPosition = mVideoView.getCurrentPosition();
        pausePlayback();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String video_path = mediaInfo != null ? mediaInfo.getPath() : null;
        if(video_path == null) {
            mPlaySeekBar.setProgress(0);
            return;
        }
        if (fromUser) {
            // The bar is range-relative; a range starting at 4000 ms with progress 1500 seeks to
            // 5500.
            mVideoView.seekTo((int) (seekBar.getProgress() + getRangeStart()));
            updateTimeLabels();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Positions below 200 ms, including a fresh start, are raised to 200.
        if(savedPosition < 200) {
            savedPosition = 200;
        }
        mVideoView.seekTo(savedPosition);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling while the user drags, so updateTimeTask does not move the thumb under the
        // finger.
        handler.removeCallbacks(updateTimeTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mVideoView.isPlaying()) { // keep updating progress while playing
            startProgressUpdates();
        }
    }

    /**
     * Playback always stays inside the selected range, and the polling loop pauses it again at the
     * end.
     */
    private void startPlayback() {
        mVidThumb.setVisibility(View.INVISIBLE);
        long cPos = mVideoView.getCurrentPosition();
        long end = getRangeEnd();
        long start = getRangeStart();

        // A position at or beyond either end, such as one restored in onResume, restarts from the
        // range start with the play bar at 0.
        if(cPos >= end || cPos <= start) {
            mPlaySeekBar.setProgress(0);
            mVideoView.seekTo((int) start);
        }
        mIcPlay.setVisibility(View.INVISIBLE);
        mVideoView.start();
        startProgressUpdates();
    }
}
