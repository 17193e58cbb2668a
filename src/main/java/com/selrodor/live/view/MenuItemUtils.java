/*
 * Enlarges a menu item's title by covering the whole text with one absolute-size span in pixels.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.MenuItem;

public final class MenuItemUtils {
    private MenuItemUtils() {
    }

    /**
     * Sets the item's title in a larger text: the given number of sp above the default 14sp.
     */
    public static void styleMenuItem(Context context, MenuItem item, int extraSizeSp) {
        CharSequence title = item.getTitle();
        if (title == null) return;
        // Scales 14 plus the extra sp by the display's font scaling and rounds, so extra 4 at a
        // factor of 2 gives 36 pixels.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14 + extraSizeSp,
                context.getResources().getDisplayMetrics()));
        // toString drops any earlier spans on the title.
        SpannableString styled = new SpannableString(title.toString());
        styled.setSpan(new AbsoluteSizeSpan(size), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(styled);
    }
}
