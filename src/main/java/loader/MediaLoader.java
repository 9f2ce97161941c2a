/*
 * Gives two media helpers. load starts a new thread for each call, probes the paths one after
 * another through FFmpegRunner, and posts either all the results or a single failure to the main
 * thread. loadThumbnail does its work on the caller's thread, reading one frame with
 * MediaMetadataRetriever and always releasing it.
 */
package loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import ffmpeg.FFmpegRunner;
import ffmpeg.FileResult;

/**
 * Reads media files with ffmpeg off the main thread, and video thumbnails.
 */
public final class MediaLoader {

    /**
     * Both methods run on the main thread.
     */
    public interface MediaLoaderCallback {
        void onLoaded(FileResult... results);

        void onFailed();
    }

    /**
     * Probes each path (a "file://" uri is read as its path) and hands the results, in the same
     * order, to the callback; any exception gives onFailed instead.
     */
    public static void load(Context context, final MediaLoaderCallback callback, final String... paths) {
        // The thread keeps only the application context, so it holds no reference to an activity
        // while probing.
        final Context appContext = context.getApplicationContext();
        // Creating the handler on the main looper makes the callbacks run on the main thread
        // whatever thread calls load.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The array matches paths index for index; no paths at all gives onLoaded with
                    // an empty array.
                    final FileResult[] results = new FileResult[paths.length];
                    FFmpegRunner runner = FFmpegRunner.getInstance(appContext);
                    for (int i = 0; i < paths.length; i++) {
                        String path = paths[i].startsWith("file://") ? Uri.parse(paths[i]).getPath() : paths[i];
                        results[i] = runner.probe(new FileResult(path));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(results);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A frame from the middle of the video, scaled to width x height when both are above 0; null
     * when the file gives none.
     */
    public static Bitmap loadThumbnail(Context context, String path, long durationMs, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // getFrameAtTime takes microseconds, so ms × 1000 / 2 gives the midpoint; for example,
            // 10000 ms becomes 5000000 µs, which is 5 s.
            Bitmap frame = retriever.getFrameAtTime(durationMs * 1000 / 2);
            if (frame != null && width > 0 && height > 0) {
                // Scaling to the exact width and height does not keep the aspect ratio.
                return Bitmap.createScaledBitmap(frame, width, height, true);
            }
            return frame;
        } catch (RuntimeException e) {
            // A RuntimeException from reading the file or its frame gives null, the same as a file
            // with no frame.
            return null;
        } finally {
            try {
                // Release runs on every path, and an exception from it is swallowed so it cannot
                // replace the returned bitmap.
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }
}
