/*
 * Tests the VideoTrimmer screen under Robolectric. The screen is opened with a clip as the picker
 * would open it, the range bar and its nudge buttons are exercised, and a cut through the chosen
 * cut type hands off to ConverterActivity, whose output is probed. open() keeps the clip in a
 * field so tests can compare its probed duration with the range bar, and cut() only works on a
 * screen that has already loaded. The last test calls private methods and writes the arguments map
 * by reflection to pin down the rotation, padding and stream-copy rules.
 */
package com.galvolix.videoeditor.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.audiovideoconfig.AVConfigUtils;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.Screens;
import com.galvolix.videoeditor.view.RangeSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Only open() sets this, so it stays null in tests that never call it.
     */
    private File clip;

    @Before
    public void setUp() throws Exception {
        // Host gets no folder here; each test makes the files it needs itself.
        Host.setUp(null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Screens.tearDown();
    }

    private static String text(VideoTrimmer activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps a control, first letting more than a second pass so the screen's double-tap guard lets it through.
     */
    private static void tap(VideoTrimmer activity, int id) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted, so callers can assert on toasts,
        // dialogs and started activities straight away.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the screen as the picker does, with a 6-second h264/aac clip, and waits for it to load.
     */
    private VideoTrimmer open() throws Exception {
        clip = Screens.clip(folder.getRoot(), "clip.mp4", "320x240", 6, true);
        VideoTrimmer activity = Screens.open(VideoTrimmer.class, clip);
        // The end label leaving "00:00:00" is taken as the sign that loading has finished; the
        // wait is capped at 1200 idle rounds.
        for (int i = 0; i < 1200 && "00:00:00".equals(text(activity, R.id.end_cut)); i++) {
            Screens.idle();
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static RangeSeekBar<Long> range(VideoTrimmer activity) {
        // The cast is unchecked; the bar is used with Long values in milliseconds.
        return (RangeSeekBar<Long>) activity.findViewById(R.id.range_seek_bar);
    }

    /**
     * Cuts 1000-4000 ms with the cut type given, confirms the output dialog, and runs the conversion as
     * the system would; returns the ended conversion screen.
     */
    private static ConverterActivity cut(VideoTrimmer activity, int cutType) throws Exception {
        range(activity).setSelectedMinValue(1000L);
        range(activity).setSelectedMaxValue(4000L);
        tap(activity, R.id.btn_cut);
        // The cut button opens a dialog, and cutType is the id of the option clicked inside it.
        ShadowDialog.getLatestDialog().findViewById(cutType).performClick();
        Intent convert = Screens.confirm(activity, null);
        assertTrue(activity.isFinishing());
        ConverterActivity converter = Screens.convert(convert);
        assertEquals(View.VISIBLE, converter.findViewById(R.id.success_options).getVisibility());
        // The output must be 3000 ms long, the length of the 1000..4000 range, within 200 ms
        // either side.
        assertEquals(3000, Host.durationMs(Screens.output(converter)), 200);
        return converter;
    }

    @Test
    public void rangeButtonsTooShortAndQuickCut() throws Exception {
        VideoTrimmer activity = open();
        RangeSeekBar<Long> range = range(activity);
        long duration = Host.durationMs(clip);
        assertEquals(0L, (long) range.getSelectedMinValue());
        // The max must match the clip's probed duration within 50 ms, not exactly.
        assertEquals(duration, (long) range.getSelectedMaxValue(), 50);
        assertEquals("00:00:06", text(activity, R.id.end_cut));

        // +300 ms on the start and -300 ms on the end: the range and its labels follow.
        tap(activity, R.id.min_right_seeking);
        tap(activity, R.id.max_left_seeking);
        assertEquals(300L, (long) range.getSelectedMinValue());
        assertEquals(duration - 300, (long) range.getSelectedMaxValue(), 50);
        // With the max near 5700 ms the end label reads 00:00:05, so labels show whole seconds and
        // drop the fraction.
        assertEquals("00:00:05", text(activity, R.id.end_cut));
        assertEquals("00:00:05", text(activity, R.id.start_cut));

        range.setSelectedMinValue(1000L);
        range.setSelectedMaxValue(1500L);
        // A 500 ms selection (1000..1500) is refused with the too-short toast.
        tap(activity, R.id.btn_cut);
        assertEquals(app.getString(R.string.video_too_short_error), ShadowToast.getTextOfLatestToast());

        // An h264/aac clip is offered the quick cut, which copies the streams into an mp4.
        ConverterActivity converter = cut(activity, R.id.quick_cut);
        assertEquals("copy", Screens.option(Screens.command(converter.getIntent()), "-c"));
        File out = Screens.output(converter);
        // The output name must start with the source's base name followed by a dash and end in
        // .mp4; the name is passed as the message so a failure shows it.
        assertTrue(out.getName(), out.getName().startsWith("clip-") && out.getName().endsWith(".mp4"));
    }

    @Test
    public void slowCutReencodesToTheChosenFrameSize() throws Exception {
        VideoTrimmer activity = open();
        // The settings button goes through the same double-tap guard, so it is reached through tap
        // as well.
        tap(activity, R.id.change_settings_btn);
        Intent config = shadowOf(activity).getNextStartedActivity();
        Map<String, String> chosen = new HashMap<>();
        chosen.put(AVConfigUtils.ARG_VIDEO_FRAME_SIZE, "160x160");
        // The settings result is built by hand, with the chosen values carried as JSON in the
        // intent's data URI.
        shadowOf(activity).receiveResult(config, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(AVConfigUtils.toJson(chosen))));

        File out = Screens.output(cut(activity, R.id.slow_cut));
        // 160x160 differs in shape from the 320x240 source, so this shows the slow cut applied the
        // chosen frame size exactly.
        assertEquals("160,160", Screens.probe(out, "v", "stream=width,height"));
    }

    @Test
    public void withoutAFileOpensThePickerAndAnUnreadableFileCloses() throws Exception {
        VideoTrimmer activity = Robolectric.buildActivity(VideoTrimmer.class).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is told through the serializable "target" extra to go on to MainActivity, and
        // this screen finishes at once.
        assertEquals(MainActivity.class, pick.getSerializableExtra("target"));
        assertTrue(activity.isFinishing());

        // newFile creates an empty file named bad.mp4.
        activity = Screens.open(VideoTrimmer.class, folder.newFile("bad.mp4"));
        for (int i = 0; i < 1200 && ShadowDialog.getLatestDialog() == null; i++) {
            Screens.idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.read_file_failed), Screens.message(dialog));
        // The screen stays open while the dialog shows; it finishes only once the dialog is
        // confirmed.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    private static Object call(VideoTrimmer activity, String name, Class<?>[] types, Object... args) throws Exception {
        // The lookup uses exact parameter types on VideoTrimmer itself, so a primitive argument
        // must be described as int.class, not Integer.class.
        Method method = VideoTrimmer.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(activity, args);
    }

    @Test
    public void rotationPaddingAndStreamCopyRules() throws Exception {
        // The activity is only built, not created, so no picker starts and the private helpers run
        // on their own.
        VideoTrimmer activity = Robolectric.buildActivity(VideoTrimmer.class).get();
        Class<?>[] sizeAndAngle = {String.class, int.class};
        // Traced: 90 and -90 both swap 1920x1080 to 1080x1920, 180 keeps it as it is, and a string
        // that is not a size comes back unchanged.
        assertEquals("1080x1920", call(activity, "getRotatedSize", sizeAndAngle, "1920x1080", 90));
        assertEquals("1080x1920", call(activity, "getRotatedSize", sizeAndAngle, "1920x1080", -90));
        assertEquals("1920x1080", call(activity, "getRotatedSize", sizeAndAngle, "1920x1080", 180));
        assertEquals("oops", call(activity, "getRotatedSize", sizeAndAngle, "oops", 270));

        Class<?>[] none = {};
        // Codec names that carry profile suffixes such as "h264 (High)" still count as copyable; a
        // missing audio codec, vp9/opus and mpeg4/vorbis do not.
        Screens.useMedia(activity, "mediaInfo", "h264 (High)", "aac (LC)", "1920x1080");
        assertTrue((Boolean) call(activity, "isStreamCopyable", none));
        Screens.useMedia(activity, "mediaInfo", "h264", null, "1920x1080");
        assertFalse((Boolean) call(activity, "isStreamCopyable", none));
        Screens.useMedia(activity, "mediaInfo", "vp9", "opus", "1920x1080");
        assertFalse((Boolean) call(activity, "isStreamCopyable", none));
        Screens.useMedia(activity, "mediaInfo", "mpeg4", "vorbis", "1920x1080");
        assertFalse((Boolean) call(activity, "isStreamCopyable", none));

        Field field = VideoTrimmer.class.getDeclaredField("arguments");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> arguments = (Map<String, String>) field.get(activity);
        // The upper-case X in "1920X1080" is still read as a size equal to the source, so only the
        // rotation is left and the filter is just transpose=1.
        arguments.put("ARG_VIDEO_FRAME_SIZE", "1920X1080");
        arguments.put("ARG_VIDEO_ROTATION", "90");
        assertEquals("transpose=1", call(activity, "getPadFilter", none));
        arguments.put("ARG_VIDEO_FRAME_SIZE", "1280x720");
        String pad = (String) call(activity, "getPadFilter", none);
        // For 1280x720 the filter turns the picture first, then pads by an ffmpeg expression
        // comparing the aspect with 16:9 (1.7777...), then scales to 1280:720 with square pixels.
        assertTrue(pad, pad.startsWith("transpose=1,pad='if(gt(a,1.7777"));
        assertTrue(pad, pad.endsWith(",scale=1280:720,setdar=dar=1.7777777777777777,setsar=sar=1/1"));
        arguments.remove("ARG_VIDEO_ROTATION");
        // Without a rotation entry no transpose is emitted, and the filter begins with the pad.
        assertTrue(((String) call(activity, "getPadFilter", none)).startsWith("pad='if(gt(a,1.7777"));
    }
}
