package com.galvolix.videoeditor.dialog;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;

import binding.ViewFinder;

import com.galvolix.videoeditor.R;

public class VideoMergeExportOptions_ViewBinding implements Unbinder {
    /**
     * Fills the three spinners and the cancel and continue labels by id. The layout must hold each
     * id with the matching view type, and the quoted text names the target field.
     */
    public VideoMergeExportOptions_ViewBinding(VideoMergeExportOptions target, View source) {
        target.mFrameSizeSpinner = ViewFinder.findRequiredView(source, R.id.frame_size_spinner, "field 'mFrameSizeSpinner'", Spinner.class);
        target.mFrameRateSpinner = ViewFinder.findRequiredView(source, R.id.video_frame_rate_spinner, "field 'mFrameRateSpinner'", Spinner.class);
        target.mVideoQualitySpinner = ViewFinder.findRequiredView(source, R.id.video_quality_spinner, "field 'mVideoQualitySpinner'", Spinner.class);
        target.mCancel = ViewFinder.findRequiredView(source, R.id.cancel_action, "field 'mCancel'", TextView.class);
        target.mDone = ViewFinder.findRequiredView(source, R.id.continue_action, "field 'mDone'", TextView.class);
    }
}
