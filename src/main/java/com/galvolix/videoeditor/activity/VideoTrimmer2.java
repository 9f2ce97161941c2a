/*
 * Reads a video path from the launching intent, loads its media info and plays it in an
 * EnVideoView whose first prepare opens the external trim screen. Trim results move the view's
 * range and resumePosition, and settings results are merged into extraArgs. The cut button pauses
 * playback and opens ConvertTask. Once output settings come back, buildFfmpegCommand seeks to the
 * trim start and either stream-copies or re-encodes with pad, scale, rotation and codec options
 * from extraArgs, and ConverterActivity runs the job. resumePosition and playbackStarted are
 * shared by the player callbacks and the lifecycle methods.
 */
package com.galvolix.videoeditor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.audiovideoconfig.AVConfigUtils;
import com.galvolix.envideoview.EnVideoView;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.fmpegmediaconverter.util.IntentUtils;
import com.galvolix.videoeditor.R;
import com.galvolix.videotrimmer.VidTrimmer;

import output.ConvertTask;
import output.OutputSettings;
import media.MediaInfo;
import files.FileNameUtils;
import ffmpeg.FFmpegCommand;
import ffmpeg.FileResult;
import loader.MediaLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads one video and lets the user pick a trim range (request 1000) and output settings (request
 * 1001). It then hands an FFmpeg command to ConverterActivity and finishes.
 */
public class VideoTrimmer2 extends BaseToolbarActivity {
    /**
     * Spinner shown from setupVideo until the player reports prepared or an error; onDestroy also
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set once the trim screen has been opened, from onPrepared or the error dialog's continue
     * button, so later prepares only seek and don't reopen it.
     */
    private boolean playbackStarted = false;
    /**
     * Playback position in ms used by onResume and by each prepare. onPause raises values under
     * 200 to 200 for videos longer than 200 ms, and a trim result sets it to the trim start, but
     * not below 200.
     */
    private int resumePosition;
    /**
     * Null until MediaLoader reports a valid file; setupVideo and the steps after it read it
     * directly.
     */
    private MediaInfo videoInfo;

    /**
     * Output settings keyed by ARG_* names. They are filled by AVConfigUtils.applyDefaults and
     * overwritten key by key from the settings screen result.
     */
    private Map<String, String> extraArgs = new HashMap<>();

    @BindView(R.id.layout_surface_view)
    EnVideoView mEnVideoView;
    @BindView(R.id.trim_options_group)
    RadioGroup mTrimOptsGroup;

    /**
     * Only the first FileResult is used. An invalid file and a failed load both end in the error
     * dialog, which finishes the activity when closed.
     */
    private void loadInputVideo(String path) {
        MediaLoader.load(this, new MediaLoader.MediaLoaderCallback() {
            @Override
            public void onLoaded(FileResult... files) {
                FileResult fileResult = files[0];
                if (fileResult.isValid()) {
                    videoInfo = MediaInfo.from(VideoTrimmer2.this, fileResult);
                    setupVideo();
                } else {
                    showErrorDialog(getString(R.string.read_file_failed));
                }
            }

            @Override
            public void onFailed() {
                showErrorDialog(getString(R.string.read_file_failed));

            }
        }, path);
    }

    /**
     * Fills extraArgs with defaults for the output format: the codec-based one when quick cut is
     * possible, otherwise mp4. When the media info gives no positive file size, the size is read
     * from the file on disk instead.
     */
    private void prepareEncodeSettings() {
        if (videoInfo == null) {
            return;
        }

        videoInfo.getVideoCodec();
        String outputFormat = isQuickCutSupported() ? getOutputFormat() : "mp4";


        AVConfigUtils.applyDefaults(
                outputFormat,
                videoInfo.getFrameRate(),
                videoInfo.getResolution(),
                videoInfo.getAudioCodec(),
                videoInfo.getFileSize() > 0 ? videoInfo.getFileSize() : new File(videoInfo.getPath()).length(),
                mEnVideoView.getTotalDuration(),
                videoInfo.hasAudio(),
                false,
                extraArgs);
    }


    /**
     * The trim range is not captured here; onVideoSaved reads the view's start and end positions
     * after the user picks output settings.
     */
    private void cutVideo() {
        pauseVideo();
        saveTrimmedVideo();
    }

    /**
     * Runs once media info is loaded. Because setupListeners already ran in onCreate, the check()
     * calls below fire the listener that enables the settings button only for slow cut. The dialog
     * is built before setVideoPath so the prepared and error callbacks can dismiss it.
     */
    private void setupVideo() {
        setToolbarTitle(videoInfo.getName());
        progressDialog = new ProgressDialog(VideoTrimmer2.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_dialog_preparing_video));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Without a path the player is never started and the activity closes.
        String inputPath = videoInfo != null ? videoInfo.getPath(): null;
        if (inputPath == null) {
            progressDialog.dismiss();
            finish();
            return;
        }

        // The trim range starts as the whole video, from 0 to its duration in ms.
        mEnVideoView.initTrim((int) videoInfo.getDuration(), 0, (int) videoInfo.getDuration());

        // Quick cut is offered only for the codecs isQuickCutSupported accepts; otherwise the
        // quick option is disabled and slow cut is selected.
        if (isQuickCutSupported()) {
            findViewById(R.id.quick_cut).setEnabled(true);
            mTrimOptsGroup.check(R.id.quick_cut);
        } else {
            findViewById(R.id.quick_cut).setEnabled(false);
            mTrimOptsGroup.check(R.id.slow_cut);
        }

        prepareEncodeSettings();

        // Showing a dialog for an activity that is already finishing can fail, so it is skipped
        // then.
        if (!isFinishing()) {
            progressDialog.show();
        }
        mEnVideoView.setVideoPath(inputPath);
    }

    private void pauseVideo() {
        mEnVideoView.pause();
    }

    /**
     * Registered in onCreate before the video loads, so the checked-change listener already reacts
     * to the first check() in setupVideo.
     */
    private void setupListeners() {
        mTrimOptsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Quick cut stream-copies and ignores extraArgs, so the settings button is enabled
                // only for the other options.
                findViewById(R.id.change_settings_btn).setEnabled(checkedId != R.id.quick_cut);
            }
        });

        findViewById(R.id.btn_cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cutVideo();
            }
        });

        findViewById(R.id.change_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the output settings screen with request code 1001; its result is merged
                // into extraArgs in onActivityResult. The stored ARG_VIDEO_HAS_AUDIO string is
                // parsed as a boolean, so a missing key passes false.
                AVConfigActivity.launch(
                        VideoTrimmer2.this,
                        1,
                        Boolean.valueOf(extraArgs.get("ARG_VIDEO_HAS_AUDIO")),
                        videoInfo.hasAudio(), false,
                        extraArgs, true, 1001);
            }
        });

        mEnVideoView.addOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Playback first starts 200 ms in, or at 0 when the whole video is no longer than
                // that; later prepares keep the resume position.
                if (!playbackStarted) {
                    resumePosition = mEnVideoView.getTotalDuration() <= 200 ? 0 : 200;
                }
                // Runs on every prepare, so a re-prepared player returns to the saved position.
                mEnVideoView.seekTo(resumePosition);

                if (!playbackStarted) {
                    // The first prepare opens the trim screen at once through the trim click
                    // listener below.
                    mEnVideoView.performTrimClick();
                    playbackStarted = true;
                }
            }
        });

        // A playback error doesn't block trimming: Continue still opens the trim screen if it
        // hasn't been opened, and the other button closes the activity. Returning true tells
        // MediaPlayer the error was handled.
        mEnVideoView.addOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VideoTrimmer2.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                        .setTitle(R.string.unable_play_video_title).setMessage(getString(R.string.unable_play_video_but_still_continue_message,
                                getString(R.string.unable_to_play_video_trim_action)))
                        .setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (!playbackStarted) {
                                    mEnVideoView.performTrimClick();
                                    playbackStarted = true;
                                }
                            }
                        }).setNegativeButton(R.string.back_to_list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VideoTrimmer2.this.finish();
                            }
                        }).setCancelable(false);

                Dialog dialog = builder.create();
                if (!isFinishing()) {
                    dialog.show();
                }
                return true;
            }
        });

        // Pauses the preview and opens the trimmer with request code 1000, passing the current
        // start and end so it opens on the existing range.
        mEnVideoView.setOnTrimClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVideo();
                Intent intent = VidTrimmer.createTrimIntent(VideoTrimmer2.this,
                        videoInfo.getPath(),
                        mEnVideoView.getTotalDuration(),
                        1000,
                        -1,
                        mEnVideoView.getStartPosition(),
                        mEnVideoView.getEndPosition(),
                        getString(R.string.next),
                        videoInfo.getName()
                );
                startActivityForResult(intent, 1000);
            }
        });
    }

    /**
     * The OK button and any other dismissal, including a cancel by back press, all finish the
     * activity.
     */
    private void showErrorDialog(String message) {
        Dialog dialog = new AlertDialog.Builder(VideoTrimmer2.this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).setCancelable(true)
                .create();
        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Builds the suggested file name: any part from this run's timestamp suffix onward is cut, the
     * rest is cut to 15 characters, and an empty result becomes VID. For example
     * Holiday_at_the_beach becomes Holiday_at_the_ followed by a hyphen and the current time in
     * milliseconds.
     */
    private void saveTrimmedVideo() {
        final String uniqueId = "-" + System.currentTimeMillis();

        String vidName = this.videoInfo.getName();
        int uniquePartPos = vidName.lastIndexOf(uniqueId);
        if (uniquePartPos >= 0) {
            vidName = vidName.substring(0, uniquePartPos);
        }

        if (vidName.length() > 15) {
            vidName = vidName.substring(0, 15);
        }

        if (vidName.isEmpty()) {
            vidName = "VID";
        }

        String fileName = vidName + uniqueId;
        // Quick cut keeps the container that matches the source codec (webm for VP8/VP9, otherwise
        // mp4); slow cut uses the format from the settings.
        String outputFormat = mTrimOptsGroup.getCheckedRadioButtonId() == R.id.quick_cut
                ? getOutputFormat() : extraArgs.get("ARG_VIDEO_FORMAT");
        // The command is built and started only when the user picks output settings in this
        // dialog, through onVideoSaved.
        ConvertTask.show(
                getFragmentManager(),
                "VideoEditor/Video Trimmer",
                "trimmer",
                fileName,
                outputFormat,
                0,
                new ConvertTask.ConvertCallback() {
                    @Override
                    public void onOutputSelected(OutputSettings settings) {
                        VideoTrimmer2.this.onVideoSaved(settings);
                    }
                }
        );
    }

    /**
     * The length given to ConverterActivity is end minus start in ms, cast to int. The activity
     * finishes right after starting the conversion, so nothing here sees the result.
     */
    private void onVideoSaved(final OutputSettings settings) {
        long trimStart = mEnVideoView.getStartPosition();
        long trimEnd = mEnVideoView.getEndPosition();
        FFmpegCommand cmd = buildFfmpegCommand(settings);

        String targetPath = settings.outputPath;
        String title = FileNameUtils.getFileName(targetPath);

        // Starting convert activity
        startActivity(ConverterActivity.createIntent(VideoTrimmer2.this, MainActivity.class, cmd, targetPath,
                (int) (trimEnd - trimStart), title, R.drawable.video_editor_notification, null));

        finish();
    }

    /**
     * Adds the audio encoder options AVConfigUtils derives from extraArgs.
     */
    private void addAudioArgs(FFmpegCommand.Builder cmdBuilder) {
        if (cmdBuilder == null) {
            cmdBuilder = new FFmpegCommand.Builder();
        }

        Map<String, String> options = AVConfigUtils.buildAudioOptions(extraArgs);
        cmdBuilder.addOptions(options);
    }

    /**
     * Adds encoder options for the chosen format, frame size and quality, then the output frame
     * rate as -r from ARG_VIDEO_FRAME_RATE.
     */
    private void addVideoArgs(FFmpegCommand.Builder cmdBuilder) {
        // Get the video frame rate from settings.
        final String frameRateStr = extraArgs.get("ARG_VIDEO_FRAME_RATE");

        if (cmdBuilder == null) {
            cmdBuilder = new FFmpegCommand.Builder();
        }

        Map<String, String> options = AVConfigUtils.buildVideoOptions(this, extraArgs.get("ARG_VIDEO_FORMAT"),
                AVConfigUtils.parseSize(extraArgs.get("ARG_VIDEO_FRAME_SIZE")),
                extraArgs.get("ARG_VIDEO_QUALITY"));

        cmdBuilder.addOptions(options);

        cmdBuilder.addOption("-r", frameRateStr);
    }

    /**
     * The start offset, formatted as HH:mm:ss.SS, is added before the input path, and the length
     * after all codec options as -t in seconds. Quick cut adds only -c copy; otherwise the video
     * is filtered and re-encoded from extraArgs, and audio is dropped with -an unless
     * ARG_VIDEO_HAS_AUDIO is true.
     */
    private FFmpegCommand buildFfmpegCommand(OutputSettings settings) {
        long trimStart = mEnVideoView.getStartPosition();
        long trimEnd = mEnVideoView.getEndPosition();
        long duration = trimEnd - trimStart;

        int selectedRadioId = mTrimOptsGroup.getCheckedRadioButtonId();

        boolean quickCutMode = selectedRadioId == R.id.quick_cut;

        FFmpegCommand.Builder cmdBuilder = new FFmpegCommand.Builder();

        cmdBuilder.addThreads();
        cmdBuilder.addOption("-ss", IntentUtils.formatTime("HH:mm:ss.SS", trimStart));
        cmdBuilder.addOption("-i", videoInfo.getPath());

        if (quickCutMode) {
            cmdBuilder.addOption("-c", "copy");
        } else {
            String rotationFilter = parseRotationFilter(extraArgs.get("ARG_VIDEO_ROTATION"));

            if (!TextUtils.isEmpty(rotationFilter)) {
                // The rotation is applied to the pixels by the filter from getScaleFilter, so the
                // stream's rotate tag is reset to 0 to keep players from rotating the output
                // again.
                cmdBuilder.addOption("-metadata:s:v:0", "rotate=0");
            }

            String scaleArg = getScaleFilter();
            if (!TextUtils.isEmpty(scaleArg)) {
                cmdBuilder.addOption("-filter:v", scaleArg);
            }

            addVideoArgs(cmdBuilder);
            String hasAudioStr = extraArgs.get("ARG_VIDEO_HAS_AUDIO");

            // Boolean.valueOf gives false for a missing key or any text other than true (case
            // ignored), so audio is then dropped.
            boolean hasAudio = Boolean.valueOf(hasAudioStr);

            if (!hasAudio) {
                cmdBuilder.addFlag("-an");
            } else {
                addAudioArgs(cmdBuilder);
            }
        }

        // Length in seconds as a decimal; 5000 to 8000 ms gives 3.0.
        cmdBuilder.addOption("-t", "" + (duration / 1000.0));

        cmdBuilder.metadata(settings.title, settings.artist, settings.album);

        cmdBuilder.addInput(settings.outputPath, true);

        return cmdBuilder.build();
    }

    /**
     * Codec names are matched by substring. VP8/VP9 video qualifies only with no audio or with
     * vorbis/ogg audio; mpeg4 or h264 video qualifies whatever the audio; any other codec, or an
     * empty one, does not.
     */
    private boolean isQuickCutSupported() {
        if (videoInfo == null) {
            return false;
        }

        String videoCodec = videoInfo.getVideoCodec();
        String audioCodec = videoInfo.getAudioCodec();
        boolean hasAudioStream = videoInfo.hasAudio();
        boolean supported;

        if (TextUtils.isEmpty(videoCodec)) {
            return false;
        }

        if ((videoCodec.contains("vp8") || videoCodec.contains("vp9"))
                && (!hasAudioStream || audioCodec.contains("vorbis") || audioCodec.contains("ogg"))) {
            supported = true;
        } else if (videoCodec.contains("mpeg4") || videoCodec.contains("h264")) {
            supported = true;
        } else {
            supported = false;
        }

        return supported;
    }

    /**
     * Picks the container for stream copy from the video codec: VP8/VP9 gives webm, anything else
     * mp4.
     */
    private String getOutputFormat() {
        String videoCodec = videoInfo.getVideoCodec();
        String outputFormat;

        if (videoCodec.contains("vp8") || videoCodec.contains("vp9")) {
            outputFormat = "webm";
        } else {
            outputFormat = "mp4";
        }

        return outputFormat;
    }

    /**
     * Maps the rotation setting to transpose filters; null or any value other than 90, 180 or 270
     * after trimming gives an empty string, meaning no rotation.
     */
    private String parseRotationFilter(String rotationArg) {
        String rotationFilter = "";

        if (rotationArg == null) {
            return "";
        }

        switch (rotationArg.trim()) {
            case "90":
                rotationFilter = "transpose=1";//1 = 90 Clockwise
                break;
            case "180":
                rotationFilter = "transpose=2,transpose=2"; //2 = 90 CounterClockwise
                break;
            case "270":
                rotationFilter = "transpose=2"; //2 = 90 CounterClockwise
        }
        return rotationFilter;
    }

    /**
     * Scaling is skipped, giving an empty string, when no frame size is set or it equals the
     * source size; any rotation filter is still returned then.
     */
    private String getScaleFilter() {
        String scaleArg;

        // Get the video frame size from settings.
        final String frameSizeStr = extraArgs.get("ARG_VIDEO_FRAME_SIZE");
        final String rotationArg = extraArgs.get("ARG_VIDEO_ROTATION");
        String rotationFilter = parseRotationFilter(rotationArg);

        Point frameSize = AVConfigUtils.parseSize(frameSizeStr);
        Point videoSize = AVConfigUtils.parseSize(videoInfo.getResolution());

        if (frameSize != null && !frameSize.equals(videoSize)) {
            int targetWidth = frameSize.x;
            int targetHeight = frameSize.y;
            double targetRatio = (double) targetWidth / (double) targetHeight;
            double targetRatioReverse = (double) targetHeight / (double) targetWidth;

            if (videoSize == null) {
                // Without a known source size, FFmpeg works out the pad size at run time from the
                // input aspect a.
                scaleArg = "pad='if(gt(a," + targetRatio + "),iw,ih*" + targetRatio + ")':'"
                        + "if(gt(a," + targetRatio + "),iw*" + targetRatioReverse + ",ih)':(ow-iw)/2:"
                        + "(oh-ih)/2,scale=" + targetWidth + ":" + targetHeight + ",setdar=dar="
                        + targetRatio;
            } else {
                int newWidth = videoSize.x;
                int newHeight = videoSize.y;
                double videoRatio = (double) newWidth / (double) newHeight;

                // The source is padded up to the target aspect ratio and never shrunk. For
                // 1280x720 to 640x640 the target ratio is 1.0 and 1.78 > 1.0, so the height
                // becomes 1280 and the chain is pad=1280:1280 then scale=640:640.
                if (videoRatio > targetRatio) {
                    newHeight = (int) (newWidth * targetRatioReverse);
                } else {
                    newWidth = (int) (newHeight * targetRatio);
                }
                // Use the max width/height values, and don't downscale.
                if (newHeight < videoSize.y) {
                    newHeight = videoSize.y;
                }
                if (newWidth < videoSize.x) {
                    newWidth = videoSize.x;
                }

                // Round odd sizes up to the next even number.
                int paddedWidth = (newWidth % 2 == 0) ? newWidth : (newWidth / 2 * 2 + 2);
                // Same rounding for the height; 853 gives 853 / 2 * 2 + 2 = 854.
                int paddedHeight = (newHeight % 2 == 0) ? newHeight : (newHeight / 2 * 2 + 2);
                scaleArg = "pad=" + paddedWidth + ":" + paddedHeight
                        + ":(ow-iw)/2:(oh-ih)/2,scale=" + targetWidth + ":" + targetHeight + ",setdar=dar="
                        + targetRatio;
            }
            // Square pixels are set after scaling so the display aspect matches the setdar value.
            scaleArg += ",setsar=sar=1/1";
        } else {
            scaleArg = "";
        }
        // Rotation follows padding and scaling in the same comma-joined chain; a setting of 90
        // appends transpose=1.
        if (!TextUtils.isEmpty(scaleArg) && !TextUtils.isEmpty(rotationFilter)) {
            scaleArg += ",";
        }
        scaleArg += rotationFilter;

        return scaleArg;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A trim result is used only for a start of 0 or more and a length of at least 1000 ms.
        // Start 5000 with length 3000 sets the range 5000 to 8000 and resumes at 5000, while start
        // 0 resumes at 200. Android delivers this before onResume, so it replaces the position
        // saved in onPause.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int cutStart = data.getIntExtra(VidTrimmer.EXTRA_TRIM_START_POSITION, -1);
                int cutDuration = data.getIntExtra(VidTrimmer.EXTRA_TRIM_TIME, -1);

                if (cutStart >= 0 && cutDuration >= 1000) {
                    resumePosition = cutStart >= 200 ? cutStart : 200;
                    mEnVideoView.reapplyTrim(cutStart, cutStart + cutDuration);
                }
            }
        } else if (requestCode == 1001) {
            // Settings come back as JSON in the data string and are merged key by key, so keys the
            // screen leaves out keep their values; a null or empty map changes nothing.
            if (resultCode == RESULT_OK && data != null && data.getDataString() != null) {
                Map<String, String> args = AVConfigUtils.fromJson(data.getDataString());

                if (args != null && !args.isEmpty()) {
                    extraArgs.putAll(args);
                }
            }
        }
    }


    /**
     * ButterKnife.bind must come before setupListeners, which uses the bound views. The video
     * loads only when ARG_RETURN_DATA is true, with the path taken from the intent's data string;
     * any other launch finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer2);
        ButterKnife.bind(this);
        setupListeners();
        if (getIntent().getBooleanExtra("ARG_RETURN_DATA", false)) {
            String videoPath = getIntent().getDataString();
            loadInputVideo(videoPath);
        } else {
            finish();
        }
    }

    /**
     * Stops the player and dismisses the spinner so it isn't left showing over a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pauseVideo();
        mEnVideoView.stopPlayback();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Saves the playback position for onResume and the next prepare; values under 200 ms are
     * raised to 200 when the video is longer than that.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
        resumePosition = mEnVideoView.getCurrentPosition();
        if (resumePosition < 200 && mEnVideoView.getTotalDuration() > 200) {
            resumePosition = 200;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEnVideoView.seekTo(resumePosition);
    }
}
