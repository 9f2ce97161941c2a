/*
 * Base for loaders whose subclasses supply loadInBackground. Every start forces a fresh background
 * load instead of handing back earlier data.
 */
package app.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that loads in the background each time it is started.
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // forceLoad runs loadInBackground again even if a result was already delivered, so each
        // start repeats the work.
        forceLoad();
    }
}
