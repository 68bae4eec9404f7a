/*
 * Bound, sticky service that runs the flashlight's background features. On creation it reads the
 * saved settings, listens for call state changes, turns on shake detection if the setting is on,
 * and registers receivers for battery and screen-off broadcasts. A ringing call starts a timed
 * strobe through StrobeController, and idle or off-hook ends it and puts the torch back as it was.
 * A shake toggles the torch and refreshes any torch activity and registered lock screen. The
 * battery level, flicker timer, flickering flag and wake lock are fields these callbacks share.
 */
package com.elvenex.brightlight;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvenex.brightlight.setting.lock.LockScreenActivity;

import net.calteno.TorchPreferences;
import net.calteno.Stream;
import net.calteno.StrobeController;
import net.calteno.TorchLog;
import net.calteno.ValueConsumer;

/**
 * 后台管理类
 */
public class TorchService extends Service {

    private ShakeDetector shakeDetector;
    private StrobeController torchController;

    /**
     * Shake sensitivity from "Shake_progress". ShakeDetector turns it into a force cutoff of
     * threshold * 0.5 + 25, so the default 50 gives a cutoff of 50.
     */
    private int shakeThreshold = 50;
    /**
     * Last battery percentage from BatteryReceiver. It starts at 100 so a flicker is allowed
     * before the first battery broadcast arrives.
     */
    private int batteryLevel = 100;
    private CountDownTimer flickerTimer;
    /**
     * Whether the torch was running when ringing began, so stopFlicker can toggle it back on
     * afterwards.
     */
    private boolean torchWasOn;
    private TelephonyManager telephonyManager;
    private BatteryReceiver batteryReceiver;
    private PowerManager.WakeLock wakeLock;
    /**
     * True from startFlicker until stopFlicker. It guards stopFlicker, so an idle or off-hook
     * state with no earlier flicker leaves the torch alone.
     */
    private boolean flickering = false;
    /**
     * Set by the lock screen so shake toggles can refresh its torch button. It stays null until
     * set.
     */
    private LockScreenActivity lockScreen;

    public void setLockScreen(LockScreenActivity lockScreen) {
        this.lockScreen = lockScreen;
    }


    /**
     * Handles both battery changes and screen-off, because both actions are added to its filter in
     * onCreate.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                //获取当前电量
                if (intent.getExtras() != null) {
                    // Integer percentage, for example level 37 on scale 50 gives 3700 / 50 = 74.
                    int level = intent.getExtras().getInt("level");
                    //电量的总刻度
                    int scale = intent.getExtras().getInt("scale");
                    // 把它转成百分比
                    batteryLevel = ((level * 100) / scale) ;
                }
            } else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Null makes setShakeEnabled re-read "isShakeOpen", so each screen-off applies the
                // saved shake setting again.
                setShakeEnabled(null);
            }
        }
    }

    public class LocalBinder extends Binder {
        public TorchService getService() {
            return TorchService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder whose getService hands back this service instance
        // directly.
        return new LocalBinder();
    }

    public void release() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TorchLog.e("onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed. The start intent
        // is not read.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TorchLog.e("onCreate");

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        torchController = StrobeController.getInstance();

        // Needs telephonyManager, which is why it is fetched above first.
        registerPhoneListener();

        boolean isShakeOpen = TorchPreferences.getBoolean(this, "isShakeOpen", false);
        shakeThreshold = TorchPreferences.getInt(this, "Shake_progress", 50);

        // Shake detection follows the saved switch from the start, holding the wake lock when it
        // is on.
        setShakeEnabled(isShakeOpen);


        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, filter);
        // Screen-off reaches two receivers: BatteryReceiver re-applies shake detection and
        // screenOffReceiver may open the lock screen.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    private void registerPhoneListener() {
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            TorchLog.e("onCallStateChanged: state=" + state + ";incomingNumber=" + incomingNumber);

            // These settings are read on every call state change, so edits apply from the next
            // call. The battery_ctrl default of -10 lets any battery level pass; flicker_mode
            // defaults to the settings screen's Normal, 500 ms.
            final int flickerTime = TorchPreferences.getInt(TorchService.this, "flicker_time", 5);
            final long flickerMode = TorchPreferences.getLong(TorchService.this, "flicker_mode", 500L);
            final int batteryCtrl = TorchPreferences.getInt(TorchService.this, "battery_ctrl", -10);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    torchWasOn = StrobeController.isRunning();
                    // Stream.just emits the state once. The consumer ignores it and starts the
                    // flicker with the three settings read above.
                    Stream.just(state)
                            .subscribe(new ValueConsumer<Integer>() {
                                @Override
                                public void accept(Integer value) {
                                    TorchLog.e("call thread=" + Thread.currentThread().getName());
                                    startFlicker(flickerTime, flickerMode, batteryCtrl);
                                }
                            });

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle and off-hook both end any running flicker through the same stopFlicker
                    // path.
                    stopFlicker();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stopFlicker();
                    break;

                default:
                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    // Opens the lock screen when the screen turns off and the wall lock is enabled.
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                TorchLog.e("action=" + intent.getAction());
                // "walllock" is read on every screen-off, so changing it takes effect at once.
                // NEW_TASK is set because the activity is started from a service context.
                if (TorchPreferences.getBoolean(context, "walllock", false) && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Intent lockIntent = new Intent(context, LockScreenActivity.class);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(lockIntent);
                }
            }
        }
    };

    /**
     * Acts only after startFlicker has run. It stops the strobe, toggles the torch back on if it
     * was on when ringing began, and cancels the timer so its onFinish cannot fire later.
     */
    private void stopFlicker() {
        if (flickering) {
            flickering = false;
            torchController.stopFromActivity();
            if (torchWasOn) {
                torchController.toggle();
            }
            if (flickerTimer != null) {
                TorchLog.e("mCountDownTimer != null");
                flickerTimer.cancel();
                flickerTimer = null;
            }
        }
    }

    /**
     * Does nothing unless "isFlickerOpen" is set and the battery is at least batteryCtrl. For
     * example, batteryCtrl 20 with level 15 skips the flicker. An earlier timer is cancelled
     * first, so only one onFinish is ever pending.
     */
    private void startFlicker(int flickerTime, long flickerMode, int batteryCtrl) {
        if (TorchPreferences.getBoolean(this, "isFlickerOpen", false) && batteryLevel >= batteryCtrl) {
            flickering = true;
            if (flickerTimer != null) {
                flickerTimer.cancel();
                flickerTimer = null;
            }
            // Runs flickerTime seconds, so the default 5 gives 5000 ms. onTick is empty, so the 1
            // ms interval does no work and only onFinish stops the strobe. flickering stays true
            // after it fires, so a later idle state still restores the torch.
            flickerTimer = new CountDownTimer(flickerTime * 1000, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    torchController.stopFromActivity();
                }
            };
            TorchLog.e("preFrequently start");
            // The strobe starts before the countdown, so the timer measures from the start of the
            // blinking.
            torchController.startPreBlink(flickerMode);
            flickerTimer.start();
        }
    }


    /**
     * Null means use the saved "isShakeOpen". Enabling takes a partial wake lock to keep the CPU
     * running, creates the detector if needed, registers it with the sensor and installs a fresh
     * listener. Disabling releases the wake lock, unregisters the detector and drops it, so a
     * later enable builds a new one.
     */
    public void setShakeEnabled(Boolean setOpen) {
        if (setOpen == null) {
            setOpen = TorchPreferences.getBoolean(this, "isShakeOpen", false);
        }
        if (setOpen) {
            acquireWakeLock();
            if (shakeDetector == null) {
                shakeDetector = new ShakeDetector(this);
            }
            shakeDetector.start();
            shakeDetector.setListener(new ShakeListener() {
                @Override
                public void onShake() {
                    TorchLog.e("onShake");
                    // The controller is fetched again from its singleton on each shake rather than
                    // reused from onCreate.
                    torchController = StrobeController.getInstance();
                    vibrate();
                    torchController.toggle();
                    // After the toggle, the torch activity and the lock screen are refreshed when
                    // they exist so their buttons match the torch.
                    if (torchController.getActivity() != null) {
                        torchController.getActivity().syncTorchState();
                    }
                    if (lockScreen != null) {
                        lockScreen.refreshTorchButton();
                    }
                }
            });
        } else {
            releaseWakeLock();
            if (shakeDetector != null) {
                shakeDetector.stop();
                shakeDetector = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        TorchLog.e("onDestroy");
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(screenOffReceiver);
        if (telephonyManager != null) {
            // LISTEN_NONE removes the call-state listener that onCreate registered.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Stops the shake sensor as well as releasing the wake lock.
        setShakeEnabled(false);
        super.onDestroy();
    }

    public void acquireWakeLock() {
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Any held lock is released first, so a second enable does not leave an older lock held.
        // The Long.MAX_VALUE timeout keeps the new one until releaseWakeLock.
        releaseWakeLock();
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
            wakeLock.acquire(Long.MAX_VALUE);
        }
    }

    public void releaseWakeLock() {
        // The field is cleared only when the lock was still held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void vibrate() {
        final Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A 100 ms pulse confirms the shake was detected.
            vibrator.vibrate(100);
        }
    }

    interface ShakeListener {
        void onShake();
    }

    /**
     * Listens to the accelerometer at game rate and keeps at most one sample per 150 ms. It
     * reports a shake when the sum of the absolute axis values passes the cutoff, at most once
     * every 800 ms.
     */
    public class ShakeDetector implements SensorEventListener {

        private ShakeListener listener;
        private long lastShakeTime;
        private long lastSampleTime;
        private SensorManager sensorManager;
        private Sensor accelerometer;

        private Context context;

        ShakeDetector(Context context) {
            this.context = context;
        }

        public void start() {
            // The sensor manager is fetched on each start. stop sets it back to null, which makes
            // a second stop do nothing.
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                if (accelerometer != null) {
                    // With no accelerometer nothing is registered, and no shake is ever reported.
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }

        void stop() {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }
        }

        void setListener(ShakeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            long now = System.currentTimeMillis();
            // 每隔 150ms 传感器执行一次
            long diffSample = now - lastSampleTime;
            if (diffSample >= 150) {
                lastSampleTime = now;
            } else {
                return;
            }

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // For example, threshold 50 gives 50 * 0.5 + 25 = 50, 100 gives 75 and 0 gives 25, so
            // a higher setting needs a harder shake.
            int modulusThreshold = (int) (shakeThreshold * 0.5 + 25);

            // The sum includes gravity, about 9.8 at rest. For example, x 20, y -15 and z 20 give
            // 55, which passes a cutoff of 50.
            float force = Math.abs(x) + Math.abs(y) + Math.abs(z);
            if (force > modulusThreshold) {
                long nowShakeTime = System.currentTimeMillis();
                // A shake within 800 ms of the last reported one is dropped, so one motion toggles
                // the torch only once.
                if ((nowShakeTime - lastShakeTime) >= 800) {
                    lastShakeTime = nowShakeTime;
                    listener.onShake();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

}
