/*
 * Robolectric tests of ConverterActivity running real ffmpeg jobs through ConvertService. job
 * builds the launch intent from raw ffmpeg arguments, the output path and a duration that the
 * screen measures progress against. Screens.convert waits until the screen shows the job's end;
 * Screens.start returns at once, for tests that act while the job runs. The tests cover a finished
 * job and playing its result, the progress figures, cancelling, and the failure paths.
 * Screens.tearDown runs after each test so that no screen state carries over to the next.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvolix.envideoview.EnVideoView;
import com.galvolix.fmpegmediaconverter.service.ConvertService;
import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.Screens;
import com.galvolix.videoeditor.activity.MainActivity;
import com.galvolix.videoplayer.player.VideoPlayer;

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

import java.io.File;

import ffmpeg.FFmpegCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConverterActivityTest {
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
     * The intent an editor starts the screen with.
     */
    private Intent job(File out, long durationMs, String... args) {
        FFmpegCommand.Builder builder = new FFmpegCommand.Builder();
        for (String arg : args) {
            // Each argument is added as a bare value in the given order, so the command is exactly
            // the ffmpeg argument list; no arguments give an empty command.
            builder.addValue(arg);
        }
        // durationMs is passed in, not read from the file, so a test can give a length that
        // differs from the real output.
        return ConverterActivity.createIntent(app, MainActivity.class, builder.build(), out.getPath(),
                durationMs, "title", R.drawable.video_editor_notification, null);
    }

    private static View view(ConverterActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(ConverterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * ffmpeg's last progress line may reach the screen after the end shows: waits (at most 10 s) for
     * the text, then checks it.
     */
    private static void assertText(String expected, ConverterActivity activity, int id) throws InterruptedException {
        // Each round idles the screen once; the loop stops as soon as the text matches, and on a
        // timeout the assert below reports the last text seen.
        for (int i = 0; i < 200 && !expected.equals(text(activity, id)); i++) {
            Screens.idle();
        }
        assertEquals(expected, text(activity, id));
    }

    @Test
    public void convertsClipAndPlaysResult() throws Exception {
        // A 3 s, 320x240 clip with audio, the source for both jobs.
        File clip = Screens.clip(folder.getRoot(), "a.mp4", "320x240", 3, true);
        File mp3 = new File(folder.getRoot(), "out/a.mp3");
        // -vn with libmp3lame keeps only the audio, so the result is an audio file.
        ConverterActivity activity = Screens.convert(job(mp3, 3000, "-i", clip.getPath(), "-vn", "-c:a", "libmp3lame", mp3.getPath()));

        assertEquals(View.VISIBLE, view(activity, R.id.success_options).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.btn_play).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.btn_share).getVisibility());
        assertEquals(app.getString(R.string.fmc_convert_process_completed), text(activity, R.id.process_title));
        // The encoded mp3 must be within 100 ms of the 3000 ms source.
        assertTrue(Math.abs(Host.durationMs(mp3) - 3000) < 100);
        // The service must be idle once the job has ended.
        assertTrue(ConvertService.isIdle());

        // An audio-only result plays in a dialog titled with the file's name, not in the video
        // player.
        view(activity, R.id.btn_play).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("a.mp3", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        File mp4 = new File(folder.getRoot(), "out/b.mp4");
        // -c copy remuxes the clip without encoding, giving a video result that takes the player
        // path.
        activity = Screens.convert(job(mp4, 3000, "-i", clip.getPath(), "-c", "copy", mp4.getPath()));
        view(activity, R.id.btn_play).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        VideoPlayer videoPlayer = Robolectric.buildActivity(VideoPlayer.class, player).setup().get();
        // The player's title is the output's full path.
        assertEquals(mp4.getPath(), videoPlayer.getTitle().toString());

        VideoView surface = videoPlayer.findViewById(R.id.video_view);
        Host.prepare(surface);
        EnVideoView videoView = videoPlayer.findViewById(R.id.video_player_view);
        // Both the player's total duration and its end position start at the file's own length.
        assertEquals(Host.durationMs(mp4), videoView.getTotalDuration());
        assertEquals(Host.durationMs(mp4), videoView.getEndPosition());
        videoView.findViewById(R.id.play_pause_button).performClick();
        // The play button must start the underlying VideoView.
        assertTrue(surface.isPlaying());
    }

    @Test
    public void progressIsOutputTimeOverDurationUpTo100() throws Exception {
        File out = new File(folder.getRoot(), "a.mp3");
        // ffmpeg writes 3 s of sine while the screen was told 6000 ms, so 3000 / 6000 gives 50%.
        ConverterActivity activity = Screens.convert(job(out, 6000, "-f", "lavfi", "-i", "sine=d=3", out.getPath()));
        assertText("50%", activity, R.id.tv_convert_current);
        assertText("00:00:03.00 / 00:00:06.00", activity, R.id.time_converted);

        // Told 1500 ms for 3 s of output, the screen caps the percentage at 100 and the elapsed
        // time at the duration.
        activity = Screens.convert(job(out, 1500, "-f", "lavfi", "-i", "sine=d=3", out.getPath()));
        assertText("100%", activity, R.id.tv_convert_current);
        assertText("00:00:01.50 / 00:00:01.50", activity, R.id.time_converted);
    }

    @Test
    public void cancelDeletesPartialFileAndClosesScreen() throws Exception {
        File out = new File(folder.getRoot(), "long.mp3");
        // -re makes ffmpeg read the 30 s source in real time, so the job is still running when the
        // test cancels it.
        ConverterActivity activity = Screens.start(job(out, 30000, "-re", "-f", "lavfi", "-i", "sine=d=30", out.getPath()));
        // Waits, for at most 1200 idles, until the progress bar moves, so that ffmpeg has started
        // writing the file.
        for (int i = 0; i < 1200 && ((ProgressBar) view(activity, R.id.progress_bar)).getProgress() == 0; i++) {
            Screens.idle();
        }
        assertTrue(out.exists());
        assertFalse(ConvertService.isIdle());

        view(activity, R.id.btn_cancel).performClick();
        // Robolectric records started services instead of running them, so the cancel intent is
        // delivered to the service by hand, with start id 2.
        Screens.service().withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Runs the work posted to the main thread, so the screen can react to the cancel.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        // Cancelling removes the partial output.
        assertFalse(out.exists());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 must now carry the canceled ticker text.
        assertEquals(app.getString(R.string.fmc_notif_ticker_canceled),
                shadowOf(manager).getNotification(1).tickerText.toString());
    }

    @Test
    public void rejectedCommandShowsFailedViewAndNoSpaceAddsDialog() throws Exception {
        File out = new File(folder.getRoot(), "a.mp3");
        // An unknown encoder makes ffmpeg fail; the screen shows the failed state without a
        // dialog, since the failure is not about space.
        ConverterActivity activity = Screens.convert(job(out, 1000, "-f", "lavfi", "-i", "sine=d=1", "-c:a", "nosuch", out.getPath()));
        assertEquals(app.getString(R.string.fmc_convert_process_failed), text(activity, R.id.process_title));
        assertEquals(View.GONE, view(activity, R.id.success_options).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.progress_content).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // A command the runner refuses before ffmpeg starts (an empty one) fails the same way.
        activity = Screens.convert(job(out, 1000));
        assertEquals(app.getString(R.string.fmc_convert_process_failed), text(activity, R.id.process_title));
        // A permission request that was interrupted answers with no results: the screen leaves.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(activity.isFinishing());

        // A full disk: ffmpeg writes to /dev/full and stops at the first write error. The screen
        // shows the failed view and the dialog in one step, so the wait for the end covers both.
        activity = Screens.convert(job(out, 1000, "-xerror", "-f", "lavfi", "-i", "sine=d=1", "-f", "mp3", "/dev/full"));
        assertEquals(app.getString(R.string.fmc_convert_process_failed), text(activity, R.id.process_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.fmc_no_left_space_error_msg), Screens.message(dialog));
    }
}
