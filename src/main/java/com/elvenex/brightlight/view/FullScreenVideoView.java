/*
 * Measures the video view to the width and height of the default display from WindowManager,
 * ignoring the parent's measure specs, so the view takes the whole screen size whatever layout
 * holds it.
 */
package com.elvenex.brightlight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {

    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int deviceWidth = wm.getDefaultDisplay().getWidth();
        int deviceHeight = wm.getDefaultDisplay().getHeight();
        setMeasuredDimension(deviceWidth, deviceHeight);
    }
}
