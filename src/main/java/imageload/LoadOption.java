package imageload;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options the lists load their images with.
 */
public final class LoadOption {

    /**
     * A remote video's thumbnail: its first frame, cropped to the view and kept in the disk cache.
     */
    public static final RequestOptions REMOTE_THUMB = new RequestOptions()
            .frame(0)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
}
