/*
 * Settings screen for the lock screen: a switch stored as the "walllock" preference, a link to the
 * system lock settings and a link to wallpaper selection. lockEnabled mirrors that preference; it
 * is reloaded on each resume and written on every change, so an opt-out made on the lock screen
 * shows up here. While the preference is off, opening the screen offers a dialog whose button
 * turns it on.
 */
package com.elvenex.brightlight.setting.lock;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.BaseCompatActivity;

import net.calteno.PageTracker;
import com.quaviro.internal.widget.ButtonBarLayout;
import net.calteno.TorchPreferences;
import net.calteno.SkinStyles;
import android.app.AlertDialog;

public class SmartLockerActivity extends BaseCompatActivity implements View.OnClickListener {
    /**
     * Held so showLockDialog can skip a second dialog and onDestroy can dismiss a visible one.
     */
    private AlertDialog lockDialog = null;
    private ImageView lockButton;
    private boolean lockEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_locker);
        LinearLayout systemLock = findViewById(R.id.ll_system_lock);
        LinearLayout wallpaper = findViewById(R.id.ll_change_wallpaper);
        lockButton = findViewById(R.id.iv_lock_button);
        lockButton.setOnClickListener(this);
        systemLock.setOnClickListener(this);
        wallpaper.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        // Posted to the decor view, so the check and the dialog run once the window's views are
        // attached rather than inside onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!TorchPreferences.getBoolean(SmartLockerActivity.this, "walllock",false)) {
                    showLockDialog();
                }
            }
        });
    }

    private void showLockDialog() {
        // A new dialog is built only when none is showing; the inflated layout supplies the
        // message and the turnOn button.
        if (lockDialog == null || !lockDialog.isShowing()) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.setting_turn_led_dialog, null);
            ((TextView)dialogView.findViewById(R.id.msg)).setText(R.string.lock_dialog_msg);
            dialogView.findViewById(R.id.turnOn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning on dismisses the dialog, shows the on icon and stores true; closing
                    // the dialog any other way leaves the setting off.
                    lockDialog.dismiss();
                    lockEnabled = true;
                    lockButton.setImageResource(SkinStyles.getSwitchIcon());
                    TorchPreferences.putBoolean(SmartLockerActivity.this, "walllock", lockEnabled);
                }
            });
            lockDialog = new AlertDialog.Builder(this).setView(dialogView).show();
            // The dialog's window exists once show has run; it gets a filled background and a 280
            // dp width converted to pixels.
            if (lockDialog.getWindow() != null) {
                lockDialog.getWindow().setBackgroundDrawableResource(R.drawable.bingo_dialog_background_material_fill);
                lockDialog.getWindow().setLayout(ButtonBarLayout.dpToPx(this, 280.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        PageTracker.onPageStart(this, "SmartLockerActivity");

        // Reloaded on each resume because the lock screen's "Always" choice can store false while
        // this screen is in the background.
        lockEnabled = TorchPreferences.getBoolean(this, "walllock", false);
        if (lockEnabled) {
            lockButton.setImageResource(SkinStyles.getSwitchIcon());
        } else {
            lockButton.setImageResource(R.drawable.switch_icon_off);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        PageTracker.onPageEnd(this, "SmartLockerActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lockDialog != null && lockDialog.isShowing()) {
            lockDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_lock_button:
                // Flips and stores the setting; the on icon comes from SkinStyles, while the off
                // icon is fixed.
                lockEnabled = !lockEnabled;
                if (lockEnabled) {
                    lockButton.setImageResource(SkinStyles.getSwitchIcon());
                    TorchPreferences.putBoolean(this, "walllock", lockEnabled);
                } else {
                    lockButton.setImageResource(R.drawable.switch_icon_off);
                    TorchPreferences.putBoolean(this, "walllock", lockEnabled);
                }
                break;
            case R.id.ll_system_lock:
                // If the device-specific screen cannot be started, the generic security settings
                // are tried instead, and a failure there is only logged.
                try {
                    openSystemLockSettings(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
                        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.window_fade_in, R.anim.window_fade_out);
                        startActivity(intent, options.toBundle());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case R.id.ll_change_wallpaper:
                startActivity(new Intent(this, WallpaperSelectActivity.class));
                break;
        }
    }

    /**
     * Picks a settings component from lowercased Build.BRAND and Build.MODEL substrings: two
     * device-specific unlock screens, or ChooseLockGeneric by default. Each one is started for a
     * result with request code 0 and a fade animation. Exceptions from the start call reach the
     * caller, which falls back to the security settings.
     */
    public void openSystemLockSettings(Activity activity) {

        String model = Build.MODEL;
        String brand = Build.BRAND;
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.window_fade_in, R.anim.window_fade_out);
        if ((brand != null && brand.toLowerCase().contains("xiaomi")) || (model.toLowerCase().contains("mi 4"))) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.MiuiSecurityChooseUnlock"));
            activity.startActivityForResult(intent, 0, options.toBundle());
        } else if ((brand != null && brand.toLowerCase().contains("lge"))) {
            Intent intent = new Intent("/");
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.lockscreen.ChooseLockGeneric"));
            activity.startActivityForResult(intent, 0, options.toBundle());
        } else {
            Intent intent = new Intent("/");
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric"));
            activity.startActivityForResult(intent, 0, options.toBundle());
        }
    }
}
