package com.selrodor.live.utils;

import android.widget.ImageView;

import com.selrodor.live.utils.photo.ResourceUtils;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Shows the remote image in the view; nothing when the view is missing.
     */
    public static void loadImage(ImageView imageView, String url) {
        if (imageView == null) return;
        ResourceUtils.loadDrawable(imageView.getContext(), url, drawable -> {
            if (drawable != null) imageView.post(() -> imageView.setImageDrawable(drawable));
            return kotlin.Unit.INSTANCE;
        });
    }
}
