package com.galvolix.videoeditor.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import binding.ViewFinder;

import com.galvolix.videoeditor.R;

public class MergerListAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Fills the four row views by id. The row layout must contain each id with the matching view
     * type, and the quoted text names the target field.
     */
    public MergerListAdapter$ViewHolder_ViewBinding(MergerListAdapter.ViewHolder target, View source) {
        target.videoSize = ViewFinder.findRequiredView(source, R.id.video_size, "field 'videoSize'", TextView.class);
        target.videoDuration = ViewFinder.findRequiredView(source, R.id.video_duration, "field 'videoDuration'", TextView.class);
        target.videoTitle = ViewFinder.findRequiredView(source, R.id.video_title, "field 'videoTitle'", TextView.class);
        target.thumb = ViewFinder.findRequiredView(source, R.id.video_thumb, "field 'thumb'", ImageView.class);
    }
}
