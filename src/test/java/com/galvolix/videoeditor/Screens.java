/*
 * Walks the app's screens as a user would. A MainActivity tool button starts MediaPickActivity, a
 * tap there starts an editor, the editor's output dialog starts ConverterActivity, and start
 * builds that screen together with the ConvertService it asks for. Waiting is done by polling:
 * idle runs the main looper and then sleeps so worker threads can advance, and rows, convert and
 * tearDown loop on it until a deadline. converters and services are static and outlive a test, so
 * tearDown must run after each converting test to destroy them and wait for the service to go
 * idle.
 */
package com.galvolix.videoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.fmpegmediaconverter.service.ConvertService;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ffmpeg.FFmpegCommand;
import ffmpeg.FileResult;
import media.MediaInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share: the way from MainActivity through the picker, the output dialog and
 * the conversion screen with its service, and the test clips and ffprobe answers they check.
 * A test class that converts calls {@link #tearDown()} in its @After.
 */
public final class Screens {
    /**
     * Controllers built by start are kept so a later start and tearDown can destroy them.
     */
    private static final List<ActivityController<ConverterActivity>> converters = new ArrayList<>();
    private static final List<ServiceController<ConvertService>> services = new ArrayList<>();

    /** Runs what the main looper has and gives the worker threads 50 ms. */
    public static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // The sleep is fixed; a slower worker only takes more rounds of the calling loop.
        Thread.sleep(50);
    }

    public static void grantStorage() {
        // Both storage permissions are granted on the shadow application for the rest of the test.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** An h264 clip (25 fps, yuv420p) of the size and seconds, with an aac tone or without sound. */
    public static File clip(File dir, String name, String size, int seconds, boolean audio) throws Exception {
        // For example size "64x48" and 1 second give "testsrc=size=64x48:rate=25:d=1"; with sound,
        // -shortest ends the output at the shorter input.
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25:d=" + seconds));
        if (audio) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=d=" + seconds, "-c:a", "aac", "-shortest"));
        }
        args.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p"));
        return Host.clip(dir, name, args.toArray(new String[0]));
    }

    /** ffprobe's csv answer for the entries, of the streams chosen (e.g. "v:0"; null for all). */
    public static String probe(File file, String streams, String entries) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        if (streams != null) {
            command.addAll(Arrays.asList("-select_streams", streams));
        }
        // csv=p=0 drops the section name; for example "stream=codec_name" of "v:0" gives "h264"
        // for the clips made above.
        command.addAll(Arrays.asList("-show_entries", entries, "-of", "csv=p=0", file.getPath()));
        return Host.run(command.toArray(new String[0])).trim();
    }

    /** Starts an editor as the picker does: the file's path as data and ARG_RETURN_DATA true. */
    public static <T extends Activity> T open(Class<T> editor, File file) {
        // A plain path parses to a URI with no scheme, so the data string is the path itself, as
        // the picker sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor).setData(Uri.parse(file.getPath()))
                .putExtra("ARG_RETURN_DATA", true);
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    /** Gives an editor's MediaInfo field a file as ffmpeg would report it, with these codecs and size. */
    public static void useMedia(Activity editor, String field, String videoCodec, String audioCodec, String size)
            throws Exception {
        // Only the codecs and resolution are set on this result; the named field is then
        // overwritten by reflection with a MediaInfo built from it, replacing whatever the editor
        // had loaded.
        FileResult result = new FileResult("/none/clip.mp4");
        result.videoCodec = videoCodec;
        result.audioCodec = audioCodec;
        result.resolution = size;
        Field info = editor.getClass().getDeclaredField(field);
        info.setAccessible(true);
        info.set(editor, MediaInfo.from(editor, result));
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the picker lists its files and returns its list; fails after 60 s. */
    public static ListView rows(Activity picker) throws InterruptedException {
        ListView list = picker.findViewById(R.id.mpick_list);
        long end = System.currentTimeMillis() + 60000;
        // Loops while the list is empty, so a picker that never lists anything fails once the 60 s
        // are up.
        while (list.getAdapter().getCount() == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the picker listed no file within 60 s");
            }
            idle();
        }
        return list;
    }

    /** Taps a tool button of MainActivity and opens the picker it starts, once it lists its files. */
    public static MediaPickActivity picker(int button) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        // Robolectric only records the intent MainActivity started, so the picker is built from it
        // here.
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        rows(picker);
        return picker;
    }

    /** A tool button, then the first file in the picker: returns the intent the picker starts. */
    public static Intent pickFirst(int button) throws InterruptedException {
        MediaPickActivity picker = picker(button);
        rows(picker).performItemClick(null, 0, 0);
        return shadowOf(picker).getNextStartedActivity();
    }

    /**
     * Presses OK in the output dialog (ConvertTask) that shows, under the name when one is given,
     * and returns the conversion screen's intent the editor started.
     */
    public static Intent confirm(Activity editor, String name) {
        // Idling first lets a dialog shown from posted work exist before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.output_name)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again runs the positive button's work before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent converter = shadowOf(editor).getNextStartedActivity();
        assertEquals(ConverterActivity.class.getName(), converter.getComponent().getClassName());
        return converter;
    }

    public static List<String> command(Intent converter) {
        // The command travels as the parcelable ARG_COMMAND extra.
        return ((FFmpegCommand) converter.getParcelableExtra("ARG_COMMAND")).getArgs();
    }

    /** The value after the option in the arguments; null when the option is not there. */
    public static String option(List<String> args, String key) {
        int index = args.indexOf(key);
        // For example, arguments "-c:v", "libx264" with the key "-c:v" give "libx264".
        return index < 0 ? null : args.get(index + 1);
    }

    public static File output(ConverterActivity converter) {
        return new File(converter.getIntent().getStringExtra("ARG_OUT_PATH"));
    }

    /**
     * Builds the conversion screen from its intent and starts the service it asks for, as the system
     * does; the screens built before are destroyed first, so they no longer listen.
     */
    public static ConverterActivity start(Intent converter) {
        // Earlier screens are destroyed before a new one is built.
        for (ActivityController<ConverterActivity> screen : converters) {
            screen.destroy();
        }
        converters.clear();
        ActivityController<ConverterActivity> screen = Robolectric.buildActivity(ConverterActivity.class, converter).setup();
        converters.add(screen);
        // The screen's setup asked the application to start the service; the intent is taken from
        // the shadow and the service is run with start id 1, as the system would.
        Intent start = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        services.add(Robolectric.buildService(ConvertService.class, start).create().startCommand(0, 1));
        return screen.get();
    }

    /** The service the last {@link #start} started. */
    public static ServiceController<ConvertService> service() {
        // start must have run since the last tearDown, or the list is empty and this index is out
        // of range.
        return services.get(services.size() - 1);
    }

    /**
     * Starts the conversion and waits until the screen shows its end, success or failure (at most
     * 120 s); returns the screen.
     */
    public static ConverterActivity convert(Intent converter) throws InterruptedException {
        ConverterActivity screen = start(converter);
        View done = screen.findViewById(R.id.success_options);
        View failed = screen.findViewById(R.id.btn_close);
        long end = System.currentTimeMillis() + 120000;
        // The end shows as either the success options or the close button becoming visible; the
        // loop fails after 120 s with the command in the message.
        while (done.getVisibility() != View.VISIBLE && failed.getVisibility() != View.VISIBLE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the conversion did not end within 120 s: " + command(converter));
            }
            idle();
        }
        return screen;
    }

    /**
     * Destroys the conversion screens and services the test built, newest service first (which
     * cancels a job still running), and waits until the service is free for the next test.
     */
    public static void tearDown() throws InterruptedException {
        for (ActivityController<ConverterActivity> screen : converters) {
            screen.destroy();
        }
        converters.clear();
        // Services are destroyed from newest to oldest.
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).destroy();
        }
        services.clear();
        long end = System.currentTimeMillis() + 60000;
        // The idle check is static on ConvertService, so it covers any job still running from this
        // test.
        while (!ConvertService.isIdle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("a conversion still runs 60 s after the test");
            }
            idle();
        }
    }
}
