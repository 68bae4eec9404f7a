// Part of the ad service stand-in: keeps the layout and the view ids an ad would be bound to.
package net.calteno;

import android.content.Context;
import android.util.SparseIntArray;

public class NativeAdViewBinder {
    private final Context context;
    private int layoutId;
    /** Ad element (its builder method's order) to view id. */
    private final SparseIntArray viewIds = new SparseIntArray();

    public NativeAdViewBinder(Context context) {
        this.context = context;
    }

    private NativeAdViewBinder bind(int element, int viewId) {
        viewIds.put(element, viewId);
        return this;
    }

    public NativeAdViewBinder layout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public NativeAdViewBinder iconView(int id) { return bind(0, id); }

    public NativeAdViewBinder titleText(int id) { return bind(1, id); }

    public NativeAdViewBinder bodyText(int id) { return bind(2, id); }

    public NativeAdViewBinder callToActionText(int id) { return bind(3, id); }

    public NativeAdViewBinder imagePanel(int id) { return bind(4, id); }

    public NativeAdViewBinder imageView(int id) { return bind(5, id); }

    public NativeAdViewBinder mediaViewAdmob(int id) { return bind(6, id); }

    public NativeAdViewBinder adChoicesPanel(int id) { return bind(7, id); }

    public NativeAdViewBinder privacyView(int id) { return bind(8, id); }

    public NativeAdViewBinder mopubPrivacyView(int id) { return bind(9, id); }
}
