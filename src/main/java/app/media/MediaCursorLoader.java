package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galvolix.mediapicker.view.activity.PermissionsRequestActivity;

import app.loader.BaseLoader;
import app.loader.QueryLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries MediaStore audio or video. The selection field keeps the raw search text, not the SQL
 * selection.
 */
public class MediaCursorLoader extends QueryLoader {
    private String selection;

    public static final class AudioSource {
        static final String[] projection = new String[]{"title", "_data", "artist", "album", "album_id", "_size", "date_modified", "mime_type", "duration", "_id"};
        static final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    public static final class VideoSource {
        public static final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        static final String[] projection = new String[]{"title", "_display_name", "bucket_display_name", "bucket_id", "_data", "date_modified", "_size", "duration", "mime_type", "_id"};
    }

    private MediaCursorLoader(Context context, Uri uri, String[] strArr, String str, String[] strArr2, String str2, String str3) {
        super(context, uri, strArr, str, strArr2, str2);
        this.selection = str3;
    }

    /**
     * Codes 1 to 7 pick a column and direction. Any other code, including 0, sorts by
     * date_modified DESC.
     */
    private static String sortOrder(int i) {
        switch (i) {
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

    public static BaseLoader<Cursor> createVideoLoader(Context context, String str, int i) {
        // Type 0 selects the video source.
        return createLoader(context, 0, str, i);
    }

    public static BaseLoader<Cursor> createAudioLoader(Context context, String str, int i) {
        // Type 1 selects the audio source.
        return createLoader(context, 1, str, i);
    }

    private static BaseLoader<Cursor> createLoader(Context context, int i, String str, int i2) {
        String[] strArr;
        // Rows with duration 0 or less are always excluded.
        boolean z = !TextUtils.isEmpty(str);
        String str2 = "(duration > 0)";
        if (z) {
            List<String> arrayList = new ArrayList<>();
            // The search text is a bound argument, not part of the SQL. For example, "cat" binds
            // "%cat%" and matches any title containing cat.
            String stringBuilder = new StringBuilder(str2).append(" AND (TITLE LIKE ?)").toString();
            arrayList.add("%" + str + "%");
            strArr = arrayList.toArray(new String[arrayList.size()]);
            str2 = stringBuilder;
        } else {
            // Null or empty search text gives no selection arguments, only the duration filter.
            strArr = null;
        }
        String sortOrder = sortOrder(i2);
        Uri uri;
        String[] strArr2;
        switch (i) {
            case 0:
                uri = VideoSource.contentUri;
                strArr2 = VideoSource.projection;
                break;
            case 1:
                uri = AudioSource.contentUri;
                strArr2 = AudioSource.projection;
                break;
            default:
                // Only types 0 and 1 are accepted.
                throw new IllegalArgumentException(i + " is unknown data type");
        }
        // The final argument is the raw search text, checked for '%' in loadCursor.
        return new MediaCursorLoader(context, uri, strArr2, str2, strArr, sortOrder, str);
    }

    @Override
    public Object loadInBackground() {
        // Delegates so background loads pass through the same permission and filter checks.
        return loadCursor();
    }

    @Override
    public Cursor loadCursor() {
        // No query runs without permission or when the filter text itself holds a '%'.
        if (PermissionsRequestActivity.hasStoragePermissions(getContext()) && (this.selection == null || !this.selection.contains("%"))) {
            return super.loadCursor();
        }
        // A null result means no cursor, not an empty one.
        return null;
    }

    @Override
    public void onStartLoading() {
        // Without permission, loading never starts.
        if (PermissionsRequestActivity.hasStoragePermissions(getContext())) {
            super.onStartLoading();
        }
    }
}
