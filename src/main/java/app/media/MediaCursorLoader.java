/*
 * Builds cursor loaders that query MediaStore external video or audio rows whose duration is above
 * zero. Rows can be filtered by a title substring and are ordered by a numeric sort code.
 * createVideoLoader and createAudioLoader pass type 0 or 1 to createLoader, which assembles the
 * selection, arguments, sort order, URI and projection for the QueryLoader constructor. The raw
 * search text is also kept so that loadCursor can refuse to query. loadCursor and onStartLoading
 * both check storage permission first, and loadCursor returns null whenever it refuses.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galvolix.mediapicker.view.activity.PermissionsRequestActivity;

import app.loader.BaseLoader;
import app.loader.QueryLoader;

/**
 * Queries MediaStore audio or video.
 */
public class MediaCursorLoader extends QueryLoader {
    private String searchText;

    public static final class AudioSource {
        static final String[] projection = new String[]{"title", "_data", "artist", "album", "album_id", "_size", "date_modified", "mime_type", "duration", "_id"};
        static final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    public static final class VideoSource {
        public static final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        static final String[] projection = new String[]{"title", "_display_name", "bucket_display_name", "bucket_id", "_data", "date_modified", "_size", "duration", "mime_type", "_id"};
    }

    private MediaCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String searchText) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.searchText = searchText;
    }

    /**
     * Sort codes 1 to 7 map to an ORDER BY clause. Any other code, such as 0 or -1, falls to the
     * default of newest-modified first.
     */
    private static String sortOrder(int sort) {
        switch (sort) {
            case 1:
                return "date_modified ASC";
            case 2:
                return "title DESC";
            case 3:
                return "title ASC";
            case 4:
                return "duration DESC";
            case 5:
                return "duration ASC";
            case 6:
                return "_size DESC";
            case 7:
                return "_size ASC";
            default:
                return "date_modified DESC";
        }
    }

    public static BaseLoader<Cursor> createVideoLoader(Context context, String search, int sort) {
        return createLoader(context, 0, search, sort);
    }

    public static BaseLoader<Cursor> createAudioLoader(Context context, String search, int sort) {
        return createLoader(context, 1, search, sort);
    }

    private static BaseLoader<Cursor> createLoader(Context context, int type, String search, int sort) {
        String[] selectionArgs;
        String selection = "(duration > 0)";
        if (!TextUtils.isEmpty(search)) {
            // The search term is bound as a LIKE argument wrapped in '%', so "cat" becomes "%cat%"
            // and matches any title that contains it.
            selection += " AND (TITLE LIKE ?)";
            selectionArgs = new String[]{"%" + search + "%"};
        } else {
            selectionArgs = null;
        }
        String sortOrder = sortOrder(sort);
        Uri uri;
        String[] projection;
        switch (type) {
            case 0:
                uri = VideoSource.contentUri;
                projection = VideoSource.projection;
                break;
            case 1:
                uri = AudioSource.contentUri;
                projection = AudioSource.projection;
                break;
            default:
                // The two public factories pass only 0 or 1, so this branch is not reached through
                // them.
                throw new IllegalArgumentException(type + " is unknown data type");
        }
        return new MediaCursorLoader(context, uri, projection, selection, selectionArgs, sortOrder, search);
    }

    @Override
    public Object loadInBackground() {
        // Delegates to loadCursor, so a refused query yields null here too.
        return loadCursor();
    }

    @Override
    public Cursor loadCursor() {
        // No query runs without permission or when the filter text itself holds a '%'.
        if (PermissionsRequestActivity.hasStoragePermissions(getContext()) && (this.searchText == null || !this.searchText.contains("%"))) {
            return super.loadCursor();
        }
        return null;
    }

    @Override
    public void onStartLoading() {
        // Without permission, loading is never started, so no query is attempted.
        if (PermissionsRequestActivity.hasStoragePermissions(getContext())) {
            super.onStartLoading();
        }
    }
}
