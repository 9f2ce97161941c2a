/*
 * Plays one audio file from a dialog whose only content is a play/pause icon. The player gets its
 * data source first, and a failure there ends with a toast and no dialog. Otherwise the click,
 * prepared and completion listeners keep the icon in step with the player's state. The dialog's
 * dismiss listener releases the player. Preparing starts only after the dialog is shown, so every
 * listener is already in place when playback begins.
 */
package com.galvolix.musicplayerdialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videoeditor.R;

import java.io.IOException;

import files.FileNameUtils;

/**
 * A dialog titled with the file's name that plays an audio file with a play/pause button; the
 * player is released when the dialog goes.
 */
public final class MusicPlayerLauncher {

    public static void show(Activity activity, String path) {
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            // The player is released before returning because no dialog will exist to release it
            // later.
            player.release();
            Toast.makeText(activity, R.string.mpd_cannot_play, Toast.LENGTH_SHORT).show();
            return;
        }
        final ImageView button = new ImageView(activity);
        button.setImageResource(R.drawable.ic_play);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon always shows the action the next tap will take: the play icon while
                // paused, the pause icon while playing.
                if (player.isPlaying()) {
                    player.pause();
                    button.setImageResource(R.drawable.ic_play);
                } else {
                    player.start();
                    button.setImageResource(R.drawable.ic_pause);
                }
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback starts on its own as soon as the asynchronous prepare finishes, without
                // waiting for a tap.
                mediaPlayer.start();
                button.setImageResource(R.drawable.ic_pause);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // At the end of the file only the icon changes, so the next tap goes through the
                // start branch again.
                button.setImageResource(R.drawable.ic_play);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(FileNameUtils.getFileName(path))
                .setView(button)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Once the data source is set, this is the only place the player is released, so
                // any dismissal of the dialog frees it.
                player.release();
            }
        });
        dialog.show();
        // Asynchronous preparing keeps the main thread free while the dialog is up, and the result
        // arrives through the prepared listener set above.
        player.prepareAsync();
    }
}
