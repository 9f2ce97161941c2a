/*
 * Tests AVConfigUtils against real ffmpeg runs. applyDefaults fills a settings map for a
 * container, and buildAudioOptions and buildVideoOptions turn that map into ffmpeg options. run
 * feeds those options through FFmpegRunner, decodes the result and probes it. The encoding tests
 * make a short clip first, then check codec names, durations and sizes from the probe. The other
 * tests check option maps and defaults directly. Tests reuse one map across cases, because
 * applyDefaults overwrites the keys it sets.
 */
package com.galvolix.audiovideoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.galvolix.videoeditor.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ffmpeg.FFmpegCommand;
import ffmpeg.FFmpegRunner;
import ffmpeg.FileResult;

@RunWith(RobolectricTestRunner.class)
public class AVConfigUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
        context = RuntimeEnvironment.getApplication();
    }

    private File clip() throws Exception {
        // Two lavfi inputs, a 320x240 test pattern at 25 fps and a sine tone, each 2 s long, are
        // encoded as h264 and aac; -shortest ends the file with the shorter stream.
        return Host.clip(folder.getRoot(), "a.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:d=2",
                "-f", "lavfi", "-i", "sine=d=2", "-c:v", "libx264", "-c:a", "aac", "-shortest");
    }

    /**
     * Runs the command into the named file, checks that ffmpeg decodes the whole file, and probes it.
     */
    private FileResult run(FFmpegCommand.Builder builder, String name) {
        // Written under the temporary folder, so JUnit removes the outputs after each test.
        String out = new File(folder.getRoot(), name).getPath();
        FFmpegRunner runner = FFmpegRunner.getInstance(context);
        // The output path is added last, after every option the builder holds; the name is the
        // assertion message, so a failure shows which format broke.
        assertEquals(name, 0, runner.run(builder.addValue(out).build(), null));
        // Decoding to the null muxer reads every frame without writing anything; -xerror makes any
        // decode error end ffmpeg with a non-zero code, which the next line fails on.
        FFmpegCommand decode = new FFmpegCommand.Builder().addOption("-v", "error").addFlag("-xerror")
                .addOption("-i", out).addOption("-f", "null").addValue("-").build();
        assertEquals(name, 0, runner.run(decode, null));
        // Probed only after both runs pass, so the callers' codec checks describe a file that
        // ffmpeg can read back.
        return runner.probe(new FileResult(out));
    }

    @Test
    public void eachAudioFormatMakesAPlayableFile() throws Exception {
        File clip = clip();
        // Each pair is a container extension and the audio codec name the probe must report for
        // it.
        String[][] formats = {{"mp3", "mp3"}, {"m4a", "aac"}, {"ogg", "vorbis"}, {"flac", "flac"},
                {"wav", "pcm_s16le"}, {"amr", "amr_nb"}, {"3gp", "aac"}};
        for (String[] format : formats) {
            Map<String, String> settings = new HashMap<>();
            AVConfigUtils.applyDefaults(format[0], settings);
            // -vn drops the clip's video, so each file holds only the re-encoded audio.
            FFmpegCommand.Builder builder = new FFmpegCommand.Builder().addOption("-i", clip.getPath()).addFlag("-vn")
                    .addOptions(AVConfigUtils.buildAudioOptions(settings));
            FileResult out = run(builder, "out." + format[0]);
            assertEquals(format[0], format[1], out.audioCodec);
            // The source lasts 2000 ms; more than 1500 ms shows the audio was not cut short.
            assertTrue(format[0], out.durationMs > 1500);
        }
    }

    @Test
    public void sourceDefaultsMakeMp4WebmAnd3gp() throws Exception {
        File clip = clip();
        FileResult source = FFmpegRunner.getInstance(context).probe(new FileResult(clip.getPath()));
        String[][] formats = {{"mp4", "h264", "aac"}, {"webm", "vp8", "vorbis"}, {"3gp", "mpeg4", "aac"}};
        for (String[] format : formats) {
            Map<String, String> settings = new HashMap<>();
            // Probe values are passed as ffmpeg gives them, e.g. fps "25 fps"; the check below
            // expects "25", so the unit must be stripped.
            AVConfigUtils.applyDefaults(format[0], source.fps, source.resolution, source.audioCodec, clip.length(),
                    source.durationMs, source.hasAudio(), false, settings);
            for (String key : new String[]{AVConfigUtils.ARG_VIDEO_FORMAT, AVConfigUtils.ARG_VIDEO_QUALITY,
                    AVConfigUtils.ARG_VIDEO_FRAME_SIZE, AVConfigUtils.ARG_VIDEO_FRAME_RATE,
                    AVConfigUtils.ARG_VIDEO_ROTATION, AVConfigUtils.ARG_VIDEO_HAS_AUDIO}) {
                assertFalse(key, TextUtils.isEmpty(settings.get(key)));
            }
            assertEquals("25", settings.get(AVConfigUtils.ARG_VIDEO_FRAME_RATE));
            // As the trimmers build their slow cut: video options, the frame rate, audio options.
            FFmpegCommand.Builder builder = new FFmpegCommand.Builder().addOption("-i", clip.getPath())
                    .addOptions(AVConfigUtils.buildVideoOptions(context, settings.get(AVConfigUtils.ARG_VIDEO_FORMAT),
                            AVConfigUtils.parseSize(settings.get(AVConfigUtils.ARG_VIDEO_FRAME_SIZE)),
                            settings.get(AVConfigUtils.ARG_VIDEO_QUALITY)))
                    .addOption("-r", settings.get(AVConfigUtils.ARG_VIDEO_FRAME_RATE))
                    .addOptions(AVConfigUtils.buildAudioOptions(settings));
            // Each container must get its own video codec and keep the 320x240 frame size taken
            // from the source.
            FileResult out = run(builder, "out." + format[0]);
            assertEquals(format[0], format[1], out.videoCodec);
            assertEquals(format[0], format[2], out.audioCodec);
            assertEquals(format[0], "320x240", out.resolution);
        }
    }

    @Test
    public void losslessFormatsSetSampleFormatByBitDepth() {
        Map<String, String> settings = new HashMap<>();
        AVConfigUtils.applyDefaults("flac", settings);
        // At the default 16-bit depth, flac gets sample format s16 and no audio bit rate.
        assertEquals("s16", AVConfigUtils.buildAudioOptions(settings).get("-sample_fmt"));
        assertNull(AVConfigUtils.buildAudioOptions(settings).get("-b:a"));
        // A 24-bit depth is carried in 32-bit samples, so the option becomes s32.
        settings.put(AVConfigUtils.ARG_AUDIO_BIT_DEPTH, "24");
        assertEquals("s32", AVConfigUtils.buildAudioOptions(settings).get("-sample_fmt"));
        // applyDefaults resets the bit depth that the flac case set to 24, which is why wav starts
        // at pcm_s16le.
        AVConfigUtils.applyDefaults("wav", settings);
        assertEquals("pcm_s16le", AVConfigUtils.buildAudioOptions(settings).get("-acodec"));
        // For wav, the depth changes the PCM codec name rather than a sample-format option.
        settings.put(AVConfigUtils.ARG_AUDIO_BIT_DEPTH, "24");
        assertEquals("pcm_s24le", AVConfigUtils.buildAudioOptions(settings).get("-acodec"));
    }

    @Test
    public void vbrGivesQualityAndCbrBitRate() {
        Map<String, String> settings = new HashMap<>();
        AVConfigUtils.applyDefaults("mp3", settings);
        Map<String, String> options = AVConfigUtils.buildAudioOptions(settings);
        // mp3 defaults to a constant bit rate: -b:a 128k and no -q:a.
        assertEquals("128k", options.get("-b:a"));
        assertFalse(options.containsKey("-q:a"));
        // In vbr mode, -q:a 4 replaces -b:a; the two do not appear together.
        settings.put(AVConfigUtils.ARG_BITRATE_MODE, "vbr");
        options = AVConfigUtils.buildAudioOptions(settings);
        assertEquals("4", options.get("-q:a"));
        assertFalse(options.containsKey("-b:a"));
    }

    @Test
    public void sourceAudioIsCopiedOnlyWhenItFitsAndMayBeKept() {
        Map<String, String> settings = new HashMap<>();
        AVConfigUtils.applyDefaults("mp4", "25 fps", "320x240", "aac", 100000, 2000, true, false, settings);
        // aac from an mp4 source into mp4 is passed through with copy instead of being encoded
        // again.
        assertEquals("copy", AVConfigUtils.buildAudioOptions(settings).get("-acodec"));
        // A true last boolean rules out the copy, so the same aac source is encoded with aac.
        AVConfigUtils.applyDefaults("mp4", "25 fps", "320x240", "aac", 100000, 2000, true, true, settings);
        assertEquals("aac", AVConfigUtils.buildAudioOptions(settings).get("-acodec"));
        // webm takes its own audio codec, libvorbis, instead of the source's aac, whatever the
        // boolean.
        AVConfigUtils.applyDefaults("webm", "25 fps", "320x240", "aac", 100000, 2000, true, false, settings);
        assertEquals("libvorbis", AVConfigUtils.buildAudioOptions(settings).get("-acodec"));
    }

    @Test
    public void qualityFollowsTheSourceBitRate() {
        Map<String, String> settings = new HashMap<>();
        // 1 s at 400000, 125000 and 50000 bytes: 3200, 1000 and 400 kbit/s.
        long[] sizes = {400000, 125000, 50000};
        String[] crf = {"20", "23", "28"};
        for (int i = 0; i < sizes.length; i++) {
            // The rate is size times 8 over duration: 400000 bytes in 1000 ms is 3200 kbit/s,
            // which must give Quality.values()[0] and crf 20.
            AVConfigUtils.applyDefaults("mp4", "25 fps", "320x240", "aac", sizes[i], 1000, true, false, settings);
            assertEquals(AVConfigUtils.Quality.values()[i].name(), settings.get(AVConfigUtils.ARG_VIDEO_QUALITY));
            assertEquals(crf[i], AVConfigUtils.buildVideoOptions(context, "mp4", null,
                    settings.get(AVConfigUtils.ARG_VIDEO_QUALITY)).get("-crf"));
        }
        // A zero duration leaves no bit rate to rate, and the quality falls back to MEDIUM.
        AVConfigUtils.applyDefaults("mp4", "25 fps", "320x240", "aac", 400000, 0, true, false, settings);
        assertEquals("MEDIUM", settings.get(AVConfigUtils.ARG_VIDEO_QUALITY));
        // Each container sets quality its own way: mp4 with -crf, webm with a -b:v bit rate, 3gp
        // with -q:v.
        assertEquals("500k", AVConfigUtils.buildVideoOptions(context, "webm", null, "LOW").get("-b:v"));
        assertEquals("3", AVConfigUtils.buildVideoOptions(context, "3gp", null, "HIGH").get("-q:v"));
    }

    @Test
    public void sizesAreParsedAndDefaulted() {
        assertEquals(new Point(1280, 720), AVConfigUtils.parseSize("1280x720"));
        // Only the leading WIDTHxHEIGHT counts; any text after it is ignored.
        assertEquals(new Point(640, 360), AVConfigUtils.parseSize("640x360 (360p)"));
        assertNull(AVConfigUtils.parseSize("25 fps"));
        assertNull(AVConfigUtils.parseSize(null));
        Map<String, String> settings = new HashMap<>();
        // With nothing probed, the frame size is left empty and the frame rate defaults to 30.
        AVConfigUtils.applyDefaults("mp4", null, null, null, 0, 0, false, false, settings);
        assertEquals("", settings.get(AVConfigUtils.ARG_VIDEO_FRAME_SIZE));
        assertEquals("30", settings.get(AVConfigUtils.ARG_VIDEO_FRAME_RATE));
    }
}
