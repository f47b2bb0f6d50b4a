// Stand-in for the Appodeal SDK's native ad container (com.appodeal.ads.NativeAdView): holds the
// views an ad is shown in; registerView fills the icon and media views and reports the ad shown
// and clicked to the native callbacks.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View titleView, descriptionView, ratingView, callToActionView, providerView;
    private NativeIconView nativeIconView;
    private NativeMediaView nativeMediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleView(View view) {
        titleView = view;
    }

    public void setDescriptionView(View view) {
        descriptionView = view;
    }

    public void setRatingView(View view) {
        ratingView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setProviderView(View view) {
        providerView = view;
    }

    public void setNativeIconView(NativeIconView view) {
        nativeIconView = view;
    }

    public void setNativeMediaView(NativeMediaView view) {
        nativeMediaView = view;
    }

    /**
     * Reports onNativeShown as soon as an ad is registered, whether or not it is on screen. A
     * click only reports onNativeClicked and opens nothing, unlike the SDK.
     */
    public void registerView(final NativeAd nativeAd) {
        if (nativeIconView != null) {
            nativeIconView.show(nativeAd);
        }
        if (nativeMediaView != null) {
            nativeMediaView.show(nativeAd);
        }
        OnClickListener click = v -> {
            NativeCallbacks callbacks = Appodeal.getNativeCallbacks();
            if (callbacks != null) {
                callbacks.onNativeClicked(nativeAd);
            }
        };
        for (View view : new View[]{titleView, descriptionView, ratingView, callToActionView}) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
        NativeCallbacks callbacks = Appodeal.getNativeCallbacks();
        if (callbacks != null) {
            callbacks.onNativeShown(nativeAd);
        }
    }
}
