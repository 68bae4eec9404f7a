/*
 * Checks what ButtonBarLayout draws over its children. A bar is measured and laid out at exactly
 * 400 by 40 pixels, then drawn onto a Canvas whose drawLine only records each line's end points
 * and paint colour. Exactly two lines are expected: first the divider before the second visible
 * button, then the full-width top line, both in the dialog divider colour.
 */
package com.quaviro.internal.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import com.elvenex.BrightLight.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialog button bar's lines. */
@RunWith(RobolectricTestRunner.class)
public class ButtonBarLayoutTest {

    @Test
    public void drawsTheTopLineAndADividerBeforeEachVisibleButtonButTheFirst() {
        Context context = RuntimeEnvironment.getApplication();
        ButtonBarLayout bar = new ButtonBarLayout(context, Robolectric.buildAttributeSet().build());
        bar.addView(button(context, View.VISIBLE), new LinearLayout.LayoutParams(100, 40));
        bar.addView(new Space(context), new LinearLayout.LayoutParams(30, 40));
        // A GONE child takes no width, so the second visible button starts at 100 + 30 = 130. The
        // INVISIBLE one after it keeps its 60 pixels but must get no divider.
        bar.addView(button(context, View.GONE), new LinearLayout.LayoutParams(70, 40));
        bar.addView(button(context, View.VISIBLE), new LinearLayout.LayoutParams(80, 40));
        bar.addView(button(context, View.INVISIBLE), new LinearLayout.LayoutParams(60, 40));
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 40);

        final List<float[]> lines = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        // Only drawLine is overridden, so anything else the bar draws goes to the plain Canvas
        // unchecked.
        bar.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[]{startX, startY, stopX, stopY});
                colors.add(paint.getColor());
            }
        });

        // The divider is inset by this padding at both ends, so on a 40-pixel bar it runs from
        // padding to 40 - padding.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.bingo_dialog_material_divider_padding);
        assertEquals(2, lines.size());
        // At the visible button's own left edge, past the Space before it.
        assertLine(new float[]{130, padding, 130, 40 - padding}, lines.get(0));
        assertLine(new float[]{0, 0, 400, 0}, lines.get(1));
        int divider = context.getColor(R.color.bingo_dialog_material_divider);
        assertEquals(divider, (int) colors.get(0));
        assertEquals(divider, (int) colors.get(1));
    }

    private static Button button(Context context, int visibility) {
        Button button = new Button(context);
        button.setVisibility(visibility);
        return button;
    }

    /**
     * Compares the four coordinates in order, with a 0.01 tolerance since they are floats.
     */
    private static void assertLine(float[] expected, float[] actual) {
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], actual[i], 0.01f);
        }
    }
}
