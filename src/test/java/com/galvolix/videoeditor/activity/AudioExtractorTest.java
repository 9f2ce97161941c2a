/*
 * Exercises the AudioExtractor screen under Robolectric: opening it on a video, choosing copy, mp3
 * or wav, and running each job through the output dialog and ConverterActivity before probing the
 * written file. load waits until the screen has read its file or shows an error. convert taps
 * convert, confirms the output, and runs the converter together with its service. Further checks
 * cover the error dialogs for silent and unreadable files, and the private copyExtensionFor
 * mapping, which is called by reflection.
 */
package com.galvolix.videoeditor.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Screens.tearDown();
    }

    /**
     * Waits until the screen shows its file or an error dialog is up.
     */
    private static AudioExtractor load(AudioExtractor screen) throws InterruptedException {
        // Polls for up to 1200 rounds. It stops as soon as the path text is filled or a showing
        // dialog appears; it does not assert, so callers inspect whichever outcome occurred.
        for (int i = 0; i < 1200 && screen.mTxtVideoPath.getText().length() == 0
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Screens.idle();
        }
        return screen;
    }

    /**
     * Convert, OK in the output dialog, then the conversion screen and its service as the system
     * starts them; returns the intent the screen was started with, once the job has ended well.
     */
    private static Intent convert(AudioExtractor screen) throws InterruptedException {
        // The main looper's clock is moved 2 s forward before each tap, since convert is pressed
        // three times within one test.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        screen.mConvert.performClick();
        Intent job = Screens.confirm(screen, null);
        // The converter is started for a result with request code 102; the settings screen later
        // uses 103.
        assertEquals(102, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        ConverterActivity converter = Screens.convert(job);
        assertEquals(View.VISIBLE, converter.findViewById(R.id.success_options).getVisibility());
        return job;
    }

    private static String probe(String path, String entry) throws Exception {
        // Reads one entry of the file's first audio stream.
        return Screens.probe(new File(path), "a:0", entry);
    }

    @Test
    public void extractsCopyMp3AndWavFromThePickedVideo() throws Exception {
        File clip = Screens.clip(folder.getRoot(), "clip.mp4", "320x240", 3, true);
        // The folder is indexed and storage granted, so the picker reached from the extract button
        // lists the clip. Screens.pickFirst returns the intent that starts the screen.
        Host.index(app, folder.getRoot());
        Screens.grantStorage();
        AudioExtractor screen = load(Robolectric.buildActivity(AudioExtractor.class,
                Screens.pickFirst(R.id.extract_audio_btn)).setup().get());

        assertEquals("clip.mp4", screen.toolbar.getTitle().toString());
        assertEquals(clip.getPath(), screen.mTxtVideoPath.getText().toString());
        RadioButton copy = (RadioButton) screen.findViewById(R.id.copy_codec);
        // For an aac source the copy option is labelled "fast (m4a)" and checked by default. The
        // settings button then reads view_settings.
        assertEquals("fast (m4a)", copy.getText().toString());
        assertTrue(copy.isChecked());
        assertEquals(screen.getString(R.string.view_settings), screen.mChangeOutSettings.getText().toString());

        Intent job = convert(screen);
        // Copy passes -acodec copy and writes an .m4a file that still holds aac.
        assertEquals("copy", Screens.option(Screens.command(job), "-acodec"));
        String m4a = job.getStringExtra("ARG_OUT_PATH");
        assertTrue(m4a.endsWith(".m4a"));
        assertEquals("aac", probe(m4a, "stream=codec_name"));

        // mp3 at a bitrate chosen in the settings screen.
        screen.findViewById(R.id.mp3_codec).performClick();
        screen.mChangeOutSettings.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(103, request.requestCode);
        // The settings screen really runs here. Selecting the spinner's first bitrate and saving
        // yields 64k, and its result intent is forwarded to the extractor.
        AVConfigActivity config = Robolectric.buildActivity(AVConfigActivity.class, request.intent).setup().get();
        ((Spinner) config.findViewById(R.id.avc_bitrate)).setSelection(0);
        config.findViewById(R.id.avc_save).performClick();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(config).getResultIntent());
        job = convert(screen);
        List<String> args = Screens.command(job);
        assertEquals("64k", Screens.option(args, "-b:a"));
        assertEquals("libmp3lame", Screens.option(args, "-acodec"));
        String mp3 = job.getStringExtra("ARG_OUT_PATH");
        assertTrue(mp3.endsWith(".mp3"));
        // The mp3 must keep the clip's 3000 ms within 150 ms.
        assertEquals(3000, Host.durationMs(new File(mp3)), 150);
        assertEquals("mp3", probe(mp3, "stream=codec_name"));

        // Choosing wav unchecks both other options and produces pcm_s16le in a .wav file.
        screen.findViewById(R.id.wav_codec).performClick();
        assertFalse(copy.isChecked() || ((RadioButton) screen.findViewById(R.id.mp3_codec)).isChecked());
        job = convert(screen);
        String wav = job.getStringExtra("ARG_OUT_PATH");
        assertTrue(wav.endsWith(".wav"));
        assertEquals(3000, Host.durationMs(new File(wav)), 150);
        assertEquals("pcm_s16le", probe(wav, "stream=codec_name"));

        // The finished job closes the screen.
        shadowOf(screen).receiveResult(job, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noAudioAndUnreadableFilesShowTheirErrorAndClose() throws Exception {
        // A clip with no audio track raises no_audio_stream, and OK closes the screen.
        File silent = Screens.clip(folder.getRoot(), "silent.mp4", "160x120", 1, false);
        AudioExtractor screen = load(Screens.open(AudioExtractor.class, silent));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_audio_stream), Screens.message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        // An .mp4 holding text raises read_file_failed. The screen stays open until the dialog is
        // cancelled, and only then finishes.
        File notes = folder.newFile("notes.mp4");
        Files.write(notes.toPath(), "not a video".getBytes());
        screen = load(Screens.open(AudioExtractor.class, notes));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.read_file_failed), Screens.message(dialog));
        assertFalse(screen.isFinishing());
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void copyTakesTheContainerOfTheSourceCodec() throws Exception {
        // copyExtensionFor is private, so it is reached through reflection.
        Method detect = AudioExtractor.class.getDeclaredMethod("copyExtensionFor", String.class);
        detect.setAccessible(true);
        // The activity is built without setup, so only the mapping method runs, with no lifecycle.
        AudioExtractor extractor = Robolectric.buildActivity(AudioExtractor.class).get();
        // The codec text is matched as ffmpeg prints it, including suffixes such as "(LC)". ac3
        // and an empty codec both map to an empty extension, meaning copy cannot be offered.
        String[][] cases = {{"AAC (LC)", "m4a"}, {"mp3 (mp3float)", "mp3"}, {"vorbis", "ogg"}, {"amr_nb", "amr"},
                {"pcm_s16le", "wav"}, {"flac", "flac"}, {"ac3", ""}, {"", ""}};
        for (String[] c : cases) {
            // The codec string is used as the assert message, so a failure names its case.
            assertEquals(c[0], c[1], detect.invoke(extractor, c[0]));
        }

        // A codec no container takes as it is: copy is hidden and mp3 chosen with its defaults.
        File ac3 = Host.clip(folder.getRoot(), "dolby.mkv", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:d=1",
                "-f", "lavfi", "-i", "sine=d=1", "-c:v", "libx264", "-c:a", "ac3", "-shortest");
        AudioExtractor screen = load(Screens.open(AudioExtractor.class, ac3));
        assertEquals(View.GONE, screen.findViewById(R.id.copy_codec).getVisibility());
        assertTrue(((RadioButton) screen.findViewById(R.id.mp3_codec)).isChecked());
        // Once mp3 is chosen in place of copy, the settings button reads change instead of
        // view_settings.
        assertEquals(screen.getString(R.string.change), screen.mChangeOutSettings.getText().toString());
    }
}
