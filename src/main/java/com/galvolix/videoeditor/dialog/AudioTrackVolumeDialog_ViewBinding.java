package com.galvolix.videoeditor.dialog;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import binding.ViewFinder;

import com.galvolix.videoeditor.R;

public class AudioTrackVolumeDialog_ViewBinding implements Unbinder {
    /**
     * Fills the two seek bars and two percent labels by id. The layout must hold each id with the
     * matching view type, and the quoted text names the target field.
     */
    public AudioTrackVolumeDialog_ViewBinding(AudioTrackVolumeDialog target, View source) {
        target.mMainAudioVolumeSeek = ViewFinder.findRequiredView(source, R.id.main_audio_volume_seek, "field 'mMainAudioVolumeSeek'", SeekBar.class);
        target.mAddedAudioVolumeSeek = ViewFinder.findRequiredView(source, R.id.added_audio_volume_seek, "field 'mAddedAudioVolumeSeek'", SeekBar.class);
        target.mMainAudioVolumePrecent = ViewFinder.findRequiredView(source, R.id.main_audio_volume_progress_txt, "field 'mMainAudioVolumePrecent'", TextView.class);
        target.mAddedAudioVolumePrecent = ViewFinder.findRequiredView(source, R.id.added_audio_volume_progress_txt, "field 'mAddedAudioVolumePrecent'", TextView.class);
    }
}
