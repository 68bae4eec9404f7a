/*
 * Splash screen that shows the welcome background and preloads the "mainBottomBar" native ad.
 * After one second it opens TorchActivity and finishes itself. If its task was only brought to the
 * front, it finishes at once instead. The destroyed flag, set in onDestroy, works with isFinishing
 * to stop the delayed step once the screen has gone. Page start and end are reported in onResume
 * and onPause.
 */
package com.elvenex.brightlight.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvenex.brightlight.BaseCompatActivity;
import com.elvenex.brightlight.home.torch.TorchActivity;

import java.util.concurrent.TimeUnit;

import net.calteno.AdLoadCallback;
import net.calteno.MainSchedulers;
import net.calteno.Mapper;
import net.calteno.NativeAdSdk.NativeAd;
import net.calteno.NativeAdFactory;
import net.calteno.NativeAdSdk;
import net.calteno.PageTracker;
import net.calteno.Stream;
import net.calteno.TorchLog;
import net.calteno.ValueConsumer;
import net.calteno.WorkSchedulers;

public class WelcomeActivity extends BaseCompatActivity {


    /**
     * Volatile so the delayed filter step sees the write from onDestroy even when it runs on
     * another thread.
     */
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int flags = getIntent().getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // The activity was brought to the front of an existing task.
            finish();
        } else {
            getWindow().setBackgroundDrawableResource(com.elvenex.BrightLight.R.drawable.welcome);

            final Context context = getApplicationContext();
            // Only success is logged. The ad is built with the application context and preloaded
            // with this activity.
            NativeAdSdk.getInstance(this).preload(this, NativeAdFactory.buildNativeAd(context, "mainBottomBar", null), new AdLoadCallback<NativeAd>() {
                @Override
                public void onLoaded(NativeAd item) {
                    TorchLog.e("preloadAd onLoaded: MAIN_BOTTOM_BAR success");
                }

            });

            // map only swaps the timer's tick value for this activity. filter then drops the
            // emission when the activity is finishing or destroyed, so backing out within the
            // second starts nothing.
            Stream.timer(1000L, TimeUnit.MILLISECONDS)
                    .map(new Mapper<Long, WelcomeActivity>() {
                        @Override
                        public WelcomeActivity apply(Long value) {
                            return WelcomeActivity.this;
                        }
                    })
                    .filter(new Mapper<WelcomeActivity, Boolean>() {
                        @Override
                        public Boolean apply(WelcomeActivity welcomeActivity) {
                            return !isFinishing() && !destroyed;
                        }
                    }).subscribeOn(WorkSchedulers.io())
                    .observeOn(MainSchedulers.mainThread())
                    .subscribe(new ValueConsumer<WelcomeActivity>() {
                        @Override
                        public void accept(WelcomeActivity welcomeActivity) {
                            // Runs on the main thread through observeOn. finish removes the splash
                            // so Back does not return to it.
                            Intent intent = new Intent(WelcomeActivity.this, TorchActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.onPageStart(this, "WelcomeActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPageEnd(this, "WelcomeActivity");
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
