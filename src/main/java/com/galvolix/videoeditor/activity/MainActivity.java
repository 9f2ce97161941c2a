/*
 * Launches the video tools from a layout with four buttons that share one click listener. The
 * listener checks the view id and calls pick with the tool's activity class. Every tool picks
 * videos (type 0), and only merging lets several items be chosen. Adding a tool takes both a
 * setOnClickListener call in onCreate and a branch in onSafeClick.
 */
package com.galvolix.videoeditor.activity;

import android.os.Bundle;
import android.view.View;

import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoeditor.R;

import util.SafeClickListener;

/**
 * The launcher: a toolbar and one button a tool, each opening the media picker for that tool.
 */
public class MainActivity extends BaseToolbarActivity {

    /**
     * The tools' buttons: each opens the picker for its tool.
     */
    private final View.OnClickListener toolClick = new SafeClickListener() {
        @Override
        public void onSafeClick(View view) {
            // An id outside the four below does nothing, so a view given toolClick without a
            // matching branch is silently ignored.
            int id = view.getId();
            if (id == R.id.extract_audio_btn) {
                pick(0, AudioExtractor.class, false);
            } else if (id == R.id.change_audio_btn) {
                pick(0, AudioChanger.class, false);
            } else if (id == R.id.trim_btn) {
                pick(0, VideoTrimmer2.class, false);
            } else if (id == R.id.merge_btn) {
                // The last argument lets the picker return several clips, which a merge needs; the
                // other tools take one.
                pick(0, VideoMerger.class, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The four buttons share one listener instance; the branch is chosen only by the clicked
        // view's id.
        findViewById(R.id.extract_audio_btn).setOnClickListener(toolClick);
        findViewById(R.id.change_audio_btn).setOnClickListener(toolClick);
        findViewById(R.id.trim_btn).setOnClickListener(toolClick);
        findViewById(R.id.merge_btn).setOnClickListener(toolClick);
    }

    /**
     * Opens the picker for a type (0 video, 1 audio), newest first; the pick starts target.
     */
    private void pick(int type, Class<?> target, boolean multiple) {
        startActivity(MediaPickActivity.createIntent(this, type, 0, target, null, multiple, null));
    }
}
