/*
 * Robolectric tests of AVConfigActivity as a caller sees it. Each test launches the screen through
 * AVConfigActivity.launch from a plain activity, then rebuilds it from the intent that launch
 * recorded. It checks which settings the screen shows and what it hands back. The settings map
 * comes from AVConfigUtils.applyDefaults, and results are read with AVConfigUtils.fromJson from
 * the result intent's data string.
 */
package com.galvolix.audiovideoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AVConfigActivityTest {
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The screen the caller's launch started, with the request code it was started for.
     */
    private AVConfigActivity started(int requestCode) {
        // Robolectric records the intent instead of starting it; building the activity from that
        // intent gives the screen the same extras a real launch would.
        ShadowActivity.IntentForResult intent = shadowOf(caller).getNextStartedActivityForResult();
        // Fails if launch started the screen with a request code other than the one passed in.
        assertEquals(requestCode, intent.requestCode);
        return Robolectric.buildActivity(AVConfigActivity.class, intent.intent).setup().get();
    }

    private static Map<String, String> videoSettings() {
        Map<String, String> settings = new HashMap<>();
        // 50000 bytes over 2000 ms is 200 kbit/s, which the defaults rate LOW, as the first test
        // checks; the source is given as 320x240 at 25 fps with aac audio.
        AVConfigUtils.applyDefaults("mp4", "25 fps", "320x240", "aac", 50000, 2000, true, false, settings);
        return settings;
    }

    private static Object selected(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItem();
    }

    @Test
    public void changedSettingsComeBackAsJson() {
        // The boolean before the request code is true here and the rotation row shows; the next
        // test's first launch passes false, and the row is gone.
        AVConfigActivity.launch(caller, 1, true, true, false, videoSettings(), true, 103);
        AVConfigActivity screen = started(103);
        assertEquals("mp4", selected(screen, R.id.avc_format));
        assertEquals("LOW", selected(screen, R.id.avc_quality));
        assertEquals("320x240", selected(screen, R.id.avc_frame_size));
        assertEquals("25", selected(screen, R.id.avc_frame_rate));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.avc_rotation_row).getVisibility());
        Switch audio = (Switch) screen.findViewById(R.id.avc_audio);
        assertTrue(audio.isChecked() && audio.isEnabled() && audio.getVisibility() == View.VISIBLE);

        ((Spinner) screen.findViewById(R.id.avc_quality)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.avc_format)).setSelection(2);
        // Index 0 of the quality spinner is HIGH and index 2 of the format spinner is webm, as the
        // result checks below show; the unchecked switch must come back as the string "false".
        audio.setChecked(false);
        // Saving finishes the screen with RESULT_OK and the changed settings as JSON in the
        // intent's data.
        screen.findViewById(R.id.avc_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, String> result = AVConfigUtils.fromJson(shadowOf(screen).getResultIntent().getDataString());
        assertEquals("HIGH", result.get(AVConfigUtils.ARG_VIDEO_QUALITY));
        assertEquals("webm", result.get(AVConfigUtils.ARG_VIDEO_FORMAT));
        // The new container takes no copied aac: its own audio codec comes with it.
        assertEquals("libvorbis", result.get(AVConfigUtils.ARG_AUDIO_CODEC));
        assertEquals("false", result.get(AVConfigUtils.ARG_VIDEO_HAS_AUDIO));
        assertEquals("320x240", result.get(AVConfigUtils.ARG_VIDEO_FRAME_SIZE));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void audioSwitchAndRotationFollowTheLaunch() {
        // With the first boolean false, the audio switch stays visible but unchecked and disabled,
        // so audio cannot be turned on.
        AVConfigActivity.launch(caller, 1, false, true, true, videoSettings(), false, 103);
        AVConfigActivity screen = started(103);
        Switch audio = (Switch) screen.findViewById(R.id.avc_audio);
        assertFalse(audio.isChecked());
        assertFalse(audio.isEnabled());
        assertEquals(View.VISIBLE, audio.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.avc_rotation_row).getVisibility());

        // With the second boolean also false, the switch is hidden entirely.
        AVConfigActivity.launch(caller, 1, false, false, false, videoSettings(), true, 103);
        screen = started(103);
        assertEquals(View.GONE, screen.findViewById(R.id.avc_audio).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.avc_rotation_row).getVisibility());
    }

    @Test
    public void requestCodeMinusOneOnlyShowsTheSettings() {
        Map<String, String> settings = new HashMap<>();
        // This applyDefaults overload, like the shorter launch below, takes only the audio format,
        // for a screen with no video section.
        AVConfigUtils.applyDefaults("mp3", settings);
        settings.put(AVConfigUtils.ARG_BITRATE, "192");
        // A request code of -1 opens the screen for viewing only: the video section and the save
        // button are gone and the spinners are disabled.
        AVConfigActivity.launch(caller, 2, settings, false, -1);
        AVConfigActivity screen = started(-1);
        assertEquals(View.GONE, screen.findViewById(R.id.avc_video_settings).getVisibility());
        // The 192 put into the map wins over the format's default, while the sample rate keeps the
        // mp3 default of 44100.
        assertEquals("192", selected(screen, R.id.avc_bitrate));
        assertEquals("44100", selected(screen, R.id.avc_sample_rate));
        assertFalse(screen.findViewById(R.id.avc_bitrate).isEnabled());
        assertFalse(screen.findViewById(R.id.avc_channels).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.avc_save).getVisibility());
        // Closing without saving must leave the canceled result and no data.
        screen.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
    }
}
