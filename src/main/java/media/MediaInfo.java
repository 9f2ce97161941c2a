/*
 * Wraps an ffmpeg probe result (FileResult) of a source file and answers the editors' questions
 * about it. Most getters pass the probe's strings through unchanged. The file size is read from
 * disk once, in the constructor. The resolution is copied so that setResolution can replace the
 * probed value. getRotation turns the probe's rotation text into degrees, and getOrientation
 * combines that rotation with the current resolution to choose portrait or landscape.
 */
package media;

import android.content.Context;

import java.io.File;

import ffmpeg.FileResult;
import files.FileNameUtils;

/**
 * What the editors know of a source file: ffmpeg's probe of it and the file itself.
 */
public class MediaInfo {

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    private final FileResult result;
    /**
     * Read once when the object is built, so later changes to the file are not seen; File.length
     * gives 0 for a file that does not exist.
     */
    private final long fileSize;
    /**
     * Starts as the probed resolution and is not final because setResolution may replace it;
     * getOrientation reads this field, not the probe.
     */
    private String resolution;

    protected MediaInfo(FileResult result) {
        this.result = result;
        this.fileSize = new File(result.path).length();
        this.resolution = result.resolution;
    }

    public static MediaInfo from(Context context, FileResult result) {
        return new MediaInfo(result);
    }

    public String getPath() {
        return result.path;
    }

    /**
     * The file name without its extension.
     */
    public String getName() {
        return FileNameUtils.getBaseName(result.path);
    }

    /**
     * The extension without its dot, e.g. "mp4".
     */
    public String getExtension() {
        return FileNameUtils.getExtension(result.path);
    }

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return result.durationMs;
    }

    public String getVideoCodec() {
        return result.videoCodec;
    }

    public String getAudioCodec() {
        return result.audioCodec;
    }

    public boolean hasAudio() {
        return result.hasAudio();
    }

    /**
     * As ffmpeg gives it, e.g. "128 kb/s".
     */
    public String getAudioBitrate() {
        return result.audioBitrate;
    }

    /**
     * As ffmpeg gives it, e.g. "44100 hz".
     */
    public String getSampleRate() {
        return result.sampleRate;
    }

    /**
     * The channel layout as ffmpeg gives it, e.g. "stereo" or "5.1".
     */
    public String getChannels() {
        return result.channels;
    }

    /**
     * As ffmpeg gives it, e.g. "25 fps".
     */
    public String getFrameRate() {
        return result.fps;
    }

    /**
     * "WIDTHxHEIGHT", e.g. "1280x720".
     */
    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * The rotation in degrees; 0 when the file has none.
     */
    public int getRotation() {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-integer
            // text, so both cases fall through to 0.
            return Integer.parseInt(result.rotation);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getFormatName() {
        return result.formatName;
    }

    public String getPixelFormat() {
        return result.pixelFormat;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Portrait when the picture, with its rotation applied, is taller than wide.
     */
    public Orientation getOrientation() {
        // A null resolution becomes an empty array, so it takes the same LANDSCAPE branch as any
        // text without exactly one "x".
        String[] size = resolution == null ? new String[0] : resolution.split("x");
        if (size.length != 2) {
            return Orientation.LANDSCAPE;
        }
        int width = Integer.parseInt(size[0].trim());
        int height = Integer.parseInt(size[1].trim());
        // Any rotation that is not a multiple of 180 swaps the sides. "1280x720" with rotation 90
        // (or -90, since -90 % 180 is -90) becomes 720 wide and 1280 high, so PORTRAIT.
        if (getRotation() % 180 != 0) {
            int swap = width;
            width = height;
            height = swap;
        }
        // A square picture is not taller than wide, so it counts as LANDSCAPE.
        return height > width ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
    }
}
