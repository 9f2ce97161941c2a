/*
 * Keeps the editors' output settings as a string map keyed by the ARG_* constants. applyDefaults
 * fills the map from a source or a format, toJson and fromJson carry it between screens, and
 * buildAudioOptions and buildVideoOptions turn it into ordered ffmpeg option maps. The video
 * applyDefaults calls the audio one, so the audio keys always follow the container unless the
 * source codec is copied. Bad input falls back rather than failing: a null size, a "30" frame
 * rate, MEDIUM quality or an empty map.
 */
package com.galvolix.audiovideoconfig;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The editors' output settings: a map of ARG_* keys, its defaults, its JSON form and the ffmpeg
 * options built from it. The options come back as option-to-value maps in the order ffmpeg gets them.
 */
public class AVConfigUtils {
    public static final String ARG_VIDEO_FORMAT = "ARG_VIDEO_FORMAT";
    public static final String ARG_VIDEO_QUALITY = "ARG_VIDEO_QUALITY";
    public static final String ARG_VIDEO_FRAME_SIZE = "ARG_VIDEO_FRAME_SIZE";
    public static final String ARG_VIDEO_FRAME_RATE = "ARG_VIDEO_FRAME_RATE";
    public static final String ARG_VIDEO_ROTATION = "ARG_VIDEO_ROTATION";
    public static final String ARG_VIDEO_HAS_AUDIO = "ARG_VIDEO_HAS_AUDIO";
    public static final String ARG_AUDIO_FORMAT = "ARG_AUDIO_FORMAT";
    public static final String ARG_AUDIO_CODEC = "ARG_AUDIO_CODEC";
    public static final String ARG_BITRATE_MODE = "ARG_BITRATE_MODE";
    public static final String ARG_BITRATE = "ARG_BITRATE";
    public static final String ARG_AUDIO_QUALITY = "ARG_AUDIO_QUALITY";
    public static final String ARG_AUDIO_SAMPLE_RATE = "ARG_AUDIO_SAMPLE_RATE";
    public static final String ARG_AUDIO_CHANNEL = "ARG_AUDIO_CHANNEL";
    public static final String ARG_AUDIO_IS_LOOSLESS = "ARG_AUDIO_IS_LOOSLESS";
    public static final String ARG_AUDIO_BIT_DEPTH = "ARG_AUDIO_BIT_DEPTH";

    /**
     * The order matters: ordinal indexes the HIGH, MEDIUM, LOW value arrays in buildVideoOptions
     * and sets the spinner order in AVConfigActivity.
     */
    public enum Quality {HIGH, MEDIUM, LOW}

    /**
     * Anchored at the start, with spaces allowed around x in either case. The word boundary after
     * the height makes "1280x720p" fail, while "1280x720 (720p)" matches.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("^\\s*(\\d+)\\s*[xX]\\s*(\\d+)\\b");
    /**
     * Takes the leading number with an optional decimal part, so "29.97 fps" gives "29.97".
     */
    private static final Pattern RATE_PATTERN = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)");

    /**
     * "1280x720", or a size with a label such as "1280x720 (720p)", gives (1280, 720); anything that
     * does not start with a size gives null.
     */
    public static Point parseSize(String size) {
        if (size == null) {
            return null;
        }
        Matcher matcher = SIZE_PATTERN.matcher(size);
        if (!matcher.find()) {
            return null;
        }
        try {
            // Digits too long for an int, such as "99999999999x1", throw here and give null.
            return new Point(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The settings in a JSON object; an empty map when the text is not one.
     */
    public static Map<String, String> fromJson(String json) {
        // A HashMap, so the key order of the JSON is not kept.
        Map<String, String> settings = new HashMap<>();
        if (TextUtils.isEmpty(json)) {
            return settings;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys with JSON null are left out rather than stored. Other values become their
                // string form, so a number 25 becomes "25".
                if (!object.isNull(key)) {
                    settings.put(key, object.optString(key));
                }
            }
        } catch (JSONException e) {
            settings.clear();
        }
        return settings;
    }

    public static String toJson(Map<String, String> settings) {
        // Every value goes in as a JSON string, which fromJson reads back as the same text.
        return new JSONObject(settings).toString();
    }

    /**
     * The audio settings of a format: its codec; flac and wav lossless at 16 bits; amr 12.2 kbit/s,
     * 8000 Hz mono; the others 128 kbit/s cbr, 44100 Hz stereo. Video formats get the audio codec
     * their container takes (mp4, mkv: aac; webm: libvorbis; 3gp: aac).
     */
    public static void applyDefaults(String audioFormat, Map<String, String> settings) {
        // The format is trimmed and lowercased, so " MP3" is stored as "mp3". A null format
        // becomes "", which gets codec "" and so no -acodec later.
        String format = audioFormat == null ? "" : audioFormat.trim().toLowerCase(Locale.US);
        boolean amr = "amr".equals(format);
        settings.put(ARG_AUDIO_FORMAT, format);
        settings.put(ARG_AUDIO_CODEC, audioCodecOf(format));
        settings.put(ARG_BITRATE_MODE, "cbr");
        settings.put(ARG_BITRATE, amr ? "12.2" : "128");
        // The quality value matters only in vbr mode, and the mode set here is cbr.
        settings.put(ARG_AUDIO_QUALITY, "4");
        settings.put(ARG_AUDIO_SAMPLE_RATE, amr ? "8000" : "44100");
        settings.put(ARG_AUDIO_CHANNEL, amr ? "1" : "2");
        // Stored as the string "true" or "false", which the readers parse with Boolean.valueOf.
        settings.put(ARG_AUDIO_IS_LOOSLESS, String.valueOf("flac".equals(format) || "wav".equals(format)));
        settings.put(ARG_AUDIO_BIT_DEPTH, "16");
    }

    /**
     * The settings of a video output from its source: the source's size and frame rate ("25 fps"
     * gives "25", none gives "30"), the quality from the source's bit rate, no rotation, and the
     * audio settings of the format. Without reencodeAudio, a source audio codec the format holds is
     * copied.
     */
    public static void applyDefaults(String videoFormat, String frameRate, String frameSize, String audioCodec,
                                     long fileSize, long durationMs, boolean hasAudio, boolean reencodeAudio,
                                     Map<String, String> settings) {
        settings.put(ARG_VIDEO_FORMAT, videoFormat);
        settings.put(ARG_VIDEO_QUALITY, qualityOf(fileSize, durationMs).name());
        // The size is kept only when it parses; otherwise it is "", and frameSizes then leaves the
        // presets landscape.
        settings.put(ARG_VIDEO_FRAME_SIZE, parseSize(frameSize) != null ? frameSize.trim() : "");
        // "25 fps" gives "25" and "29.97" gives "29.97". A null rate or text without a leading
        // number, such as "N/A", gives "30".
        Matcher rate = RATE_PATTERN.matcher(frameRate == null ? "" : frameRate);
        settings.put(ARG_VIDEO_FRAME_RATE, rate.find() ? rate.group(1) : "30");
        settings.put(ARG_VIDEO_ROTATION, "0");
        settings.put(ARG_VIDEO_HAS_AUDIO, String.valueOf(hasAudio));
        // Passing the video format makes the audio codec that of the container, and this
        // overwrites ARG_AUDIO_FORMAT with the video format.
        applyDefaults(videoFormat, settings);
        // For example, an mp4 output from a source codec "AAC (LC)" contains "aac", so the audio
        // is copied instead of encoded.
        if (!reencodeAudio && audioFits(videoFormat, audioCodec)) {
            settings.put(ARG_AUDIO_CODEC, "copy");
            // Cleared so that buildAudioOptions takes its bit-rate branch for copied audio rather
            // than a lossless branch.
            settings.put(ARG_AUDIO_IS_LOOSLESS, "false");
        }
    }

    /**
     * From the source's bit rate in kbit/s (bytes * 8 / ms): 2500 and up HIGH, 800 and up MEDIUM,
     * below that LOW; MEDIUM when the duration is unknown.
     */
    static Quality qualityOf(long fileSize, long durationMs) {
        if (durationMs <= 0) {
            return Quality.MEDIUM;
        }
        // Integer division: 30,000,000 bytes over 60,000 ms gives 240,000,000 / 60,000 = 4000
        // kbit/s, which is HIGH. 6,000,000 bytes over the same time gives 800, which is MEDIUM.
        long kbps = fileSize * 8 / durationMs;
        return kbps >= 2500 ? Quality.HIGH : kbps >= 800 ? Quality.MEDIUM : Quality.LOW;
    }

    private static String audioCodecOf(String format) {
        // format is never null here because applyDefaults normalises it first. Any format not
        // listed gets "".
        switch (format) {
            case "mp3":
                return "libmp3lame";
            case "m4a":
            case "3gp":
            case "mp4":
            case "mkv":
                return "aac";
            case "ogg":
            case "webm":
                return "libvorbis";
            case "flac":
                return "flac";
            case "wav":
                return "pcm_s16le";
            case "amr":
                return "libopencore_amrnb";
        }
        return "";
    }

    /**
     * True when the container of the format holds the source's audio codec as it is.
     */
    private static boolean audioFits(String format, String audioCodec) {
        if (TextUtils.isEmpty(format) || TextUtils.isEmpty(audioCodec)) {
            return false;
        }
        String codec = audioCodec.toLowerCase(Locale.US);
        switch (format.toLowerCase(Locale.US)) {
            case "mp4":
            case "mkv":
            case "m4a":
                // These are substring tests on the lowercased codec name, so "mp3float" or
                // "aac_latm" also count as fitting.
                return codec.contains("aac") || codec.contains("mp3");
            case "3gp":
                return codec.contains("aac") || codec.contains("amr");
            case "webm":
            case "ogg":
                return codec.contains("vorbis");
            case "mp3":
            case "flac":
            case "amr":
                // The format name is its own codec test; for example a flac output fits a source
                // codec "FLAC".
                return codec.contains(format.toLowerCase(Locale.US));
            case "wav":
                return codec.contains("pcm");
        }
        return false;
    }

    /**
     * The audio options: codec, sample rate and channels, then -q:a for vbr or -b:a for cbr; a
     * lossless flac sets its sample format, a lossless wav its pcm codec, by the bit depth.
     */
    public static Map<String, String> buildAudioOptions(Map<String, String> settings) {
        Map<String, String> options = new LinkedHashMap<>();
        String codec = settings.get(ARG_AUDIO_CODEC);
        String format = settings.get(ARG_AUDIO_FORMAT);
        String bitDepth = settings.get(ARG_AUDIO_BIT_DEPTH);
        // An empty codec leaves out -acodec, and ffmpeg then picks the container's default
        // encoder.
        if (!TextUtils.isEmpty(codec)) {
            options.put("-acodec", codec);
        }
        options.put("-ar", settings.get(ARG_AUDIO_SAMPLE_RATE));
        options.put("-ac", settings.get(ARG_AUDIO_CHANNEL));
        if (!Boolean.valueOf(settings.get(ARG_AUDIO_IS_LOOSLESS))) {
            if ("vbr".equalsIgnoreCase(settings.get(ARG_BITRATE_MODE))) {
                options.put("-q:a", settings.get(ARG_AUDIO_QUALITY));
            } else {
                // The stored kbit/s value gets a "k" suffix, so "128" becomes "128k" and amr's
                // "12.2" becomes "12.2k".
                options.put("-b:a", settings.get(ARG_BITRATE) + "k");
            }
        } else if ("flac".equalsIgnoreCase(format)) {
            // A depth of 16 gives s16 and 24 gives s32. Any other depth is passed through as
            // given.
            options.put("-sample_fmt", "16".equals(bitDepth) ? "s16" : "24".equals(bitDepth) ? "s32" : bitDepth);
        } else if ("wav".equalsIgnoreCase(format)) {
            // This replaces the value of the -acodec entry put earlier. A LinkedHashMap keeps a
            // key's first position, so -acodec still comes first. A depth of 24 gives pcm_s24le.
            options.put("-acodec", "pcm_" + ("16".equals(bitDepth) ? "s16le" : "24".equals(bitDepth) ? "s24le"
                    : "32".equals(bitDepth) ? "s32le" : bitDepth));
        }
        return options;
    }

    /**
     * The video encoder options of a format: mp4 and mkv libx264 with a CRF, webm libvpx with a bit
     * rate, 3gp mpeg4 with a -q:v, each by quality (MEDIUM when unknown). The size adds no -s: the
     * callers size the picture in their own filters, and an -s after them would scale a turned
     * picture back to the unturned size.
     */
    public static Map<String, String> buildVideoOptions(Context context, String format, Point size, String quality) {
        Map<String, String> options = new LinkedHashMap<>();
        // HIGH, MEDIUM and LOW are ordinals 0, 1 and 2. For example, LOW for mp4 picks CRF "28",
        // and for webm "500k".
        int level = parseQuality(quality).ordinal();
        String container = format == null ? "" : format.toLowerCase(Locale.US);
        if ("mp4".equals(container) || "mkv".equals(container)) {
            options.put("-vcodec", "libx264");
            options.put("-crf", new String[]{"20", "23", "28"}[level]);
            options.put("-pix_fmt", "yuv420p");
        } else if ("webm".equals(container)) {
            options.put("-vcodec", "libvpx");
            options.put("-b:v", new String[]{"2M", "1M", "500k"}[level]);
        } else if ("3gp".equals(container)) {
            options.put("-vcodec", "mpeg4");
            options.put("-q:v", new String[]{"3", "6", "10"}[level]);
        }
        // Any other container gives an empty map, so no video encoder options are added.
        return options;
    }

    /**
     * Ignores case and surrounding spaces, so " low " gives LOW. Null or unknown text gives
     * MEDIUM.
     */
    private static Quality parseQuality(String quality) {
        if (quality != null) {
            for (Quality value : Quality.values()) {
                if (value.name().equalsIgnoreCase(quality.trim())) {
                    return value;
                }
            }
        }
        return Quality.MEDIUM;
    }
}
