/*
 * Builds a NativeAdSdk native ad for one ad unit, placed into the given container and rendered
 * through a NativeAdViewBinder that maps each ad part to a view id in the ad layout.
 */
package net.calteno;

import android.content.Context;
import android.view.ViewGroup;

import com.elvenex.BrightLight.R;

public class NativeAdFactory {
    public static NativeAdSdk.NativeAd buildNativeAd(Context context, String adUnit, ViewGroup container) {

        // A new builder and view binder are made on every call; each binder setter returns the
        // binder for chaining, and build() produces the ad.
        return new NativeAdSdk.NativeAd.NativeAdBuilder(context, adUnit)
                .setContainer(container)
                .setViewBinder(new NativeAdViewBinder(context)
                        .layout(R.layout.layout_native_ad_demo)
                        .iconView(R.id.ad_icon_view)
                        .titleText(R.id.ad_title_text)
                        .bodyText(R.id.ad_body_text)
                        .callToActionText(R.id.ad_call_to_action_text)
                        .imagePanel(R.id.ad_image_panel)
                        .imageView(R.id.ad_image_view)
                        .mediaViewAdmob(R.id.ad_media_view_admob)
                        .adChoicesPanel(R.id.ad_choices_panel)
                        .privacyView(R.id.ad_privacy_view)
                        .mopubPrivacyView(R.id.ad_mopub_privacy_view)
                )
                .build();
    }
}
