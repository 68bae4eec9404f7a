package net.calteno;

import android.os.Handler;

import com.elvenex.brightlight.home.torch.TorchActivity;

/**
 * 控制手电筒闪烁控制器
 *
 **/
public class StrobeController {
    /**
     * True while a blink, pulse or pattern mode is active. It is static, so every caller of
     * getInstance sees the same value.
     */
    private static boolean running = false;
    /** 是否处于时序（SOS）闪烁模式 */
    private static boolean sosOn = false;
    /** 单例实例 */
    private static StrobeController instance = new StrobeController();

    /** 关联的 TorchActivity，用于UI联动 */
    private TorchActivity activity;

    /** 最近一次点击的系统时间，用于防抖 */
    private long lastTapTime;
    /** 上次点击到现在经过的毫秒数 */
    private long elapsed;
    /**
     * This holds the time of the current tap. It is a field only so that onTap and toggle can
     * share it.
     */
    private long now;
    /** 时序闪烁是否由 onTap 直接开启，关闭时直接全部重置 */
    private boolean stopOnNext = false;
    /** strobePattern 数组的当前下标 */
    private int patternIndex = -1;
    /** 当前闪光频率（毫秒），-1 表示常亮 */
    private long intervalMs = -1;

    /**
     * This is the wait between pre-blink flips. startPreBlink replaces it with its argument.
     */
    private long preDelayMs = 800L; // 预闪间隔（毫秒）

    // 时序闪烁每一步的持续时长（毫秒）
    private int[] strobePattern = {300,200,300,200,300,600,
            900,300,900,300,900,600,
            300,200,300,200,300,1700};

    // Handler 和 循环任务
    private Handler handler;
    private Runnable strobeTask;
    private Runnable pulseTask;
    private TorchSwitch torchHelper;
    private Runnable preTask; // 预闪任务
    public void setActivity(TorchActivity activity) {
        this.activity = activity;
    }

    /** 获取当前关联的 Activity（可能为 null） */
    public TorchActivity getActivity() {
        return activity;
    }

    /** 获取 StrobeController 的唯一实例 */
    public static StrobeController getInstance() {
        return instance;
    }

    // 构造函数
    private StrobeController() {
        // Each step flips the torch and then waits the pattern entry for the new index. The index
        // starts at -1, so the first wait is strobePattern[0] (300 ms). The modulo wraps the
        // pattern, so after the last step (1700 ms) the next wait is 300 ms again. The pattern
        // starts from off, so its first flip turns the torch on even when it was lit before.
        strobeTask = new Runnable() {
            @Override
            public void run() {
                if (patternIndex < 0) torchHelper.setTorch(false);
                patternIndex++; //走一位
                boolean enable = torchHelper.isTorchOn();
                torchHelper.setTorch(!enable);
                handler.postDelayed(this, strobePattern[patternIndex % strobePattern.length]);
            }
        };

        pulseTask = new Runnable() {
            @Override
            public void run() {
                // An interval of zero or less means steady light. The torch is turned on once and
                // nothing is rescheduled. Any other value flips the torch every intervalMs, e.g.
                // 800 ms on, then 800 ms off.
                if(intervalMs <=0 ) {
                    torchHelper.setTorch(true);
                } else {
                    boolean enable = torchHelper.isTorchOn();
                    torchHelper.setTorch(!enable);
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
        // 预闪任务
        preTask = new Runnable() {
            @Override
            public void run() {
                // This flips the torch every preDelayMs until the handler's callbacks are cleared.
                boolean enable = torchHelper.isTorchOn();
                TorchLog.log("mPreRunnable run enable="+enable);
                torchHelper.setTorch(!enable);
                handler.postDelayed(this, preDelayMs);
            }
        };
        // The Handler binds to the looper of the thread that builds the singleton, which is the
        // thread that first loads this class. All three tasks run on that looper.
        handler = new Handler();
        torchHelper = TorchSwitch.getInstance();
    }


    /** 恢复到初始状态（关闭灯，清闪烁） */
    public void reset() {
        // 清楚所有Handler任务
        handler.removeCallbacksAndMessages(null);
        // Callbacks are cleared before this, so no queued flip can turn the torch back on.
        torchHelper.setTorch(false);
        running = false;
        sosOn = false;
        stopOnNext = false;
        patternIndex = -1;
    }

    /** 通过 Activity 关闭手电筒，没有 Activity 时直接重置 */
    public void stopFromActivity() {
        if(activity != null) {
            activity.turnOffTorch();
        } else {
            reset();
        }
    }
    /** 是否处于时序闪烁模式 */
    public static boolean isSosOn() {
        return sosOn;
    }



    /* ---- SOS pattern flag ---- */

    public static void setSosOn(boolean sosOn) {
        StrobeController.sosOn = sosOn;
    }

    /** 重置状态并解除与 Activity 的关联 */
    public void release() {
        reset();
        intervalMs = -1;
        activity =null;
    }

    /**
     * 切换时序闪烁，未运行时直接开启
     * */

    public void onTap() {
        // 1.获取当前时间
        now = System.currentTimeMillis();

        // Taps within 300 ms of the last accepted tap are ignored. A rejected tap does not move
        // lastTapTime. lastTapTime starts at 0, so the first tap always passes.
        elapsed = now - lastTapTime;

        // 2.防抖300ms
        if(elapsed < 300)
            return;

        // 3.防抖有效，更新lastTapTime
        lastTapTime = now;

        // 4.已在运行时切换时序闪烁
        if(running) {
            // Each accepted tap switches between the pattern and the mode set earlier.
            sosOn = !sosOn;
            if(sosOn) {
                handler.removeCallbacksAndMessages(null);
                // The pattern starts from off, so its first flip turns the torch on.
                torchHelper.setTorch(false);
                handler.post(strobeTask);
            } else {
                // stopOnNext means onTap started the pattern from idle. Leaving the pattern then
                // stops everything instead of returning to a blink mode.
                if(stopOnNext) {
                    reset();
                } else {
                    handler.removeCallbacksAndMessages(null);
                    patternIndex = -1;
                    // This resumes the mode set through setMode. An intervalMs of -1 gives steady
                    // light.
                    scheduleBlink(intervalMs);
                }
            }
        } else {

            // 未运行时直接开启时序闪烁，再次关闭时全部重置

            stopOnNext = true;
            running = true;
            sosOn = true;
            handler.removeCallbacksAndMessages(null);
            handler.post(strobeTask);
        }
    }

    /** 检查当前是否处于闪烁模式 */
    public static boolean isRunning() {
        return running;
    }

    /** 直接设置闪烁运行状态 */
    public static void setRunning(boolean running) {
        StrobeController.running = running;
    }
    /**
     * Starts or stops the selected mode, sharing the 300 ms tap guard with onTap. Stopping clears
     * the pattern state but keeps intervalMs.
     */
    public void toggle() {
        now = System.currentTimeMillis();
        elapsed = now - lastTapTime;
        if(elapsed < 300){
            return;
        }
        lastTapTime = now;

        running = !running;

        if(running) {
            scheduleBlink(intervalMs);
        } else {
            sosOn = false;
            handler.removeCallbacksAndMessages(null);
            torchHelper.setTorch(false);
            patternIndex = -1;
            stopOnNext = false;
        }
    }

    /**
     * The interval is always recorded, but tasks are posted only while running. A value of exactly
     * 100 selects the fixed pattern instead of a 100 ms pulse.
     */
    private void scheduleBlink(long interval) {
        this.intervalMs = interval;
        if(running) {
            handler.removeCallbacksAndMessages(null);
            if(this.intervalMs == 100) {
                handler.post(strobeTask);
            } else {
                handler.post(pulseTask);
            }
        }
    }

    /**
     * 以固定间隔预闪手电筒
     * @param delayMs 闪烁间隔（毫秒）
     */
    public void startPreBlink(long delayMs) {
        // Stopping resets directly, outside toggle's 300 ms tap guard, so a recent tap can't keep
        // the mode running under the pre-blink.
        if(running)
            reset(); // 先关闭当前闪烁
        preDelayMs = delayMs;
        handler.removeCallbacksAndMessages(null);
        handler.post(preTask);
    }

    /**
     * 根据用户交互设定新模式
     * @param mode 0-常亮，1-最慢，2-慢，3-快，4-时序闪烁
     */
    public void setMode(int mode) {
        // A mode outside 0-4 leaves intervalMs unchanged, but the tasks are still reposted if
        // running.
        switch (mode) {
            case 0:
                intervalMs = -1;
                break;
            case 1:
                intervalMs = 800L;
                break;
            case 2:
                intervalMs = 500L;
                break;
            case 3:
                intervalMs = 300L;
                break;
            case 4:
                intervalMs = 100L;
                break;
        }

        // 运行中则立即按新模式重新调度
        if(running) {
            handler.removeCallbacksAndMessages(null);
            if(intervalMs == 100)
                handler.post(strobeTask);
            else
                handler.post(pulseTask);
            // A mode set while running ends the started-from-idle state, so the next tap out of
            // the pattern returns to this mode instead of resetting.
            stopOnNext = false;
            patternIndex = -1;
        }
    }
}
