/*
 * Holds one file's probe results as public text fields plus the duration in ms. isValid, isVideo
 * and hasAudio only look at whether videoCodec and audioCodec were set, so a file with neither
 * counts as invalid.
 */
package ffmpeg;

/**
 * What ffmpeg reports of one media file; FFmpegRunner.probe fills the fields from its output.
 */
public class FileResult {
    public String path, duration, videoCodec, resolution, videoBitrate, fps, audioCodec, sampleRate,
            channels, audioBitrate, rotation, formatName, pixelFormat;
    public long durationMs;

    public FileResult(String path) {
        this.path = path;
    }

    /**
     * True when ffmpeg found a video or an audio stream.
     */
    public boolean isValid() {
        return isVideo() || hasAudio();
    }

    public boolean hasAudio() {
        return audioCodec != null;
    }

    public boolean isVideo() {
        return videoCodec != null;
    }
}
