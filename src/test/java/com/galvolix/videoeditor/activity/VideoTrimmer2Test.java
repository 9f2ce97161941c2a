/*
 * Drives the VideoTrimmer2 screen end to end under Robolectric. A clip is picked from the main
 * screen, the separate VidTrimmer screen returns a 1000..4000 ms range, and the cut button hands
 * off to ConverterActivity, whose output file is then probed for length, codec and size. setUp
 * makes a fresh clip for every test and tearDown resets Screens, so no state carries between
 * tests. The helpers depend on each other in order: openAndTrim must run first, because choose and
 * cut both work on the activity it returns. The last test reaches private methods and the
 * extraArgs map by reflection to check the filter string and the quick-cut rules without running
 * ffmpeg.
 */
package com.galvolix.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.envideoview.EnVideoView;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.Screens;
import com.galvolix.videoeditor.view.RangeSeekBar;
import com.galvolix.videotrimmer.VidTrimmer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimmer2Test {
    /**
     * JUnit deletes this folder after each test, so clips and outputs from one test never reach
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Host is given the clip's parent, the "media" subfolder, rather than the temporary root.
        File clip = Screens.clip(tmp.newFolder("media"), "clip.mp4", "320x240", 6, true);
        Host.setUp(clip.getParentFile());
    }

    @After
    public void tearDown() throws Exception {
        Screens.tearDown();
    }

    /**
     * Waits until the screen gave the view its video, then lets the host prepare it.
     */
    private static void preparePlayer(EnVideoView view) throws Exception {
        VideoView video = (VideoView) view.findViewById(res.Ids.video_view);
        // The loop gives up after 1200 idle rounds. Host.prepare then runs whether or not a URI
        // arrived, so a screen that never sets its video fails in the later assertions, not here.
        for (int i = 0; i < 1200 && shadowOf(video).getVideoURIString() == null; i++) {
            Screens.idle();
        }
        Host.prepare(video);
        // Idling afterwards delivers whatever preparation posted to the main looper before the
        // caller reads the activity's state.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks the clip from MainActivity's Trim button, lets the trim screen that opens by itself
     * return 1000..4000 ms and checks it was applied.
     */
    private VideoTrimmer2 openAndTrim() throws Exception {
        Screens.grantStorage();
        Intent picked = Screens.pickFirst(R.id.trim_btn);
        // This proves that the Trim button routes the picked clip to VideoTrimmer2 and not to
        // another screen.
        assertEquals(VideoTrimmer2.class.getName(), picked.getComponent().getClassName());
        VideoTrimmer2 activity = Robolectric.buildActivity(VideoTrimmer2.class, picked).setup().get();
        preparePlayer(activity.mEnVideoView);
        // The test starts nothing itself after preparing the player, so the next started activity
        // is the trim request the screen sent on its own.
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(VidTrimmer.class.getName(), trim.getComponent().getClassName());
        VidTrimmer trimmer = Robolectric.buildActivity(VidTrimmer.class, trim).setup().get();
        RangeSeekBar<Integer> bar = trimmer.findViewById(R.id.vidt_range_bar);
        // The values are in milliseconds; they must come back unchanged as the view's start and
        // end positions below.
        bar.setSelectedMinValue(1000);
        bar.setSelectedMaxValue(4000);
        trimmer.findViewById(R.id.vidt_action).performClick();
        // Robolectric does not pass results between activities, so the trimmer's result code and
        // intent are handed to the host screen by hand, under the request intent it started.
        shadowOf(activity).receiveResult(trim, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        assertEquals(1000, activity.mEnVideoView.getStartPosition());
        assertEquals(4000, activity.mEnVideoView.getEndPosition());
        return activity;
    }

    /**
     * Cuts through the output dialog and the conversion screen, runs the service as the system
     * would and returns the ended conversion screen.
     */
    private static ConverterActivity cut(VideoTrimmer2 activity) throws Exception {
        activity.findViewById(R.id.btn_cut).performClick();
        Intent convert = Screens.confirm(activity, null);
        // The trim screen must already be finishing once the conversion intent is confirmed,
        // before the conversion itself runs.
        assertTrue(activity.isFinishing());
        ConverterActivity converter = Screens.convert(convert);
        // A visible success panel, a non-empty output and an output name equal to the
        // ARG_PROCESS_TITLE extra together count as a finished conversion.
        assertEquals(View.VISIBLE, converter.findViewById(R.id.success_options).getVisibility());
        assertTrue(Screens.output(converter).length() > 0);
        assertEquals(Screens.output(converter).getName(), convert.getStringExtra("ARG_PROCESS_TITLE"));
        return converter;
    }

    /**
     * Chooses slow cut and one value in the settings screen, and saves it.
     */
    private static void choose(VideoTrimmer2 activity, int setting, String value) throws Exception {
        // Slow cut is clicked before the settings button, because quickCutCopiesTheChosenRange
        // shows that button is disabled while quick cut is selected.
        activity.findViewById(R.id.slow_cut).performClick();
        activity.findViewById(R.id.change_settings_btn).performClick();
        Intent config = shadowOf(activity).getNextStartedActivity();
        AVConfigActivity settings = Robolectric.buildActivity(AVConfigActivity.class, config).setup().get();
        Spinner choices = settings.findViewById(setting);
        // Each spinner entry is compared as a string, and the last equal entry wins. If nothing
        // matches, the selection stays as it was, so a misspelt value only surfaces later in the
        // probe assertions.
        for (int i = 0; i < choices.getCount(); i++) {
            if (value.equals(choices.getItemAtPosition(i))) {
                choices.setSelection(i);
            }
        }
        settings.findViewById(R.id.avc_save).performClick();
        // As with the trimmer, the settings result is fed back to the host screen by hand.
        shadowOf(activity).receiveResult(config, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    /**
     * A slow cut of 1000..4000 ms with one value chosen in the settings screen; returns the output.
     */
    private static File slowCut(VideoTrimmer2 activity, int setting, String value) throws Exception {
        choose(activity, setting, value);
        File out = Screens.output(cut(activity));
        // 3000 ms is the length of the 1000..4000 range; anything within 300 ms either side
        // passes.
        assertEquals(3000, Host.durationMs(out), 300);
        return out;
    }

    @Test
    public void quickCutCopiesTheChosenRange() throws Exception {
        VideoTrimmer2 activity = openAndTrim();
        // Quick cut is selected by default, and the settings button stays disabled until slow cut
        // is chosen.
        assertTrue(((RadioButton) activity.findViewById(R.id.quick_cut)).isChecked());
        assertFalse(activity.findViewById(R.id.change_settings_btn).isEnabled());
        // A format chosen for the slow cut leaves the quick cut in the container that fits the copy.
        choose(activity, R.id.avc_format, "webm");
        activity.findViewById(R.id.quick_cut).performClick();
        ConverterActivity converter = cut(activity);
        assertTrue(Screens.output(converter).getName().endsWith(".mp4"));
        // A "-c copy" option means the streams are copied, so the probed codec and size must match
        // the 320x240 source.
        assertEquals("copy", Screens.option(Screens.command(converter.getIntent()), "-c"));
        File out = Screens.output(converter);
        assertEquals(3000, Host.durationMs(out), 300);
        assertEquals("h264,320,240", Screens.probe(out, "v:0", "stream=codec_name,width,height"));
    }

    @Test
    public void slowCutReencodesAtTheChosenSize() throws Exception {
        File out = slowCut(openAndTrim(), R.id.avc_frame_size, "426x240");
        // 426x240 has a different shape from the 320x240 source, and the output must have exactly
        // the chosen width and height.
        assertEquals("426,240", Screens.probe(out, "v:0", "stream=width,height"));
    }

    @Test
    public void slowCutTurnsThePictureWithoutSqueezingIt() throws Exception {
        File out = slowCut(openAndTrim(), R.id.avc_rotation, "90");
        // A 90-degree turn swaps the size to 240x320, and a 1:1 sample aspect ratio shows the
        // pixels were not stretched to fill it.
        assertEquals("240,320,1:1", Screens.probe(out, "v:0", "stream=width,height,sample_aspect_ratio"));
    }

    @Test
    public void unplayableVideoStillTrimsAndUnreadableFileCloses() throws Exception {
        // A raw h264 stream with no container, which this test treats as the unplayable case.
        File raw = Host.clip(tmp.getRoot(), "raw.h264", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:d=1",
                "-c:v", "libx264", "-f", "h264");
        VideoTrimmer2 activity = Screens.open(VideoTrimmer2.class, raw);
        preparePlayer(activity.mEnVideoView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button on this dialog carries on to the trimmer instead of closing the
        // screen, as the next assertions show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(VidTrimmer.class.getName(), trim.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        File text = tmp.newFile("notes.mp4");
        Files.write(text.toPath(), "not a video".getBytes());
        VideoTrimmer2 failed = Screens.open(VideoTrimmer2.class, text);
        // getLatestDialog keeps returning the earlier dialog until a new one appears, so the loop
        // waits for a different instance rather than for a non-null value.
        for (int i = 0; i < 1200 && ShadowDialog.getLatestDialog() == dialog; i++) {
            Screens.idle();
        }
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(failed.getString(R.string.read_file_failed), Screens.message(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Unlike the first dialog, confirming the read-failure dialog finishes the screen.
        assertTrue(failed.isFinishing());
    }

    /**
     * Only methods declared on the target's own runtime class are found, not inherited ones, and
     * only those without parameters.
     */
    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scaleFilterAndQuickCutRules() throws Exception {
        // The screen is started without an intent; the media info that the rules read is set
        // afterwards through Screens.useMedia under the field name "videoInfo".
        VideoTrimmer2 activity = Robolectric.buildActivity(VideoTrimmer2.class).setup().get();
        Field field = VideoTrimmer2.class.getDeclaredField("extraArgs");
        field.setAccessible(true);
        // This is the activity's own map, so the puts below change what getScaleFilter reads
        // without any setter.
        Map<String, String> args = (Map<String, String>) field.get(activity);

        Screens.useMedia(activity, "videoInfo", "h264", "aac", "1280x720");
        args.put("ARG_VIDEO_FRAME_SIZE", "1280x720");
        args.put("ARG_VIDEO_ROTATION", "0");
        // A matching size with no rotation gives an empty filter; rotation 90 alone then yields
        // only transpose=1.
        assertEquals("", call(activity, "getScaleFilter"));
        args.put("ARG_VIDEO_ROTATION", "90");
        assertEquals("transpose=1", call(activity, "getScaleFilter"));
        args.put("ARG_VIDEO_FRAME_SIZE", "640x480");
        // Traced: 1280x720 is padded to 1280x960, the 4:3 shape of 640x480 (1280 * 480 / 640 =
        // 960), then scaled to 640:480. The display aspect is 640/480 = 1.333..., the pixels are
        // square, and the turn comes last.
        assertEquals("pad=1280:960:(ow-iw)/2:(oh-ih)/2,scale=640:480,setdar=dar=1.3333333333333333,setsar=sar=1/1,"
                + "transpose=1", call(activity, "getScaleFilter"));
        Screens.useMedia(activity, "videoInfo", "h264", "aac", "321x241");
        args.put("ARG_VIDEO_ROTATION", "0");
        // The 321x241 source pads to 322:242, both even. The 640x480 target set earlier still
        // applies, and with rotation back to 0 no transpose follows.
        assertEquals("pad=322:242:(ow-iw)/2:(oh-ih)/2,scale=640:480,setdar=dar=1.3333333333333333,setsar=sar=1/1",
                call(activity, "getScaleFilter"));
        Screens.useMedia(activity, "videoInfo", "h264", "aac", null);
        // Without a resolution, the padding is written as an ffmpeg expression on the input aspect
        // a, compared with 4:3, instead of fixed numbers.
        assertTrue(((String) call(activity, "getScaleFilter")).startsWith("pad='if(gt(a,1.3333333333333333),iw,"));

        // Each row gives video codec, audio codec and the expected answer. h264/aac and vp8/vorbis
        // pass, vp9 with no audio passes but vp9/opus does not, and hevc or an empty video codec
        // fail.
        String[][] cases = {{"h264", "aac", "true"}, {"vp8", "vorbis", "true"},
                {"vp9", null, "true"}, {"vp9", "opus", "false"}, {"hevc", "aac", "false"}, {"", "aac", "false"}};
        for (String[] c : cases) {
            Screens.useMedia(activity, "videoInfo", c[0], c[1], "320x240");
            // The assertion message names the codec pair, so a failing row can be identified.
            assertEquals(c[0] + "/" + c[1], Boolean.valueOf(c[2]), call(activity, "isQuickCutSupported"));
        }
    }
}
