// Stand-in for the native ad service: it keeps what it is given and serves no ad, so a preload
// never reports a load.
package net.calteno;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class NativeAdSdk {
    private static NativeAdSdk instance;
    private final List<NativeAd> pending = new ArrayList<>();

    public static synchronized NativeAdSdk getInstance(Context context) {
        if (instance == null) {
            instance = new NativeAdSdk();
        }
        return instance;
    }

    public void preload(Context context, NativeAd ad, AdLoadCallback<NativeAd> callback) {
        ad.callback = callback;
        pending.add(ad);
    }

    public static class NativeAd {
        private final String adUnit;
        private final ViewGroup container;
        private final NativeAdViewBinder viewBinder;
        private AdLoadCallback<NativeAd> callback;

        private NativeAd(NativeAdBuilder builder) {
            adUnit = builder.adUnit;
            container = builder.container;
            viewBinder = builder.viewBinder;
        }

        public static class NativeAdBuilder {
            private final String adUnit;
            private ViewGroup container;
            private NativeAdViewBinder viewBinder;

            public NativeAdBuilder(Context context, String adUnit) {
                this.adUnit = adUnit;
            }

            public NativeAdBuilder setContainer(ViewGroup container) {
                this.container = container;
                return this;
            }

            public NativeAdBuilder setViewBinder(NativeAdViewBinder viewBinder) {
                this.viewBinder = viewBinder;
                return this;
            }

            public NativeAd build() {
                return new NativeAd(this);
            }
        }
    }
}
