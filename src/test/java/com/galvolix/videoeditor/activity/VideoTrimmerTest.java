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
import com.galvolix.fmpegmediaconverter.service.ConvertService;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.view.RangeSeekBar;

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

import ffmpeg.FileResult;
import media.MediaInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File clip;

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
        app = RuntimeEnvironment.getApplication();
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
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the screen as the picker does, with a 6-second h264/aac clip, and waits for it to load.
     */
    private VideoTrimmer open() throws Exception {
        clip = Host.clip(folder.getRoot(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:d=6",
                "-f", "lavfi", "-i", "sine=d=6", "-c:v", "libx264", "-c:a", "aac", "-shortest");
        Intent intent = new Intent(app, VideoTrimmer.class).setData(Uri.parse(clip.getPath()))
                .putExtra("ARG_RETURN_DATA", true);
        VideoTrimmer activity = Robolectric.buildActivity(VideoTrimmer.class, intent).setup().get();
        for (int i = 0; i < 600 && "00:00:00".equals(text(activity, R.id.end_cut)); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static RangeSeekBar<Long> range(VideoTrimmer activity) {
        return (RangeSeekBar<Long>) activity.findViewById(R.id.range_seek_bar);
    }

    /**
     * Cuts 1000-4000 ms with the cut type given, confirms the output dialog, and runs the conversion as
     * the system would; returns the output file.
     */
    private File cut(VideoTrimmer activity, int cutType) throws Exception {
        range(activity).setSelectedMinValue(1000L);
        range(activity).setSelectedMaxValue(4000L);
        tap(activity, R.id.btn_cut);
        ShadowDialog.getLatestDialog().findViewById(cutType).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());

        Intent convert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConverterActivity.class.getName(), convert.getComponent().getClassName());
        File out = new File(convert.getStringExtra("ARG_OUT_PATH"));
        ConverterActivity converter = Robolectric.buildActivity(ConverterActivity.class, convert).setup().get();
        Robolectric.buildService(ConvertService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        View done = converter.findViewById(R.id.success_options);
        for (int i = 0; i < 600 && done.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3000, Host.durationMs(out), 200);
        return out;
    }

    @Test
    public void rangeButtonsTooShortAndQuickCut() throws Exception {
        VideoTrimmer activity = open();
        RangeSeekBar<Long> range = range(activity);
        long duration = Host.durationMs(clip);
        assertEquals(0L, (long) range.getSelectedMinValue());
        assertEquals(duration, (long) range.getSelectedMaxValue(), 50);
        assertEquals("00:00:06", text(activity, R.id.end_cut));

        // +300 ms on the start and -300 ms on the end: the range and its labels follow.
        tap(activity, R.id.min_right_seeking);
        tap(activity, R.id.max_left_seeking);
        assertEquals(300L, (long) range.getSelectedMinValue());
        assertEquals(duration - 300, (long) range.getSelectedMaxValue(), 50);
        assertEquals("00:00:05", text(activity, R.id.end_cut));
        assertEquals("00:00:05", text(activity, R.id.start_cut));

        range.setSelectedMinValue(1000L);
        range.setSelectedMaxValue(1500L);
        tap(activity, R.id.btn_cut);
        assertEquals(app.getString(R.string.video_too_short_error), ShadowToast.getTextOfLatestToast());

        // An h264/aac clip is offered the quick cut, which copies the streams into an mp4.
        File out = cut(activity, R.id.quick_cut);
        assertTrue(out.getName(), out.getName().startsWith("clip-") && out.getName().endsWith(".mp4"));
    }

    @Test
    public void slowCutReencodesToTheChosenFrameSize() throws Exception {
        VideoTrimmer activity = open();
        tap(activity, R.id.change_settings_btn);
        Intent config = shadowOf(activity).getNextStartedActivity();
        Map<String, String> chosen = new HashMap<>();
        chosen.put(AVConfigUtils.ARG_VIDEO_FRAME_SIZE, "160x160");
        shadowOf(activity).receiveResult(config, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(AVConfigUtils.toJson(chosen))));

        File out = cut(activity, R.id.slow_cut);
        assertEquals("160,160", Host.run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", out.getPath()).trim());
    }

    @Test
    public void withoutAFileOpensThePickerAndAnUnreadableFileCloses() throws Exception {
        VideoTrimmer activity = Robolectric.buildActivity(VideoTrimmer.class).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(MainActivity.class, pick.getSerializableExtra("target"));
        assertTrue(activity.isFinishing());

        File bad = folder.newFile("bad.mp4");
        Intent intent = new Intent(app, VideoTrimmer.class).setData(Uri.parse(bad.getPath()))
                .putExtra("ARG_RETURN_DATA", true);
        activity = Robolectric.buildActivity(VideoTrimmer.class, intent).setup().get();
        for (int i = 0; i < 600 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.read_file_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    private static Object call(VideoTrimmer activity, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = VideoTrimmer.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(activity, args);
    }

    private static void setMedia(VideoTrimmer activity, String videoCodec, String audioCodec, String size)
            throws Exception {
        FileResult result = new FileResult("/none/clip.mp4");
        result.videoCodec = videoCodec;
        result.audioCodec = audioCodec;
        result.resolution = size;
        Field field = VideoTrimmer.class.getDeclaredField("mediaInfo");
        field.setAccessible(true);
        field.set(activity, MediaInfo.from(activity, result));
    }

    @Test
    public void rotationPaddingAndStreamCopyRules() throws Exception {
        VideoTrimmer activity = Robolectric.buildActivity(VideoTrimmer.class).get();
        Class<?>[] sizeAndAngle = {String.class, int.class};
        assertEquals("1080x1920", call(activity, "getRotatedSize", sizeAndAngle, "1920x1080", 90));
        assertEquals("1080x1920", call(activity, "getRotatedSize", sizeAndAngle, "1920x1080", -90));
        assertEquals("1920x1080", call(activity, "getRotatedSize", sizeAndAngle, "1920x1080", 180));
        assertEquals("oops", call(activity, "getRotatedSize", sizeAndAngle, "oops", 270));

        Class<?>[] none = {};
        setMedia(activity, "h264 (High)", "aac (LC)", "1920x1080");
        assertTrue((Boolean) call(activity, "isStreamCopyable", none));
        setMedia(activity, "h264", null, "1920x1080");
        assertFalse((Boolean) call(activity, "isStreamCopyable", none));
        setMedia(activity, "vp9", "opus", "1920x1080");
        assertFalse((Boolean) call(activity, "isStreamCopyable", none));
        setMedia(activity, "mpeg4", "vorbis", "1920x1080");
        assertFalse((Boolean) call(activity, "isStreamCopyable", none));

        Field field = VideoTrimmer.class.getDeclaredField("arguments");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> arguments = (Map<String, String>) field.get(activity);
        arguments.put("ARG_VIDEO_FRAME_SIZE", "1920X1080");
        arguments.put("ARG_VIDEO_ROTATION", "90");
        assertEquals("transpose=1", call(activity, "getPadFilter", none));
        arguments.put("ARG_VIDEO_FRAME_SIZE", "1280x720");
        String pad = (String) call(activity, "getPadFilter", none);
        assertTrue(pad, pad.startsWith("transpose=1,pad='if(gt(a,1.7777"));
        assertTrue(pad, pad.endsWith(",scale=1280:720,setdar=dar=1.7777777777777777,setsar=sar=1/1"));
        arguments.remove("ARG_VIDEO_ROTATION");
        assertTrue(((String) call(activity, "getPadFilter", none)).startsWith("pad='if(gt(a,1.7777"));
    }
}
