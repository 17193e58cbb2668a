/*
 * Sizes a texture view to a set aspect ratio: setAspectRatio stores the ratio and requests layout,
 * and onMeasure keeps the offered width and derives the height.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that measures itself to the aspect ratio it is given.
 */
public class AutoFitTextureView extends TextureView {
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no ratio set or zero width, the offered sizes stand.
        if (mRatioWidth == 0 || mRatioHeight == 0 || width == 0) {
            setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
        } else {
            // Integer division truncates: ratio 4:3 at width 1080 gives 1080*3/4 = 810.
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        }
    }
}
