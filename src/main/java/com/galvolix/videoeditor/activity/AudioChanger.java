/*
 * Lets the user replace, mix or remove the sound track of a video, then hands a built ffmpeg
 * command to ConverterActivity and closes. The video arrives as the intent's data string and is
 * read by loadInputFile; onInputLoaded then fills default output settings into the shared
 * arguments map through refreshOptions. The radio group sets selectedModeId, request 100 loads the
 * added audio into audioInfo, and request 103 merges edited settings into arguments and sets
 * configChanged. A convert click runs startConversion, whose ConvertTask callback calls
 * runConversion. That builds the command through buildConvertCommand, which uses buildMuteOptions
 * or buildAudioMix, each reading mediaInfo, audioInfo and arguments.
 */
package com.galvolix.videoeditor.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.audiovideoconfig.AVConfigUtils;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.dialog.AudioTrackVolumeDialog;
import com.galvolix.videoplayer.player.VideoPlayer;

import ffmpeg.FFmpegCommand;
import ffmpeg.FileResult;
import loader.MediaLoader;
import media.MediaInfo;
import output.ConvertTask;
import output.OutputSettings;
import files.FileNameUtils;
import util.SafeClickListener;
import util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class AudioChanger extends BaseToolbarActivity {

    @BindView(R.id.change_audio_volume_btn)
    Button mAudioVolumeControlBtn;

    @BindView(R.id.audio_volume_control)
    LinearLayout mAudioVolumeControl;

    @BindView(R.id.change_settings_btn)
    Button mChangeOutSettings;

    @BindView(R.id.tv_audio_name)
    TextView mTxtAudioFileName;

    @BindView(R.id.video_thumb)
    ImageView mVideoThumb;

    @BindView(R.id.pb_thumb)
    ProgressBar mPbThumb;

    @BindView(R.id.btn_play)
    FrameLayout mPlay;

    @BindView(R.id.icon_play)
    ImageView mPlayIcon;

    @BindView(R.id.repeat_toggle)
    LinearLayout mRepeatAudioToggle;

    @BindView(R.id.checkbox)
    CheckBox mRepeatAudioCheckBox;

    @BindView(R.id.options)
    RadioGroup mRadioGroup;

    @BindView(R.id.convert)
    TextView mBtnConvert;

    @BindView(R.id.btn_fetch_audio)
    Button mBtnSelectAudio;

    @BindView(R.id.select_file_container)
    LinearLayout mSelectAudio;

    /**
     * Id of the checked radio button (mute, change_audio or mix_audio); stays 0 until the radio
     * listener first runs, and any id other than change_audio or mute is treated as mix by
     * startConversion and buildConvertCommand.
     */
    private int selectedModeId;
    /**
     * Null until the volume button is first used; while null, buildAudioMix mixes both tracks at
     * 100 percent.
     */
    private AudioTrackVolumeDialog volumeDialog;
    /**
     * Held so onStop and onDestroy can dismiss the dialog currently shown by showErrorDialog.
     */
    AlertDialog errorDialog;

    /**
     * Output settings keyed by names such as ARG_VIDEO_FORMAT and ARG_VIDEO_ROTATION;
     * refreshOptions fills it with defaults only while it is empty, and request 103 overwrites
     * keys with the user's choices.
     */
    private Map<String, String> arguments = new HashMap<>();

    /**
     * Input video, set by loadInputFile; most methods below read it without a null check, so they
     * may run only after onInputLoaded.
     */
    private MediaInfo mediaInfo;
    /**
     * Picked audio track; null until a pick loads, and cleared again whenever a non-mute mode is
     * selected.
     */
    private MediaInfo audioInfo;

    /**
     * Set once the user confirms the settings screen, so mute re-encodes instead of
     * stream-copying; reset by onInputLoaded.
     */
    private boolean configChanged = false;

    /**
     * Builds a "[0:v]...[v]" filter chain from ARG_VIDEO_FRAME_SIZE and ARG_VIDEO_ROTATION. It
     * returns "" when no scaling is needed and there is no rotation; mute then maps 0:v directly,
     * and the audio mix passes it through as "[0:v]null[v]".
     */
    private String buildScaleFilter() {
        String frameSize = arguments.get("ARG_VIDEO_FRAME_SIZE");
        String rotation = arguments.get("ARG_VIDEO_ROTATION");
        String rotationFilter = getRotationFilter(rotation);
        String scaleAndCrop = "";
        // Either size may be null, for a missing or unparsable value; a null outSize means no
        // scaling and leaves scaleAndCrop empty.
        Point outSize = AVConfigUtils.parseSize(frameSize);
        Point inSize = AVConfigUtils.parseSize(mediaInfo.getResolution());
        if (outSize != null && !outSize.equals(inSize)) {
            int outWidth = outSize.x;
            int outHeight = outSize.y;
            double outAspectRatio = outWidth / (double) outHeight;
            double outInverseAspectRatio = outHeight / (double) outWidth;
            if(inSize != null) {
                int inWidth = inSize.x;
                int inHeight = inSize.y;
                double inAspect = inWidth / (double) inHeight;
                int scaledOutHeight;
                int scaledOutWidth;
                // Pads the input out to the target aspect without cropping. Example: 1280x720 in
                // and 720x720 out gives inAspect 1.78 above outAspect 1.0, so width stays 1280 and
                // height becomes 1280*1.0 = 1280, a square canvas that is then scaled to 720x720.
                if (inAspect > outAspectRatio) {
                    scaledOutWidth = inWidth;
                    scaledOutHeight = (int) (inWidth * outInverseAspectRatio);
                } else {
                    scaledOutHeight = inHeight;
                    scaledOutWidth = (int) (inHeight * outAspectRatio);
                }
                // The padded canvas may never be smaller than the input, since pad cannot shrink a
                // frame.
                if (scaledOutHeight < inHeight) {
                    scaledOutHeight = inHeight;
                }
                if (scaledOutWidth < inWidth) {
                    scaledOutWidth = inWidth;
                }
                // Rounds an odd side up to the next even value, e.g. 1081 becomes 1080+2 = 1082,
                // because many encoders reject odd dimensions.
                if(scaledOutHeight % 2 != 0) {
                    scaledOutHeight = ((scaledOutHeight / 2) * 2) + 2;
                }
                if(scaledOutWidth % 2 != 0) {
                    scaledOutWidth = ((scaledOutWidth / 2) * 2) + 2;
                }
                // For the example above this yields
                // pad=1280:1280:(ow-iw)/2:(oh-ih)/2,scale=720:720,setdar=dar=1.0, centring the
                // picture on the padded canvas.
                scaleAndCrop = "pad=" + scaledOutWidth + ":" + scaledOutHeight + ":(ow-iw)/2:(oh-ih)/2,scale=" + outWidth + ":" + outHeight + ",setdar=dar=" + outAspectRatio;
            } else {
                // Without a known input size the same padding is left to ffmpeg expressions, where
                // a is the input aspect ratio evaluated at run time.
                scaleAndCrop = "pad='if(gt(a," + outAspectRatio + ")," +
                    "iw,ih*" + outAspectRatio + ")':'if(gt(a," + outAspectRatio + ")," +
                    "iw*" + outInverseAspectRatio + ",ih)':(ow-iw)/2:(oh-ih)/2,scale=" +
                    outWidth + ":" + outHeight + ",setdar=dar=" + outAspectRatio;
            }
            // Square pixels, so the display aspect set above is the one players show.
            scaleAndCrop += ",setsar=sar=1/1";
        }
        String videoFilters = "";
        // A comma joins the two chains only when both exist; rotation 90 after the example gives
        // ...,setsar=sar=1/1,transpose=1 inside [0:v]...[v].
        if (!TextUtils.isEmpty(scaleAndCrop) && !TextUtils.isEmpty(rotationFilter)) {
            videoFilters = scaleAndCrop + ",";
        } else {
            videoFilters = scaleAndCrop;
        }
        videoFilters += rotationFilter;
        if (!TextUtils.isEmpty(videoFilters)) {
            videoFilters = "[0:v]" + videoFilters + "[v]";
        }
        return videoFilters;
    }

    /**
     * Maps a rotation in degrees to ffmpeg transpose steps: 1 turns clockwise, 2
     * counter-clockwise, and two counter-clockwise turns make 180. Values are trimmed first; null
     * or any other value gives "", meaning no rotation.
     */
    private String getRotationFilter(String rotationValue) {
        String rotationFilter = "";
        if (rotationValue != null) {
            rotationValue = rotationValue.trim();
            switch (rotationValue) {
                case "90":
                    rotationFilter = "transpose=1";
                    break;
                case "180":
                    rotationFilter = "transpose=2,transpose=2";
                    break;
                case "270":
                    rotationFilter = "transpose=2";
                    break;
            }
        }
        return rotationFilter;
    }

    /**
     * Appends encoder options built by AVConfigUtils from the chosen codec, frame size and
     * quality, then -r with the chosen frame rate, onto the given builder.
     */
    private void applyVideoOptions(final FFmpegCommand.Builder builder) {
        String videoCodec = arguments.get("ARG_VIDEO_FORMAT");
        String size = arguments.get("ARG_VIDEO_FRAME_SIZE");
        String quality = arguments.get("ARG_VIDEO_QUALITY");
        String frameRate = arguments.get("ARG_VIDEO_FRAME_RATE");

        Point frameSize = AVConfigUtils.parseSize(size);
        FFmpegCommand.Builder copy = builder == null ? new FFmpegCommand.Builder() : builder;
        copy.addOptions(AVConfigUtils.buildVideoOptions(this, videoCodec, frameSize, quality));
        copy.addOption("-r", frameRate);
    }

    /**
     * Argument order matters: the video is added as input 0 before the mode-specific options, so
     * filter labels [0:v] and [0:a] refer to it and added audio becomes input 1 and up. Metadata
     * and -strict come after those, and the output path is the final value.
     */
    private FFmpegCommand buildConvertCommand(final OutputSettings settings) {
        FFmpegCommand.Builder builder = new FFmpegCommand.Builder();
        builder.addFlag("-y");
        // One encoder thread per available processor.
        builder.addOption("-threads", "" + Runtime.getRuntime().availableProcessors());
        //input options
        builder.addOption("-i", mediaInfo.getPath());
        // Mute drops the audio; change_audio and mix_audio both go through buildAudioMix, which
        // differs only by the mix flag.
        if (selectedModeId == R.id.mute) {
            buildMuteOptions(builder);
        } else {
            buildAudioMix(selectedModeId == R.id.mix_audio, builder);
        }

        builder.addOption("-metadata", "title=" + settings.title);
        builder.addOption("-metadata", "artist=" + settings.artist);
        builder.addOption("-metadata", "album=" + settings.album);
        builder.addOption("-strict", "experimental");

        //output filename
        builder.addValue(settings.outputPath);
        return builder.build();
    }

    /**
     * Adds the audio encoder options AVConfigUtils derives from the arguments map.
     */
    private void applyOutputSettings(FFmpegCommand.Builder builder) {
        FFmpegCommand.Builder copy = builder == null ? new FFmpegCommand.Builder() : builder;
        copy.addOptions(AVConfigUtils.buildAudioOptions(arguments));
    }

    /**
     * Decides whether the video stream can be kept as is, which also picks the default container.
     * An empty codec gives false, and vp8/vp9 count only with no audio or vorbis/ogg audio, so vp9
     * with vorbis is true but vp8 with aac falls through to the last line and is false. Any codec
     * containing mpeg4, h264 or h263 is true.
     */
    private boolean canCopyVideoStream() {
        if (mediaInfo == null) return false;
        String videoCodec = mediaInfo.getVideoCodec();
        String audioCodec = mediaInfo.getAudioCodec();
        boolean hasAudio = mediaInfo.hasAudio();

        if (TextUtils.isEmpty(videoCodec)) return false;
        else if ((videoCodec.contains("vp8") || videoCodec.contains("vp9")) && (!hasAudio || audioCodec.contains("vorbis") || audioCodec.contains("ogg")))
            return true;
        else if (videoCodec.contains("h263") && (!hasAudio || audioCodec.contains("amr"))) {
            return true;
        } else return videoCodec.contains("mpeg4") || videoCodec.contains("h264") || videoCodec.contains("h263");
    }

    /**
     * Container for a stream-copied video: vp8/vp9 go to webm, h263 with amr or without audio to
     * 3gp, and everything else to mp4.
     */
    private String getOutputExtension() {
        String videoCodec = mediaInfo.getVideoCodec();
        String audioCodec = mediaInfo.getAudioCodec();
        boolean hasAudio = mediaInfo.hasAudio();
        if (videoCodec.contains("vp8") || videoCodec.contains("vp9"))
            return "webm";
        else if (videoCodec.contains("h263") && (!hasAudio || audioCodec.contains("amr")))
            return "3gp";
        else return "mp4";
    }

    /**
     * Both audio modes need a picked track first; mute can start at once.
     */
    private void onConvertClicked() {
        if ((selectedModeId == R.id.change_audio || selectedModeId == R.id.mix_audio) && audioInfo == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.choose_audio), Toast.LENGTH_LONG).show();
        } else {
            startConversion();
        }
    }

    /**
     * Only the first result is used, and it must be a readable video. Any failure shows an error
     * dialog that finishes the activity, since there is nothing to edit.
     */
    private void loadInputFile(String fileUrl) {
        MediaLoader.load(this, new MediaLoader.MediaLoaderCallback() {
            @Override
            public void onLoaded(FileResult... results) {
                FileResult result = results[0];
                if (result != null && result.isVideo()) {
                    mediaInfo = MediaInfo.from(AudioChanger.this,result);
                    if(mediaInfo != null) {
                        onInputLoaded();
                    } else {
                        showErrorDialog(getString(R.string.read_file_failed), true);
                    }
                } else {
                    showErrorDialog(getString(R.string.read_file_failed), true);
                }
            }

            @Override
            public void onFailed() {
                showErrorDialog(getString(R.string.read_file_failed), true);
            }
        }, fileUrl);
    }

    /**
     * Runs once the input video is known. It enables convert, shows mix only when the video has
     * its own sound to mix with, and makes change_audio the starting mode before filling defaults
     * and starting the thumbnail.
     */
    private void onInputLoaded() {
        configChanged = false;
        mBtnConvert.setEnabled(true);
        mPlayIcon.setVisibility(View.VISIBLE);
        findViewById(R.id.mix_audio).setVisibility(mediaInfo.hasAudio() ? View.VISIBLE : View.GONE);
        mRadioGroup.check(R.id.change_audio);
        refreshOptions();
        loadThumbnail();
    }

    /**
     * Decodes the frame on a new thread to keep the main thread free, sized to the thumbnail
     * view's current width and height.
     */
    private void loadThumbnail() {
        if(mPbThumb.getVisibility() != View.VISIBLE) {
            mPbThumb.setVisibility(View.VISIBLE);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap thumbnail = MediaLoader.loadThumbnail(AudioChanger.this, mediaInfo.getPath(), mediaInfo.getDuration(), mVideoThumb.getWidth(), mVideoThumb.getHeight());
                showThumbnail(thumbnail);
            }
        }).start();
    }

    /**
     * Posts to the main looper because view updates must happen on the UI thread; the spinner
     * stays visible when no drawable was set.
     */
    private void showThumbnail(final Bitmap thumbnail) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mVideoThumb.setImageBitmap(thumbnail);
                if(mVideoThumb.getDrawable() != null) {
                    mPbThumb.setVisibility(View.INVISIBLE);
                }
                mPlayIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called on each mode change and after input loading; does nothing until mediaInfo exists.
     */
    private void refreshOptions() {
        if(mediaInfo == null) return;
        // Volume choices from an earlier mix do not carry over to the new mode.
        if (volumeDialog != null) {
            volumeDialog.resetVolumes();
        }

        mAudioVolumeControl.setVisibility(selectedModeId == R.id.mix_audio ? View.VISIBLE : View.GONE);
        mChangeOutSettings.setText(getString(R.string.change));

        // Defaults are applied only while no settings exist, so choices returned by the settings
        // screen survive later mode changes.
        if ((arguments == null) || arguments.isEmpty()) {
            boolean canCopy = canCopyVideoStream();
            // The container follows the source only when the stream can be copied; otherwise
            // output is mp4.
            String videoFormat = canCopy ? getOutputExtension() : "mp4";
            String audioCodec = mediaInfo.getAudioCodec();
            String frameRate = mediaInfo.getFrameRate();
            String frameSize = mediaInfo.getResolution();
            long fileSize = mediaInfo.getFileSize();
            long duration = mediaInfo.getDuration();
            AVConfigUtils.applyDefaults(videoFormat, frameRate, frameSize, audioCodec, fileSize, duration, true, true, arguments);
        }
    }

    /**
     * Opens the output dialog; the command is built only after the user confirms an output there.
     */
    private void startConversion() {
        String suffix = "-" + System.currentTimeMillis();

        String fileName = mediaInfo.getName();
        int suffixIndex = fileName.lastIndexOf(suffix);
        if(suffixIndex >= 0) {
            fileName = fileName.substring(0, suffixIndex);
        }
        // Keeps at most 15 characters before the timestamp suffix, e.g. my_long_video_name becomes
        // my_long_video_n-<millis>; an empty name becomes VID.
        if (fileName.length() > 15) {
            fileName = fileName.substring(0, 15);
        }
        if(fileName.isEmpty()) {
            fileName = "VID";
        }
        fileName += suffix;
        String videoFormat = arguments.get("ARG_VIDEO_FORMAT");
        String modeName;
        if (selectedModeId == R.id.change_audio) {
            modeName = "Change Audio";
        } else if (selectedModeId == R.id.mute) {
            modeName = "Mute";
        } else {
            modeName = "Mix Audio";
        }
        modeName = "VideoEditor/Audio Changer/" + modeName;

        // Tag passed with modeName to the output dialog to tell the three modes apart.
        String extraTag = null;
        if (selectedModeId == R.id.change_audio) {
            extraTag = "change_audio";
        } else if (selectedModeId == R.id.mute) {
            extraTag = "mute";
        } else {
            extraTag = "mix";
        }
        ConvertTask.ConvertCallback callback = new ConvertTask.ConvertCallback() {
            @Override
            public void onOutputSelected(OutputSettings outputSettings) {
                runConversion(outputSettings);
            }
        };
        FragmentManager fragmentManager = getFragmentManager();
        // The 0 and videoFormat are passed through unchanged; the callback fires with the user's
        // chosen OutputSettings.
        ConvertTask.show(fragmentManager, modeName, extraTag, fileName, videoFormat, 0, callback);
    }

    /**
     * Hands the command, output path and duration to ConverterActivity, which the intent names
     * alongside MainActivity and a notification icon. The editor then finishes so the user does
     * not return to a screen whose job has left.
     */
    private void runConversion(OutputSettings settings) {
        FFmpegCommand command = buildConvertCommand(settings);
        String output = settings.outputPath;

        long duration = mediaInfo.getDuration();
        String outName = FileNameUtils.getFileName(output);
        // The long duration is narrowed to int for the intent.
        Intent intent = ConverterActivity.createIntent(this, MainActivity.class, command, output, (int) duration, outName, R.drawable.video_editor_notification, null);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the filter graph that pairs the picked audio with the video. The audio is joined into
     * [a1], repeated if asked, then either laid over silence for a plain replacement or mixed with
     * the video's own [0:a]. The video graph ends in [v], and both labels are mapped to the
     * output.
     */
    private void buildAudioMix(boolean mix, FFmpegCommand.Builder builder) {

        FFmpegCommand.Builder copyCommand = builder;
        if (copyCommand == null) {
            copyCommand = new FFmpegCommand.Builder();
        }
        // Number of audio copies needed to cover the video, using integer division. Example: video
        // 95000 and audio 30000 give 1 + 3 = 4, enough to outlast the video before trimming. A
        // zero audio duration leaves it at 1.
        long times = 1;
        if (audioInfo.getDuration() > 0) {
            times += mediaInfo.getDuration() / audioInfo.getDuration();
        }
        String complexFilter = "";
        // With repeat on, each copy is a separate input 1..times, e.g.
        // [1:a][2:a][3:a][4:a]concat=n=4:v=0:a=1[a1]. Otherwise a single input is passed through
        // concat with n=1 so the label is [a1] in both cases.
        if (times >= 2 && mRepeatAudioCheckBox.isChecked()) {
            for (int i = 0; i < times; i++) {
                copyCommand.addOption("-i", audioInfo.getPath());
                complexFilter += "[" + (i + 1) + ":a]";
            }
            complexFilter += "concat=" + "n=" + times + ":v=0:a=1[a1];";
        } else {
            copyCommand.addOption("-i", audioInfo.getPath());
            complexFilter += "[1:a]concat=n=1:v=0:a=1[a1];";
        }

        String mixCommand = "";
        // Replacement mode: the new audio is mixed with generated silence rather than with [0:a],
        // and duration=first ends the mix with [a1].
        if (!mix) {
            mixCommand += complexFilter + "anullsrc[an];";
            mixCommand += "[a1][an]amix=inputs=2:duration=first,atrim=duration=" + mediaInfo.getDuration() + "[a]";
        } else {

            // Dialog values are percentages; 100 means unchanged.
            float addedAudioVolume, mainAudioVolume;
            if (volumeDialog != null) {
                addedAudioVolume = volumeDialog.getAddedVolume();
                mainAudioVolume = volumeDialog.getMainVolume();
            } else {
                addedAudioVolume = 100f;
                mainAudioVolume = 100f;
            }
            // Example: added 50 and main 100 become 0.5 and 1.0, taking the last branch below,
            // which emits [0:a]volume=0.5[a2];[a2][a1]amix.... The getAddedVolume value scales
            // [0:a], and the getMainVolume value scales [a1].
            addedAudioVolume = addedAudioVolume / 100f;
            mainAudioVolume = mainAudioVolume / 100f;

            // A volume filter is inserted only for a track whose factor is not exactly 1, so an
            // untouched track feeds amix directly.
            if (addedAudioVolume != 1f || mainAudioVolume != 1f) {
                if (addedAudioVolume != 1f && mainAudioVolume != 1f) {
                    mixCommand += complexFilter + "[0:a]volume=" + addedAudioVolume + "[a2];" +
                            "[a1]volume=" + mainAudioVolume + "[a3];" +
                            "[a2][a3]amix=inputs=2:duration=first,atrim=duration=" + mediaInfo.getDuration() + "[a]";
                } else if (addedAudioVolume == 1f) {
                    mixCommand += complexFilter +
                            "[a1]volume=" + mainAudioVolume + "[a3];" +
                            "[0:a][a3]amix=inputs=2:duration=first,atrim=duration=" + mediaInfo.getDuration() + "[a]";
                } else {
                    mixCommand += complexFilter + "[0:a]volume=" + addedAudioVolume + "[a2];"
                            + "[a2][a1]amix=inputs=2:duration=first,atrim=duration=" + mediaInfo.getDuration() + "[a]";
                }
            } else {
                mixCommand += complexFilter + "[0:a][a1]amix=inputs=2:duration=first,atrim=duration=" + mediaInfo.getDuration() + "[a]";
            }
        }
        // Rotation is applied to the pixels by the video filters, so the stream's rotate tag is
        // set to 0 so the turn is not shown a second time.
        String rotation = arguments.get("ARG_VIDEO_ROTATION");
        String rotationFilter = getRotationFilter(rotation);
        if (!TextUtils.isEmpty(rotationFilter)) {
            copyCommand.addOption("-metadata:s:v:0", "rotate=0");
        }
        String videoFilters = buildScaleFilter();

        // The video graph goes into the same -filter_complex value, separated by ";". Without
        // filters the video still passes through the graph, or ffmpeg ends input 0 early for the
        // video encoder and amix's duration=first cuts the sound short.
        mixCommand = mixCommand + ";" + (TextUtils.isEmpty(videoFilters) ? "[0:v]null[v]" : videoFilters);

        // Both maps must name labels the graph defines; [v] and [a] are always produced above.
        copyCommand.addOption("-filter_complex", mixCommand);
        copyCommand.addOption("-map", "[v]");
        copyCommand.addOption("-map", "[a]");
        double duration = mediaInfo.getDuration();
        // The duration divided by 1000, e.g. 95000 becomes 95.0, limits the output length.
        copyCommand.addOption("-t", "" + duration / 1000);
        // Video and then audio encoder options are added here, so they come after the maps and
        // before the metadata added by buildConvertCommand.
        applyVideoOptions(copyCommand);
        applyOutputSettings(copyCommand);
    }

    /**
     * Mute mode: the sound is dropped with -an.
     */
    private void buildMuteOptions(FFmpegCommand.Builder builder) {
        FFmpegCommand.Builder copy = builder;
        if (copy == null) {
            copy = new FFmpegCommand.Builder();
        }
        copy.addFlag("-an");
        // Re-encodes when the user changed settings or the codec cannot be copied. Otherwise
        // -vcodec copy keeps the video stream as is, and frame size, rotation and codec settings
        // are not applied.
        if (configChanged || !canCopyVideoStream()) {
            String rotation = arguments.get("ARG_VIDEO_ROTATION");
            String rotationFilter = getRotationFilter(rotation);
            if (!TextUtils.isEmpty(rotationFilter)) {
                copy.addOption("-metadata:s:v:0", "rotate=0");
            }
            String videoFilters = buildScaleFilter();
            // With no scaling or rotation there is no graph, and ffmpeg selects the input's video
            // stream itself.
            if (!TextUtils.isEmpty(videoFilters)) {
                copy.addOption("-filter_complex", videoFilters);
                copy.addOption("-map", "[v]");
            }
            applyVideoOptions(copy);
        } else {
            copy.addOption("-vcodec", "copy");
        }
    }

    /**
     * Initial state before the input video loads: no thumbnail or audio name, and convert disabled
     * until onInputLoaded enables it.
     */
    private void resetAudioSelection() {
        mVideoThumb.setImageDrawable(null);
        mPlayIcon.setVisibility(View.INVISIBLE);
        mPbThumb.setVisibility(View.INVISIBLE);
        mTxtAudioFileName.setText(null);
        audioInfo = null;
        mBtnConvert.setEnabled(false);
    }

    /**
     * The 100 request code is matched in onActivityResult to load the picked file as audioInfo.
     */
    private void pickAudioFile() {
        Intent intent = MediaPickActivity.createIntent(this, 1, 0, null, null, false, null);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 returns a picked audio file, 102 just closes this screen, and 103 returns
        // edited settings as JSON; other codes go to the superclass.
        if (requestCode == 100) {//select audio
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                String uriString = data.getDataString();
                if (uriString == null) return;
                MediaLoader.load(this, new MediaLoader.MediaLoaderCallback() {
                    @Override
                    public void onLoaded(FileResult... results) {
                        FileResult result = results[0];
                        // The file only needs an audio stream; the loader callback may run off the
                        // UI thread, so the label is set through runOnUiThread.
                        if (result != null && result.hasAudio()) {
                            audioInfo = MediaInfo.from(AudioChanger.this, result);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTxtAudioFileName.setText(FileNameUtils.getFileName(uriString));
                                }
                            });
                        } else {
                            // A bad audio pick keeps the activity open so the user can choose
                            // again.
                            showErrorDialog(getString(R.string.read_audio_file_failed), false);
                        }
                    }

                    @Override
                    public void onFailed() {
                        showErrorDialog(getString(R.string.read_audio_file_failed), false);
                    }
                }, uriString);
            }
        } else if (requestCode == 102) {
            finish();
        } else if (requestCode == 103) {//configuration
            if (resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null) {
                Map<String, String> config = AVConfigUtils.fromJson(data.getDataString());
                if (config != null && !config.isEmpty()) {
                    configChanged = true;
                    // putAll overwrites matching keys and keeps the rest, so defaults fill any
                    // setting the screen did not return.
                    arguments.putAll(config);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_changer);
        ButterKnife.bind(this);
        // RadioGroup reports -1 when the check is cleared, which is ignored so the last mode stays
        // in force.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(checkedId == -1) {
                    return;
                }
                selectedModeId = checkedId;
                // Switching mode always clears repeat; INVISIBLE keeps the toggle's space in the
                // layout for mute.
                mRepeatAudioCheckBox.setChecked(false);
                boolean hasOption = (selectedModeId == R.id.change_audio || selectedModeId == R.id.mix_audio);
                if (hasOption) {
                    mRepeatAudioToggle.setVisibility(View.VISIBLE);
                } else {
                    mRepeatAudioToggle.setVisibility(View.INVISIBLE);
                }
                if (selectedModeId == R.id.mute) {
                    mBtnSelectAudio.setEnabled(false);
                    mSelectAudio.setVisibility(View.GONE);
                } else {
                    mBtnSelectAudio.setEnabled(true);
                    mSelectAudio.setVisibility(View.VISIBLE);
                    // Any non-mute selection, including a switch between change and mix, drops the
                    // picked audio, so the user must pick again.
                    audioInfo = null;
                    mTxtAudioFileName.setText(null);
                }
                refreshOptions();
            }
        });
        // A tap anywhere on the row toggles the checkbox.
        mRepeatAudioToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRepeatAudioCheckBox.toggle();
            }
        });
        mPlay.setSoundEffectsEnabled(false);
        mPlay.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (mediaInfo != null) {
                    VideoPlayer.play(AudioChanger.this, mediaInfo.getPath(), mediaInfo.getName());
                }
            }
        });
        mBtnConvert.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                onConvertClicked();
            }
        });
        mBtnSelectAudio.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                pickAudioFile();
            }
        });
        mAudioVolumeControlBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                showVolumeDialog();
            }
        });
        ViewUtils.enableEdgeToEdge(this);
        View content = findViewById(R.id.content);
        ViewUtils.applyWindowInsets(content);
        mChangeOutSettings.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Opens the settings screen with request 103. The audio flag is true only when
                // ARG_VIDEO_HAS_AUDIO parses as true and the mode is not mute, and parseBoolean
                // treats null as false.
                AVConfigActivity.launch(AudioChanger.this,
                        1,
                        Boolean.parseBoolean(arguments.get("ARG_VIDEO_HAS_AUDIO")) && (selectedModeId != R.id.mute),
                        selectedModeId != R.id.mute,
                        true,
                        arguments,
                        false,
                        103);
            }
        });
        // The screen works only when opened with ARG_RETURN_DATA true and a video in the intent
        // data; otherwise it closes at once.
        resetAudioSelection();
        if (getIntent().getBooleanExtra("ARG_RETURN_DATA", false)) {
            loadInputFile(getIntent().getDataString());
        } else {
            finish();
        }
    }

    /**
     * Carries the last chosen volumes into a new dialog, starting at 100 and 100 the first time;
     * the new instance replaces the old one in volumeDialog.
     */
    private void showVolumeDialog() {
        int addedAudioVolume = 100, mainAudioVolume = 100;
        if (volumeDialog != null) {
            mainAudioVolume = volumeDialog.getMainVolume();
            addedAudioVolume = volumeDialog.getAddedVolume();
        }
        volumeDialog = AudioTrackVolumeDialog.newInstance(this, mainAudioVolume, addedAudioVolume);
    }

    /**
     * Loader callbacks may arrive off the main thread, so the dialog is built on the UI thread and
     * skipped once the activity is finishing. With finishOnDismiss both the OK button and any
     * dismissal close the activity.
     */
    private void showErrorDialog(final String message, final boolean finishOnDismiss) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AudioChanger.this, R.style.customAlert);
                builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (finishOnDismiss) {
                            AudioChanger.this.finish();
                        }
                    }
                }).setCancelable(true);
                errorDialog = builder.create();
                if (!isFinishing()) {
                    errorDialog.show();
                }

                // Set after show, it still runs when the dialog is later dismissed, including by
                // onStop or onDestroy.
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (finishOnDismiss) {
                            AudioChanger.this.finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Dismissing here fires the dismiss listener, so an open fatal error also ends the activity
     * when it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while an error dialog shows dismisses it; for input-load errors the
        // listener then finishes the activity.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

}
