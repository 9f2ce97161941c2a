/*
 * Runs one content-resolver query in the background, with the arguments fixed when the loader is
 * built, and returns the resulting cursor. Because BaseLoader forces a load on every start, each
 * start queries again.
 */
package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Queries the content resolver with the values it was made with.
 */
public class QueryLoader extends BaseLoader {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public QueryLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    /**
     * Can also be called directly on the calling thread. The result is whatever the resolver
     * returns, which may be null.
     */
    public Cursor loadCursor() {
        return getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Object loadInBackground() {
        return loadCursor();
    }
}
