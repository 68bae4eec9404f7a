/*
 * Controls the camera torch through the camera2 CameraManager and keeps its on/off state in step
 * with the system. The constructor picks the first back-facing camera that reports a flash. Only
 * when one is found does it start a background handler thread and, on API 23 and up, register a
 * torch callback on it. setEnabled writes the requested state and calls setTorchMode, while the
 * callback copies changes reported by the system back into the same flags. Both paths notify
 * weakly held listeners after leaving the instance lock.
 */
package net.calteno;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class Flashlight {

    public interface FlashlightListener {
        void onTorchReset();
        void onModeChanged(boolean enabled);
        void onAvailabilityChanged(boolean available);
    }

    /**
     * Static and false at start. Both setEnabled and updateEnabled compare it before writing, so
     * writing the same value changes nothing.
     */
    private static boolean enabled;
    private static Flashlight instance = null;
    private Handler handler;
    private Context context;
    /**
     * Written only by the torch callback's updateAvailable.
     */
    private boolean available;
    /**
     * Null when no back-facing camera with a flash exists or the lookup threw; in that case no
     * handler or callback is set up.
     */
    private final String cameraId;
    private final CameraManager cameraManager;
    /**
     * Weak references, so a listener that has been garbage collected is pruned at the next
     * dispatch instead of being kept alive by this list.
     */
    private final ArrayList<WeakReference<FlashlightListener>>listeners = new ArrayList<>(1);

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Flashlight(Context context) {
        Log.d("FlashlightUtils", "FlashlightUtils: ");
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.context = context;

        String findCameraId = null;
        try {
            // Any Throwable, not only CameraAccessException, leaves the id null. The finally block
            // is the single assignment of the final field.
            findCameraId = findCameraId();
        } catch (Throwable e) {
            findCameraId = null;
        } finally {
            cameraId = findCameraId;
        }
        if(cameraId != null) {
            // 返回一个可用的已经开启的handler Thread
            ensureHandler();

            // 注册闪光灯状态回调
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cameraManager != null) {
                cameraManager.registerTorchCallback(torchCallback, handler);
            }
        }
    }

    /**
     * Lazy singleton: the Context from the first call is kept, and later arguments are ignored.
     */
    public static synchronized Flashlight getInstance(Context context) {
        if(instance == null)
            instance = new Flashlight(context);
        return instance;
    }

    /**
     * 设置手电筒状态
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setEnabled(boolean enabled) {


        boolean error = false;

        synchronized (this) {
            // Only a real change reaches the camera. A repeated request skips setTorchMode but
            // still dispatches below.
            if(this.enabled != enabled) {
                this.enabled = enabled;

                // Below API 23 only the flag changes here, and no camera call is made.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // Android 6.0 上关闭前先开启一次
                        if(!this.enabled && Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                            cameraManager.setTorchMode(cameraId, true);
                        }
                        cameraManager.setTorchMode(cameraId, enabled);
                    } catch (Exception ex) {
                        // After a failed setTorchMode the flag falls back to off, and error adds a
                        // second, false mode notification after the regular one.
                        this.enabled = false;
                        error = true;
                    }
                }
            }
        }
        Log.d("set中mFlashlightEnabled", String.valueOf(this.enabled));
        // 下发Listeners状态
        dispatchModeChanged(this.enabled);
        if(error) {
            dispatchDisabled();
        }
    }

    /**
     *获取手电筒状态
     */
    public synchronized boolean isEnabled() {
        Log.d("FlashlightUtils", "isEnabled: ");
        return enabled;
    }

    /**
     * 确保Thread(需求handler)处于开启状态
     */
    private synchronized void ensureHandler() {
        Log.d("FlashlightUtils", "ensureHandler: ");
        // The thread is created once, and its looper runs the torch callbacks off the caller's
        // thread.
        if(handler == null) {
            HandlerThread thread = new HandlerThread("FlashlightUtils", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    @SuppressLint("NewApi")
    private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeUnavailable(String cameraId) {
            // The callback fires for every camera, so events for other ids are ignored.
            if(TextUtils.equals(cameraId, Flashlight.this.cameraId)) {
                updateAvailable(false);
                Intent intent = new Intent();
                // Sends a broadcast with a fixed action string whenever this camera's torch
                // becomes unavailable.
                intent.setAction("android.camera.action.TURN_OFF");
                context.sendBroadcast(intent);
            }
        }

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            if(TextUtils.equals(cameraId, Flashlight.this.cameraId)) {
                // A mode change shows the torch is usable again, so availability is restored
                // before the new state is copied.
                updateAvailable(true);
                updateEnabled(enabled);
            }
        }

        // Compare-and-set under the Flashlight lock, then notify outside it only when the value
        // changed, so repeated system reports cause no duplicate events.
        private void updateAvailable(boolean available) {
            boolean changed = false;
            synchronized (Flashlight.this) {
                if(Flashlight.this.available != available) {
                    Flashlight.this.available = available;
                    changed = true;
                }
            }
            if(changed) {
                dispatchAvailabilityChanged(available);
            }
        }

        // Same pattern as updateAvailable. This is how torch changes made outside setEnabled reach
        // the enabled flag.
        private void updateEnabled(boolean enabled) {
            boolean changed = false;
            synchronized (Flashlight.this) {
                if(Flashlight.this.enabled != enabled) {
                    Flashlight.this.enabled = enabled;
                    changed = true;
                }
            }
            if(changed) {
                dispatchModeChanged(enabled);
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String findCameraId() throws CameraAccessException {
        Log.d("FlashlightUtils", "getCameraId: ");
        // 获取所有的Camera ID
        String[] cameraIds = cameraManager.getCameraIdList();
        for (String id : cameraIds) {
            final CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
            // Either key can come back null, and such cameras are skipped.
            Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
            // 获取是否有闪光灯和判断下相机的方向是否背对屏幕
            if(flashAvailable != null && flashAvailable &&
                    lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                // Returns the first match in getCameraIdList order; a front camera with a flash is
                // never chosen.
                return id;
            }
        }
        // 没有找到返回null
        return null;
    }

    private void dispatchModeChanged(boolean enabled) {
        Log.d("FlashlightUtils", "dispatchModeChanged: ");
        dispatchListeners(MSG_MODE_CHANGED, enabled);
    }
    /**
     * Sends the same message as dispatchModeChanged with false; it is used after a failed
     * setTorchMode.
     */
    private void dispatchDisabled() {
        dispatchListeners(MSG_MODE_CHANGED, false);
    }
    private void dispatchAvailabilityChanged(boolean available) {
        Log.d("FlashlightUtils", "dispatchAvailabilityChanged: ");
        dispatchListeners(MSG_AVAILABILITY_CHANGED, available);
    }

    /**
     * Holding the list lock, loops over the size read at entry, calls the listener method that
     * matches message, and notes cleared references so they are pruned after the loop.
     */
    private void dispatchListeners(int message, boolean argument) {
        Log.d("FlashlightUtils", "dispatchListeners: ");
        synchronized (listeners) {
            boolean cleanup = false;
            final int size = listeners.size();
            for(int i = 0; i < size; i++) {
                FlashlightListener listener = listeners.get(i).get();
                if(listener != null) {
                    if(message == MSG_RESET)
                        listener.onTorchReset();
                    else if(message == MSG_MODE_CHANGED)
                        listener.onModeChanged(argument);
                    else if(message == MSG_AVAILABILITY_CHANGED)
                        listener.onAvailabilityChanged(argument);
                } else {
                    cleanup = true;
                }
            }
            if(cleanup) {
                cleanUpListeners(null);
            }
        }
    }

    private void cleanUpListeners(FlashlightListener listener) {
        Log.d("FlashlightUtils", "cleanUpListenersLocked: ");
        final int size = listeners.size();
        // Walks backward so removing index i doesn't shift entries not yet visited. With a null
        // argument only cleared references match, since current == null satisfies both tests.
        for(int i = size - 1; i >= 0; i--) {
            FlashlightListener current = listeners.get(i).get();
            if(current == null || current == listener) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Message codes that dispatchListeners uses to choose which listener method runs.
     */
    private static final int MSG_RESET = 0;
    private static final int MSG_MODE_CHANGED = 1;
    private static final int MSG_AVAILABILITY_CHANGED = 2;
}
