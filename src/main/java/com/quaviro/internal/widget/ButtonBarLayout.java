package com.quaviro.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import com.elvenex.BrightLight.R;

/**
 * A layout for the dialog's button bar that draws dividers between the visible
 * buttons and a line along its top edge.
 */
public class ButtonBarLayout extends LinearLayout {

    private Context mContext;

    /**
     * A divider used for divide button in horizontal bar layout.
     */
    private final Paint mDividerPaint;

    /**
     * The padding of divider.
     */
    private int mDividerPadding;

    public ButtonBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize divider paint, with a default divider color.
        mDividerPaint = new Paint();

        // Context.getColor(int) exists only from API 23 (M), so older versions read the color
        // through Resources.
        mDividerPaint.setColor((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? getContext().getColor(R.color.bingo_dialog_material_divider) : getContext().getResources().getColor(R.color.bingo_dialog_material_divider));
        mDividerPadding = getContext().getResources().getDimensionPixelSize(R.dimen.bingo_dialog_material_divider_padding);
        mDividerPaint.setStrokeWidth(1);
        // Make sure we get called to draw divider.
        setWillNotDraw(false);
        mContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean isRTL = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);

        // Draw a divider before every visible button except the first one.
        final int count = getChildCount();
        // The first visible button gets no divider.
        boolean first = true;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Space children and hidden buttons never get a divider.
            if (child instanceof Space) {
                continue;
            }
            if ((child.getVisibility() == GONE) || (child.getVisibility() == INVISIBLE)) {
                continue;
            }
            if (first) {
                first = false;
                continue;
            }
            // A vertical divider inset by mDividerPadding at the top and bottom, drawn at the
            // current child's leading edge: its left, or its right in RTL.
            int offset = isRTL ? child.getRight() : child.getLeft();
            canvas.drawLine(offset, 0 + mDividerPadding, offset, getMeasuredHeight() - mDividerPadding,  mDividerPaint);
        }

        // The top line spans the full width whatever the button count, even with no visible
        // buttons.
        canvas.drawLine(0, 0, getMeasuredWidth(), 0, mDividerPaint);
    }

    private int pendingIndex = -1;
    private final int baseValue = 1;

    public static int dpToPx(Context ctx, float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5, which becomes 5px.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
