/*
 * Shows a list of titles from a media cursor loader and returns or forwards the chosen file paths.
 * onCreate wires the list for single or multiple choice. It then loads at once, or first asks
 * PermissionsRequestActivity and loads in onActivityResult. show keeps paths parallel to the
 * adapter's titles, so list row i always names paths.get(i). pick is the single exit: it either
 * starts the target activity or sets the result, and then finishes.
 */
package com.galvolix.mediapicker.view.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.galvolix.videoeditor.R;

import java.io.File;
import java.util.ArrayList;

import app.media.MediaCursorLoader;
import base.BaseActivity;

/**
 * Lists the device's videos (type 0) or songs (type 1), only those under dir when one is given, and
 * hands the pick on: as the result (data = the path; with multiple, the "data" string list), or to
 * target, started with ARG_RETURN_DATA true and the same data. It first asks for the storage
 * permissions and closes when they are refused.
 */
public class MediaPickActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to recognise the permission screen's answer.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Holds the file path for each adapter row at the same index. show clears and refills both
     * together so the indexes stay in line.
     */
    private final ArrayList<String> paths = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    /**
     * Type 1 means audio and any other value video. The target class goes in as a Serializable
     * extra, and a null dir means no folder filter.
     */
    public static Intent createIntent(Context context, int type, int sort, Class<?> target, String search, boolean multiple, String dir) {
        return new Intent(context, MediaPickActivity.class)
                .putExtra("type", type)
                .putExtra("sort", sort)
                .putExtra("target", target)
                .putExtra("search", search)
                .putExtra("multiple", multiple)
                .putExtra("dir", dir);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpick_activity_media_pick);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only type 1 gets the audio title; every other type shows the video title.
        toolbar.setTitle(getIntent().getIntExtra("type", 0) == 1 ? R.string.mpick_title_audio : R.string.mpick_title_video);
        configureToolbar(toolbar);
        boolean multiple = getIntent().getBooleanExtra("multiple", false);
        // The multiple-choice row layout has the check mark that CHOICE_MODE_MULTIPLE toggles. The
        // plain layout has none.
        adapter = new ArrayAdapter<String>(this, multiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1);
        listView = findViewById(R.id.mpick_list);
        listView.setAdapter(adapter);
        if (multiple) {
            // Taps mark files; Done hands on the marked ones, and with none marked closes as Back does.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            Button done = findViewById(R.id.mpick_done);
            done.setVisibility(View.VISIBLE);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> picked = new ArrayList<String>();
                    // Row index i matches paths.get(i) because show filled the adapter and paths
                    // in the same pass.
                    for (int i = 0; i < paths.size(); i++) {
                        if (listView.isItemChecked(i)) picked.add(paths.get(i));
                    }
                    if (picked.isEmpty()) finish();
                    else pick(new Intent().putStringArrayListExtra("data", picked));
                }
            });
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The path goes in as the Uri's text, so the receiver reads the same path back
                    // from the data string.
                    pick(new Intent().setData(Uri.parse(paths.get(position))));
                }
            });
        }
        // With the permissions already granted the list loads at once. Otherwise loading waits for
        // the permission screen's result.
        if (PermissionsRequestActivity.hasStoragePermissions(this)) {
            load();
        } else {
            // Passed as the two texts for the permission screen: a rationale first, then a pointer
            // to settings.
            String[] messages = {getString(R.string.mpick_permission_rationale), getString(R.string.mpick_permission_settings)};
            startActivityForResult(PermissionsRequestActivity.createIntent(this, PermissionsRequestActivity.storagePermissions, messages), REQUEST_PERMISSIONS);
        }
    }

    private void load() {
        // initLoader with id 0 reuses an existing loader after a configuration change and hands
        // its last cursor over again, which is why show skips closed cursors.
        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The extras are read when the loader is created, so type, search and sort apply
                // to this first load only.
                String search = getIntent().getStringExtra("search");
                int sort = getIntent().getIntExtra("sort", 0);
                if (getIntent().getIntExtra("type", 0) == 1) {
                    return MediaCursorLoader.createAudioLoader(MediaPickActivity.this, search, sort);
                }
                return MediaCursorLoader.createVideoLoader(MediaPickActivity.this, search, sort);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                show(cursor);
            }

            // show has already closed each delivered cursor, so a reset leaves the list as it is.
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    /**
     * Lists the cursor's rows that lie under dir and closes it. A closed cursor is one an earlier
     * screen already listed; the new load follows.
     */
    private void show(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) return;
        String dir = getIntent().getStringExtra("dir");
        // new File drops a trailing separator before one is added. "/sdcard/Movies/" becomes the
        // prefix "/sdcard/Movies/", which matches "/sdcard/Movies/a.mp4" but not
        // "/sdcard/Movies2/b.mp4".
        String prefix = dir == null ? null : new File(dir).getPath() + File.separator;
        paths.clear();
        adapter.clear();
        // The file path comes from the _data column and the shown text from title. getColumnIndex
        // gives -1 for a column the cursor lacks.
        int dataColumn = cursor.getColumnIndex("_data");
        int titleColumn = cursor.getColumnIndex("title");
        while (cursor.moveToNext()) {
            String path = cursor.getString(dataColumn);
            if (prefix != null && !path.startsWith(prefix)) continue;
            paths.add(path);
            adapter.add(cursor.getString(titleColumn));
        }
        // Closing the cursor here marks it as listed, so a later redelivery of the same cursor is
        // skipped by the check above.
        cursor.close();
    }

    /**
     * Starts target with the pick, or returns it as the result.
     */
    private void pick(Intent data) {
        Class<?> target = (Class<?>) getIntent().getSerializableExtra("target");
        if (target != null) {
            // The pick goes into target's intent along with ARG_RETURN_DATA. No result is set, so
            // a caller waiting for one receives RESULT_CANCELED.
            startActivity(data.setClass(this, target).putExtra("ARG_RETURN_DATA", true));
        } else {
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSIONS) {
            // A refusal closes the picker with no result, so nothing is ever listed without the
            // permissions.
            if (resultCode == RESULT_OK) load();
            else finish();
        }
    }
}
