/*
 * Binds the trimmer screen's sixteen views into VideoTrimmer's fields by resource id: video
 * container and view, cut and settings controls, a range bar, two SeekBars, three time labels, two
 * images and four seeking frames. Each lookup fails with the named field when the view is absent
 * or not of the stated type, so the layout must hold every id. unbind does nothing, so the fields
 * keep their views afterwards.
 */
package com.galvolix.videoeditor.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;

import com.galvolix.videoeditor.R;
import com.galvolix.videoeditor.view.RangeSeekBar;

import butterknife.internal.Utils;

public class VideoTrimmer_ViewBinding implements Unbinder {
    public VideoTrimmer_ViewBinding(VideoTrimmer videoTrimmer, View view) {
        videoTrimmer.mVideoViewContainer = Utils.findRequiredViewAsType(view, R.id.video_view_container, "field 'mVideoViewContainer'", FrameLayout.class);
        videoTrimmer.mVideoView = Utils.findRequiredViewAsType(view, R.id.surface_view, "field 'mVideoView'", VideoView.class);
        // The cut control is bound as a LinearLayout, while change_settings_btn must be a Button.
        videoTrimmer.mBtnCut = Utils.findRequiredViewAsType(view, R.id.btn_cut, "field 'mBtnCut'", LinearLayout.class);
        // The range bar uses the project's own RangeSeekBar class; the deactive region is bound as
        // a plain SeekBar, like the play bar.
        videoTrimmer.mRangeSeekBar = Utils.findRequiredViewAsType(view, R.id.range_seek_bar, "field 'mRangeSeekBar'", RangeSeekBar.class);
        videoTrimmer.mPlaySeekBar = Utils.findRequiredViewAsType(view, R.id.seek_bar_play, "field 'mPlaySeekBar'", SeekBar.class);
        videoTrimmer.mDeactiveRegion = Utils.findRequiredViewAsType(view, R.id.deactive_region, "field 'mDeactiveRegion'", SeekBar.class);
        // Any TextView subclass at these three ids passes the type check.
        videoTrimmer.mStartCutTime = Utils.findRequiredViewAsType(view, R.id.start_cut, "field 'mStartCutTime'", TextView.class);
        videoTrimmer.mCutDuration = Utils.findRequiredViewAsType(view, R.id.cut_duration, "field 'mCutDuration'", TextView.class);
        videoTrimmer.mEndCutTime = Utils.findRequiredViewAsType(view, R.id.end_cut, "field 'mEndCutTime'", TextView.class);
        videoTrimmer.mChangeOutSettings = Utils.findRequiredViewAsType(view, R.id.change_settings_btn, "field 'mChangeOutSettings'", Button.class);
        videoTrimmer.mIcPlay = Utils.findRequiredViewAsType(view, R.id.play_icon, "field 'mIcPlay'", ImageView.class);
        videoTrimmer.mVidThumb = Utils.findRequiredViewAsType(view, R.id.thumb, "field 'mVidThumb'", ImageView.class);
        // The min and max seeking frames are bound as left and right pairs, each of which must be
        // a FrameLayout.
        videoTrimmer.mMinLeftSeeking = Utils.findRequiredViewAsType(view, R.id.min_left_seeking, "field 'mMinLeftSeeking'", FrameLayout.class);
        videoTrimmer.mMinRightSeeking = Utils.findRequiredViewAsType(view, R.id.min_right_seeking, "field 'mMinRightSeeking'", FrameLayout.class);
        videoTrimmer.mMaxLeftSeeking = Utils.findRequiredViewAsType(view, R.id.max_left_seeking, "field 'mMaxLeftSeeking'", FrameLayout.class);
        videoTrimmer.mMaxRightSeeking = Utils.findRequiredViewAsType(view, R.id.max_right_seeking, "field 'mMaxRightSeeking'", FrameLayout.class);
    }

    @Override
    public void unbind() {
    }
}
