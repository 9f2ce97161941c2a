/*
 * Extracts the audio track of one media file into a new file. The source comes in the launching
 * intent and is probed through MediaLoader; if it can't be read or has no audio stream, an error
 * dialog appears and closes the screen. The user picks an output format from three radio groups
 * that act as one selection, including a stream-copy choice whenever copyExtensionFor knows a
 * container for the source codec. Encoder options live in the settings map, which gets its
 * defaults from AVConfigUtils and takes edits returned from AVConfigActivity as request 103.
 * Convert asks ConvertTask for output details, builds an ffmpeg command from selectedCodecId and
 * settings, and hands it to ConverterActivity, whose result closes this screen.
 */
package com.galvolix.videoeditor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.audiovideoconfig.AVConfigUtils;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.videoeditor.R;
import com.galvolix.videoplayer.player.VideoPlayer;

import app.log.Logger;
import ffmpeg.FFmpegCommand;
import ffmpeg.FileResult;
import files.FileNameUtils;
import loader.MediaLoader;
import media.MediaInfo;
import output.ConvertTask;
import output.OutputSettings;
import util.SafeClickListener;
import util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class AudioExtractor extends BaseToolbarActivity {
    // Output file extension for each codec radio button
    private static Map<Integer, String> codecByButton = new HashMap<Integer, String>() {
        {
            // The copy_codec entry is overwritten for each file by showMediaInfo and set back to
            // m4a by resetUi. Because the map is static, every instance sees that change.
            put(R.id.copy_codec, "m4a");
            put(R.id.mp3_codec, "mp3");
            put(R.id.m4a_codec, "m4a");
            put(R.id.ogg_codec, "ogg");
            put(R.id.flac_codec, "flac");
            put(R.id.wav_codec, "wav");
            put(R.id.amr_codec, "amr");
            put(R.id.threeGP_codec, "3gp");
        }
    };
    /**
     * AudioExtractor_ViewBinding assigns these fields when ButterKnife.bind runs in onCreate, so
     * they must not be private.
     */
    @BindView(R.id.change_settings_btn)
    Button mChangeOutSettings;
    @BindView(R.id.btn_convert)
    LinearLayout mConvert;
    @BindView(R.id.first_group_codecs)
    RadioGroup mFirstCodecGroup;
    @BindView(R.id.main_codecs)
    RadioGroup mMainCodecGroup;
    @BindView(R.id.icon_play)
    ImageView mPlayIcon;
    @BindView(R.id.second_group_codecs)
    RadioGroup mSecondCodecGroup;
    @BindView(R.id.pb_thumb)
    ProgressBar mThumbProgress;
    @BindView(R.id.tv_video_path)
    TextView mTxtVideoPath;
    @BindView(R.id.video_thumb)
    ImageView mVideoThumb;
    /**
     * Holds the current error dialog, which ErrorDialog replaces each time it runs; onStop and
     * onDestroy dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Id of the checked button across all three groups, used as the key into codecByButton.
     * resetUi sets it to copy_codec, showMediaInfo sets copy_codec or mp3_codec, and after that
     * the group listeners set it.
     */
    private int selectedCodecId;
    /**
     * Encoder options keyed by ARG_ names. Copy mode replaces this with an empty map, other codecs
     * pass it to applyDefaults, request 103 merges into it, and buildFfmpegCommand reads it.
     */
    private Map<String, String> settings = new HashMap();
    /**
     * Raised while one group listener clears the other groups, so their listeners don't treat the
     * cleared state as a new selection.
     */
    private boolean updatingCodecs = false;
    /**
     * Stays null until a file with an audio stream loads. Convert stays disabled while it is null,
     * because resetUi disables it and only showMediaInfo enables it.
     */
    private MediaInfo mediaInfo;

    /**
     * Shows the spinner, then decodes the thumbnail on a new thread; showThumbnail hands the
     * bitmap back to the main looper.
     */
    private void loadThumbnail() {
        if (this.mThumbProgress.getVisibility() != View.VISIBLE) {
            this.mThumbProgress.setVisibility(View.VISIBLE);
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The ImageView's width and height are read on the worker thread when it runs and
                // are passed as the target size.
                AudioExtractor.this.showThumbnail(MediaLoader.loadThumbnail(AudioExtractor.this, AudioExtractor.this.mediaInfo.getPath(), AudioExtractor.this.mediaInfo.getDuration(), AudioExtractor.this.mVideoThumb.getWidth(), AudioExtractor.this.mVideoThumb.getHeight()));
            }
        }).start();
    }

    /**
     * Hands the path to MediaLoader. Each failure shows an error with finishActivity true, so
     * closing the dialog ends this activity.
     */
    private void loadMedia(String path) {
        MediaLoader.load(this, new MediaLoader.MediaLoaderCallback() {
            @Override
            public void onLoaded(FileResult... result) {
                // Only the first result is read.
                FileResult file = result[0];
                if (file == null || !file.isValid()) {
                    AudioExtractor.this.showError(AudioExtractor.this.getString(R.string.read_file_failed), true);
                } else if (file.hasAudio()) {
                    AudioExtractor.this.mediaInfo = MediaInfo.from(AudioExtractor.this, file);
                    AudioExtractor.this.showMediaInfo();
                } else {
                    AudioExtractor.this.showError(AudioExtractor.this.getString(R.string.no_audio_stream), true);
                }
            }

            @Override
            public void onFailed() {
                AudioExtractor.this.showError(AudioExtractor.this.getString(R.string.read_file_failed), true);
            }
        }, path);
    }

    /**
     * Does nothing until mediaInfo is set. For copy_codec it drops all settings, because stream
     * copy uses none, and labels the button as view only. Any other codec passes its extension and
     * the current map to applyDefaults and labels the button as changeable.
     */
    private void updateCodecSelection() {
        if (this.mediaInfo != null) {
            if (this.selectedCodecId == R.id.copy_codec) {
                this.settings = new HashMap();
                this.mChangeOutSettings.setText(getString(R.string.view_settings));
                return;
            }
            AVConfigUtils.applyDefaults(codecByButton.get(this.selectedCodecId), this.settings);
            this.mChangeOutSettings.setText(getString(R.string.change));
        }
    }

    private void showMediaInfo() {
        int codecId = R.id.copy_codec;
        // The title is the name plus a dot and the extension, e.g. "song" and "mp4" give
        // "song.mp4". There is no dot when the extension is empty.
        setToolbarTitle(this.mediaInfo.getName() + (!TextUtils.isEmpty(this.mediaInfo.getExtension()) ? "." + this.mediaInfo.getExtension() : ""));
        this.mTxtVideoPath.setText(this.mediaInfo.getPath());
        String captureFormat = this.mediaInfo.getAudioCodec().toLowerCase().trim();
        Logger.log("AudioCodec:", this.mediaInfo.getAudioCodec());
        // e.g. the codec "aac" becomes "m4a". An unknown codec gives "", which hides the copy
        // button below and selects mp3_codec instead.
        captureFormat = copyExtensionFor(captureFormat);
        RadioButton copyButton = findViewById(R.id.copy_codec);
        copyButton.setText(getString(R.string.fast, captureFormat));
        // Stored so that copy-mode output and the settings dialog use the source's container
        // extension.
        codecByButton.put(R.id.copy_codec, captureFormat);
        boolean hasNativeCaptureFormat = !TextUtils.isEmpty(captureFormat);
        findViewById(R.id.copy_codec).setVisibility(hasNativeCaptureFormat ? View.VISIBLE : View.GONE);
        if (!hasNativeCaptureFormat) {
            codecId = R.id.mp3_codec;
        }
        this.selectedCodecId = codecId;
        this.mMainCodecGroup.check(this.selectedCodecId);
        // This is the only place that enables convert, and it runs once mediaInfo is set.
        this.mConvert.setEnabled(true);
        updateCodecSelection();
        loadThumbnail();
    }

    /**
     * Returns the screen to its no-file state before a new file loads.
     */
    private void resetUi() {
        this.mediaInfo = null;
        this.mVideoThumb.setImageDrawable(null);
        this.mTxtVideoPath.setText(null);
        this.mConvert.setEnabled(false);
        // Invisible, not gone, so the views keep their layout space.
        this.mThumbProgress.setVisibility(View.INVISIBLE);
        this.mPlayIcon.setVisibility(View.INVISIBLE);
        // Sets copy_codec back to its default extension in the shared map, undoing the value
        // showMediaInfo set for the last file. The button texts below are then read from the map.
        this.selectedCodecId = R.id.copy_codec;
        codecByButton.put(R.id.copy_codec, "m4a");
        ((RadioButton) findViewById(R.id.mp3_codec)).setText(codecByButton.get(R.id.mp3_codec));
        ((RadioButton) findViewById(R.id.copy_codec)).setText(codecByButton.get(R.id.copy_codec));
        // Shows the copy button again in case showMediaInfo hid it for a previous file.
        findViewById(R.id.copy_codec).setVisibility(View.VISIBLE);
    }

    /**
     * Can be called from any thread, since ErrorDialog is posted to the UI thread.
     */
    private void showError(String msg, boolean finishActivity) {
        runOnUiThread(new ErrorDialog(this, msg, finishActivity));
    }

    private void startExtraction() {
        // The current time in milliseconds makes each output name unique, e.g. "song" becomes
        // "song-" followed by the millisecond count.
        String suffix = "-" + System.currentTimeMillis();
        String prefix = this.mediaInfo.getName();
        // If the name contains this exact suffix, it is cut at the last occurrence.
        int index = prefix.lastIndexOf(suffix);
        if (index >= 0) {
            prefix = prefix.substring(0, index);
        }
        // Keeps at most 15 characters, e.g. "abcdefghijklmnopqr" (18 characters) becomes
        // "abcdefghijklmno".
        if (prefix.length() > 15) {
            prefix = prefix.substring(0, 15);
        }
        // A name that ends up empty falls back to "AUD".
        if (prefix.isEmpty()) {
            prefix = "AUD";
        }
        prefix = prefix + suffix;
        // Passes the selected codec's extension from codecByButton. The chosen output comes back
        // through onOutputSelected.
        ConvertTask.show(getFragmentManager(), "VideoEditor/Audio Extractor", "aud_extract", prefix, codecByButton.get(this.selectedCodecId), 0, new ConvertTask.ConvertCallback() {
            @Override
            public void onOutputSelected(OutputSettings result) {
                AudioExtractor.this.launchConvert(result);
            }
        });
    }

    /**
     * Runs the job in ConverterActivity. Its result arrives as request 102, which closes this
     * screen.
     */
    private void launchConvert(OutputSettings out) {
        // The command is built now from settings and selectedCodecId as they stand, so later edits
        // don't reach this job.
        FFmpegCommand command = buildFfmpegCommand(out);
        String target = out.outputPath;
        long duration = this.mediaInfo.getDuration();
        // Only the file-name part of the output path is passed as the display name.
        String fileName = FileNameUtils.getFileName(target);
        startActivityForResult(ConverterActivity.createIntent(this, MainActivity.class, command, target, duration, fileName, R.drawable.video_editor_notification, null), 102);
    }

    /**
     * Called from the worker thread; it posts to the main looper, because views may only be
     * touched there.
     */
    private void showThumbnail(final Bitmap bitmap) {
        new Handler(
                Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioExtractor.this.mVideoThumb.setImageBitmap(bitmap);
                // The spinner hides only if a drawable was set, so a null bitmap leaves it
                // showing. The play icon appears either way.
                if (AudioExtractor.this.mVideoThumb.getDrawable() != null) {
                    AudioExtractor.this.mThumbProgress.setVisibility(View.INVISIBLE);
                }
                AudioExtractor.this.mPlayIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    private FFmpegCommand buildFfmpegCommand(OutputSettings out) {
        String audioCodec = this.settings.get("ARG_AUDIO_CODEC");
        String bitrateMode = this.settings.get("ARG_BITRATE_MODE");
        String bitrate = this.settings.get("ARG_BITRATE");
        FFmpegCommand.Builder builder = new FFmpegCommand.Builder();
        // -y lets ffmpeg overwrite an existing output file.
        builder.addFlag("-y");
        // One thread per available processor, e.g. 8 cores give "-threads 8".
        builder.addOption("-threads", "" + Runtime.getRuntime().availableProcessors()).addOption("-i", this.mediaInfo.getPath());
        // -vn drops the video, so the output holds audio only.
        builder.addFlag("-vn");
        // Copy mode passes the audio stream through unchanged. Any other mode turns the settings
        // map into encoder options through buildAudioOptions.
        if (this.selectedCodecId == R.id.copy_codec) {
            builder.addOption("-acodec", "copy");
        } else {
            builder.addOptions(AVConfigUtils.buildAudioOptions(this.settings));
        }
        // Adds title, artist and album tags, then the output path last, e.g. "-y -threads 4 -i
        // in.mp4 -vn -acodec copy -metadata title=T ... -strict experimental out.m4a".
        builder.addOption("-metadata", "title=" + out.title).addOption("-metadata", "artist=" + out.artist).addOption("-metadata", "album=" + out.album).addOption("-strict", "experimental").addValue(out.outputPath);
        return builder.build();
    }

    private void onConvertClicked() {
        startExtraction();
    }

    // Maps a source audio codec to a container extension that can hold it without re-encoding
    private String copyExtensionFor(String audioCodec) {
        // A null or empty codec gives "", which hides the copy choice.
        if (TextUtils.isEmpty(audioCodec)) {
            return "";
        }
        // The tests run in order and the first substring match wins, e.g. "pcm_s16le" reaches the
        // pcm test and gives "wav". Any codec not listed, such as "opus", gives "".
        audioCodec = audioCodec.toLowerCase().trim();
        if (audioCodec.contains("aac") || audioCodec.contains("mp4") || audioCodec.contains("m4a")) {
            return "m4a";
        }
        if (audioCodec.contains("mp3")) {
            return "mp3";
        }
        if (audioCodec.contains("ogg") || audioCodec.contains("vorbis")) {
            return "ogg";
        }
        if (audioCodec.contains("amr")) {
            return "amr";
        }
        if (audioCodec.contains("pcm")) {
            return "wav";
        }
        if (audioCodec.contains("flac")) {
            return "flac";
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 is a file pick, 102 is the finished conversion and 103 is the edited
        // settings.
        if (requestCode == 101) {
            // A pick with data resets the screen and loads the new file; a cancel or no data
            // closes the activity.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                resetUi();
                loadMedia(data.getDataString());
            } else {
                finish();
            }
        } else if (requestCode == 102) {
            // The activity closes after conversion, whatever the result code.
            finish();
        } else if (requestCode == 103) {
            Map<String, String> settings;
            // AVConfigActivity returns the settings as JSON in the intent's data string.
            if (resultCode == RESULT_OK && data != null && data.getDataString() != null) {
                String settingsJson = data.getDataString();
                settings = AVConfigUtils.fromJson(settingsJson);
                // Returned keys overwrite the same keys in settings and the other keys keep their
                // values. A null or empty parse changes nothing.
                if (!(settings == null || settings.isEmpty())) {
                    for (String key : settings.keySet()) {
                        this.settings.put(key, settings.get(key));
                    }
                }
                Logger.log("SettingsJson::", settingsJson);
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
        // The layout must be set before bind, or the required lookups fail.
        setContentView(R.layout.activity_audio_extractor);
        ButterKnife.bind(this);
        this.mMainCodecGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                // -1 comes from clearCheck. A raised updatingCodecs means another listener's
                // clearCheck caused this call.
                if (checkedID != -1 && !AudioExtractor.this.updatingCodecs) {
                    AudioExtractor.this.updatingCodecs = true;
                    // If that group had a checked button, its listener runs with -1, skips its
                    // body and drops updatingCodecs to false. That is why the flag is raised again
                    // before the second clearCheck.
                    AudioExtractor.this.mFirstCodecGroup.clearCheck();
                    AudioExtractor.this.updatingCodecs = true;
                    AudioExtractor.this.mSecondCodecGroup.clearCheck();
                    AudioExtractor.this.selectedCodecId = checkedID;
                    AudioExtractor.this.updateCodecSelection();
                }
                // Lowered on every call, including the nested ones, so the next user choice is
                // handled.
                AudioExtractor.this.updatingCodecs = false;
            }
        });
        this.mFirstCodecGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                // Same pattern as the main group, with the two groups it clears swapped.
                if (checkedID != -1 && !AudioExtractor.this.updatingCodecs) {
                    AudioExtractor.this.updatingCodecs = true;
                    AudioExtractor.this.mSecondCodecGroup.clearCheck();
                    AudioExtractor.this.updatingCodecs = true;
                    AudioExtractor.this.mMainCodecGroup.clearCheck();
                    AudioExtractor.this.selectedCodecId = checkedID;
                    AudioExtractor.this.updateCodecSelection();
                }
                AudioExtractor.this.updatingCodecs = false;
            }
        });
        this.mSecondCodecGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                // Same pattern again: a choice here clears the first and main groups.
                if (checkedID != -1 && !AudioExtractor.this.updatingCodecs) {
                    AudioExtractor.this.updatingCodecs = true;
                    AudioExtractor.this.mFirstCodecGroup.clearCheck();
                    AudioExtractor.this.updatingCodecs = true;
                    AudioExtractor.this.mMainCodecGroup.clearCheck();
                    AudioExtractor.this.selectedCodecId = checkedID;
                    AudioExtractor.this.updateCodecSelection();
                }
                AudioExtractor.this.updatingCodecs = false;
            }
        });
        this.mChangeOutSettings.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Map<String, String> vsettings = new HashMap<>();
                // ARG_AUDIO_FORMAT is the extension of the selected button, e.g. "mp3".
                vsettings.put("ARG_AUDIO_FORMAT", AudioExtractor.codecByButton.get(AudioExtractor.this.selectedCodecId));
                boolean isSourceFormat = AudioExtractor.this.selectedCodecId == R.id.copy_codec;
                // The source format's settings are only shown, so no result is requested
                int requestCode = isSourceFormat ? -1 : 103;
                if (isSourceFormat) {
                    vsettings.put("ARG_BITRATE_MODE", "cbr");
                    // Takes the first space-separated token of the bitrate text, e.g. "128 kb/s"
                    // gives "128".
                    String bitrate = AudioExtractor.this.mediaInfo.getAudioBitrate().split(" ")[0];
                    if (TextUtils.isEmpty(bitrate)) {
                        bitrate = "";
                    }
                    vsettings.put("ARG_BITRATE", bitrate);
                    // The sample rate is cut the same way, keeping only the number before the
                    // first space.
                    vsettings.put("ARG_AUDIO_SAMPLE_RATE", AudioExtractor.this.mediaInfo.getSampleRate().split(" ")[0]);
                    vsettings.put("ARG_AUDIO_CHANNEL", AudioExtractor.this.mediaInfo.getChannels());
                } else {
                    // Copies the current settings, so the dialog opens with what
                    // buildFfmpegCommand would use.
                    for (String key : AudioExtractor.this.settings.keySet()){
                        vsettings.put(key, AudioExtractor.this.settings.get(key));
                    }
                }
                // A result for request 103 is merged in onActivityResult.
                AVConfigActivity.launch(AudioExtractor.this, 2, vsettings, false, requestCode);
            }
        });
        this.mConvert.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AudioExtractor.this.onConvertClicked();
            }
        });
        // The thumbnail tap makes no click sound, and playback starts only once mediaInfo is set.
        findViewById(R.id.thumb_container).setSoundEffectsEnabled(false);
        findViewById(R.id.thumb_container).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (AudioExtractor.this.mediaInfo != null) {
                    VideoPlayer.play(AudioExtractor.this, AudioExtractor.this.mediaInfo.getPath(), AudioExtractor.this.mediaInfo.getName());
                }
            }
        });
        // Draws under the system bars and pads the content view by the window insets.
        ViewUtils.enableEdgeToEdge(this);
        ViewUtils.applyWindowInsets(findViewById(R.id.content));
        // Runs before loading, so the copy button and the codec map start from their defaults.
        resetUi();
        // The source is loaded from the intent's data string only when ARG_RETURN_DATA is true;
        // otherwise the activity closes at once.
        if (getIntent().getBooleanExtra("ARG_RETURN_DATA", false)) {
            loadMedia(getIntent().getDataString());
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here runs DismissListener, which finishes the activity if the dialog was
        // shown with finishActivity.
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed when the activity stops, so it isn't kept across a stop.
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
    }
}
