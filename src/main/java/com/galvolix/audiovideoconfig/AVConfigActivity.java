/*
 * Edits a settings map that arrives as JSON. launch serialises the map into the intent, and
 * onCreate parses it back into the settings field. onCreate then binds one spinner per shown
 * setting through bind, which reads the current value from settings and records the spinner under
 * its key. For video it shows format, quality, frame size, frame rate, optional rotation and an
 * audio switch; for audio it shows bit rate, sample rate and channels, narrowed for amr. Save runs
 * saveSettings, which copies the bound selections back into settings, resets audio defaults when
 * the format changed, and returns the map.
 */
package com.galvolix.audiovideoconfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import com.galvolix.videoeditor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import base.BaseActivity;

/**
 * Shows the output settings as spinners, for a video (media type 1) or an audio file (type 2), and
 * returns them as JSON in the result's data string. Launched with request code -1 it only shows them.
 */
public class AVConfigActivity extends BaseActivity {
    /**
     * The extra keys are private, so only launch fills them and only onCreate reads them.
     */
    private static final String EXTRA_MEDIA_TYPE = "ARG_MEDIA_TYPE";
    private static final String EXTRA_AUDIO_ON = "ARG_AUDIO_ON";
    private static final String EXTRA_AUDIO_AVAILABLE = "ARG_AUDIO_AVAILABLE";
    private static final String EXTRA_AUDIO_LOCKED = "ARG_AUDIO_LOCKED";
    private static final String EXTRA_SETTINGS = "ARG_SETTINGS";
    private static final String EXTRA_ROTATION_ENABLED = "ARG_ROTATION_ENABLED";
    private static final String EXTRA_EDITABLE = "ARG_EDITABLE";

    /**
     * Options offered by the spinners. A current value that is not among them is put in front by
     * bind, so unusual incoming values stay selectable.
     */
    private static final String[] FORMATS = {"mp4", "mkv", "webm", "3gp"};
    private static final String[] FRAME_SIZES = {"1920x1080", "1280x720", "854x480", "640x360", "426x240"};
    private static final String[] FRAME_RATES = {"15", "24", "25", "30"};
    private static final String[] ROTATIONS = {"0", "90", "180", "270"};
    /**
     * Bit rates in kbit/s, since buildAudioOptions appends "k" to the chosen value. For amr,
     * AMR_BITRATES is offered instead.
     */
    private static final String[] BITRATES = {"64", "96", "128", "160", "192", "256", "320"};
    private static final String[] AMR_BITRATES = {"4.75", "5.15", "5.9", "6.7", "7.4", "7.95", "10.2", "12.2"};
    private static final String[] SAMPLE_RATES = {"8000", "22050", "32000", "44100", "48000"};
    private static final String[] CHANNELS = {"1", "2"};

    /**
     * Parsed in onCreate before any bind or frameSizes call, both of which read it. saveSettings
     * writes into it, and it is the map returned.
     */
    private Map<String, String> settings;
    /**
     * Filled by bind in binding order. On save only these keys are overwritten, so settings for
     * hidden rows, such as rotation or the lossless bit rate, keep their incoming values.
     */
    private Map<String, Spinner> spinners = new LinkedHashMap<>();
    /**
     * False when launched with request code -1. Every spinner and the switch are then disabled,
     * and Save is hidden.
     */
    private boolean editable;
    /**
     * Stays null for audio media, which is why saveSettings checks it before reading.
     */
    private Switch audioSwitch;

    /**
     * Opens the screen for a video: audioOn sets the audio switch, audioAvailable shows it and
     * audioLocked keeps it as it is.
     */
    public static void launch(Activity activity, int mediaType, boolean audioOn, boolean audioAvailable,
                              boolean audioLocked, Map<String, String> settings, boolean rotationEnabled,
                              int requestCode) {
        Intent intent = new Intent(activity, AVConfigActivity.class);
        intent.putExtra(EXTRA_MEDIA_TYPE, mediaType);
        intent.putExtra(EXTRA_AUDIO_ON, audioOn);
        intent.putExtra(EXTRA_AUDIO_AVAILABLE, audioAvailable);
        intent.putExtra(EXTRA_AUDIO_LOCKED, audioLocked);
        // The map travels as a JSON string and comes back through fromJson, so every value arrives
        // as a string.
        intent.putExtra(EXTRA_SETTINGS, AVConfigUtils.toJson(settings));
        intent.putExtra(EXTRA_ROTATION_ENABLED, rotationEnabled);
        // A request code of -1 means view-only. startActivityForResult with a negative code
        // expects no result.
        intent.putExtra(EXTRA_EDITABLE, requestCode != -1);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launch(Activity activity, int mediaType, Map<String, String> settings,
                              boolean rotationEnabled, int requestCode) {
        // This short form hides the audio switch. saveSettings then never writes
        // ARG_VIDEO_HAS_AUDIO, so the incoming value is kept.
        launch(activity, mediaType, false, false, false, settings, rotationEnabled, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_activity_config);
        configureToolbar(findViewById(R.id.toolbar));
        setTitle(R.string.avc_title);
        Intent intent = getIntent();
        // fromJson gives an empty map for a missing or bad extra. bind then finds no current
        // values and selects each first option.
        settings = AVConfigUtils.fromJson(intent.getStringExtra(EXTRA_SETTINGS));
        editable = intent.getBooleanExtra(EXTRA_EDITABLE, false);
        // A missing type counts as video. Any type other than 1 shows the audio layout.
        boolean video = intent.getIntExtra(EXTRA_MEDIA_TYPE, 1) == 1;
        findViewById(R.id.avc_video_settings).setVisibility(video ? View.VISIBLE : View.GONE);
        findViewById(R.id.avc_audio_settings).setVisibility(video ? View.GONE : View.VISIBLE);
        if (video) {
            bind(R.id.avc_format, AVConfigUtils.ARG_VIDEO_FORMAT, FORMATS);
            // Filled by ordinal, so the spinner lists HIGH, MEDIUM, LOW in enum order and stores
            // the enum name, which parseQuality reads back.
            String[] qualities = new String[AVConfigUtils.Quality.values().length];
            for (AVConfigUtils.Quality quality : AVConfigUtils.Quality.values()) {
                qualities[quality.ordinal()] = quality.name();
            }
            bind(R.id.avc_quality, AVConfigUtils.ARG_VIDEO_QUALITY, qualities);
            bind(R.id.avc_frame_size, AVConfigUtils.ARG_VIDEO_FRAME_SIZE, frameSizes());
            bind(R.id.avc_frame_rate, AVConfigUtils.ARG_VIDEO_FRAME_RATE, FRAME_RATES);
            // Without rotation no spinner is bound for it, so saveSettings leaves the stored
            // rotation as it came.
            if (intent.getBooleanExtra(EXTRA_ROTATION_ENABLED, false)) {
                bind(R.id.avc_rotation, AVConfigUtils.ARG_VIDEO_ROTATION, ROTATIONS);
            } else {
                findViewById(R.id.avc_rotation_row).setVisibility(View.GONE);
            }
            audioSwitch = findViewById(R.id.avc_audio);
            audioSwitch.setChecked(intent.getBooleanExtra(EXTRA_AUDIO_ON, false));
            audioSwitch.setVisibility(intent.getBooleanExtra(EXTRA_AUDIO_AVAILABLE, false) ? View.VISIBLE : View.GONE);
            // The switch can be toggled only when the screen is editable and the caller has not
            // locked audio.
            audioSwitch.setEnabled(editable && !intent.getBooleanExtra(EXTRA_AUDIO_LOCKED, false));
        } else {
            // The amr test ignores case, so "AMR" narrows the options too.
            boolean amr = "amr".equalsIgnoreCase(settings.get(AVConfigUtils.ARG_AUDIO_FORMAT));
            // A lossless format has no bit rate to choose.
            if (Boolean.valueOf(settings.get(AVConfigUtils.ARG_AUDIO_IS_LOOSLESS))) {
                findViewById(R.id.avc_bitrate_row).setVisibility(View.GONE);
            } else {
                // amr offers only its own bit-rate steps; every other lossy format shares
                // BITRATES.
                bind(R.id.avc_bitrate, AVConfigUtils.ARG_BITRATE, amr ? AMR_BITRATES : BITRATES);
            }
            // amr is limited to 8000 Hz mono. A different stored value is still put in front by
            // bind and stays selectable.
            bind(R.id.avc_sample_rate, AVConfigUtils.ARG_AUDIO_SAMPLE_RATE, amr ? new String[]{"8000"} : SAMPLE_RATES);
            bind(R.id.avc_channels, AVConfigUtils.ARG_AUDIO_CHANNEL, amr ? new String[]{"1"} : CHANNELS);
        }
        View save = findViewById(R.id.avc_save);
        // When view-only, Save is hidden, so the listener below cannot fire and no result is set.
        save.setVisibility(editable ? View.VISIBLE : View.GONE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    /**
     * The preset sizes, turned upright when the current size is portrait.
     */
    private String[] frameSizes() {
        // For example, a current "720x1280" has y greater than x, so "1920x1080" becomes
        // "1080x1920". A square, landscape or unparseable current size leaves the presets
        // unchanged.
        Point current = AVConfigUtils.parseSize(settings.get(AVConfigUtils.ARG_VIDEO_FRAME_SIZE));
        // Cloned so that turning the entries never changes the shared FRAME_SIZES array.
        String[] sizes = FRAME_SIZES.clone();
        if (current != null && current.y > current.x) {
            for (int i = 0; i < sizes.length; i++) {
                Point size = AVConfigUtils.parseSize(sizes[i]);
                // The presets always parse, so size is never null here.
                sizes[i] = size.y + "x" + size.x;
            }
        }
        return sizes;
    }

    /**
     * Fills the spinner with the options, the current value first when it is not one of them, and
     * selects the current value.
     */
    private void bind(int spinnerId, String key, String[] options) {
        Spinner spinner = findViewById(spinnerId);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the add
        // below would fail on it.
        List<String> values = new ArrayList<>(Arrays.asList(options));
        String value = settings.get(key);
        // For example, a current "1000x500" that is not a preset becomes option 0 and is selected.
        // A null value adds nothing.
        if (value != null && !values.contains(value)) {
            values.add(0, value);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // indexOf gives -1 for a null value, and max turns that into the first option.
        spinner.setSelection(Math.max(0, values.indexOf(value)));
        spinner.setEnabled(editable);
        // Binding the same key again replaces the earlier spinner, so each key is saved once.
        spinners.put(key, spinner);
    }

    /**
     * A new video format gets the audio settings of its container.
     */
    private void saveSettings() {
        // The old format is read before the spinners overwrite it, so a change can be detected
        // afterwards.
        String format = settings.get(AVConfigUtils.ARG_VIDEO_FORMAT);
        for (Map.Entry<String, Spinner> entry : spinners.entrySet()) {
            // The adapters hold Strings, so each selected item is the option text itself.
            settings.put(entry.getKey(), (String) entry.getValue().getSelectedItem());
        }
        // Only a visible switch writes the audio flag. A hidden switch keeps the flag that came
        // in.
        if (audioSwitch != null && audioSwitch.getVisibility() == View.VISIBLE) {
            settings.put(AVConfigUtils.ARG_VIDEO_HAS_AUDIO, String.valueOf(audioSwitch.isChecked()));
        }
        String newFormat = settings.get(AVConfigUtils.ARG_VIDEO_FORMAT);
        // With a video format, applyDefaults sets the audio codec of the container (aac for mp4,
        // mkv and 3gp; libvorbis for webm). It also resets bit rate, sample rate and channels and
        // drops any earlier "copy" codec. Keeping the format changes nothing.
        if (newFormat != null && !newFormat.equals(format)) {
            AVConfigUtils.applyDefaults(newFormat, settings);
        }
        // Uri.parse keeps the text as given, so the result's data string is the JSON itself.
        setResult(RESULT_OK, new Intent().setData(Uri.parse(AVConfigUtils.toJson(settings))));
        finish();
    }
}
