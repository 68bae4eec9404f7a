package com.elvenex.brightlight.home.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The gift firework. */
@RunWith(RobolectricTestRunner.class)
public class PresentActivityTest {

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The particles the firework's overlay draws now: centre x, y and alpha of each. */
    private static List<float[]> particles(View overlay) {
        final List<float[]> drawn = new ArrayList<>();
        overlay.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(new float[]{left + bitmap.getWidth() / 2f, top + bitmap.getHeight() / 2f, paint.getAlpha()});
            }
        });
        return drawn;
    }

    @Test
    public void fireworkFliesFromTheGiftAndTheScreenFinishesWithOk() {
        PresentActivity activity = Robolectric.buildActivity(PresentActivity.class).setup().get();
        advance(0);
        assertEquals(2, content(activity).getChildCount());
        View overlay = content(activity).getChildAt(1);

        // From the gift in the upper part, even the fastest particle is still in sight after 250 ms.
        advance(250);
        for (float[] p : particles(overlay)) {
            assertTrue(p[0] >= 0 && p[0] <= overlay.getWidth() && p[1] >= 0 && p[1] <= overlay.getHeight());
        }
        advance(750);
        List<float[]> early = particles(overlay);
        // 12 a second, one at the start: 12 or 13 by the last frame before the second is up.
        assertTrue(early.size() == 12 || early.size() == 13);
        advance(500);
        List<float[]> later = particles(overlay);
        // The first particle moved along 144 degrees clockwise from the right: left and down.
        assertTrue(later.get(0)[0] < early.get(0)[0]);
        assertTrue(later.get(0)[1] > early.get(0)[1]);

        advance(1000);
        // At most 25 at once: none has died yet.
        assertEquals(25, particles(overlay).size());
        advance(400);
        // The first particle is in its last 200 ms and fading; the newest is not.
        List<float[]> fading = particles(overlay);
        assertTrue(fading.get(0)[2] < 255);
        assertEquals(255, fading.get(fading.size() - 1)[2], 0);
        assertFalse(activity.isFinishing());

        advance(2500);
        assertEquals(1, content(activity).getChildCount());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void leavingEarlyStopsIt() {
        ActivityController<PresentActivity> controller = Robolectric.buildActivity(PresentActivity.class).setup();
        PresentActivity activity = controller.get();
        advance(500);
        controller.pause().stop().destroy();
        assertEquals(1, content(activity).getChildCount());
        advance(7000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
