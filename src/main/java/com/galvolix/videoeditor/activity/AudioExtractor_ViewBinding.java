/*
 * Binds AudioExtractor's nine annotated views by id when ButterKnife.bind runs in its onCreate.
 * Each lookup must find a view of the stated class, or binding fails with an exception.
 */
package com.galvolix.videoeditor.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.galvolix.videoeditor.R;

public class AudioExtractor_ViewBinding implements Unbinder {
    public AudioExtractor_ViewBinding(AudioExtractor target, View source) {
        target.mMainCodecGroup = Utils.findRequiredViewAsType(source, R.id.main_codecs, "field 'mMainCodecGroup'", RadioGroup.class);
        target.mFirstCodecGroup = Utils.findRequiredViewAsType(source, R.id.first_group_codecs, "field 'mFirstCodecGroup'", RadioGroup.class);
        target.mSecondCodecGroup = Utils.findRequiredViewAsType(source, R.id.second_group_codecs, "field 'mSecondCodecGroup'", RadioGroup.class);
        target.mVideoThumb = Utils.findRequiredViewAsType(source, R.id.video_thumb, "field 'mVideoThumb'", ImageView.class);
        target.mTxtVideoPath = Utils.findRequiredViewAsType(source, R.id.tv_video_path, "field 'mTxtVideoPath'", TextView.class);
        target.mConvert = Utils.findRequiredViewAsType(source, R.id.btn_convert, "field 'mConvert'", LinearLayout.class);
        target.mThumbProgress = Utils.findRequiredViewAsType(source, R.id.pb_thumb, "field 'mThumbProgress'", ProgressBar.class);
        target.mPlayIcon = Utils.findRequiredViewAsType(source, R.id.icon_play, "field 'mPlayIcon'", ImageView.class);
        target.mChangeOutSettings = Utils.findRequiredViewAsType(source, R.id.change_settings_btn, "field 'mChangeOutSettings'", Button.class);
    }

    /**
     * unbind does nothing, so the fields keep their view references after it is called.
     */
    @Override
    public void unbind() {
    }
}
