/*
 * Runs MediaLoader against real files and checks the FileResult it reports and the MediaInfo built
 * from it. load() turns the asynchronous callback into a plain return value: it polls while idling
 * the main looper until onLoaded or onFailed fires, then hands back the first result. The last
 * test builds a FileResult by hand to check how name, extension and orientation follow from its
 * path, resolution and rotation.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvolix.videoeditor.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import ffmpeg.FileResult;
import media.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.setUp(null);
    }

    private FileResult load(String path) throws InterruptedException {
        // One-element arrays let the anonymous callback write values the method reads afterwards,
        // since captured locals must be effectively final.
        final FileResult[][] loaded = new FileResult[1][];
        final boolean[] failed = new boolean[1];
        MediaLoader.load(RuntimeEnvironment.getApplication(), new MediaLoader.MediaLoaderCallback() {
            @Override
            public void onLoaded(FileResult... results) {
                loaded[0] = results;
            }

            @Override
            public void onFailed() {
                failed[0] = true;
            }
        }, path);
        // Up to 600 rounds of 100 ms cap the wait at about a minute, and each round idles the main
        // looper so callbacks posted there are delivered.
        for (int i = 0; i < 600 && loaded[0] == null && !failed[0]; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Even an unreadable file must arrive through onLoaded with an invalid result rather than
        // through onFailed, which aTextFileNamedMp4IsInvalid relies on.
        assertFalse(failed[0]);
        assertNotNull(loaded[0]);
        return loaded[0][0];
    }

    @Test
    public void probesAVideoThatFfmpegMade() throws Exception {
        File clip = Host.clip(tmp.getRoot(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:d=2",
                "-f", "lavfi", "-i", "sine=d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "6",
                "-shortest");
        FileResult result = load("file://" + clip.getAbsolutePath());
        assertTrue(result.isValid());
        MediaInfo info = MediaInfo.from(RuntimeEnvironment.getApplication(), result);
        assertEquals(clip.getAbsolutePath(), info.getPath());
        assertEquals("h264", info.getVideoCodec());
        assertEquals("aac", info.getAudioCodec());
        // Six audio channels are reported as "5.1".
        assertEquals("5.1", info.getChannels());
        assertEquals("320x240", info.getResolution());
        // The duration is in milliseconds and must fall within 100 ms of the 2-second source.
        assertEquals(2000, info.getDuration(), 100);
        assertEquals("25 fps", info.getFrameRate());
        assertTrue(info.getFormatName(), info.getFormatName().contains("mp4"));
        assertEquals("yuv420p", info.getPixelFormat());
        assertEquals(clip.length(), info.getFileSize());
    }

    @Test
    public void aTextFileNamedMp4IsInvalid() throws Exception {
        File fake = tmp.newFile("notes.mp4");
        Files.write(fake.toPath(), "not a video".getBytes());
        FileResult result = load(fake.getAbsolutePath());
        assertFalse(result.isValid());
        assertFalse(result.hasAudio());
    }

    @Test
    public void nameExtensionAndOrientationFollowTheFileAndItsRotation() {
        // Only the last dot separates the extension, so "my.clip.mp4" gives the name "my.clip" and
        // the extension "mp4".
        FileResult result = new FileResult("/sdcard/Movies/my.clip.mp4");
        result.resolution = "1280x720";
        result.audioCodec = "aac";
        MediaInfo info = MediaInfo.from(RuntimeEnvironment.getApplication(), result);
        assertTrue(result.isValid());
        // A resolution and an audio codec are enough for a valid result, yet without a video codec
        // set it does not count as a video.
        assertFalse(result.isVideo());
        assertEquals("my.clip", info.getName());
        assertEquals("mp4", info.getExtension());
        assertEquals(MediaInfo.Orientation.LANDSCAPE, info.getOrientation());
        // Orientation is read afresh from the result, so changing its rotation after
        // MediaInfo.from changes the answer: 90 turns 1280x720 portrait, and 180 leaves it
        // landscape.
        result.rotation = "90";
        assertEquals(MediaInfo.Orientation.PORTRAIT, info.getOrientation());
        result.rotation = "180";
        assertEquals(MediaInfo.Orientation.LANDSCAPE, info.getOrientation());
        // A resolution set on the info also feeds orientation: 720x1280 at 180 is portrait, and a
        // 270 turn makes it landscape again.
        info.setResolution("720x1280");
        assertEquals(MediaInfo.Orientation.PORTRAIT, info.getOrientation());
        result.rotation = "270";
        assertEquals(MediaInfo.Orientation.LANDSCAPE, info.getOrientation());
    }
}
