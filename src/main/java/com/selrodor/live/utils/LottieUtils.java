package com.selrodor.live.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;

public final class LottieUtils {
    private LottieUtils() {
    }

    /**
     * Tints every layer of the animation with the colour; nothing when the view is missing.
     */
    public static void setColor(LottieAnimationView view, int color) {
        if (view == null) return;
        view.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new LottieValueCallback<>(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)));
    }
}
