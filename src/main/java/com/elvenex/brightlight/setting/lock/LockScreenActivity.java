/*
 * Shows a full-screen lock screen over the keyguard with a clock, battery percentage, wallpaper
 * background and torch and SOS buttons, and closes it through the sliding door view or the call
 * and camera shortcuts. onCreate wires the views, registers a receiver for battery changes and a
 * torch-off broadcast, binds TorchService and gives PullDoorView the mainHandler. PullDoorView
 * posts MSG_FINISH, MSG_CALL or MSG_CAMERA to that handler once its exit animation ends. Button
 * backgrounds follow StrobeController's isRunning and isSosOn state, and are refreshed on resume,
 * on click, on the broadcast and through the public refreshButtonStates and refreshTorchButton.
 * onDestroy undoes the receiver, binding, handler and weak references set up in onCreate.
 */
package com.elvenex.brightlight.setting.lock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.TorchService;
import android.widget.TextClock;

import java.lang.ref.WeakReference;

import net.calteno.PageTracker;
import net.calteno.DialogUtil;
import net.calteno.DeviceActions;
import net.calteno.TorchPreferences;
import net.calteno.StrobeController;
import android.app.AlertDialog;
import net.calteno.TorchLog;

public class LockScreenActivity extends AppCompatActivity implements View.OnClickListener {
  /**
   * Wallpaper menu overlay holding the exit and select-wallpaper options; wallpaperSpinner opens
   * it, and back, a tap on the overlay itself, either option or onResume hides it.
   */
  private LinearLayout overlayLayout;
  private ImageView wallpaperSpinner;
  private TextView exitText;
  private TextView selectPaperText;

  /**
   * What codes read by mainHandler; PullDoorView sends one of them when its exit animation
   * finishes, one code per door direction.
   */
  public static int MSG_FINISH = 1;
  public static int MSG_CALL = 2;
  public static int MSG_CAMERA = 3;

  private TextView powerText;

  private StrobeController lightController;
  private LinearLayout lockMainLayout;
  private AnimationDrawable scrollAnimation;

  private ImageView torchButton = null;
  private ImageView sosButton = null;
  /**
   * Static weak references let the static refreshButtonStates reach this screen's buttons without
   * keeping a destroyed activity alive; onDestroy clears and nulls them.
   */
  private static WeakReference<ImageView> torchButtonRef;
  private static WeakReference<ImageView> sosButtonRef;
  private TorchService torchService;
  /**
   * True only when bindService succeeded, so onDestroy unbinds only a binding that exists.
   */
  private boolean torchBound;
  private final ServiceConnection torchConnection = new ServiceConnection() {
    @Override public void onServiceDisconnected(final ComponentName name) {
      torchService.release();
    }

    @Override public void onServiceConnected(final ComponentName name, final IBinder service) {
      // On connect the service is handed this activity so it can reach the lock screen; onDestroy
      // hands back null.
      torchService = ((TorchService.LocalBinder)service).getService();
      torchService.setLockScreen(LockScreenActivity.this);
    }
  };

  /**
   * Runs on the main thread; call and camera launch their target and then finish, while MSG_FINISH
   * only closes. Each check is a separate if, so only the branch matching what acts.
   */
  @SuppressLint("HandlerLeak") private Handler mainHandler = new Handler() {

    @Override public void handleMessage(Message msg) {
      if (MSG_FINISH == msg.what) {
        finish();
      }
      if (MSG_CALL == msg.what) {
        DeviceActions.openDialer(LockScreenActivity.this);
        finish();
      }
      if (MSG_CAMERA == msg.what) {
        DeviceActions.openStillCamera(LockScreenActivity.this);
        finish();
      }
    }
  };

  /**
   * Background drawables indexed by the "wallpaper" preference read in onResume; the stored index
   * must lie in 0 to 3.
   */
  int[] wallpapers = {
      R.drawable.wallpaper1, R.drawable.wallpaper2, R.drawable.wallpaper3, R.drawable.wallpaper4
  };

  BroadcastReceiver systemEventReceiver = new BroadcastReceiver() {
    @Override public void onReceive(final Context context, final Intent intent) {
      // The torch-off broadcast resets both buttons to the off background without asking
      // StrobeController.
      if (TextUtils.equals(intent.getAction(), "android.camera.action.TURN_OFF")) {
        torchButton.setBackgroundResource(R.drawable.wall_button_bg);
        sosButton.setBackgroundResource(R.drawable.wall_button_bg);
      } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        // Percentage from level and scale, e.g. level 45 of scale 50 gives 4500 / 50 = 90%; scale
        // defaults to 100 when absent, so the level is then taken as a percent.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int percentage = (level * 100) / scale;
        powerText.setText(percentage + "%");
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TorchLog.log("onCreate");
    configureSystemUi();

    setContentView(R.layout.activity_lock_screen);
    //在锁屏界面显示内容
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    // The handler is static in PullDoorView, so the most recently created lock screen receives the
    // exit messages until onDestroy clears it.
    PullDoorView.setMainHandler(mainHandler);

    findViewById(R.id.iv_wall_call).setOnClickListener(this);
    findViewById(R.id.iv_wall_camera).setOnClickListener(this);

    wallpaperSpinner = findViewById(R.id.wallpaper_spinner);
    overlayLayout = findViewById(R.id.ll_mian2_bg);
    exitText = findViewById(R.id.tv_wall_exit);
    selectPaperText = findViewById(R.id.tv_wall_setect_paper);

    exitText.setOnClickListener(this);
    selectPaperText.setOnClickListener(this);
    overlayLayout.setOnClickListener(this);
    wallpaperSpinner.setOnClickListener(this);

    // The scroll hint animation runs between onResume and onPause; the lockScroll image's drawable
    // must be an AnimationDrawable or this cast fails.
    scrollAnimation = (AnimationDrawable)((ImageView)findViewById(R.id.lockScroll)).getDrawable();

    torchButton = findViewById(R.id.btn_torch);
    sosButton = findViewById(R.id.btn_sos);
    torchButtonRef = new WeakReference<>(torchButton);
    sosButtonRef = new WeakReference<>(sosButton);
    // Applies the current StrobeController state as soon as the weak references exist.
    refreshButtonStates();
    sosButton.setOnClickListener(this);
    torchButton.setOnClickListener(this);

    final TextClock digitalClock = findViewById(R.id.digital_clock);
    // Formats are set only on API 17 and up: HH:mm from 18, kk:mm below, which shows 24 rather
    // than 00 at midnight. The 12- and 24-hour formats get the same pattern, so the device's clock
    // setting does not change the display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      digitalClock.getPaint().setAntiAlias(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        digitalClock.setFormat24Hour("HH:mm");
        digitalClock.setFormat12Hour("HH:mm");
      } else {
        digitalClock.setFormat24Hour("kk:mm");
        digitalClock.setFormat12Hour("kk:mm");
      }
      final TextClock weekClock = findViewById(R.id.week_clock);
      // Abbreviated weekday followed by month/day, regardless of the 12- or 24-hour setting.
      weekClock.setFormat24Hour("EE,MM/dd");
      weekClock.setFormat12Hour("EE,MM/dd");
    }
    powerText = findViewById(R.id.tv_power);
    lockMainLayout = findViewById(R.id.ll_lockmain);
    lightController = StrobeController.getInstance();

    final IntentFilter filter = new IntentFilter();
    filter.addAction("android.camera.action.TURN_OFF");
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    // ACTION_BATTERY_CHANGED is sticky, so its current value is delivered on registration and the
    // percentage fills in without waiting for the next change.
    registerReceiver(systemEventReceiver, filter);

    //桥接到torchService的通道
    torchBound = bindService(new Intent(this, TorchService.class), torchConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * The torch button follows isRunning() and the SOS button follows isSosOn(). Each reference is
   * checked for null and for a cleared referent first.
   */
  public static void refreshButtonStates() {
    if (torchButtonRef != null && torchButtonRef.get() != null) {
      if (StrobeController.isRunning()) {
        torchButtonRef.get().setBackgroundResource(R.drawable.wall_button_bg_on);
      } else {
        torchButtonRef.get().setBackgroundResource(R.drawable.wall_button_bg);
      }
    }
    if (sosButtonRef != null && sosButtonRef.get() != null) {
      if (StrobeController.isSosOn()) {
        sosButtonRef.get().setBackgroundResource(R.drawable.wall_button_bg_on);
      } else {
        sosButtonRef.get().setBackgroundResource(R.drawable.wall_button_bg);
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();

    PageTracker.onPageStart(this, "LockScreenActivity");

    //读取当前壁纸
    SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    // Read on every resume, so a wallpaper chosen while this screen was paused shows when it
    // returns; the default is 0 when nothing is stored.
    int indexWallPaper = sharedPreferences.getInt("wallpaper", 0);
    lockMainLayout.setBackgroundResource(wallpapers[indexWallPaper]);
    // An open wallpaper menu is closed whenever the screen comes back.
    if (overlayLayout.getVisibility() == View.VISIBLE) {
      overlayLayout.setVisibility(View.GONE);
    }

    //刷新手电筒状态
    if (StrobeController.isRunning()) {
      torchButton.setBackgroundResource(R.drawable.wall_button_bg_on);
    } else {
      torchButton.setBackgroundResource(R.drawable.wall_button_bg);
    }

    //刷新SOS模式状态
    if (StrobeController.isSosOn()) {
      // SOS on also lights the torch button, overriding the isRunning result just applied.
      torchButton.setBackgroundResource(R.drawable.wall_button_bg_on);
      sosButton.setBackgroundResource(R.drawable.wall_button_bg_on);
    } else {
      sosButton.setBackgroundResource(R.drawable.wall_button_bg);
    }

    if (scrollAnimation != null) {
      scrollAnimation.start();
    }
  }

  @Override protected void onPause() {
    super.onPause();

    PageTracker.onPageEnd(this, "LockScreenActivity");
    // Sets the close animation used as this activity leaves the foreground.
    overridePendingTransition(0, R.anim.close);
    if (scrollAnimation != null) {
      scrollAnimation.stop();
    }
  }

  /**
   * Messages still queued are dropped so that a pending finish or launch never runs after destroy.
   * The service is unbound whenever the bind succeeded, even if it has not connected yet; the lock
   * screen is handed back only if it connected, because torchService stays null until then.
   */
  @Override protected void onDestroy() {
    unregisterReceiver(systemEventReceiver);
    mainHandler.removeCallbacksAndMessages(null);
    if (torchBound) {
      unbindService(torchConnection);
    }
    if (torchService != null) {
      torchService.setLockScreen(null);
      torchService = null;
    }
    // Stops PullDoorView from holding this activity's handler after destroy.
    PullDoorView.setMainHandler(null);
    // Nulling the references makes refreshButtonStates, which checks them for null, do nothing
    // once this screen is gone.
    sosButtonRef.clear();
    sosButtonRef = null;
    torchButtonRef.clear();
    torchButtonRef = null;
    TorchLog.log("onDestroy");
    super.onDestroy();
  }

  /**
   * Hides the system bars and makes them transparent or translucent where supported.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT) private void configureSystemUi() {
    // From Lollipop on, the translucent status flag is cleared so that the transparent bar colors
    // take effect; KitKat only has the translucent flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      );
      final Window window = getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setNavigationBarColor(Color.TRANSPARENT);
      window.setStatusBarColor(Color.TRANSPARENT);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      final Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
          | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      window.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      );
    } else {
      getWindow().getDecorView().setSystemUiVisibility(8);
    }
  }

  /**
   * super is never called, so back only closes an open wallpaper menu and cannot leave the lock
   * screen.
   */
  @Override public void onBackPressed() {
    if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
      overlayLayout.setVisibility(View.GONE);
    }
  }

  @Override public void onClick(View v) {
    if (v == torchButton) {
      // toggle flips the torch; when it ends up off, both buttons show off, and when it ends up
      // on, the SOS button keeps its current look.
      lightController.toggle();
      if (StrobeController.isRunning()) {
        torchButton.setBackgroundResource(R.drawable.wall_button_bg_on);
      } else {
        torchButton.setBackgroundResource(R.drawable.wall_button_bg);
        sosButton.setBackgroundResource(R.drawable.wall_button_bg);
      }
    } else if (v == wallpaperSpinner) {
      overlayLayout.setVisibility(View.VISIBLE);
    } else if (v == exitText) {
      overlayLayout.setVisibility(View.GONE);

      //退出程序提示框
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // "Only this time" just closes the screen; "Always" also stores walllock false, which
      // SmartLockerActivity shows as its switch turned off, and then closes.
      builder.setTitle(R.string.exit).setMessage(R.string.wall_dialog_msg).setPositiveButton(R.string.only_this_time, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
          finish();
        }
      }).setNegativeButton(R.string.always, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          TorchPreferences.putBoolean(LockScreenActivity.this, "walllock", false);
          finish();
        }
      });
      final AlertDialog tipDialog = builder.create();
      tipDialog.show();
      DialogUtil.fitWidth(tipDialog);
      DialogUtil.applyTheme(tipDialog);
    } else if (v == selectPaperText) {
      overlayLayout.setVisibility(View.GONE);
      Intent intent = new Intent(this, WallpaperSelectActivity.class);
      intent.putExtra("lockscreen", true);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } else if (v == overlayLayout) {
      overlayLayout.setVisibility(View.GONE);
    } else if (v == sosButton) {
      // onTap switches SOS; when on, both buttons light; when off, the torch button falls back to
      // whether the torch is still running.
      lightController.onTap();
      if (StrobeController.isSosOn()) {
        sosButton.setBackgroundResource(R.drawable.wall_button_bg_on);
        torchButton.setBackgroundResource(R.drawable.wall_button_bg_on);
      } else {
        sosButton.setBackgroundResource(R.drawable.wall_button_bg);
        torchButton.setBackgroundResource(StrobeController.isRunning() ? R.drawable.wall_button_bg_on : R.drawable.wall_button_bg);
      }
    } else if (v.getId() == R.id.iv_wall_call) {
      // finish only schedules the close, so the dialer is still started from this activity right
      // after.
      finish();
      DeviceActions.openDialer(this);
    } else if (v.getId() == R.id.iv_wall_camera) {
      finish();
      DeviceActions.openStillCamera(this);
    }
  }

  /**
   * Public hook that mirrors isRunning: off shows both buttons off, on lights only the torch
   * button and leaves SOS as it is.
   */
  public void refreshTorchButton() {
    if (!StrobeController.isRunning()) {
      torchButton.setBackgroundResource(R.drawable.wall_button_bg);
      sosButton.setBackgroundResource(R.drawable.wall_button_bg);
    } else {
      torchButton.setBackgroundResource(R.drawable.wall_button_bg_on);
    }
  }

}
