/*
 * Drives the AudioChanger screen end to end under Robolectric against generated media, and checks
 * either the ffmpeg command the screen hands on or the file that command writes. Each scenario
 * opens a fresh screen on a clip the way the picker does. It then taps the mode, audio, repeat,
 * volume and settings controls and presses convert, which names the output and yields the
 * converter intent. The helpers must run in order: open waits until convert is enabled, pickAudio
 * waits until the song is read or refused, convert finishes the screen, and run executes the
 * intent and returns the output. Fixtures are made by Host.clip from ffmpeg lavfi sources in a
 * folder that is rebuilt for every test.
 */
package com.galvolix.videoeditor.activity;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.audiovideoconfig.AVConfigUtils;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioChangerTest {
    /**
     * Gives every test a new folder that is deleted afterwards, so clips and outputs from one test
     * never show up in another's folder or in the media index.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * clip is the 2 s, 320x240, 25 fps video with a silent aac track, and song is a 1 s sine wav.
     * filterGraphRules reassigns clip, and open, command and graph always use whatever clip holds
     * at the time.
     */
    private File clip, song;

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
        app = RuntimeEnvironment.getApplication();
        // The clip's own sound is silence, so any sound in an output is the song's.
        clip = Host.clip(folder.getRoot(), "a.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:d=2",
                "-f", "lavfi", "-i", "anullsrc", "-c:v", "libx264", "-c:a", "aac", "-shortest");
        // The song is half as long as the clip, so the repeat and mix checks can tell whether
        // sound continues past the song's own 1 s end.
        song = Host.clip(folder.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=frequency=1000:d=1");
    }

    @After
    public void tearDown() throws Exception {
        Screens.tearDown();
    }

    @Test
    public void changeWithRepeatAndMuteWriteTheirVideos() throws Exception {
        // The first steps only prove that the main screen's change audio button starts the media
        // picker with AudioChanger as its "target" class. The screen is then opened directly, as
        // the picker would open it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.change_audio_btn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(AudioChanger.class, pick.getSerializableExtra("target"));

        AudioChanger screen = open(clip);
        pickAudio(screen, song);
        // Repeat is toggled after the song is picked. It must stretch the 1 s song over the 2 s
        // clip, so the container and the audio stream both come out at the clip's length within
        // 0.1 s.
        screen.findViewById(R.id.repeat_toggle).performClick();
        File out = run(convert(screen, "changed"));
        double length = duration(clip);
        assertEquals(length, duration(out), 0.1);
        assertEquals(length, duration(out, "a"), 0.1);
        // The 1 s song still sounds in the second half: it was repeated.
        assertTrue(maxVolume(out, 1.2) > -40);

        // A new screen is opened because convert leaves the previous one finishing.
        screen = open(clip);
        screen.findViewById(R.id.mute).performClick();
        Intent converter = convert(screen, "muted");
        // Mute needs no song. The command drops audio with -an and copies the video stream, and
        // the probe then lists only a single "video" stream.
        assertTrue(Screens.command(converter).containsAll(List.of("-an", "-vcodec", "copy")));
        out = run(converter);
        assertEquals("video", Screens.probe(out, null, "stream=codec_type"));
    }

    @Test
    public void mixSoundsToTheVideosEnd() throws Exception {
        // A 3 s song outlasts the 2 s clip. The mixed audio stream must still end with the video,
        // and sound heard at 2 − 0.3 = 1.7 s shows that the song plays up to the video's end,
        // because the clip's own track is silent.
        File longSong = Host.clip(folder.getRoot(), "long.wav", "-f", "lavfi", "-i", "sine=d=3");
        AudioChanger screen = open(clip);
        screen.findViewById(R.id.mix_audio).performClick();
        pickAudio(screen, longSong);
        File out = run(convert(screen, "mixed"));
        double length = duration(clip);
        assertEquals(length, duration(out, "a"), 0.1);
        assertTrue(maxVolume(out, length - 0.3) > -40);
    }

    @Test
    public void convertWithoutSongAsksForOneAndNonAudioPickKeepsScreen() throws Exception {
        // Idling the main looper lets the toast post. Without a song, convert only toasts
        // choose_audio, opening no dialog and starting no activity.
        AudioChanger screen = open(clip);
        screen.findViewById(R.id.convert).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.choose_audio), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A text file given as the audio pick must raise the read_audio_file_failed dialog.
        // Pressing OK leaves the screen open and the audio name still empty.
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "not audio".getBytes(StandardCharsets.UTF_8));
        pickAudio(screen, text);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.read_audio_file_failed), Screens.message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_audio_name)).getText().toString());
    }

    @Test
    public void filterGraphRules() throws Exception {
        File longSong = Host.clip(folder.getRoot(), "long.wav", "-f", "lavfi", "-i", "sine=d=3");
        // Repeat puts the song in once more than it fits in the video: 1 + 2 s / 1 s = 3 times.
        assertEquals("[1:a][2:a][3:a]concat=n=3:v=0:a=1[a1];anullsrc[an];[a1][an]amix",
                graph(R.id.change_audio, song, true, 100, 100, null).split("=inputs")[0]);
        // Without repeat, the song goes into concat once as the single input [1:a].
        assertTrue(graph(R.id.change_audio, song, false, 100, 100, null).startsWith("[1:a]concat=n=1:v=0:a=1[a1];"));
        // With repeat on, the 3 s song still goes in only once (n=1), since it already outlasts
        // the 2 s clip.
        assertTrue(graph(R.id.change_audio, longSong, true, 100, 100, null).startsWith("[1:a]concat=n=1:v=0:a=1[a1];"));

        // Volumes: added applies to the video's own sound [0:a], main to the song [a1]; 100 adds no filter.
        assertTrue(graph(R.id.mix_audio, song, false, 100, 100, null).contains(";[0:a][a1]amix=inputs=2"));
        // A main value of 50 scales the song: [a1] passes through volume=0.5 into [a3], which then
        // replaces [a1] in amix.
        assertTrue(graph(R.id.mix_audio, song, false, 50, 100, null).contains(";[a1]volume=0.5[a3];[0:a][a3]amix"));
        // An added value of 50 scales the clip's own sound: [0:a] becomes [a2] at volume=0.5.
        assertTrue(graph(R.id.mix_audio, song, false, 100, 50, null).contains(";[0:a]volume=0.5[a2];[a2][a1]amix"));
        // With both changed, each percentage is divided by 100 (20 gives 0.2, 50 gives 0.5). [a2]
        // always precedes [a3] in both the graph and the amix inputs.
        assertTrue(graph(R.id.mix_audio, song, false, 50, 20, null)
                .contains(";[0:a]volume=0.2[a2];[a1]volume=0.5[a3];[a2][a3]amix"));

        // A new size is padded to its aspect, then scaled; a rotation turns the pixels and clears the tag.
        Map<String, String> settings = new HashMap<>();
        // 640x360 is 16:9, so the 320x240 clip is padded to 426x240 (240 × 16 / 9 = 426.67, kept
        // as 426), scaled to 640:360, and given dar 640/360 = 1.777…. A rotation of 90 then
        // appends transpose=1.
        settings.put(AVConfigUtils.ARG_VIDEO_FRAME_SIZE, "640x360");
        settings.put(AVConfigUtils.ARG_VIDEO_ROTATION, "90");
        List<String> args = command(R.id.mute, null, false, 100, 100, settings);
        assertEquals("[0:v]pad=426:240:(ow-iw)/2:(oh-ih)/2,scale=640:360,setdar=dar=1.7777777777777777,"
                + "setsar=sar=1/1,transpose=1[v]", Screens.option(args, "-filter_complex"));
        // Because the pixels are turned, the stream's rotate tag is reset to 0 and the output maps
        // the filtered [v] instead of the source video.
        assertEquals("rotate=0", Screens.option(args, "-metadata:s:v:0"));
        assertEquals("[v]", Screens.option(args, "-map"));
        // Changed settings re-encode even a stream that could be copied.
        assertEquals("libx264", Screens.option(args, "-vcodec"));
        // 320x240 is the clip's own size, so no pad or scale is added. A rotation of 180 becomes
        // two transpose=2 steps after the audio chain's [a].
        settings.put(AVConfigUtils.ARG_VIDEO_FRAME_SIZE, "320x240");
        settings.put(AVConfigUtils.ARG_VIDEO_ROTATION, "180");
        assertTrue(graph(R.id.change_audio, song, false, 100, 100, settings).endsWith("[a];[0:v]transpose=2,transpose=2[v]"));

        // Untouched mute copies h264 (above) and vp8 into webm, and re-encodes what cannot be copied.
        clip = Host.clip(folder.getRoot(), "b.webm", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:d=1", "-c:v", "libvpx");
        args = command(R.id.mute, null, false, 100, 100, null);
        assertEquals("copy", Screens.option(args, "-vcodec"));
        assertTrue(args.get(args.size() - 1).endsWith(".webm"));
        // mpeg2video in .mpg is not copied: it is re-encoded with libx264 into an .mp4 output.
        clip = Host.clip(folder.getRoot(), "c.mpg", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:d=1", "-c:v", "mpeg2video");
        args = command(R.id.mute, null, false, 100, 100, null);
        assertEquals("libx264", Screens.option(args, "-vcodec"));
        assertTrue(args.get(args.size() - 1).endsWith(".mp4"));
    }

    /**
     * The command the screen builds for the clip in a mode, with a song, repeat, the volume dialog's
     * main and added values and the settings screen's result (each when given).
     */
    private List<String> command(int mode, File audio, boolean repeat, int main, int added,
                                 Map<String, String> settings) throws Exception {
        // Each call builds its own screen on the current clip. Steps always run in the order mode,
        // settings, audio, repeat, then volumes.
        AudioChanger screen = open(clip);
        screen.findViewById(mode).performClick();
        if (settings != null) {
            screen.findViewById(R.id.change_settings_btn).performClick();
            Intent config = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(AVConfigActivity.class.getName(), config.getComponent().getClassName());
            // The settings screen itself is never run. Its result is delivered straight back with
            // the settings map as JSON in the result intent's data Uri.
            shadowOf(screen).receiveResult(config, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse(AVConfigUtils.toJson(settings))));
        }
        if (audio != null) {
            pickAudio(screen, audio);
        }
        if (repeat) {
            screen.findViewById(R.id.repeat_toggle).performClick();
        }
        // 100 is the starting value of both bars, so the volume dialog is only touched when either
        // value differs.
        if (main != 100 || added != 100) {
            setVolumes(screen, main, added);
            // Reopened, the dialog shows the values it was left with.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // Passing -1 for both values reopens the dialog without moving the bars, so the
            // progress read back is whatever the screen restored.
            SeekBar[] bars = setVolumes(screen, -1, -1);
            assertEquals(main, bars[0].getProgress());
            assertEquals(added, bars[1].getProgress());
        }
        // Every command is written under the output name "out", and the argument list is read from
        // the converter intent.
        return Screens.command(convert(screen, "out"));
    }

    private String graph(int mode, File audio, boolean repeat, int main, int added, Map<String, String> settings)
            throws Exception {
        // Returns only the -filter_complex value of the built command.
        return Screens.option(command(mode, audio, repeat, main, added, settings), "-filter_complex");
    }

    /**
     * Opens the volume dialog, moves its main and added bars (-1 leaves one) and presses OK.
     */
    private static SeekBar[] setVolumes(AudioChanger screen, int main, int added) {
        screen.findViewById(R.id.change_audio_volume_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is a framework DialogFragment, so it is looked up through getFragmentManager
        // by the "AudioTrackVolumeDialog" tag.
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager().findFragmentByTag("AudioTrackVolumeDialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // bars[0] is the main (song) volume and bars[1] the added (clip's own sound) volume. They
        // are returned so that command can read their progress back.
        SeekBar[] bars = {dialog.findViewById(R.id.main_audio_volume_seek), dialog.findViewById(R.id.added_audio_volume_seek)};
        if (main >= 0) {
            bars[0].setProgress(main);
        }
        if (added >= 0) {
            bars[1].setProgress(added);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return bars;
    }

    /**
     * Starts the screen as the picker does, with the video as data, and waits until it has read it.
     */
    private AudioChanger open(File video) throws InterruptedException {
        AudioChanger screen = Screens.open(AudioChanger.class, video);
        View convert = screen.findViewById(R.id.convert);
        // Polls for up to 1200 Screens.idle rounds. Convert becoming enabled marks that the video
        // has been read, and the assert fails the test if it never is.
        for (int i = 0; i < 1200 && !convert.isEnabled(); i++) {
            Screens.idle();
        }
        assertTrue(convert.isEnabled());
        return screen;
    }

    /**
     * Picks a file with the screen's audio button and waits until it is read (its name shows) or refused.
     */
    private static void pickAudio(AudioChanger screen, File file) throws InterruptedException {
        screen.findViewById(R.id.btn_fetch_audio).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        // The latest dialog is remembered so that a new error dialog, rather than the shown name,
        // can end the wait.
        Object before = ShadowDialog.getLatestDialog();
        // The file path goes back as the picker's result data Uri, just as a real pick would
        // deliver it.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(file.getPath())));
        TextView name = screen.findViewById(R.id.tv_audio_name);
        // The loop stops at the first of: a name shows, a new dialog appears, or 1200 rounds pass.
        // Nothing is asserted here, so the caller checks which outcome occurred.
        for (int i = 0; i < 1200 && name.getText().length() == 0 && ShadowDialog.getLatestDialog() == before; i++) {
            Screens.idle();
        }
    }

    /**
     * Presses convert, names the output in the output dialog and returns the conversion screen's intent.
     */
    private static Intent convert(AudioChanger screen, String name) {
        screen.findViewById(R.id.convert).performClick();
        // Screens.confirm enters the name in the output dialog and returns the intent that starts
        // the converter.
        Intent converter = Screens.confirm(screen, name);
        // Handing off the job finishes the screen, which is why every later step opens a new one.
        assertTrue(screen.isFinishing());
        return converter;
    }

    /**
     * Runs the conversion screen and its service as the system would, and returns the output once written.
     */
    private static File run(Intent converter) throws InterruptedException {
        ConverterActivity screen = Screens.convert(converter);
        // success_options only becomes visible once the conversion has succeeded, so reading the
        // output before this point would be premature.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.success_options).getVisibility());
        return Screens.output(screen);
    }

    private static double duration(File file) throws Exception {
        // Host.durationMs reports milliseconds, so 2000 becomes 2.0 s.
        return Host.durationMs(file) / 1000.0;
    }

    /**
     * The duration of the file's first stream of a type ("a", "v"), in seconds.
     */
    private static double duration(File file, String type) throws Exception {
        // type + ":0" selects the first stream of that type; for example "a" gives "a:0".
        return Double.parseDouble(Screens.probe(file, type + ":0", "stream=duration"));
    }

    /**
     * The loudest sample of the file's sound from a time on, in dB; -1000 for none.
     */
    private static double maxVolume(File file, double fromSeconds) throws Exception {
        // -ss placed before -i seeks the input, volumedetect measures only the audio from that
        // point, and the null muxer discards the output. maxVolume(out, 1.2) on a 2 s file
        // therefore measures its last 0.8 s.
        Process process = new ProcessBuilder("ffmpeg", "-ss", String.valueOf(fromSeconds), "-i", file.getPath(),
                "-af", "volumedetect", "-vn", "-f", "null", "-").redirectErrorStream(true).start();
        // The output is read fully before waitFor, so the process cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        Matcher matcher = Pattern.compile("max_volume: (-?[0-9.]+) dB").matcher(out);
        // When there is no audio from that time on, no max_volume line appears and -1000 is
        // returned, which stays below any threshold used in the checks.
        return matcher.find() ? Double.parseDouble(matcher.group(1)) : -1000;
    }
}
