/*
 * Tests the VideoMerger screen under Robolectric, from picking clips through to the merged file.
 * Clips are generated, indexed and marked in MediaPickActivity, which starts the merger. The
 * merger lists one row per file in a swipe list whose adapter is wrapped for its footer. Tapping
 * merge opens a quick-or-slow dialog when the clips can be joined by stream copy, and the export
 * options otherwise; convert then runs the job and probes the output. Hand-built VideoItems made
 * from FileResult values pin down which stream differences still allow a copy and how the frame
 * rate list is built.
 */
package com.galvolix.videoeditor.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.Host;
import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.Screens;
import com.galvolix.videoeditor.adapter.MergerListAdapter;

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
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ffmpeg.FileResult;
import files.FileNameUtils;
import media.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoMergerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
        app = RuntimeEnvironment.getApplication();
        Screens.grantStorage();
    }

    @After
    public void tearDown() throws Exception {
        Screens.tearDown();
    }

    /** A 2-second clip of the size, with audio or none. */
    private File clip(String name, String size, boolean audio) throws Exception {
        // Every clip lasts 2 s, so two merged clips should come to about 4 s.
        return Screens.clip(folder.getRoot(), name, size, 2, audio);
    }

    /** Marks the named files in the picker, then taps Done; returns the picker. */
    private static MediaPickActivity pick(MediaPickActivity picker, String... titles) throws Exception {
        // Rows are matched by comparing each adapter item with the titles. Marking happens through
        // performItemClick, and Done then hands the marked files on.
        ListView list = Screens.rows(picker);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Arrays.asList(titles).contains(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        picker.findViewById(R.id.mpick_done).performClick();
        return picker;
    }

    private static MergerListAdapter adapter(VideoMerger merger) {
        // mDList wraps the MergerListAdapter in a HeaderViewListAdapter, so it is unwrapped before
        // rows are counted or read.
        return (MergerListAdapter) ((HeaderViewListAdapter) merger.mDList.getAdapter()).getWrappedAdapter();
    }

    private static void waitForRows(VideoMerger merger, int rows) throws InterruptedException {
        // Polls for up to 1200 rounds, then asserts the exact row count.
        for (int i = 0; i < 1200 && adapter(merger).getCount() != rows; i++) Screens.idle();
        assertEquals(rows, adapter(merger).getCount());
    }

    /** From MainActivity's Merge button through the picker, which starts the merger with the files. */
    private VideoMerger open(String... titles) throws Exception {
        // The picker lists the newest first: the files get times in the order of the titles.
        long now = System.currentTimeMillis();
        // The first title gets the newest time, and each later one is 10 s older (a at now, b at
        // now − 10 s), so the picker shows them in title order.
        for (int i = 0; i < titles.length; i++) new File(folder.getRoot(), titles[i] + ".mp4").setLastModified(now - i * 10000L);
        Host.index(app, folder.getRoot());
        MediaPickActivity picker = pick(Screens.picker(R.id.merge_btn), titles);
        Intent started = shadowOf(picker).getNextStartedActivity();
        VideoMerger merger = Robolectric.buildActivity(VideoMerger.class, started).setup().get();
        waitForRows(merger, titles.length);
        return merger;
    }

    /** Taps merge a second after any earlier tap, as SafeClickListener wants. */
    private static Dialog clickMerge(VideoMerger merger) {
        Dialog before = ShadowDialog.getLatestDialog();
        // The clock advances 1100 ms, a little over the one second required between taps.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        merger.findViewById(R.id.btn_merge).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the tap opened no new dialog, as happens when it only toasts.
        return dialog == before ? null : dialog;
    }

    /** Confirms the output dialog, runs the conversion screen and service, and returns the command. */
    private static List<String> convert(VideoMerger merger) throws Exception {
        Intent intent = Screens.confirm(merger, null);
        // Handing off the job finishes the merger before the converter runs.
        assertTrue(merger.isFinishing());
        ConverterActivity converter = Screens.convert(intent);
        assertEquals(View.VISIBLE, converter.findViewById(R.id.success_options).getVisibility());
        return Screens.command(intent);
    }

    private static String sizeText(File file) {
        // Spaces are removed from the formatted size so it matches the row's text.
        return FileNameUtils.formatSize(file.length()).replace(" ", "");
    }

    private static String[] items(Spinner spinner) {
        String[] items = new String[spinner.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = (String) spinner.getItemAtPosition(i);
        return items;
    }

    @Test
    public void sameClipsListAndMergeQuicklyByStreamCopy() throws Exception {
        File a = clip("a.mp4", "320x240", true);
        clip("b.mp4", "320x240", true);
        VideoMerger merger = open("a", "b");

        // The first row shows clip a's size, its 2 s duration as 00:00:02, and its title without
        // the extension.
        View row = merger.mDList.getChildAt(0);
        assertEquals(sizeText(a), ((TextView) row.findViewById(R.id.video_size)).getText().toString());
        assertEquals("00:00:02", ((TextView) row.findViewById(R.id.video_duration)).getText().toString());
        assertEquals("a", ((TextView) row.findViewById(R.id.video_title)).getText().toString());

        AlertDialog options = (AlertDialog) clickMerge(merger);
        // For matching clips the quick option starts checked. Accepting it uses the concat demuxer
        // with -c copy, and the 2 + 2 s clips join into 4 s within 0.2 s.
        assertTrue(((CheckBox) options.findViewById(R.id.checkbox)).isChecked());
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> args = convert(merger);
        assertEquals("concat", Screens.option(args, "-f"));
        assertEquals("copy", Screens.option(args, "-c"));
        File out = new File(args.get(args.size() - 1));
        assertEquals(4.0, Double.parseDouble(Screens.probe(out, null, "format=duration")), 0.2);
        // The first line of the stream probe is the video stream, which keeps h264 at the source
        // size.
        assertEquals("h264,320,240", Screens.probe(out, null, "stream=codec_name,width,height").split("\n")[0]);
    }

    @Test
    public void differentClipsReencodeToTheChosenSizeWithAudio() throws Exception {
        clip("a.mp4", "320x240", true);
        // b differs in size and has no sound, so merge goes straight to the export options.
        clip("b.mp4", "640x360", false);
        VideoMerger merger = open("a", "b");

        Dialog dialog = clickMerge(merger);
        Spinner sizes = (Spinner) dialog.findViewById(R.id.frame_size_spinner);
        // The first listed size is the first clip's own 320x240, while 1280x720 is selected by
        // default.
        assertEquals("320x240", sizes.getItemAtPosition(0));
        assertEquals("1280x720 (720p)", sizes.getSelectedItem());
        sizes.setSelection(Arrays.asList(items(sizes)).indexOf("640x360 (360p)"));
        dialog.findViewById(R.id.continue_action).performClick();
        List<String> args = convert(merger);
        String graph = Screens.option(args, "-filter_complex");
        // b has no sound, so an anullsrc track labelled [a1] is added, giving concat audio for
        // every segment.
        assertTrue(graph, graph.startsWith("anullsrc,atrim=duration=1[a1];"));
        assertTrue(graph, graph.endsWith("[v0][0:a][v1][a1]concat=n=2:v=1:a=1[v][a]"));
        File out = new File(args.get(args.size() - 1));
        assertEquals(4.0, Double.parseDouble(Screens.probe(out, null, "format=duration")), 0.3);
        // Both segments are scaled to the chosen 640x360, and the output carries video and then
        // audio.
        assertEquals("640,360", Screens.probe(out, null, "stream=width,height").replace("\n", ""));
        assertEquals("video\naudio", Screens.probe(out, null, "stream=codec_type"));
    }

    @Test
    public void underTwoRowsAsksForFilesAndFooterAddsFromPicker() throws Exception {
        clip("a.mp4", "320x240", true);
        clip("b.mp4", "320x240", true);
        // c.mp4 is stretched to 2306867200 bytes, about 2.15 × 1024³, which must show as "2.1GB".
        try (RandomAccessFile big = new RandomAccessFile(clip("c.mp4", "320x240", true), "rw")) {
            big.setLength(2306867200L);
        }
        VideoMerger merger = open("a", "b");

        // Removes row 0 as a swipe would, leaving one row.
        merger.mDList.dismiss(0);
        // The swipe animation runs on the main looper's clock.
        for (int i = 0; i < 50 && adapter(merger).getCount() == 2; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, adapter(merger).getCount());
        // With a single row, merge opens no dialog and toasts choose_files_to_merge instead.
        assertNull(clickMerge(merger));
        assertEquals(app.getString(R.string.choose_files_to_merge), ShadowToast.getTextOfLatestToast());

        // The list's add item starts the picker. Its result, carrying only c, is fed back and
        // appended as row 1.
        merger.findViewById(R.id.add_item).performClick();
        Intent pickIntent = shadowOf(merger).getNextStartedActivity();
        MediaPickActivity picker = pick(Robolectric.buildActivity(MediaPickActivity.class, pickIntent).setup().get(), "c");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(merger).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitForRows(merger, 2);
        assertEquals("c", adapter(merger).getItem(1).getName());
        // Row 1 is built through the adapter to read its size text.
        View row = adapter(merger).getView(1, null, merger.mDList);
        assertEquals("2.1GB", ((TextView) row.findViewById(R.id.video_size)).getText().toString());
        // a and c come from the same generator, so the quick-or-slow dialog with its checkbox
        // appears again.
        assertNotNull(clickMerge(merger).findViewById(R.id.checkbox));
    }

    /** A clip as ffmpeg reports an h264 mp4 at 25 fps, with one field changed. */
    private VideoItem item(String field, String value) throws Exception {
        // The FileResult points at an empty new file, with its fields set the way ffmpeg reports
        // an h264 mp4 at 25 fps with aac audio.
        FileResult result = new FileResult(folder.newFile().getPath());
        result.videoCodec = "h264";
        result.audioCodec = "aac";
        result.resolution = "320x240";
        result.fps = "25 fps";
        result.rotation = "0";
        result.formatName = "mov,mp4,m4a,3gp,3g2,mj2";
        result.pixelFormat = "yuv420p";
        // Reflection sets the one public field named by field, including null to blank it.
        if (field != null) FileResult.class.getField(field).set(result, value);
        return VideoItem.create(app, result);
    }

    /** Whether merging the two asks quick or slow (true) or goes to the export options (false). */
    private static boolean asksQuickOrSlow(VideoMerger merger, VideoItem first, VideoItem second) {
        // The list's items are replaced directly, so no picker or probing is involved.
        adapter(merger).getItems().clear();
        adapter(merger).addItems(Arrays.asList(first, second));
        Dialog dialog = clickMerge(merger);
        // The dialog is dismissed so the next call's clickMerge sees a new dialog. A checkbox
        // marks the quick-or-slow dialog; otherwise it must be the export options with its frame
        // size spinner.
        dialog.dismiss();
        if (dialog.findViewById(R.id.checkbox) != null) return true;
        assertNotNull(dialog.findViewById(R.id.frame_size_spinner));
        return false;
    }

    @Test
    public void streamRulesAndFrameRateList() throws Exception {
        // ARG_RETURN_DATA with an empty data list starts the merger with no rows, so each case
        // supplies its own items.
        Intent intent = new Intent(app, VideoMerger.class).putExtra("ARG_RETURN_DATA", true)
                .putStringArrayListExtra("data", new ArrayList<String>());
        VideoMerger merger = Robolectric.buildActivity(VideoMerger.class, intent).setup().get();

        // 25.03 fps against 25 fps, and rotation 360 against 0, still allow the quick merge.
        assertTrue(asksQuickOrSlow(merger, item(null, null), item("fps", "25.03 fps")));
        assertTrue(asksQuickOrSlow(merger, item(null, null), item("rotation", "360")));
        // A pair of mpeg4 clips may be copied, while a pair of vp9 clips may not.
        assertTrue(asksQuickOrSlow(merger, item("videoCodec", "mpeg4"), item("videoCodec", "mpeg4")));
        assertFalse(asksQuickOrSlow(merger, item("videoCodec", "vp9"), item("videoCodec", "vp9")));
        // A difference in fps, rotation, resolution or pixel format, or a different container,
        // forces the export options.
        assertFalse(asksQuickOrSlow(merger, item(null, null), item("fps", "30 fps")));
        assertFalse(asksQuickOrSlow(merger, item(null, null), item("rotation", "90")));
        assertFalse(asksQuickOrSlow(merger, item(null, null), item("resolution", "640x480")));
        assertFalse(asksQuickOrSlow(merger, item(null, null), item("pixelFormat", "yuv444p")));
        assertFalse(asksQuickOrSlow(merger, item(null, null), item("formatName", "matroska,webm")));
        // The export options are also forced when neither clip reports a container, when one lacks
        // audio, or when only one reports a sample rate.
        assertFalse(asksQuickOrSlow(merger, item("formatName", null), item("formatName", null)));
        assertFalse(asksQuickOrSlow(merger, item(null, null), item("audioCodec", null)));
        assertFalse(asksQuickOrSlow(merger, item(null, null), item("sampleRate", "48000 hz")));

        // Source rates other than 25, 30 and 60 join the list, high to low; a rate within 0.5 of 30
        // becomes the default.
        adapter(merger).getItems().clear();
        adapter(merger).addItems(Arrays.asList(item("fps", "29.97 fps"), item("fps", "24 fps"), item("fps", "60 fps")));
        Spinner rates = (Spinner) clickMerge(merger).findViewById(R.id.video_frame_rate_spinner);
        // 29.97 and 24 join the fixed 60, 30 and 25, and the list is sorted high to low. Position
        // 2, 29.97 fps, is selected because it lies within 0.5 of 30.
        assertEquals(Arrays.asList("60 fps", "30 fps", "29.97 fps", "25 fps", "24 fps"), Arrays.asList(items(rates)));
        assertEquals(2, rates.getSelectedItemPosition());
    }
}
