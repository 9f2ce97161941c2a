/*
 * Looks up the four views of one merge-list row by id in the row view, casts each to its widget
 * type and stores it in the holder. The quoted field name goes into the error Butter Knife raises
 * when a required view is absent or of the wrong type.
 */
package com.galvolix.videoeditor.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.galvolix.videoeditor.R;

public class MergerListAdapter$ViewHolder_ViewBinding implements Unbinder {
    public MergerListAdapter$ViewHolder_ViewBinding(MergerListAdapter.ViewHolder target, View source) {
        target.videoSize = Utils.findRequiredViewAsType(source, R.id.video_size, "field 'videoSize'", TextView.class);
        target.videoDuration = Utils.findRequiredViewAsType(source, R.id.video_duration, "field 'videoDuration'", TextView.class);
        target.videoTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'videoTitle'", TextView.class);
        target.thumb = Utils.findRequiredViewAsType(source, R.id.video_thumb, "field 'thumb'", ImageView.class);
    }

    /**
     * Nothing is released here, so the holder keeps its view references for as long as the row
     * view lives.
     */
    @Override
    public void unbind() {
    }
}
