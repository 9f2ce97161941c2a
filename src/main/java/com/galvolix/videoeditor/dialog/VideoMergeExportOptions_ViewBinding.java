/*
 * Looks up the three option spinners and the cancel and continue labels by id in the inflated
 * dialog view, casts each to its widget type and stores it in the dialog's fields. The quoted
 * field names go into the error Butter Knife raises when a required view is absent or of the wrong
 * type.
 */
package com.galvolix.videoeditor.dialog;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.galvolix.videoeditor.R;

public class VideoMergeExportOptions_ViewBinding implements Unbinder {
    public VideoMergeExportOptions_ViewBinding(VideoMergeExportOptions target, View source) {
        target.mFrameSizeSpinner = Utils.findRequiredViewAsType(source, R.id.frame_size_spinner, "field 'mFrameSizeSpinner'", Spinner.class);
        target.mFrameRateSpinner = Utils.findRequiredViewAsType(source, R.id.video_frame_rate_spinner, "field 'mFrameRateSpinner'", Spinner.class);
        target.mVideoQualitySpinner = Utils.findRequiredViewAsType(source, R.id.video_quality_spinner, "field 'mVideoQualitySpinner'", Spinner.class);
        target.mCancel = Utils.findRequiredViewAsType(source, R.id.cancel_action, "field 'mCancel'", TextView.class);
        target.mDone = Utils.findRequiredViewAsType(source, R.id.continue_action, "field 'mDone'", TextView.class);
    }

    /**
     * Leaves the view references in place, so nothing is cleared when the binding is dropped.
     */
    @Override
    public void unbind() {
    }
}
