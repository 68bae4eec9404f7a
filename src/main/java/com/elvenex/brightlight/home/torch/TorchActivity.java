/*
 * Builds the home screen around the StrobeController singleton and a bound TorchService. Knob taps
 * and level changes go to the controller. After each one, refreshState redraws the light image
 * from the controller's static running flag, and onResume redraws it as well in case the torch
 * changed while the screen was hidden. The shake setting is stored in preferences under
 * "isShakeOpen" and is sent to the service only once the binding has delivered it. The other
 * labels open their settings screens, and onDestroy unbinds and releases the controller.
 */
package com.elvenex.brightlight.home.torch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.BaseCompatActivity;
import com.elvenex.brightlight.TorchService;
import com.elvenex.brightlight.setting.callshine.CallShineSettingActivity;
import com.elvenex.brightlight.setting.callshow.InCallShowActivity;
import com.elvenex.brightlight.setting.lock.SmartLockerActivity;
import com.elvenex.brightlight.setting.notification.NotificationSettingActivity;
import com.elvenex.brightlight.view.MyPowerImage;

import net.calteno.PageTracker;
import net.calteno.SkinStyles;
import net.calteno.StrobeController;
import net.calteno.TorchPreferences;

/**
 * The home screen: the torch knob, the shake switch and the entries to the other screens. It
 * starts and binds TorchService, which runs call flicker, shake and the lock screen.
 */
public class TorchActivity extends BaseCompatActivity implements View.OnClickListener {

    /**
     * Singleton that receives every knob input; the on/off look is read back from the static
     * StrobeController.isRunning rather than from this field.
     */
    private StrobeController strobeController;
    private ImageView lightView;
    private ImageView shakeSwitch;
    /**
     * In-memory copy of the stored "isShakeOpen" preference, flipped on each tap of the shake
     * switch.
     */
    private boolean shakeOpen;
    /**
     * Null until onServiceConnected fires and null again after the service disconnects, so every
     * use must check it first.
     */
    private TorchService torchService;

    private final ServiceConnection torchConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to TorchService.LocalBinder to reach the service object directly,
            // which works only while the service runs in this process.
            torchService = ((TorchService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            torchService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torch);
        strobeController = StrobeController.getInstance();
        strobeController.setActivity(this);

        lightView = findViewById(R.id.iv_light);
        MyPowerImage knob = findViewById(R.id.iv_knob);
        knob.setLight(lightView);
        knob.setOnClickListener(this);
        // The knob reports levels 0 to 4: steady, three blink speeds and the SOS pattern.
        knob.setOnValueChangeListener(new MyPowerImage.ValueChangeListener() {
            @Override
            public void onValueChange(int level) {
                // Sets the controller mode for the new level, then redraws the light from whatever
                // state the controller reports afterwards.
                strobeController.setMode(level);
                refreshState();
            }
        });

        shakeSwitch = findViewById(R.id.iv_shake_switch);
        shakeSwitch.setOnClickListener(this);
        // Defaults to off when the preference was never written.
        shakeOpen = TorchPreferences.getBoolean(this, "isShakeOpen", false);
        showShakeSwitch();

        findViewById(R.id.tv_screen_light).setOnClickListener(this);
        findViewById(R.id.tv_call_flicker).setOnClickListener(this);
        findViewById(R.id.tv_call_show).setOnClickListener(this);
        findViewById(R.id.tv_lock_screen).setOnClickListener(this);
        findViewById(R.id.tv_notification_flash).setOnClickListener(this);
        findViewById(R.id.tv_gift).setOnClickListener(this);

        // Started first so the service does not depend on this activity's binding, then bound with
        // BIND_AUTO_CREATE to get torchService; the connection arrives asynchronously, after
        // onCreate has returned.
        Intent serviceIntent = new Intent(this, TorchService.class);
        startService(serviceIntent);
        bindService(serviceIntent, torchConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each visible stretch of the screen is reported once
        // under the same page name.
        PageTracker.onPageStart(this, "TorchActivity");
        refreshState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPageEnd(this, "TorchActivity");
    }

    @Override
    protected void onDestroy() {
        // Must match the bind in onCreate, or the system reports a leaked service connection when
        // the activity goes away; unbinding alone does not stop a service that startService has
        // started.
        unbindService(torchConnection);
        strobeController.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_knob:
                // A plain tap calls toggle, then the image shows whatever state the controller
                // reports after it.
                strobeController.toggle();
                refreshState();
                break;
            case R.id.iv_shake_switch:
                // The new value is saved before the service is told, so if the binding is not up
                // yet the choice still persists and only the live update is skipped.
                shakeOpen = !shakeOpen;
                TorchPreferences.putBoolean(this, "isShakeOpen", shakeOpen);
                showShakeSwitch();
                if (torchService != null) {
                    torchService.setShakeEnabled(shakeOpen);
                }
                break;
            case R.id.tv_screen_light:
                startActivity(new Intent(this, ScreenBrightActivity.class));
                break;
            case R.id.tv_call_flicker:
                startActivity(new Intent(this, CallShineSettingActivity.class));
                break;
            case R.id.tv_call_show:
                // The "call_show_from_home" extra marks this launch as coming from the home
                // screen.
                startActivity(new Intent(this, InCallShowActivity.class).putExtra("call_show_from_home", true));
                break;
            case R.id.tv_lock_screen:
                startActivity(new Intent(this, SmartLockerActivity.class));
                break;
            case R.id.tv_notification_flash:
                startActivity(new Intent(this, NotificationSettingActivity.class));
                break;
            case R.id.tv_gift:
                startActivityForResult(new Intent(this, PresentActivity.class), 1);
                break;
        }
    }

    private void showShakeSwitch() {
        // The on state uses the current skin's switch icon, the off state a fixed drawable.
        shakeSwitch.setImageResource(shakeOpen ? SkinStyles.getSwitchIcon() : R.drawable.switch_icon_off);
    }

    /** Stops the torch through the controller and shows it off. */
    public void turnOffTorch() {
        strobeController.reset();
        refreshState();
    }

    /** Shows the torch state after a shake changed it. */
    public void syncTorchState() {
        refreshState();
    }

    /** Shows whether the controller is running the torch. */
    public void refreshState() {
        // Reads the controller's static flag, so the image matches the real state whatever last
        // changed it.
        lightView.setImageResource(StrobeController.isRunning() ? R.drawable.light_on : R.drawable.light_off);
    }
}
