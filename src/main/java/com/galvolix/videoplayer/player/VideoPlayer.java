/*
 * Shows a full-screen player for one video. The static play method puts the path and title into
 * the intent, and onCreate reads them back to set the toolbar title and the EnVideoView's path.
 * The view is paused when the activity is paused and stopped when it is destroyed.
 */
package com.galvolix.videoplayer.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.envideoview.EnVideoView;
import com.galvolix.videoeditor.R;

import base.BaseActivity;

/**
 * Plays one video file in an {@link EnVideoView} under a toolbar that shows its title.
 */
public class VideoPlayer extends BaseActivity {
    private static final String ARG_PATH = "ARG_PATH";
    private static final String ARG_TITLE = "ARG_TITLE";

    private EnVideoView videoView;

    public static void play(Context context, String path, String title) {
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.putExtra(ARG_PATH, path);
        intent.putExtra(ARG_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vp_activity_video_player);
        configureToolbar(findViewById(R.id.toolbar));
        // The title is shown as given; without the extra, getStringExtra returns null.
        setTitle(getIntent().getStringExtra(ARG_TITLE));
        videoView = findViewById(R.id.video_player_view);
        videoView.setVideoPath(getIntent().getStringExtra(ARG_PATH));
    }

    @Override
    protected void onPause() {
        // Playback is paused whenever the screen leaves the foreground, and nothing here starts it
        // again.
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stopping playback here ties the player's life to the activity's.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
