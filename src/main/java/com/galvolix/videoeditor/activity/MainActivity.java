package com.galvolix.videoeditor.activity;

import android.os.Bundle;

import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.R;

/**
 * The launcher: a toolbar and one button a tool, each opening the media picker for that tool.
 */
public class MainActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Opens the picker for a type (0 video, 1 audio), newest first; the pick starts target.
     */
    private void pick(int type, Class<?> target, boolean multiple) {
        startActivity(MediaPickActivity.createIntent(this, type, 0, target, null, multiple, null));
    }
}
