/*
 * A VideoView that takes all the space its parent offers rather than a size that matches the
 * video; the three constructors only pass their arguments through to VideoView.
 */
package com.lantelix.android.lib.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 一個總是填滿父容器給定空間的VideoView版本
 */
public class HardwareVideoView extends VideoView {

    public HardwareVideoView(Context context) {
        super(context);
    }

    public HardwareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HardwareVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a preferred size of 0, getDefaultSize returns the spec size for EXACTLY and AT_MOST
        // specs, so the video's aspect ratio plays no part in the measured size.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

}
