/*
 * Turns an image button into a rotary knob with five levels: a finger dragged around the center
 * rotates the view, and on release the rotation is snapped to one of five 72-degree sectors, which
 * picks the new level and its background drawable. onTouchEvent drives the flow: ACTION_DOWN
 * records the starting angle, ACTION_MOVE grows the rotation through addRotation and
 * applyRotation, and ACTION_UP calls updateLevel and then either resets the rotation and reports
 * to the ValueChangeListener (a swipe) or calls performClick (a short tap near the center).
 * rotateAngle, moved, touching and swipeDistance carry per-gesture state across events, while
 * level persists between gestures and decides how updateLevel reads the next turn.
 */
package com.elvenex.brightlight.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elvenex.BrightLight.R;

public class MyPowerImage extends AppCompatImageButton{
    /**
     * Degrees the view is rotated by during a drag; it grows on each ACTION_MOVE and applyRotation
     * hands it to setRotation. It is set back to 0 at the end of a swipe or a cancel.
     */
    private float rotateAngle = 0;

    /**
     * Angle of the touch-down point from angleOf; every move in the gesture measures its offset
     * from this value, which stays fixed until the next ACTION_DOWN.
     */
    private float startAngle;
    /**
     * rotateAngle after % 360; Java keeps the sign of the dividend, so it lies between -360 and
     * 360 exclusive, which is why updateLevel has both positive and negative sector ranges.
     */
    private float normalizedAngle;

    /**
     * Previous touch point, so each ACTION_MOVE adds only the step since the last event to
     * swipeDistance.
     */
    private float lastX, lastY;
    /**
     * Total finger path in pixels for the current gesture; reset when it ends (ACTION_UP or
     * ACTION_CANCEL).
     */
    private float swipeDistance;
    /**
     * Set by any ACTION_MOVE, even one inside the 80-pixel center zone; ACTION_UP treats the
     * gesture as a swipe only if this is set and swipeDistance is over 15.
     */
    private boolean moved;

    /**
     * Current knob level, 0 to 4; updateLevel switches on it, so the level a turn produces is
     * relative to this value rather than to an absolute angle.
     */
    private int level = 0;

    /**
     * Set on ACTION_DOWN; ACTION_UP does nothing unless it is set, so a release with no touch-down
     * in this view is ignored.
     */
    private boolean touching;
    /**
     * Receives the level when a swipe ends; a tap calls performClick instead and reports nothing
     * here.
     */
    public interface ValueChangeListener {
        void onValueChange(int level);
    }
    private ValueChangeListener valueListener;
    /**
     * Only one listener is held; a later call replaces the earlier one, and null turns reporting
     * off since the call site checks for it.
     */
    public void setOnValueChangeListener(ValueChangeListener listener) {
        this.valueListener = listener;
    }


    private ImageView light;
    public void setLight(ImageView light) {
        this.light = light;
    }

    public MyPowerImage(Context context) {
        super(context);
    }

    public MyPowerImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPowerImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x, y;
        // Distance of this event from the view center, computed for every action: a move within 80
        // pixels returns false without rotating, and a release counts as a tap only within 185
        // pixels.
        float touchedDis = distance(getWidth()/2, getHeight()/2, motionEvent.getX(), motionEvent.getY());
        // getAction() is compared unmasked, so multi-touch actions such as a second finger going
        // down or up match none of these cases and fall through to return true.
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                touching = true;
                x = motionEvent.getX();
                y = motionEvent.getY();
                lastX = x;
                lastY = y;
                // Only the start angle is kept; later moves compare against it rather than against
                // the previous move.
                startAngle = angleOf(x, y);
                Log.d("wutong", "onTouchEvent ACTION_DOWN: currentAngle=" + startAngle);
                break;
            case MotionEvent.ACTION_MOVE:
                moved = true;
                x = motionEvent.getX();
                y = motionEvent.getY();
                // Path length is added before the center check, so movement near the center still
                // counts toward the 15-pixel swipe threshold.
                swipeDistance = swipeDistance + distance(lastX, lastY, x, y);
                lastX = x;
                lastY = y;
                // Only touches away from the center rotate the knob
                if (touchedDis > 80) {
                    // Offset from the touch-down angle, not from the previous event, and
                    // addRotation adds it on every move. Example: touch-down at 0 degrees, moves
                    // at 10 then 20 degrees add 10 then 20, leaving rotateAngle at 30. Crossing
                    // the 0/360 seam makes the offset jump: start 350, now 10, gives -340.
                    float angleIncreased = angleOf(x, y) - startAngle;
                    Log.d("wutong", "onTouchEvent ACTION_MOVE: angleIncreased=" + angleIncreased);
                    addRotation(angleIncreased);
                    applyRotation();
                    Log.d("wutong", "onTouchEvent ACTION_MOVE: rotateAngle=" + rotateAngle);
                }else return false;
                break;
            case MotionEvent.ACTION_UP:
                // updateLevel runs before the swipe-or-tap decision, so the level and background
                // are recomputed on every release that followed a touch-down, taps included.
                if (touching) {
                    updateLevel();
                    // A swipe needs a move and more than 15 pixels of finger path. A release with
                    // moved set but a shorter path goes to the tap test and leaves moved set for
                    // the next gesture.
                    if (moved && swipeDistance > 15) {
                        // Overwrites the sector angle updateLevel just wrote; after a swipe the
                        // new level is shown by the background drawable while the view itself
                        // returns to no rotation.
                        rotateAngle = 0;
                        setRotation(0);
                        moved = false;
                        if (valueListener != null) valueListener.onValueChange(level);

                    }else if (swipeDistance <= 15 && touchedDis < 185){
                        // A tap needs a path of 15 pixels or less and a release within 185 pixels
                        // of center; a short release farther out does nothing beyond updateLevel.
                        performClick();
                    }
                    touching = false;
                    // The path length starts again from 0 for the next gesture.
                    swipeDistance = 0;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture changes no level: the knob turns back and the next touch
                // starts afresh.
                rotateAngle = 0;
                applyRotation();
                moved = false;
                touching = false;
                swipeDistance = 0;
                break;
        }
        return true;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        // Straight-line distance in pixels, used both for each swipe step and for the distance
        // from the center.
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Pushes rotateAngle to the view's rotation property; called after each rotating move and on
     * cancel.
     */
    public void applyRotation() {
        setRotation(rotateAngle);
    }

    // Angle in degrees of the point relative to the view's center
    private float angleOf(float x, float y) {
        double angle = 0;

        // Shift to center-relative coordinates; since screen y grows downward, angles increase
        // clockwise. Example: 10 right and 10 below center gives tan 1, atan 45 degrees; 10 right
        // and 10 above gives 360 - 45 = 315.
        x -= getWidth()/2;
        y -= getHeight()/2;

        // atan of |y/x| is 0 to 90 degrees, and the four branches put it in its quadrant, giving 0
        // up to just under 360.
        if (x != 0) {
            float tan = Math.abs(y/x);
            if (x > 0) {
                if (y >= 0) {
                    angle = Math.atan(tan);
                }else {
                    angle = 2 * Math.PI - Math.atan(tan);
                }

            }else {
                if (y >= 0) {
                    angle = Math.PI - Math.atan(tan);
                }else {
                    angle = Math.PI + Math.atan(tan);
                }
            }
        }else {
            // On the vertical axis y/x is undefined: straight below gives 90, while straight above
            // and the exact center give -90, the only negative result.
            if (y > 0) {
                angle = Math.PI/2;
            }else angle = -Math.PI/2;
        }
        // Radians to degrees, the unit rotateAngle and setRotation use.
        return (float)(angle * 180 / Math.PI);
    }

    private void addRotation(float angle) {
        this.rotateAngle += angle;
    }

    // Snaps the rotation to one of five 72-degree sectors and picks the matching level
    private void updateLevel() {
        // Example: rotateAngle 400 becomes 40 and -400 becomes -40, so one extra turn either way
        // reads like no extra turn.
        this.normalizedAngle = rotateAngle%360;
        // Each case maps sectors relative to the current level: k sectors clockwise (+72 each)
        // gives (level - k) mod 5, counterclockwise gives (level + k) mod 5. Example: at level 1,
        // normalizedAngle 150 is in [108, 180), k = 2, new level 4. Levels 0 to 3 use
        // poweron_level0 to poweron_level3, level 4 uses poweron_levelsos.
        switch (level) {
            case 0:
                // The middle sector spans 36 degrees either side of 0, so a turn under 36 degrees
                // keeps the level.
                if (normalizedAngle>=-36 && normalizedAngle<36) {
                    this.level = 0;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle>=36 && normalizedAngle<108) {
                    this.level = 4;
                    // rotateAngle gets the sector's center angle; onTouchEvent zeroes it again
                    // after a swipe.
                    rotateAngle = 72;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle>=108 && normalizedAngle<180) {
                    this.level = 3;
                    rotateAngle = 144;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle>=180 && normalizedAngle<252) {
                    this.level = 2;
                    rotateAngle = 216;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle>=252 && normalizedAngle<324) {
                    this.level = 1;
                    rotateAngle = 288;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle >=324){
                    this.level = 0;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle >=-324 && normalizedAngle<-252){
                    this.level = 4;
                    rotateAngle = -288;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle >=-252 && normalizedAngle<-180){
                    this.level = 3;
                    rotateAngle = -216;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle >=-180 && normalizedAngle<-108){
                    this.level = 2;
                    rotateAngle = -144;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle >=-108 && normalizedAngle<-36){
                    this.level = 1;
                    rotateAngle = -72;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle >=-324) {
                    this.level = 0;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level0);
                }
                break;
            // Same sector layout as level 0 with every result shifted up by one, wrapping 4 to 0.
            case 1:
                if (normalizedAngle>=-36 && normalizedAngle<36) {
                    this.level = 1;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle>=36 && normalizedAngle<108) {
                    this.level = 0;
                    rotateAngle = 72;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle>=108 && normalizedAngle<180) {
                    this.level = 4;
                    rotateAngle = 144;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle>=180 && normalizedAngle<252) {
                    this.level = 3;
                    rotateAngle = 216;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle>=252 && normalizedAngle<324) {
                    this.level = 2;
                    rotateAngle = 288;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle >=324){
                    this.level = 1;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle >=-324 && normalizedAngle<-252){
                    this.level = 0;
                    rotateAngle = -288;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle >=-252 && normalizedAngle<-180){
                    this.level = 4;
                    rotateAngle = -216;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle >=-180 && normalizedAngle<-108){
                    this.level = 3;
                    rotateAngle = -144;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle >=-108 && normalizedAngle<-36){
                    this.level = 2;
                    rotateAngle = -72;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle >=-324) {
                    this.level = 1;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level1);
                }
                break;
            // From level 2, one sector clockwise gives 1 and one counterclockwise gives 3.
            case 2:
                if (normalizedAngle>=-36 && normalizedAngle<36) {
                    this.level = 2;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle>=36 && normalizedAngle<108) {
                    this.level = 1;
                    rotateAngle = 72;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle>=108 && normalizedAngle<180) {
                    this.level = 0;
                    rotateAngle = 144;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle>=180 && normalizedAngle<252) {
                    this.level = 4;
                    rotateAngle = 216;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle>=252 && normalizedAngle<324) {
                    this.level = 3;
                    rotateAngle = 288;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle >=324){
                    this.level = 2;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle >=-324 && normalizedAngle<-252){
                    this.level = 1;
                    rotateAngle = -288;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle >=-252 && normalizedAngle<-180){
                    this.level = 0;
                    rotateAngle = -216;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle >=-180 && normalizedAngle<-108){
                    this.level = 4;
                    rotateAngle = -144;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle >=-108 && normalizedAngle<-36){
                    this.level = 3;
                    rotateAngle = -72;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle >=-324) {
                    this.level = 2;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level2);
                }
                break;
            // From level 3, one sector clockwise gives 2 and one counterclockwise gives 4.
            case 3:
                if (normalizedAngle>=-36 && normalizedAngle<36) {
                    this.level = 3;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle>=36 && normalizedAngle<108) {
                    this.level = 2;
                    rotateAngle = 72;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle>=108 && normalizedAngle<180) {
                    this.level = 1;
                    rotateAngle = 144;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle>=180 && normalizedAngle<252) {
                    this.level = 0;
                    rotateAngle = 216;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle>=252 && normalizedAngle<324) {
                    this.level = 4;
                    rotateAngle = 288;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle >=324){
                    this.level = 3;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle >=-324 && normalizedAngle<-252){
                    this.level = 2;
                    rotateAngle = -288;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle >=-252 && normalizedAngle<-180){
                    this.level = 1;
                    rotateAngle = -216;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle >=-180 && normalizedAngle<-108){
                    this.level = 0;
                    rotateAngle = -144;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle >=-108 && normalizedAngle<-36){
                    this.level = 4;
                    rotateAngle = -72;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle >=-324) {
                    this.level = 3;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_level3);
                }
                break;
            // From level 4, one sector clockwise gives 3 and one counterclockwise wraps to 0.
            case 4:
                if (normalizedAngle>=-36 && normalizedAngle<36) {
                    this.level = 4;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle>=36 && normalizedAngle<108) {
                    this.level = 3;
                    rotateAngle = 72;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle>=108 && normalizedAngle<180) {
                    this.level = 2;
                    rotateAngle = 144;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle>=180 && normalizedAngle<252) {
                    this.level = 1;
                    rotateAngle = 216;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle>=252 && normalizedAngle<324) {
                    this.level = 0;
                    rotateAngle = 288;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle >=324){
                    this.level = 4;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }else if (normalizedAngle >=-324 && normalizedAngle<-252){
                    this.level = 3;
                    rotateAngle = -288;
                    setBackgroundResource(R.drawable.poweron_level3);
                }else if (normalizedAngle >=-252 && normalizedAngle<-180){
                    this.level = 2;
                    rotateAngle = -216;
                    setBackgroundResource(R.drawable.poweron_level2);
                }else if (normalizedAngle >=-180 && normalizedAngle<-108){
                    this.level = 1;
                    rotateAngle = -144;
                    setBackgroundResource(R.drawable.poweron_level1);
                }else if (normalizedAngle >=-108 && normalizedAngle<-36){
                    this.level = 0;
                    rotateAngle = -72;
                    setBackgroundResource(R.drawable.poweron_level0);
                }else if (normalizedAngle >=-324) {
                    this.level = 4;
                    rotateAngle = 0;
                    setBackgroundResource(R.drawable.poweron_levelsos);
                }
                break;
        }

    }
}
