/*
 * Settings screen for the call flicker feature, with an on/off switch and three rows that each
 * open a dialog holding a stepped SwitchSeekBar for flicker time, flicker speed and battery
 * control. Each dialog reloads its saved level, moves the bar there and runs its own listener
 * once, so the fields hold that level's value and label. Dragging changes only those fields, and
 * the dialog's confirm text writes them to TorchPreferences and updates the row label. The speed
 * dialog also previews each speed on the StrobeController through a CountDownTimer, then puts the
 * strobe back as it was when the dialog opened. When the switch is saved as off, a popup offering
 * to turn it on is shown after creation.
 */
package com.elvenex.brightlight.setting.callshine;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.BaseCompatActivity;
import com.elvenex.brightlight.view.SwitchSeekBar;

import com.quaviro.internal.widget.ButtonBarLayout;
import net.calteno.PageTracker;
import android.app.AlertDialog;
import net.calteno.TorchPreferences;
import net.calteno.StrobeController;
import net.calteno.SkinStyles;

public class CallShineSettingActivity extends BaseCompatActivity implements View.OnClickListener {
    private String modeText;
    private boolean flickerOpen = false;
    /**
     * Stored and bar level of the time dialog, one of 0, 50 or 100 for positions 0 to 2. Between a
     * drag and the confirm it holds a choice that has not been saved yet.
     */
    private int timeLevel;
    /**
     * Same 0, 50 and 100 scale for the speed dialog; the default of 50 matches the 500 ms default
     * of flickerDuration.
     */
    private int modeLevel;
    private AlertDialog permissionDialog;
    private TextView timeTextView;
    private TextView modeTextView;
    private TextView ledTitleView;
    private String timeText;
    private String batteryValueText;
    private TextView batteryTextView;
    /**
     * The three dialog fields are read inside their own confirm handlers, so each must be assigned
     * before its confirm text can be tapped.
     */
    private AlertDialog modeDialog;
    private AlertDialog timeDialog;
    private AlertDialog batteryDialog;
    private ImageView flickerSwitch;
    private CountDownTimer countDownTimer;
    private StrobeController flickerController;
    /**
     * Flicker period in milliseconds: 800, 500 or 300 for the slow, normal and fast positions. It
     * also sets the preview length in restartFlickerTimer.
     */
    private long flickerDuration = 500;
    /**
     * Seconds for the chosen time position (5, 30 or 60), saved under "flicker_time" on confirm.
     * It is set only by the time dialog's listener.
     */
    private int flickerTimeSeconds;
    /**
     * Whether the strobe was running when the speed dialog opened. Both the preview timer's finish
     * and the confirm read it to start the strobe again after stopping it.
     */
    private boolean strobeWasRunning;
    /**
     * Stored and bar level of the four-position battery dialog: 0, 33, 66 or 100.
     */
    private int batteryLevel;
    /**
     * Value saved under "battery_ctrl" for the chosen position: -10, 10, 20 or 30.
     */
    private int batteryValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledsetting);
        flickerController = StrobeController.getInstance();
        this.timeTextView = findViewById(R.id.tv_ftime);
        this.modeTextView = findViewById(R.id.tv_fmode);
        this.batteryTextView = findViewById(R.id.tv_bctrl);
        this.ledTitleView = findViewById(R.id.tv_ledtitle);
        // Each saved level is mapped back to the label its dialog set when it was confirmed, so
        // the rows show the saved choice on entry.
        timeLevel = TorchPreferences.getInt(this, "FLICKER_TIME_level", 0);
        switch (this.timeLevel) {
            case 0:
                timeText = getString(R.string.time);
                break;
            case 50:
                timeText = getString(R.string.milldle_time);
                break;
            case 100:
                timeText = getString(R.string.never_time);
                break;
        }
        modeLevel = TorchPreferences.getInt(this, "FLICKER_MODE_LEVEL", 50);
        switch (modeLevel) {
            case 0:
                modeText = getString(R.string.mode);
                break;
            case 50:
                modeText = getString(R.string.normal_mode);
                break;
            case 100:
                modeText = getString(R.string.fast_mode);
                break;
        }
        this.batteryLevel = TorchPreferences.getInt(this, "BATTERY_CTRL_LEVEL", 0);
        switch (this.batteryLevel) {
            case 0:
                batteryValueText = getString(R.string.ctrl);
                break;
            case 33:
                batteryValueText = getString(R.string.ctrl_1);
                break;
            case 66:
                batteryValueText = getString(R.string.ctrl_2);
                break;
            case 100:
                batteryValueText = getString(R.string.ctrl_3);
                break;
        }
        timeTextView.setText(timeText);
        modeTextView.setText(modeText);
        batteryTextView.setText(batteryValueText);
        LinearLayout linearLayoutTime = findViewById(R.id.flicker_time);
        LinearLayout linearLayoutMode = findViewById(R.id.flicker_mode);
        LinearLayout linearLayoutBattery = findViewById(R.id.battery_ctrl);
        flickerSwitch = findViewById(R.id.bt_close);
        ImageView backButton = findViewById(R.id.bt_back);
        linearLayoutTime.setOnClickListener(this);
        linearLayoutMode.setOnClickListener(this);
        linearLayoutBattery.setOnClickListener(this);
        flickerSwitch.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The speed is reloaded with 500 ms as the fallback. The speed dialog overwrites it from
        // the saved level when it opens.
        flickerDuration = TorchPreferences.getLong(this, "flicker_mode", flickerDuration);
        flickerOpen = TorchPreferences.getBoolean(this, "isFlickerOpen", false);
        // The switch icon follows the saved state; the skin supplies the "on" icon and a fixed
        // drawable is used for "off".
        if (flickerOpen) {
            flickerSwitch.setBackgroundResource(SkinStyles.getSwitchIcon());
        } else {
            flickerSwitch.setBackgroundResource(R.drawable.switch_icon_off);
            // Queued on the view's message queue, so the popup opens after onCreate has finished
            // rather than while the window is still being built.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    showPermissionPopup();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.onPageStart(this, "CallShineSettingActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPageEnd(this, "CallShineSettingActivity");
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id, for the switch, back button and the three setting
        // rows that were registered in onCreate.
        switch (v.getId()) {
            case R.id.bt_close:
                // The new state is saved at once, so it survives a restart.
                flickerOpen = !flickerOpen;
                if (flickerOpen) {
                    flickerSwitch.setBackgroundResource(SkinStyles.getSwitchIcon());
                    TorchPreferences.putBoolean(this, "isFlickerOpen", true);
                    return;
                }
                flickerSwitch.setBackgroundResource(R.drawable.switch_icon_off);
                TorchPreferences.putBoolean(this, "isFlickerOpen", false);
                return;
            case R.id.bt_back:
                finish();
                return;
            case R.id.flicker_time:
                // A new dialog and bar are built on every tap, so state carries from one open to
                // the next only through the fields and preferences.
                AlertDialog.Builder dialogTimeBuilder = new AlertDialog.Builder(this);
                View viewTimeDialog = LayoutInflater.from(this).inflate(R.layout.activity_dialog_ftime, null);
                TextView dialogTextView = viewTimeDialog.findViewById(R.id.tv_dialog);
                SkinStyles.applyTextStyle(this, dialogTextView);
                dialogTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saves the values of the level the bar shows: the saved one, fed to
                        // onSeekLevel when the dialog opened, or the last drag. Nothing is stored
                        // until this confirm tap, so closing the dialog keeps the old setting.
                        TorchPreferences.putInt(CallShineSettingActivity.this, "flicker_time", flickerTimeSeconds);
                        TorchPreferences.putInt(CallShineSettingActivity.this, "FLICKER_TIME_level", timeLevel);
                        timeTextView.setText(timeText);
                        timeDialog.dismiss();
                    }
                });
                SwitchSeekBar timeSeekBar = viewTimeDialog.findViewById(R.id.ssb);
                SkinStyles.applySeekBarStyle(this, timeSeekBar);
                // Reloads on each open so the bar, and the values that OK stores, start at the
                // saved position and not at an unconfirmed one.
                timeLevel = TorchPreferences.getInt(this, "FLICKER_TIME_level", 0);
                // setProgress takes the 0 to 100 level, while the listener below receives a
                // position index.
                timeSeekBar.setProgress(timeLevel);
                SwitchSeekBar.SeekLevelListener timeListener = new SwitchSeekBar.SeekLevelListener() {
                    @Override
                    public void onSeekLevel(int level) {
                        switch (level) {
                            case 0:
                                flickerTimeSeconds = 5;
                                timeText = getString(R.string.time);
                                timeLevel = 0;
                                return;
                            case 1:
                                flickerTimeSeconds = 30;
                                timeText = getString(R.string.milldle_time);
                                timeLevel = 50;
                                return;
                            case 2:
                                flickerTimeSeconds = 60;
                                timeText = getString(R.string.never_time);
                                timeLevel = 100;
                                return;
                        }
                    }
                };
                timeSeekBar.setSeekTouchListener(timeListener);
                // The level is turned into a position for the listener, so the fields match the
                // bar even if the user confirms without dragging; for example level 50 gives
                // position 1, which is 30 seconds.
                timeListener.onSeekLevel(timeLevel / 50);
                dialogTimeBuilder.setView(viewTimeDialog);
                this.timeDialog = dialogTimeBuilder.create();
                this.timeDialog.show();
                return;
            case R.id.flicker_mode:
                // Captured before any preview starts, because the previews stop the strobe.
                this.strobeWasRunning = StrobeController.isRunning();
                View viewModeDialog = LayoutInflater.from(this).inflate(R.layout.activity_dialog_fmode, null);
                TextView dialogModeTextView = viewModeDialog.findViewById(R.id.tv_mode_dialog);
                SkinStyles.applyTextStyle(this, dialogModeTextView);
                dialogModeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saving writes both the period and the bar level, so the next open and
                        // onCreate show the same choice.
                        TorchPreferences.putLong(CallShineSettingActivity.this, "flicker_mode", flickerDuration);
                        TorchPreferences.putInt(CallShineSettingActivity.this, "FLICKER_MODE_LEVEL", modeLevel);
                        modeTextView.setText(modeText);
                        // Cancels the pending preview so its onFinish cannot stop the strobe again
                        // after this handler has restored it.
                        countDownTimer.cancel();
                        // Stops the preview blink, then starts the strobe again only if it was
                        // running when the dialog opened.
                        flickerController.stopFromActivity();
                        if (strobeWasRunning) {
                            CallShineSettingActivity.this.flickerController.toggle();
                        }
                        modeDialog.dismiss();
                    }
                });
                SwitchSeekBar modeSeekBar = viewModeDialog.findViewById(R.id.ssb);
                SkinStyles.applySeekBarStyle(this, modeSeekBar);
                // Reloads the saved level on every open, because a dialog closed without
                // confirming leaves the fields holding unsaved choices; onSeekLevel below sets the
                // fields from it.
                modeLevel = TorchPreferences.getInt(this, "FLICKER_MODE_LEVEL", 50);
                // The bar is positioned from the 0 to 100 level, and the listener further down
                // maps the position to a period.
                modeSeekBar.setProgress(modeLevel);
                SwitchSeekBar.SeekLevelListener modeListener = new SwitchSeekBar.SeekLevelListener() {
                    @Override
                    public void onSeekLevel(int level) {
                        switch (level) {
                            case 0:
                                flickerDuration = 800;
                                modeText = getString(R.string.mode);
                                modeLevel = 0;
                                // Each drag restarts the preview, so the speed can be seen
                                // straight away; the earlier preview timer is cancelled inside
                                // restartFlickerTimer.
                                restartFlickerTimer();
                                return;
                            case 1:
                                flickerDuration = 500;
                                modeText = getString(R.string.normal_mode);
                                modeLevel = 50;
                                restartFlickerTimer();
                                return;
                            case 2:
                                flickerDuration = 300;
                                modeText = getString(R.string.fast_mode);
                                restartFlickerTimer();
                                modeLevel = 100;
                                return;
                        }
                    }
                };
                modeSeekBar.setSeekTouchListener(modeListener);
                // Unlike the other two dialogs, this one is shown before the listener runs, so the
                // first preview starts while the dialog is already open.
                AlertDialog.Builder dialogModeBuilder = new AlertDialog.Builder(this);
                dialogModeBuilder.setView(viewModeDialog);
                modeDialog = dialogModeBuilder.create();
                modeDialog.show();
                // Sets the fields from the stored level and starts the preview at its speed, which
                // makes sure countDownTimer is not null before the confirm handler cancels it.
                modeListener.onSeekLevel(modeLevel / 50);
                return;
            // The battery dialog follows the time dialog's pattern, but with a four-position bar.
            case R.id.battery_ctrl:
                AlertDialog.Builder dialogBatBuilder = new AlertDialog.Builder(this);
                View viewBatDialog = LayoutInflater.from(this).inflate(R.layout.activity_dialog_bctrl, null);
                TextView dialogCtrlTextView = viewBatDialog.findViewById(R.id.tv_ctrl_dialog);
                SkinStyles.applyTextStyle(this, dialogCtrlTextView);
                dialogCtrlTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Like the other dialogs, this saves the level the bar shows, only on
                        // confirm. A dismissed dialog leaves the preferences as they were.
                        TorchPreferences.putInt(CallShineSettingActivity.this, "battery_ctrl", batteryValue);
                        TorchPreferences.putInt(CallShineSettingActivity.this, "BATTERY_CTRL_LEVEL", batteryLevel);
                        batteryTextView.setText(batteryValueText);
                        batteryDialog.dismiss();
                    }
                });
                SwitchSeekBar batterySeekBar = viewBatDialog.findViewById(R.id.ssb);
                SkinStyles.applySeekBarStyle(this, batterySeekBar);
                // This switches the bar to four positions, which the listener below numbers 0 to
                // 3.
                batterySeekBar.setSeekBarType(SwitchSeekBar.SeekBarType.FOUR);
                // Reloaded on each open, so that a dismissed, unconfirmed drag does not carry over
                // to the next open.
                this.batteryLevel = TorchPreferences.getInt(this, "BATTERY_CTRL_LEVEL", 0);
                batterySeekBar.setProgress(this.batteryLevel);
                SwitchSeekBar.SeekLevelListener batteryListener = new SwitchSeekBar.SeekLevelListener() {
                    @Override
                    public void onSeekLevel(int seekLevel) {
                        switch (seekLevel) {
                            case 0:
                                // Position 0 saves -10 and the other positions save 10, 20 and 30.
                                batteryValue = -10;
                                batteryValueText = getString(R.string.ctrl);
                                batteryLevel = 0;
                                return;
                            case 1:
                                batteryValue = 10;
                                batteryValueText = getString(R.string.ctrl_1);
                                batteryLevel = 33;
                                return;
                            case 2:
                                batteryValue = 20;
                                batteryValueText = getString(R.string.ctrl_2);
                                batteryLevel = 66;
                                return;
                            case 3:
                                batteryValue = 30;
                                batteryValueText = getString(R.string.ctrl_3);
                                batteryLevel = 100;
                                return;
                        }
                    }
                };
                batterySeekBar.setSeekTouchListener(batteryListener);
                // The saved level, 0, 33, 66 or 100, gives position 0 to 3.
                batteryListener.onSeekLevel(batteryLevel / 33);
                dialogBatBuilder.setView(viewBatDialog);
                batteryDialog = dialogBatBuilder.create();
                batteryDialog.show();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed makes Android report a leaked
        // window, so the popup is dismissed here.
        if (this.permissionDialog != null && this.permissionDialog.isShowing()) {
            this.permissionDialog.dismiss();
        }
    }

    // Previews the selected flicker speed for a short while, then stops it and restores the earlier running state.
    private void restartFlickerTimer() {
        // The previous preview is cancelled before a new one starts, so one earlier timer's
        // onFinish cannot end the new preview early.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The preview runs for five flicker periods; for example 300 ms gives 1500 ms. The 1 ms
        // tick interval does not matter, because onTick does nothing.
        countDownTimer = new CountDownTimer(flickerDuration * 5, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Ends the preview blink, then puts the strobe back into its state from when the
                // dialog opened.
                CallShineSettingActivity.this.flickerController.stopFromActivity();
                if (strobeWasRunning) {
                    CallShineSettingActivity.this.flickerController.toggle();
                }
            }
        };
        // The preview blink starts first and then the timer that ends it.
        flickerController.startPreBlink(flickerDuration);
        countDownTimer.start();
    }

    private void showPermissionPopup() {
        // The guard stops a second popup from opening over one that is already showing.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.popwindow_notifi_flicke, null);
            View openButton = view.findViewById(R.id.tv_popwindow_open_permission);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning the feature on from the popup does the same as tapping the switch
                    // on: it sets the icon, the field and the saved flag.
                    flickerSwitch.setBackgroundResource(SkinStyles.getSwitchIcon());
                    flickerOpen = true;
                    TorchPreferences.putBoolean(CallShineSettingActivity.this, "isFlickerOpen", true);
                    permissionDialog.dismiss();
                }
            });
            // The dialog is shown first, then styled; the width is set to 280 dp and the height
            // wraps the content.
            permissionDialog = new AlertDialog.Builder(this).setView(view).show();
            if (permissionDialog.getWindow() != null) {
                permissionDialog.getWindow().setBackgroundDrawableResource(R.drawable.bingo_dialog_background_material_fill);
                permissionDialog.getWindow().setLayout(ButtonBarLayout.dpToPx(this, 280.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

}
