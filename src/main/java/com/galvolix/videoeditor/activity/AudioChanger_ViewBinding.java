/*
 * Fills fourteen view fields of an AudioChanger from a source view in one pass in the constructor,
 * with one required lookup for each field.
 */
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

import butterknife.internal.Utils;

import com.galvolix.videoeditor.R;

/**
 * Assigns AudioChanger's bound fields by id from the inflated layout, each checked against the
 * given view class. The quoted string names the field in Utils' errors. This runs from
 * ButterKnife.bind, so the layout must be set first.
 */
public class AudioChanger_ViewBinding implements Unbinder {
    /**
     * Every field is assigned directly, so the matching fields on AudioChanger cannot be private.
     * The first id that is missing or has the wrong class stops binding with an exception, and
     * every field after it stays unset.
     */
    public AudioChanger_ViewBinding(AudioChanger target, View source) {
        target.mVideoThumb = Utils.findRequiredViewAsType(source, R.id.video_thumb, "field 'mVideoThumb'", ImageView.class);
        target.mPbThumb = Utils.findRequiredViewAsType(source, R.id.pb_thumb, "field 'mPbThumb'", ProgressBar.class);
        target.mPlayIcon = Utils.findRequiredViewAsType(source, R.id.icon_play, "field 'mPlayIcon'", ImageView.class);
        target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.options, "field 'mRadioGroup'", RadioGroup.class);
        target.mSelectAudio = Utils.findRequiredViewAsType(source, R.id.select_file_container, "field 'mSelectAudio'", LinearLayout.class);
        target.mTxtAudioFileName = Utils.findRequiredViewAsType(source, R.id.tv_audio_name, "field 'mTxtAudioFileName'", TextView.class);
        target.mBtnSelectAudio = Utils.findRequiredViewAsType(source, R.id.btn_fetch_audio, "field 'mBtnSelectAudio'", Button.class);
        // mBtnConvert is looked up as a TextView rather than a Button, so the convert view in the
        // layout only has to be a TextView or a subclass of it.
        target.mBtnConvert = Utils.findRequiredViewAsType(source, R.id.convert, "field 'mBtnConvert'", TextView.class);
        // mPlay is a FrameLayout container, not a button.
        target.mPlay = Utils.findRequiredViewAsType(source, R.id.btn_play, "field 'mPlay'", FrameLayout.class);
        target.mChangeOutSettings = Utils.findRequiredViewAsType(source, R.id.change_settings_btn, "field 'mChangeOutSettings'", Button.class);
        target.mRepeatAudioToggle = Utils.findRequiredViewAsType(source, R.id.repeat_toggle, "field 'mRepeatAudioToggle'", LinearLayout.class);
        target.mRepeatAudioCheckBox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'mRepeatAudioCheckBox'", CheckBox.class);
        target.mAudioVolumeControl = Utils.findRequiredViewAsType(source, R.id.audio_volume_control, "field 'mAudioVolumeControl'", LinearLayout.class);
        target.mAudioVolumeControlBtn = Utils.findRequiredViewAsType(source, R.id.change_audio_volume_btn, "field 'mAudioVolumeControlBtn'", Button.class);
    }

    /**
     * unbind does nothing, so the fields keep their view references after it is called.
     */
    @Override
    public void unbind() {
    }
}
