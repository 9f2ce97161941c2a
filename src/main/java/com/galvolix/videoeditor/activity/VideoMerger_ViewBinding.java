/*
 * Binds VideoMerger's list and merge button by resource id; findRequiredViewAsType fails, naming
 * the field, if a view is absent or of another type, and unbind clears nothing.
 */
package com.galvolix.videoeditor.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.galvolix.videoeditor.R;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import butterknife.internal.Utils;

public class VideoMerger_ViewBinding implements Unbinder {
    public VideoMerger_ViewBinding(VideoMerger videoMerger, View view) {
        videoMerger.mDList = Utils.findRequiredViewAsType(view, R.id.d_list, "field 'mDList'", DynamicListView.class);
        videoMerger.mMerge = Utils.findRequiredViewAsType(view, R.id.btn_merge, "field 'mMerge'", LinearLayout.class);
    }

    @Override
    public void unbind() {
    }
}
