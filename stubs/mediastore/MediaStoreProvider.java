package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), which a phone has and this
 * host does not: one SQLite table for videos and one for audio, with the columns that
 * MediaCursorLoader reads. Queries run as given; the host fills the tables from a folder.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String COMMON = "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT, "
            + "_display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, "
            + "duration INTEGER";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so rows last only as long as this provider
        // does, unlike the device's persistent store.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE video (" + COMMON + ", bucket_display_name TEXT, bucket_id INTEGER)");
                db.execSQL("CREATE TABLE audio (" + COMMON + ", artist TEXT, album TEXT, album_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * "video" for content://media/external/video/media, "audio" for the audio uri.
     */
    private static String table(Uri uri) {
        // Any other uri, images included, lands in the video table.
        return uri.getPathSegments().contains("audio") ? "audio" : "video";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
