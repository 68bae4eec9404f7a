/*
 * Single entry point for switching the torch, choosing the backend by API level on every call:
 * Flashlight from API 23, LegacyFlashlight on 21 and 22, and FallbackTorch below that. Both
 * methods synchronize on the lazily created singleton. The first two backends get App's instance
 * as their Context.
 */
package net.calteno;

import android.os.Build;

import com.elvenex.brightlight.App;

public class TorchSwitch {

    private static TorchSwitch instance = null;

    public static synchronized TorchSwitch getInstance() {
        if(instance == null) {
            instance = new TorchSwitch();
        }
        return instance;
    }

    public synchronized boolean isTorchOn() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Flashlight.getInstance(App.getInstance()).isEnabled();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return LegacyFlashlight.getInstance(App.getInstance()).isTorchOn();
        } else {
            return FallbackTorch.getInstance().isTorchOn();
        }
    }

    public synchronized void setTorch(boolean enable) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Flashlight.getInstance(App.getInstance()).setEnabled(enable);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LegacyFlashlight.getInstance(App.getInstance()).setTorchEnabled(enable);
        } else {
            FallbackTorch.getInstance().setTorch(enable);
        }
    }
}
