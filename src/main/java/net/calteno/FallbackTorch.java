/*
 * Switches the flash through the older android.hardware.Camera API from one shared instance.
 * setTorch runs each request through a chain that lets it pass only when it differs from torchOn
 * and records it in torchOn. The chain then hands it to applyTorch through a scheduler built on
 * OperatorLooper's looper. applyTorch opens the camera on demand and keeps it only while the torch
 * is lit: on sets torch flash mode and starts a preview, and off turns the flash off and releases
 * the camera. Camera failures clear torchOn, and a failed open also shows a toast.
 */
package net.calteno;

import android.hardware.Camera;

import com.elvenex.BrightLight.R;

public class FallbackTorch {

    private static FallbackTorch instance = null;

    private FallbackTorch() {

    }

    public synchronized static FallbackTorch getInstance() {
        if (instance == null) {
            instance = new FallbackTorch();
        }
        return instance;
    }

    private Camera camera;

    public synchronized boolean isTorchOn() {
        return torchOn;
    }

    /**
     * Written by setTorch's chain and by applyTorch's failure paths, and read by isTorchOn.
     */
    private volatile boolean torchOn = false;
    private boolean busy = false;

    public void setTorch(boolean toOn) {
        Stream.of(toOn).filter(new Mapper<Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean aBoolean) {
                // With torchOn false, setTorch(false) fails this test and setTorch(true) passes.
                return torchOn != aBoolean;
            }
        }).map(new Mapper<Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean aBoolean) {
                // The state is recorded before applyTorch runs, so isTorchOn already reports the
                // request.
                torchOn = aBoolean;
                return torchOn;
            }
        }).observeOn(LooperScheduler.from(OperatorLooper.getLooper())).subscribe(new ValueConsumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                applyTorch(aBoolean);
            }
        });
    }

    public void applyTorch(boolean on) {

        synchronized (this) {
            try {
                if (camera == null) {
                    try {
                        camera = Camera.open();
                    } catch (RuntimeException e) {
                        // Resets torchOn so isTorchOn reports off and the next setTorch(true)
                        // counts as a change.
                        torchOn = false;
                        ToastHelper.getInstance().show(R.string.torch_tip);
                    }
                }

                if (camera != null) {
                    try {
                        if (on) {
                            Camera.Parameters p = camera.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(p);
                            camera.startPreview();
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                }
                            });
                        } else {
                            Camera.Parameters p = camera.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(p);
                            camera.stopPreview();
                            // Off releases the camera, so each on opens it again.
                            camera.release();
                            camera = null;
                        }
                    } catch (RuntimeException e) {
                        // Any camera failure resets torchOn for the same reason, and releases the
                        // camera, which the next on reopens.
                        torchOn = false;
                        camera.release();
                        camera = null;
                    }
                }
            } catch (Exception e) {
                // Other failures end the call silently and leave torchOn as it was set.
                return;
            }
        }
    }
}
