/*
 * A full-screen layout that acts as a sliding door: a drag from a bottom corner slides its content
 * up, a drag to the right slides it sideways, and a release past a distance threshold animates it
 * off screen. onTouchEvent records the press, moves the content with scrollTo while dragging and
 * starts a Scroller animation on release. computeScroll steps that animation frame by frame; once
 * an exit animation ends, it posts MSG_FINISH, MSG_CALL or MSG_CAMERA to the static handler set by
 * LockScreenActivity and hides the view. A release short of the threshold springs back to the rest
 * position. A child ImageView fills the door and shows its picture.
 */
package com.elvenex.brightlight.setting.lock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.elvenex.BrightLight.R;

/**
 * 解锁拉门
 */
public class PullDoorView extends RelativeLayout {

  /**
   * Display size is read once in initView; the thresholds and the 100-pixel bottom corners are
   * measured against it.
   */
  private int screenWidth = 0;
  private int screenHeight = 0;
  private Context context;
  private int deltaY, currentY;
  private int deltaX, currentX;
  private Scroller scroller;
  private ImageView bgImage;
  private static Handler mainHandler = null;
  private int downY = 0;
  private int downX = 0;

  /**
   * Set by a release that passed the threshold; computeScroll acts on it only after the animation
   * has finished.
   */
  private boolean exitPending = false;

  /**
   * 解锁方向
   */
  private int doorSide;
  /**
   * Their constant initializers make these usable as case labels in computeScroll.
   */
  private final int doorFinish = 0;
  private final int doorCall = 1;
  private final int doorCamera = 2;

  public PullDoorView(Context context) {
    super(context);
    this.context = context;
    initView();
  }

  public PullDoorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initView();
  }

  private void initView() {
    BounceInterpolator interpolator = new BounceInterpolator();
    // BounceInterpolator makes every Scroller animation bounce at its end.
    scroller = new Scroller(context, interpolator);
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics outMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(outMetrics);
    screenHeight = outMetrics.heightPixels;
    screenWidth = outMetrics.widthPixels;

    setBackgroundColor(getResources().getColor(R.color.transparency));
    bgImage = new ImageView(context);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    bgImage.setLayoutParams(layoutParams);
    bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
    addView(bgImage);
  }

  public void setBgImage(int resId) {
    bgImage.setImageResource(resId);
  }

  public void setBgImage(Drawable drawable) {
    bgImage.setImageDrawable(drawable);
  }

  public void animateVertical(int startY, int dy, int duration) {
    // Animates scrollY from startY to startY + dy; invalidate leads to computeScroll, which drives
    // the frames. E.g. scrollY 850 with dy -850 returns the door to 0.
    scroller.startScroll(0, startY, 0, dy, duration);
    invalidate();
  }

  public void animateHorizontal(int startX, int dx, int duration) {
    scroller.startScroll(startX, 0, dx, 0, duration);
    invalidate();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downY = (int)event.getY();
        downX = (int)event.getX();
        System.err.println("ACTION_DOWN=" + downX + " , " + downY);
        // Returning true on the press keeps the following move and up events coming to this view.
        return true;
      case MotionEvent.ACTION_MOVE:
        currentY = (int)event.getY();
        currentX = (int)event.getX();
        System.err.println("ACTION_MOVE=" + currentX + " , " + currentY);
        // deltaY grows downward and deltaX grows leftward, so deltaX > deltaY picks the vertical
        // case for an upward drag. E.g. a press at (50,1850) moved to (60,1000) gives deltaY -850
        // and deltaX -10.
        deltaY = currentY - downY;
        deltaX = downX - currentX;
        if (deltaX > deltaY) {
          if (deltaY < 0) {
            // 从底部左右往中间轻扫
            if (downX >= 0 && downX <= 100 && downY >= screenHeight - 100 || screenWidth - 100 <= downX && downX <= screenWidth && downY >= screenHeight - 100) {
              scrollTo(0, -deltaY);
            }
          }
        } else {
          // A rightward drag gives a negative deltaX, and scrollTo with a negative x shifts the
          // content right.
          if (deltaX < 0) {
            scrollTo(deltaX, 0);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        System.err.println("ACTION_UP  ");
        currentY = (int)event.getY();
        deltaY = currentY - downY;
        currentX = (int)event.getX();
        deltaX = downX - currentX;
        if (deltaX > deltaY) {
          if (deltaY < 0) {
            // 从底部左右往中间轻扫
            if (Math.abs(deltaY) > screenHeight / 2.5) {
              animateVertical(getScrollY(), screenHeight, 300);
              // Only a swipe from a bottom corner, the one that slid the door, exits.
              if (downX >= 0 && downX <= 100 && downY >= screenHeight - 100) {
                exitPending = true;
                doorSide = doorCall;
              } else if (screenWidth - 100 <= downX && downX <= screenWidth && downY >= screenHeight - 100) {
                exitPending = true;
                doorSide = doorCamera;
              } else {
                // A later startScroll replaces the one just started, so a start outside both
                // bottom corners springs back to 0.
                animateVertical(getScrollY(), -getScrollY(), 1000);
              }
            } else {
              animateVertical(getScrollY(), -getScrollY(), 1000);
            }
          }
        } else {
          if (deltaX < 0) {
            // The same 40% rule applies to the width; passing it slides the door one screen width
            // to the right and marks a plain finish.
            if (Math.abs(deltaX) > screenWidth / 2.5) {
              animateHorizontal(getScrollX(), -screenWidth, 300);
              exitPending = true;
              doorSide = doorFinish;
            } else {
              animateHorizontal(getScrollX(), -getScrollX(), 1000);
            }
          }
        }
        break;
    }
    return super.onTouchEvent(event);

  }

  @Override public void computeScroll() {
    // 第一次执行startScroll()后会回调此方法, 注意第一次执行computeScrollOffset()会返回true;
    // 还没结束,咱们接着滑
    if (scroller.computeScrollOffset()) {
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
      Log.i("scroller",
          "getCurrX()= " + scroller.getCurrX() + "     getCurrY()=" + scroller.getCurrY() + "  getFinalY() =  " + scroller.getFinalY()
      );
      postInvalidate();
      // 滚动结束后才去 finish
    } else if (exitPending) {
      Log.e("System.err", "computeScroll: ");
      switch (doorSide) {
        case doorFinish:
          mainHandler.obtainMessage(LockScreenActivity.MSG_FINISH).sendToTarget();
          setVisibility(View.GONE);
          break;
        case doorCall:
          mainHandler.obtainMessage(LockScreenActivity.MSG_CALL).sendToTarget();
          setVisibility(View.GONE);
          break;
        case doorCamera:
          mainHandler.obtainMessage(LockScreenActivity.MSG_CAMERA).sendToTarget();
          setVisibility(View.GONE);
          break;
      }
    }
  }

  /**
   * Static, so every door view shares one handler; LockScreenActivity sets it in onCreate and sets
   * it to null in onDestroy.
   */
  public static void setMainHandler(Handler handler) {
    mainHandler = handler;
  }
}
