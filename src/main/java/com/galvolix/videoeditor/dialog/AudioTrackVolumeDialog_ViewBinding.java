/*
 * Looks up the two volume seek bars and their percentage labels by id in the inflated dialog view,
 * casts each to its widget type and stores it in the dialog's fields. The quoted field names go
 * into the error Butter Knife raises when a required view is absent or of the wrong type.
 */
package com.galvolix.videoeditor.dialog;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.galvolix.videoeditor.R;

public class AudioTrackVolumeDialog_ViewBinding implements Unbinder {
    public AudioTrackVolumeDialog_ViewBinding(AudioTrackVolumeDialog target, View source) {
        target.mMainAudioVolumeSeek = Utils.findRequiredViewAsType(source, R.id.main_audio_volume_seek, "field 'mMainAudioVolumeSeek'", SeekBar.class);
        target.mAddedAudioVolumeSeek = Utils.findRequiredViewAsType(source, R.id.added_audio_volume_seek, "field 'mAddedAudioVolumeSeek'", SeekBar.class);
        target.mMainAudioVolumePercent = Utils.findRequiredViewAsType(source, R.id.main_audio_volume_progress_txt, "field 'mMainAudioVolumePercent'", TextView.class);
        target.mAddedAudioVolumePercent = Utils.findRequiredViewAsType(source, R.id.added_audio_volume_progress_txt, "field 'mAddedAudioVolumePercent'", TextView.class);
    }

    /**
     * Leaves the view references in place; nothing is cleared.
     */
    @Override
    public void unbind() {
    }
}
