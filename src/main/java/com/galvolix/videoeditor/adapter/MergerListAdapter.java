/*
 * Backs a reorderable list of videos to be merged. Each row is inflated once and reused through a
 * ViewHolder kept in the view's tag, then filled with the item's size, duration, title and
 * thumbnail. Thumbnails for URL paths go through Glide. Local files are decoded by a background
 * ThumbnailTask and cached by item id. That id comes from the item's hashCode and also keys the
 * tag used to drop thumbnails that arrive after a row was rebound. Adding, removing, swapping and
 * pruning missing files all change the shared item list and then refresh the list view.
 */
package com.galvolix.videoeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.galvolix.videoeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import imageload.LoadOption;

import media.MediaInfo;
import media.VideoItem;

import files.FileNameUtils;

import loader.MediaLoader;

import com.nhaarman.listviewanimations.util.Swappable;

import com.galvolix.fmpegmediaconverter.util.IntentUtils;

public class MergerListAdapter extends BaseAdapter implements Swappable {

    private List<VideoItem> items;
    /**
     * Keyed by the boxed id from getItemId; entries are dropped only in removeItem.
     */
    private Map<Object, Bitmap> thumbCache = new HashMap<>();
    private Context context;
    private LayoutInflater inflater;

    public MergerListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public VideoItem getItem(int position) {
        // Out-of-range positions, including any position in an empty list, yield null instead of
        // throwing.
        if (position < 0 || items == null || position >= items.size()) {
            return null;
        }
        return items.get(position);

    }

    public List<VideoItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for positions outside the list; otherwise the item's hashCode widened to
        // long. Because hasStableIds reports true, that hashCode has to stay the same while the
        // item is in the list.
        if (position < 0 || items == null || position >= items.size()) {
            return -1;
        }

        VideoItem videoInfo = getItem(position);
        return videoInfo != null ? videoInfo.hashCode() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView;
        ViewHolder holder;
        // A null convertView means a fresh row; otherwise the holder stored in its tag is reused,
        // so its views still show the previous item until rebound below.
        if(convertView == null) {
            cellView = inflater.inflate(R.layout.merge_list_video_item, null, Boolean.FALSE);
            holder = new ViewHolder(cellView);
            cellView.setTag(holder);
        }else {
            cellView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        VideoItem videoItem = getItem(position);
        if(videoItem != null) {
            // The boxed id is stored on the duration view so a finishing ThumbnailTask can tell
            // whether this row still shows the same item.
            Long key = getItemId(position);
            holder.videoDuration.setTag(key);
            if(FileNameUtils.isUrl(videoItem.getPath())) {
                Glide.with(context)
                        .load(videoItem.getPath())
                        .apply(LoadOption.REMOTE_THUMB)
                        .into(holder.thumb);
            } else {
                Bitmap thumb = thumbCache.get(key);
                if (thumb == null) {
                    // Clears the reused row's old picture while the new thumbnail loads. A new
                    // task starts on every cache miss, so several can run for one key;
                    // onPostExecute keeps only the first result.
                    holder.thumb.setImageBitmap(null);
                    new ThumbnailTask(key, holder.thumb, holder.videoDuration, videoItem.getPath(), videoItem.getDuration()).execute();
                } else {
                    holder.thumb.setImageBitmap(thumb);
                }
            }
            // Spaces are stripped from the formatted size before display.
            holder.videoSize.setText(FileNameUtils.formatSize(videoItem.getFileSize()).replace(" ",""));
            holder.videoDuration.setText(IntentUtils.formatTime("HH:mm:ss", videoItem.getDuration()));
            holder.videoTitle.setText(videoItem.getName());
        }

        return cellView;
    }

    public void removeItem(int position) {
        if (items == null || position >= items.size() || position < 0) {
            return;
        }

        // The cache entry goes first, because getItemId needs the item to still be at this
        // position.
        thumbCache.remove(getItemId(position));
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void addItems(List<VideoItem> newData) {
        if(newData == null || newData.isEmpty()) {
            return;
        }
        // The constructor always creates the list, so this only guards later null assignments.
        if(items == null) {
            items = new ArrayList<>();
        }
        items.addAll(newData);
        notifyDataSetChanged();
    }

    public void removeMissingFiles() {
        if (items == null || items.isEmpty()) {
            return;
        }
        boolean isChanged = false;
        // Removing through the iterator avoids the ConcurrentModificationException that
        // items.remove would cause inside the loop. Items with an empty or null path, or whose
        // file no longer exists, are dropped, and the view is refreshed once and only if anything
        // was removed.
        Iterator<VideoItem> iterator = items.iterator();
        while(iterator.hasNext()) {
            MediaInfo item = iterator.next();
            if (TextUtils.isEmpty(item.getPath())) {
                iterator.remove();
                isChanged = true;
            } else {
                File file = new File(item.getPath());
                if(!file.exists()) {
                    iterator.remove();
                    isChanged = true;
                }
            }
        }
        if(isChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void swapItems(int oldPosition, int newPosition) {
        if(items != null && !items.isEmpty()) {
            // Collections.swap throws IndexOutOfBoundsException if either position is outside the
            // list; the empty check does not cover that.
            Collections.swap(items, oldPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    /**
     * Decodes one local video thumbnail off the UI thread and delivers it to a row only if that
     * row was not rebound meanwhile.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        Object key;
        long durationMs;
        ImageView thumbView;
        View tagView;
        String path;

        // Loads the thumbnail for the video at the path
        ThumbnailTask(Object key, ImageView thumbView, View tagView, String videoPath, long durationMs) {
            this.key = key;
            this.thumbView = thumbView;
            this.tagView = tagView;
            this.path = videoPath;
            this.durationMs = durationMs;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on a background thread.
            return MediaLoader.loadThumbnail(context, path, durationMs, -1, -1);
        }

        @Override
        protected void onPostExecute(Bitmap thumb) {
            // Compares by reference, so the bitmap is applied only while the duration view still
            // carries the exact Long object this task was given. Any rebind replaces that tag. The
            // containsKey check skips the result when another task for the same key has already
            // filled the cache.
            if (thumbView != null && tagView != null
                    && key == tagView.getTag() && !thumbCache.containsKey(key)) {
                thumbCache.put(key, thumb);
                thumbView.setImageBitmap(thumb);
            }
        }
    }

    /**
     * Its fields are filled by ButterKnife.bind through the generated binding class.
     */
    class ViewHolder {
        @BindView(R.id.video_size)
        TextView videoSize;
        @BindView(R.id.video_duration)
        TextView videoDuration;
        @BindView(R.id.video_title)
        TextView videoTitle;
        @BindView(R.id.video_thumb)
        ImageView thumb;

        ViewHolder(View cellView) {
            ButterKnife.bind(this, cellView);
        }
    }
}
