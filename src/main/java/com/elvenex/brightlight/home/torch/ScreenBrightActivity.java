/*
 * Lets the user set this window's brightness with a seek bar. The bar is kept between 20 and 80,
 * and each position maps linearly onto a 0–255 value that is applied as a 0.2–1.0 window
 * brightness. On start, the bar is placed from the brightness BrightnessReader reports. Both the
 * jump button and the back key open TorchActivity with the extra "from_screen" set to true, then
 * finish this screen. Page start and end are reported to PageTracker in onResume and onPause.
 */
package com.elvenex.brightlight.home.torch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.BaseCompatActivity;

import net.calteno.BrightnessReader;
import net.calteno.PageTracker;
import net.calteno.TorchLog;

public class ScreenBrightActivity extends BaseCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private Handler handler;
    /**
     * Latest clamped seek bar value, written in onProgressChanged and read later by the posted
     * Runnable.
     */
    private int progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        ImageView jumpButton = findViewById(R.id.bt_jump);
        SeekBar seekBar = findViewById(R.id.seekBar);
        jumpButton.setOnClickListener(this);
        float currentBright = BrightnessReader.getScreenBrightness(this);
        // Map brightness 0-255 onto the seek bar range 20-80
        seekBar.setProgress((int) (20.0 + 60.0f * currentBright / 255.0));
        // The listener is attached only after the initial setProgress, so placing the bar does not
        // change the window brightness.
        seekBar.setOnSeekBarChangeListener(this);
        TorchLog.log("currentBright=" + currentBright);

        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.onPageStart(this, "ScreenBrightActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPageEnd(this, "ScreenBrightActivity");
    }


    /**
     * Divides by 255 and clamps the result to 0.2–1.0. For example, 51 gives 0.2 and 0 is raised
     * to 0.2, so seek bar positions 20 to 32 all end up at 0.2.
     */
    public void setScreenBrightness(float bright) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = bright / 255.0f;
        if (lp.screenBrightness > 1) {
            lp.screenBrightness = 1;
        } else if (lp.screenBrightness < 0.2) {
            lp.screenBrightness = 0.2f;
        }
        // The attributes object is a copy, so the change applies only once it is set back on the
        // window.
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, TorchActivity.class);
        intent.putExtra("from_screen", true);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.window_enter, R.anim.window_exit);
    }

    @Override
    public void onBackPressed() {
        // Does the same as the jump button, after the default back handling has run.
        super.onBackPressed();
        Intent intent = new Intent(this, TorchActivity.class);
        intent.putExtra("from_screen", true);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.window_enter, R.anim.window_exit);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Positions outside 20–80 are pushed back to the edge, and the clamped value is what gets
        // stored and applied.
        if (progress < 20) {
            progress = 20;
            seekBar.setProgress(20);
        } else if (progress > 80) {
            progress = 80;
            seekBar.setProgress(80);
        }

        this.progress = progress;
        // The Runnable reads the field when it runs, not the value at posting time. Position 80
        // maps to 255 and position 20 maps to 0.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Map seek bar range 20-80 back onto brightness 0-255
                setScreenBrightness((float) (4.25 * ScreenBrightActivity.this.progress - 85.0));
            }
        });
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only logs the final position. Brightness has already been applied on each progress
        // change.
        TorchLog.log("onStopTrackingTouch() called with: progress = [" + seekBar.getProgress() + "]");
    }
}
