package com.galvolix.videoeditor.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import binding.ViewFinder;

import com.galvolix.videoeditor.R;

/**
 * Assigns AudioChanger's bound fields by id from the inflated layout, each checked against the
 * given view class. The quoted string names the field for ViewFinder. This runs from
 * ButterKnife.bind, so the layout must be set first.
 */
public class AudioChanger_ViewBinding implements Unbinder {
    public AudioChanger_ViewBinding(AudioChanger target, View source) {
        target.mVideoThumb = ViewFinder.findViewAsType(source, R.id.video_thumb, "field 'mVideoThumb'", ImageView.class);
        target.mPbThumb = ViewFinder.findViewAsType(source, R.id.pb_thumb, "field 'mPbThumb'", ProgressBar.class);
        target.mPlayIcon = ViewFinder.findViewAsType(source, R.id.icon_play, "field 'mPlayIcon'", ImageView.class);
        target.mRadioGroup = ViewFinder.findViewAsType(source, R.id.options, "field 'mRadioGroup'", RadioGroup.class);
        target.mSelectAudio = ViewFinder.findViewAsType(source, R.id.select_file_container, "field 'mSelectAudio'", LinearLayout.class);
        target.mTxtAudioFileName = ViewFinder.findViewAsType(source, R.id.tv_audio_name, "field 'mTxtAudioFileName'", TextView.class);
        target.mBtnSelectAudio = ViewFinder.findViewAsType(source, R.id.btn_fetch_audio, "field 'mBtnSelectAudio'", Button.class);
        target.mBtnConvert = ViewFinder.findViewAsType(source, R.id.convert, "field 'mBtnConvert'", TextView.class);
        target.mPlay = ViewFinder.findViewAsType(source, R.id.btn_play, "field 'mPlay'", FrameLayout.class);
        target.mChangeOutSettings = ViewFinder.findViewAsType(source, R.id.change_settings_btn, "field 'mChangeOutSettings'", Button.class);
        target.mRepeatAudioToggle = ViewFinder.findViewAsType(source, R.id.repeat_toggle, "field 'mRepeatAudioToggle'", LinearLayout.class);
        // The checkbox has the generic id R.id.checkbox; if the layout holds several views with
        // this id, the first one found is taken.
        target.mRepeatAudioCheckBox = ViewFinder.findViewAsType(source, R.id.checkbox, "field 'mRepeatAudioCheckBox'", CheckBox.class);
        target.mAudioVolumeControl = ViewFinder.findViewAsType(source, R.id.audio_volume_control, "field 'mAudioVolumeControl'", LinearLayout.class);
        target.mAudioVolumeControlBtn = ViewFinder.findViewAsType(source, R.id.change_audio_volume_btn, "field 'mAudioVolumeControlBtn'", Button.class);
    }

    /**
     * Releases nothing: the fields keep their views after unbind.
     */
    @Override
    public void unbind() {
    }
}
