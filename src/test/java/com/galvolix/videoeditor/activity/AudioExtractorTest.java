package com.galvolix.videoeditor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.fmpegmediaconverter.service.ConvertService;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;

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

import ffmpeg.FFmpegCommand;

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

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }

    private AudioExtractor open(File file) throws InterruptedException {
        Intent intent = new Intent(app, AudioExtractor.class).setData(Uri.parse(file.getPath()))
                .putExtra("ARG_RETURN_DATA", true);
        return load(intent);
    }

    /**
     * Starts the screen and waits until the file is shown or an error dialog is up.
     */
    private static AudioExtractor load(Intent intent) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        AudioExtractor screen = Robolectric.buildActivity(AudioExtractor.class, intent).setup().get();
        for (int i = 0; i < 1200 && screen.mTxtVideoPath.getText().length() == 0
                && ShadowDialog.getLatestDialog() == before; i++) {
            idle();
        }
        return screen;
    }

    /**
     * Convert, OK in the output dialog, then the conversion screen and its service as the system
     * starts them; returns the intent the screen was started with, once the job has ended.
     */
    private Intent convert(AudioExtractor screen) throws InterruptedException {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        screen.mConvert.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        ConverterActivity converter = Robolectric.buildActivity(ConverterActivity.class, started.intent).setup().get();
        Robolectric.buildService(ConvertService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 1200 && converter.findViewById(R.id.success_options).getVisibility() != View.VISIBLE
                && converter.findViewById(R.id.btn_close).getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, converter.findViewById(R.id.success_options).getVisibility());
        return started.intent;
    }

    private static String probe(String path, String entry) throws Exception {
        return Host.run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", entry, "-of", "csv=p=0",
                path).trim();
    }

    @Test
    public void extractsCopyMp3AndWavFromThePickedVideo() throws Exception {
        File clip = Host.clip(folder.getRoot(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:d=3",
                "-f", "lavfi", "-i", "sine=d=3", "-c:v", "libx264", "-c:a", "aac", "-shortest");
        Host.index(app, folder.getRoot());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.extract_audio_btn).performClick();
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.mpick_list);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        list.performItemClick(null, 0, 0);
        AudioExtractor screen = load(shadowOf(picker).getNextStartedActivity());

        assertEquals("clip.mp4", screen.toolbar.getTitle().toString());
        assertEquals(clip.getPath(), screen.mTxtVideoPath.getText().toString());
        RadioButton copy = (RadioButton) screen.findViewById(R.id.copy_codec);
        assertEquals("fast (m4a)", copy.getText().toString());
        assertTrue(copy.isChecked());
        assertEquals(screen.getString(R.string.view_settings), screen.mChangeOutSettings.getText().toString());

        String m4a = convert(screen).getStringExtra("ARG_OUT_PATH");
        assertTrue(m4a.endsWith(".m4a"));
        assertEquals("aac", probe(m4a, "stream=codec_name"));

        // mp3 at a bitrate chosen in the settings screen.
        screen.findViewById(R.id.mp3_codec).performClick();
        screen.mChangeOutSettings.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(103, request.requestCode);
        AVConfigActivity config = Robolectric.buildActivity(AVConfigActivity.class, request.intent).setup().get();
        ((Spinner) config.findViewById(R.id.avc_bitrate)).setSelection(0);
        config.findViewById(R.id.avc_save).performClick();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(config).getResultIntent());
        Intent job = convert(screen);
        List<String> args = ((FFmpegCommand) job.getParcelableExtra("ARG_COMMAND")).getArgs();
        assertEquals("64k", args.get(args.indexOf("-b:a") + 1));
        assertEquals("libmp3lame", args.get(args.indexOf("-acodec") + 1));
        String mp3 = job.getStringExtra("ARG_OUT_PATH");
        assertTrue(mp3.endsWith(".mp3"));
        assertEquals(3000, Host.durationMs(new File(mp3)), 150);
        assertEquals("mp3", probe(mp3, "stream=codec_name"));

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
        File silent = Host.clip(folder.getRoot(), "silent.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:d=1",
                "-c:v", "libx264");
        AudioExtractor screen = open(silent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_audio_stream),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        File notes = folder.newFile("notes.mp4");
        Files.write(notes.toPath(), "not a video".getBytes());
        screen = open(notes);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.read_file_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void copyTakesTheContainerOfTheSourceCodec() throws Exception {
        Method detect = AudioExtractor.class.getDeclaredMethod("detectAudioCodec", String.class);
        detect.setAccessible(true);
        AudioExtractor extractor = Robolectric.buildActivity(AudioExtractor.class).get();
        String[][] cases = {{"AAC (LC)", "m4a"}, {"mp3 (mp3float)", "mp3"}, {"vorbis", "ogg"}, {"amr_nb", "amr"},
                {"pcm_s16le", "wav"}, {"flac", "flac"}, {"ac3", ""}, {"", ""}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], detect.invoke(extractor, c[0]));
        }

        // A codec no container takes as it is: copy is hidden and mp3 chosen with its defaults.
        File ac3 = Host.clip(folder.getRoot(), "dolby.mkv", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:d=1",
                "-f", "lavfi", "-i", "sine=d=1", "-c:v", "libx264", "-c:a", "ac3", "-shortest");
        AudioExtractor screen = open(ac3);
        assertEquals(View.GONE, screen.findViewById(R.id.copy_codec).getVisibility());
        assertTrue(((RadioButton) screen.findViewById(R.id.mp3_codec)).isChecked());
        assertEquals(screen.getString(R.string.change), screen.mChangeOutSettings.getText().toString());
    }
}
