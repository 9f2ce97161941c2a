/*
 * Gathers three change flags in memory, and can do two separate things with them. save persists
 * them to the shared-preferences file named after the package. notifyChanged broadcasts
 * ACTION_OUTPUT_CHANGED to receivers in this package only. The setters touch only the fields, and
 * save always writes all three flags, including any never set, as false.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.content.Context;
import android.content.Intent;

/**
 * Marks the app's output lists as changed after a conversion and tells the app about it.
 */
public class OutputHelper {
    public static final String ACTION_OUTPUT_CHANGED = "com.galvolix.fmpegmediaconverter.OUTPUT_CHANGED";

    private final Context context;
    private boolean outputChanged;
    private boolean libraryChanged;
    private boolean listChanged;

    public OutputHelper(Context context) {
        // The application context is kept, so the helper does not hold on to the activity that
        // created it.
        this.context = context.getApplicationContext();
    }

    public void setOutputChanged(boolean outputChanged) {
        this.outputChanged = outputChanged;
    }

    public void setLibraryChanged(boolean libraryChanged) {
        this.libraryChanged = libraryChanged;
    }

    public void setListChanged(boolean listChanged) {
        this.listChanged = listChanged;
    }

    /**
     * Writes the three flags into the app's preferences.
     */
    public void save() {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("output_changed", outputChanged)
                .putBoolean("library_changed", libraryChanged)
                .putBoolean("list_changed", listChanged)
                .apply();
    }

    /**
     * Broadcasts ACTION_OUTPUT_CHANGED inside this app.
     */
    public void notifyChanged() {
        Intent intent = new Intent(ACTION_OUTPUT_CHANGED);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
