/*
 * Shows a one-off firework animation over this screen, then closes the screen with RESULT_OK once
 * the animation reports it has finished. onCreate defers the first showFirework call to a Runnable
 * posted on the decor view, using the view with id ads_src as the anchor. Each call stops any
 * earlier Firework held in the field, builds a new one with a randomly chosen icon and the fixed
 * colour list, and starts it. onDestroy stops whatever Firework is still held.
 */
package com.elvenex.brightlight.home.torch;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.BaseCompatActivity;

import java.util.Random;

import net.calteno.Firework;

public class PresentActivity extends BaseCompatActivity {

    /**
     * Palette handed to every Firework through setColors.
     */
    private static int[] colors = new int[]{
            Color.rgb(255, 36, 206),
            Color.rgb(255, 180, 36),
            Color.rgb(36, 180, 255),
            Color.rgb(252, 59, 59),
            Color.rgb(30, 234, 30),
    };

    /**
     * One of these drawables is picked at random on each showFirework call.
     */
    private static int[] icons = new int[]{
            R.drawable.present_circle,
            R.drawable.present_triangle,
            R.drawable.present_star,
            R.drawable.present_square
    };

    private Firework firework;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_present);
        // Posting to the decor view runs the call on the main thread once the window is attached,
        // not inside onCreate itself.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                showFirework(findViewById(R.id.ads_src));
            }
        });
    }

    public void showFirework(View view) {
        // Only one Firework is kept in the field, so any earlier one is stopped before it is
        // replaced.
        if (firework != null)
            firework.stop();

        int iconId = icons[new Random().nextInt(icons.length)];
        firework = new Firework(this, 25, iconId, 3 * 1000L)
                .setEmitArea(0.0f, 0.0f, 0.05f, 0.1f)
                .setAngle(144.0f)
                .setSpeedRange(0.5f, 1.2f)
                .setColors(colors)
                .setFadeOut(200L, new AccelerateInterpolator())
                .setAcceleration(0.0002f, 90);
        // Close the screen once the animation has finished
        firework.setOnFinishListener(new Firework.OnFinishListener() {
            @Override
            public void onFinish() {
                // The caller gets RESULT_OK just before this screen closes itself.
                setResult(RESULT_OK);
                finish();
            }
        });

        firework.start(view, 80, 12, 2500);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the screen is left before the finish listener has fired.
        if (this.firework != null) {
            this.firework.stop();
        }
    }
}
