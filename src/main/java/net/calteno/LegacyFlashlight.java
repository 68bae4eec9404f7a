/*
 * Switches the rear flash through the camera2 API from one shared instance. setTorchEnabled
 * records the wanted state and posts updateRunnable to a single background handler thread, where
 * applyTorch advances one step per pass: open the device, then create a capture session, then send
 * a torch capture request. The device and session callbacks post the next pass, so switching on
 * from cold takes three passes. Switching off sends a flash-off request and leaves the device and
 * session open. Failures clear torchOn and reach weakly held listeners, which also hear
 * availability changes of the chosen camera.
 */
package net.calteno;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.elvenex.brightlight.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LegacyFlashlight {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LegacyFlashlight(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Field initializers, including the callbacks that initCamera registers, run before this
        // body, so they are already set here.
        initCamera();
    }

    private static LegacyFlashlight instance;

    /**
     * The context of the first caller builds the instance; contexts passed later are ignored.
     */
    public static synchronized LegacyFlashlight getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyFlashlight(context);
        }
        return instance;
    }

    private final CameraManager cameraManager;

    /**
     * Set by the device and session callbacks on the handler thread; null means that step of the
     * open sequence hasn't completed yet.
     */
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;

    /**
     * Back-facing flash camera chosen by initCamera, or null when none was found; availability
     * events for other ids are ignored.
     */
    private String cameraId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * Wanted torch state, read and written under this object's lock in setTorchEnabled, isTorchOn
     * and applyTorch.
     */
    private boolean torchOn;
    /**
     * Starts false, so the first onCameraAvailable for cameraId is reported.
     */
    private boolean cameraAvailable;

    private Handler handler;

    private final ArrayList<WeakReference<Listener>> listeners =
            new ArrayList<WeakReference<Listener>>(1);

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initCamera() {
        // Any failure in the lookup leaves cameraId null and returns before a handler is started
        // or a callback is registered.
        try {
            cameraId = findFlashCameraId();
        } catch (Throwable e) {
            return;
        }
        if (cameraId != null) {
            ensureHandler();
            // Availability events run on the handler thread, like the device and session
            // callbacks.
            cameraManager.registerAvailabilityCallback(availabilityCallback, handler);
        }
    }

    public synchronized void setTorchEnabled(boolean enabled) {
        // A repeat of the current state posts nothing: on followed by on schedules one pass.
        if (torchOn != enabled) {
            torchOn = enabled;
            scheduleUpdate();
        }
    }

    public synchronized boolean isTorchOn() {
        return torchOn;
    }

    private final CameraDevice.StateCallback deviceCallback =
            new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // The next pass finds no session and creates one.
                    cameraDevice = camera;
                    scheduleUpdate();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect from a device other than the current one is ignored.
                    if (cameraDevice == camera) {
                        notifyClosed();
                        Log.i("MainActivity", "onDisconnected: ------------ teardown");
                        onTorchStopped();
                        // The lost device and its session are dropped, so the next on opens anew.
                        camera.close();
                        cameraDevice = null;
                        captureSession = null;
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    // cameraDevice is still null when opening fails, so that error is handled too;
                    // errors from a replaced device are ignored.
                    if (camera == cameraDevice || cameraDevice == null) {
                        handleError();
                    }
                }
            };

    private final CameraCaptureSession.StateCallback sessionCallback =
            new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The next pass finds both device and session set and sends the torch request.
                    captureSession = session;
                    scheduleUpdate();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // captureSession is null when the first configuration fails; failures of an
                    // older session are ignored.
                    if (captureSession == null || captureSession == session) {
                        handleError();
                    }
                }
            };

    private void ensureHandler() {
        // One background thread serves every update pass and camera callback, and the lock stops
        // two callers from each starting one.
        synchronized (this) {
            if (handler == null) {
                HandlerThread thread = new HandlerThread("MainActivity",
                        Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                handler = new Handler(thread.getLooper());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openCamera() throws CameraAccessException {
        // Without the CAMERA permission nothing is opened and no onOpened follows, so the on
        // sequence stops at this step.
        if (ActivityCompat.checkSelfPermission(App.getInstance(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraManager.openCamera(findFlashCameraId(), deviceCallback, handler);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createSession() throws CameraAccessException {
        // The texture is never drawn. It only gives the session an output surface. One left by a
        // failed or lost session is released first.
        if (surface != null) {
            surface.release();
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(0, false);
        // Smallest size the opened device offers for a SurfaceTexture, used as the texture's
        // buffer size.
        Size outputSize = chooseSize(cameraDevice.getId());
        surfaceTexture.setDefaultBufferSize(outputSize.getWidth(), outputSize.getHeight());
        surface = new Surface(surfaceTexture);

        List<Surface> outputs = new ArrayList<Surface>(1);
        outputs.add(surface);
        cameraDevice.createCaptureSession(outputs, sessionCallback, handler);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Size chooseSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap configMap = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = configMap.getOutputSizes(SurfaceTexture.class);
        // The exception thrown here reaches applyTorch's catch, which calls handleError.
        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }
        // Picks the smallest output size; the surface only drives the flash.
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            // A size replaces the current one only when it's no larger in either dimension:
            // starting from 1920x1080, 640x480 and then 320x240 replace it, while 720x360 after
            // 640x480 doesn't, because its width is larger.
            if (s.getWidth() <= chosen.getWidth() && s.getHeight() <= chosen.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    /**
     * Passes forceOff false, so the pass follows torchOn.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            applyTorch(false);
        }
    };

    private final Runnable disableRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                torchOn = false;
            }
            applyTorch(true);
            notifyClosed();
        }
    };

    private void scheduleUpdate() {
        // initCamera starts the handler only when a flash camera was found, so it is created here
        // when missing.
        ensureHandler();
        handler.post(updateRunnable);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String findFlashCameraId() throws CameraAccessException {
        String[] ids = cameraManager.getCameraIdList();
        for (String id : ids) {
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
            Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer facing = c.get(CameraCharacteristics.LENS_FACING);
            // Returns the first camera in list order that has a flash and faces back; either key
            // may be absent, hence the null checks.
            if (flashAvailable != null && flashAvailable && facing != null && facing
                    == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTorch(boolean forceOff) {
        try {
            synchronized (this) {
                boolean shouldTorchOn = torchOn && !forceOff;
                if (shouldTorchOn) {
                    // Each pass does only the next missing step, and the callback of that step
                    // posts the following pass.
                    if (cameraDevice == null) {
                        openCamera();
                    } else if (captureSession == null) {
                        createSession();
                    } else {
                        // A single capture request, not a repeating one, with the flash mode set
                        // to torch and the texture surface as its target.
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                                CameraDevice.TEMPLATE_PREVIEW);
                        builder.set(CaptureRequest.FLASH_MODE,
                                CameraMetadata.FLASH_MODE_TORCH);
                        builder.addTarget(surface);
                        CaptureRequest request = builder.build();
                        captureSession.capture(request, null, handler);
                    }
                } else if (cameraDevice != null && captureSession != null) {
                    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_PREVIEW);
                    builder.set(CaptureRequest.FLASH_MODE,
                            CameraMetadata.FLASH_MODE_OFF);
                    builder.addTarget(surface);
                    CaptureRequest request = builder.build();
                    captureSession.capture(request, null, handler);

                    onTorchStopped();
                }
            }
        } catch (Exception e) {
            // Any failure, including CameraAccessException and the IllegalStateException from
            // chooseSize, clears torchOn and notifies listeners.
            handleError();
        }
    }

    private void onTorchStopped() {
    }

    private void handleError() {
        // Clearing torchOn makes the next setTorchEnabled(true) a change, so it posts a new pass;
        // listeners then hear onError before onClosed.
        synchronized (this) {
            torchOn = false;
        }
        notifyError();
        notifyClosed();
    }

    /**
     * Each event is raised on the handler thread while the listeners lock is held.
     */
    public interface Listener {
        void onError();

        void onClosed();

        void onAvailabilityChanged(boolean available);
    }

    /**
     * Listeners are held weakly, so the caller keeps its own reference while it listens.
     */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<Listener>(listener));
        }
    }

    private void notifyClosed() {
        notifyListeners(1, false);
    }

    private void notifyError() {
        notifyListeners(0, false);
    }

    private void notifyAvailability(boolean available) {
        notifyListeners(2, available);
    }

    /**
     * Event 0 calls onError, 1 calls onClosed and 2 calls onAvailabilityChanged; available is used
     * only for 2.
     */
    private void notifyListeners(int event, boolean available) {
        synchronized (listeners) {
            // The size is read once, so listeners added during a callback wait for the next event.
            int size = listeners.size();
            boolean needsCleanup = false;
            for (int i = 0; i < size; i++) {
                Listener listener = listeners.get(i).get();
                if (listener == null) {
                    // Cleared references are skipped now and removed after the loop.
                    needsCleanup = true;
                } else {
                    if (event == 0) {
                        listener.onError();
                    } else if (event == 1) {
                        listener.onClosed();
                    } else if (event == 2) {
                        listener.onAvailabilityChanged(available);
                    }
                }
            }
            if (needsCleanup) {
                // With null, the test in removeListener matches only cleared references, since
                // candidate == listener then becomes candidate == null.
                removeListener(null);
            }
        }
    }

    private void removeListener(Listener listener) {
        // Walking backwards keeps removals from shifting entries that haven't been visited yet.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Listener candidate = listeners.get(i).get();
            if (candidate == null || candidate == listener) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Registered in initCamera; it hears every camera's changes and reacts only to cameraId.
     */
    @SuppressLint("NewApi")
    private final CameraManager.AvailabilityCallback availabilityCallback =
            new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(String id) {
                    if (id.equals(cameraId)) {
                        setAvailable(true);
                    }
                }

                @Override
                public void onCameraUnavailable(String id) {
                    if (id.equals(cameraId)) {
                        setAvailable(false);
                    }
                }

                private void setAvailable(boolean available) {
                    boolean notify;
                    synchronized (LegacyFlashlight.this) {
                        // Only a change is reported: two onCameraAvailable calls in a row notify
                        // once, and listeners are called after the lock is released.
                        notify = cameraAvailable != available;
                        cameraAvailable = available;
                    }
                    if (notify) {
                        notifyAvailability(available);
                    }
                }
            };
}
