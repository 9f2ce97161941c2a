/*
 * Binds VideoTrimmer2's video view and trim option radio group by resource id, failing with the
 * field name when a view is absent or of another type; unbind leaves both fields set.
 */
package com.galvolix.videoeditor.activity;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.envideoview.EnVideoView;
import com.galvolix.videoeditor.R;

public class VideoTrimmer2_ViewBinding implements Unbinder {
    public VideoTrimmer2_ViewBinding(VideoTrimmer2 videoTrimmer2, View view) {
        videoTrimmer2.mEnVideoView = Utils.findRequiredViewAsType(view, R.id.layout_surface_view, "field 'mEnVideoView'", EnVideoView.class);
        videoTrimmer2.mTrimOptsGroup = Utils.findRequiredViewAsType(view, R.id.trim_options_group, "field 'mTrimOptsGroup'", RadioGroup.class);
    }

    @Override
    public void unbind() {
    }
}
