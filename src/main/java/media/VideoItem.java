/*
 * Gives the merge list its own MediaInfo subtype, built from the same ffmpeg probe result and
 * adding no state or behaviour of its own.
 */
package media;

import android.content.Context;

import ffmpeg.FileResult;

/**
 * One video of the merge list.
 */
public class VideoItem extends MediaInfo {

    protected VideoItem(FileResult result) {
        super(result);
    }

    public static VideoItem create(Context context, FileResult result) {
        return new VideoItem(result);
    }
}
