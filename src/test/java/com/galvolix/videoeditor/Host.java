/*
 * Prepares a Robolectric run with what a device would supply. It copies the ffmpeg found on PATH
 * into target/native as libffmpeg.so and points the application's nativeLibraryDir there. It
 * registers MediaStoreProvider under the authority "media" and answers ShadowMediaPlayer's
 * duration queries by running ffprobe on each data source. index walks a folder and inserts one
 * row per video or audio file, and clip and run are the process helpers the other test utilities
 * build on. setUp reads RuntimeEnvironment's application, so it runs inside a Robolectric test and
 * before any activity queries the provider.
 */
package com.galvolix.videoeditor;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediastore.MediaStoreProvider;

/**
 * The host part: what a phone gives the app and Robolectric does not. It installs Debian's ffmpeg
 * as the app's libffmpeg.so, registers the MediaStore stand-in and fills it from a folder, and
 * tells ShadowMediaPlayer each file's duration so that MediaPlayer and VideoView prepare.
 */
public final class Host {

    /**
     * Sets the host up for the current Robolectric application; mediaDir may be null.
     */
    public static void setUp(File mediaDir) throws IOException, InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved against the working directory.
        File libDir = new File("target/native").getAbsoluteFile();
        File lib = new File(libDir, "libffmpeg.so");
        // command -v, run through sh, prints where ffmpeg sits on PATH; getCanonicalFile follows
        // links, so the size and time compared below belong to the real binary.
        File ffmpeg = new File(run("sh", "-c", "command -v ffmpeg").trim()).getCanonicalFile();
        // The copy is remade only when its size differs or it is older than the binary; a copy
        // left from an earlier run with the same size and a later time is reused.
        if (lib.length() != ffmpeg.length() || lib.lastModified() < ffmpeg.lastModified()) {
            libDir.mkdirs();
            Files.copy(ffmpeg.toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Marked executable so it can be started as a program from the native library
            // directory.
            lib.setExecutable(true);
        }
        // Code that looks in the app's native library directory finds the copy here.
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Every data source a MediaPlayer gets from now on is answered through mediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return mediaInfo(dataSource);
            }
        });
        if (mediaDir != null) {
            index(app, mediaDir);
        }
    }

    /**
     * Adds every video and audio file of the folder (and its subfolders) to the MediaStore stand-in.
     */
    public static void index(Context context, File dir) throws IOException, InterruptedException {
        // listFiles gives null for a path that is not a readable folder, which ends this branch
        // quietly.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorting makes the insert order follow the names, with subfolders visited in their place
        // in that order; in the picker test beach.mp4 goes in before sub/alps.mp4, since
        // "beach.mp4" sorts before "sub".
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                index(context, file);
                continue;
            }
            String name = file.getName();
            // The extension is what follows the last dot, in lower case; for example
            // "Clip.Final.MP4" gives "mp4".
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Uri uri;
            // Files whose type is unknown, or neither video nor audio, are skipped.
            if (mime != null && mime.startsWith("video/")) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mime != null && mime.startsWith("audio/")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                continue;
            }
            ContentValues values = new ContentValues();
            // The title drops the extension, so "alps.mp4" becomes "alps", the title the picker
            // test expects.
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            values.put("title", title);
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("_size", file.length());
            // Dates are stored in seconds, so the milliseconds from lastModified are divided by
            // 1000.
            values.put("date_added", file.lastModified() / 1000);
            values.put("date_modified", file.lastModified() / 1000);
            values.put("mime_type", mime);
            // Runs ffprobe once per file; an unreadable file gets 0.
            values.put("duration", durationMs(file));
            // Comparing references works because uri was set to one of the two constants just
            // above.
            if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                values.put("bucket_display_name", file.getParentFile().getName());
                // A video's bucket is its parent folder, with the hash of that folder's path as
                // the id; for audio, dir is that same parent, since the recursion passes each
                // subfolder.
                values.put("bucket_id", file.getParentFile().getAbsolutePath().hashCode());
            } else {
                values.put("artist", "<unknown>");
                values.put("album", dir.getName());
                values.put("album_id", dir.getAbsolutePath().hashCode());
            }
            context.getContentResolver().insert(uri, values);
        }
    }

    /**
     * The file's duration by ffprobe, in ms; 0 when ffprobe reads none.
     */
    public static long durationMs(File file) throws IOException, InterruptedException {
        // csv=p=0 prints the bare number, for example "1.000000", which gives 1000 ms.
        String out = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.getAbsolutePath()).trim();
        try {
            // The cast truncates, so 1.0235 s gives 1023 ms; empty or non-numeric output falls to
            // the catch and gives 0.
            return (long) (Double.parseDouble(out) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs a command and returns its standard output.
     */
    public static String run(String... command) throws IOException, InterruptedException {
        // stderr is discarded and stdout is read to the end before waitFor, so a full output pipe
        // cannot stall the child.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        // The exit status is not checked, so a failed command gives whatever it printed, often an
        // empty string.
        process.waitFor();
        return out.toString();
    }

    /**
     * A file's duration for ShadowMediaPlayer: a file that ffprobe cannot read fails as it plays.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        try {
            // Reflection reads DataSource's private "dataSource" field, which is the string the
            // player was given.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String source = (String) field.get(dataSource);
            // A "file:" URI is reduced to its path; any other string is taken as a path as it
            // stands.
            String path = source.startsWith("file:") ? Uri.parse(source).getPath() : source;
            long duration = durationMs(new File(path));
            // The second argument is the preparation delay, 0 so prepare completes at once.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) duration, 0);
            if (duration <= 0) {
                // A file with no duration gets an error at offset 0, so playing it fails right
                // away.
                info.scheduleErrorAtOffset(0, 1, 0);
            }
            return info;
        } catch (ReflectiveOperationException | IOException | InterruptedException e) {
            // The provider interface cannot throw checked exceptions, so they are wrapped.
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a phone does once a VideoView has its video: Robolectric's VideoView only keeps it, so
     * this opens it in a MediaPlayer (which knows its duration) and reports prepared, or an error
     * when the player cannot play it.
     */
    public static void prepare(VideoView view) throws IOException {
        ShadowVideoView video = org.robolectric.Shadows.shadowOf(view);
        // The player's duration comes from mediaInfo above, so a clip ffprobe cannot read reaches
        // the error listener.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(view.getContext(), Uri.parse(video.getVideoURIString()));
        player.prepare();
        if (player.getDuration() > 0) {
            video.getOnPreparedListener().onPrepared(player);
        } else {
            video.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Makes a media file with ffmpeg, e.g. {@code clip(dir, "a.mp4", "-f", "lavfi", "-i", "testsrc=d=2")}.
     */
    public static File clip(File dir, String name, String... args) throws IOException, InterruptedException {
        File out = new File(dir, name);
        // -y overwrites an existing output and -v error limits the log; the output path always
        // goes last, after the caller's arguments.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getAbsolutePath());
        // inheritIO shows ffmpeg's messages in the test output; a non-zero exit raises an
        // IOException naming the command.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + command);
        }
        return out;
    }
}
