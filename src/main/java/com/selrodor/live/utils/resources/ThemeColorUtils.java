package com.selrodor.live.utils.resources;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;

public final class ThemeColorUtils {
    private ThemeColorUtils() {
    }

    /**
     * The data's theme colour (#RRGGBB or #AARRGGBB), else the app's cue_theme_color.
     */
    public static int getThemeColor(Context context, CUEData data) {
        String color = data != null ? data.getThemeColor() : null;
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException ignored) {
                // not a colour: the resource's
            }
        }
        return ContextCompat.getColor(context, R.color.cue_theme_color);
    }
}
