/*
 * Turns a seek bar into a switch with three or four fixed stops. It registers itself as its own
 * change listener, keeps the latest progress from onProgressChanged, and on finger release snaps
 * the thumb to the nearest stop and reports that stop's index to a SeekLevelListener.
 * setSeekBarType picks the layout, THREE unless changed.
 */
package com.elvenex.brightlight.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SwitchSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    public enum SeekBarType {THREE, FOUR}

    private SeekBarType seekBarType = SeekBarType.THREE;

    public void setSeekBarType(SeekBarType seekBarType) {
        this.seekBarType = seekBarType;
    }

    public interface SeekLevelListener{
        void onSeekLevel(int level);
    }

    private SeekLevelListener levelListener;
    /**
     * Latest progress from onProgressChanged; onStopTrackingTouch reads it to choose a stop.
     */
    private int progress = 0;
    /**
     * Each constructor registers the bar as its own listener so the snapping callbacks run, and
     * starts the thumb at 0.
     */
    public SwitchSeekBar(Context context) {
        super(context);
        setOnSeekBarChangeListener(this);
        setProgress(0);
    }

    public SwitchSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
        setProgress(0);
    }

    public SwitchSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(this);
        setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    // Snaps the thumb to the nearest stop and reports its index
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // THREE splits at 30 and 70 into stops 0, 50, 100; FOUR splits at 20, 50 and 80 into 0,
        // 33, 66, 100. Example: release at 45 in FOUR gives 33 and level 1; release at 75 in THREE
        // gives 100 and level 2.
        switch (seekBarType) {
            case THREE:
                if (progress < 30) {
                    progress = 0;
                    // setProgress calls back into onProgressChanged when the value changes, which
                    // stores the same snapped value.
                    setProgress(0);
                    if (levelListener != null) levelListener.onSeekLevel(0);
                } else if (progress >= 70) {
                    progress = 100;
                    setProgress(100);
                    if (levelListener != null) levelListener.onSeekLevel(2);
                } else {
                    progress = 50;
                    setProgress(50);
                    if (levelListener != null) levelListener.onSeekLevel(1);
                }
                break;
            case FOUR:
                if (progress < 20) {
                    progress = 0;
                    setProgress(0);
                    if (levelListener != null) levelListener.onSeekLevel(0);
                } else if (progress >= 20 && progress < 50) {
                    progress = 33;
                    setProgress(33);
                    if (levelListener != null) levelListener.onSeekLevel(1);
                } else if (progress >= 50 && progress < 80) {
                    progress = 66;
                    setProgress(66);
                    if (levelListener != null) levelListener.onSeekLevel(2);
                } else {
                    progress = 100;
                    setProgress(100);
                    if (levelListener != null) levelListener.onSeekLevel(3);
                }
                break;
        }
    }

    /**
     * Only one listener is held; a later call replaces it, and null stops the reports since each
     * call site checks for it.
     */
    public void setSeekTouchListener(SeekLevelListener listener){
        this.levelListener = listener;
    }
}
