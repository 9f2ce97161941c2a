/*
 * Static, stateless helpers around a media file: a clock-style time formatter and intents to share
 * or view a file path with its MIME type from MimeUtils. There are also helpers to delete a file
 * and to add it to the media library.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

import mime.MimeUtils;

public final class IntentUtils {

    /**
     * Replaces HH, mm, ss and SS (hundredths) in the pattern, e.g. "HH:mm:ss.SS" and 3723505 ms
     * give "01:02:03.50", the form ffmpeg reads for -ss.
     */
    public static String formatTime(String pattern, long ms) {
        // Each field is worked out separately with integer division. For 3723505 ms: 3723505 /
        // 3600000 = 1 hour, 62 % 60 = 2 minutes, 3723 % 60 = 3 seconds and 505 / 10 = 50
        // hundredths. Hours do not wrap, so 100 hours print as "100". The replacements are
        // case-sensitive, so "ss" and "SS" do not collide.
        return pattern.replace("HH", twoDigits(ms / 3600000))
                .replace("mm", twoDigits(ms / 60000 % 60))
                .replace("ss", twoDigits(ms / 1000 % 60))
                .replace("SS", twoDigits(ms % 1000 / 10));
    }

    private static String twoDigits(long value) {
        return String.format(Locale.ENGLISH, "%02d", value);
    }

    /**
     * An ACTION_SEND intent of the file with its MIME type; null without a path.
     */
    public static Intent createShareIntent(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MimeUtils.getMimeType(new File(path)));
        // The file is attached as a file-scheme Uri built from the path, with read permission
        // granted to the receiving app.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * An ACTION_VIEW intent of the file with its MIME type.
     */
    public static Intent createViewIntent(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), MimeUtils.getMimeType(new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static boolean deleteFile(String path) {
        // Gives false both for a null path and for a delete that fails.
        return path != null && new File(path).delete();
    }

    /**
     * Adds the file to the media library.
     */
    public static void scanFile(Context context, String path) {
        if (path != null) {
            // With no MIME types given, the scanner infers the type from the file extension, and
            // no completion callback is used.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }
}
