package com.elvenex.brightlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import net.calteno.StrobeController;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's part for the tests: a back camera with a flash in the camera shadow, whose torch
 * mode stands for the torch, and a running TorchService that a bind connects to. As a rule it
 * installs the camera before each test and leaves the app's torch singletons off after it.
 */
public final class TestHost extends ExternalResource {

    @Override
    protected void before() throws InterruptedException {
        install();
    }

    @Override
    protected void after() {
        StrobeController.getInstance().release();
    }


    /**
     * Also waits out StrobeController's 300 ms tap guard, which runs on the wall clock, so that a
     * test's first tap is not taken for a repeat of an earlier test's last one.
     */
    public static void install() throws InterruptedException {
        Thread.sleep(310);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(manager()).addCamera("0", c);
        try {
            // The device starts with its torch off.
            manager().setTorchMode("0", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates TorchService as the system would and hands its binder to later binds. */
    public static TorchService startTorchService() {
        TorchService service = Robolectric.buildService(TorchService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorchService.class),
                service.onBind(new Intent()));
        return service;
    }

    public static boolean torchOn() {
        return shadowOf(manager()).getTorchMode("0");
    }

    private static CameraManager manager() {
        return (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    }
}
