/*
 * Application class that starts the ad SDK, with the Google Play channel and WelcomeActivity as
 * its launch activity, before its own setup runs. init then stores the instance, loads the saved
 * skin index and initializes AppManager. attachBaseContext hands the app to BaseContextInstaller
 * right after the base context is attached.
 */
package com.elvenex.brightlight;

import android.app.Application;
import android.content.Context;

import com.elvenex.brightlight.home.WelcomeActivity;

import net.calteno.AdSdk;
import net.calteno.AppManager;
import net.calteno.BaseContextInstaller;
import net.calteno.TorchPreferences;

public class App extends Application {

    private static App instance;
    public static int skinIndex = 0;


    /**
     * Returns null until init has run, which happens in onCreate after AdSdk.init.
     */
    public static App getInstance() {
        return instance;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        setupAds();
    }

    private void setupAds() {
        AdSdk.init(this, new AdSdk.Config.Builder()
                .setChannel("google_play")
                .setLaunchActivity(WelcomeActivity.class)
                .build());
        init();
    }

    public void init() {
        instance = this;
        // Saved "app_skin" value, 0 when nothing has been stored.
        skinIndex = TorchPreferences.getInt(this, "app_skin", 0);
        AppManager.getInstance().init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        BaseContextInstaller.install(this);
    }
}
