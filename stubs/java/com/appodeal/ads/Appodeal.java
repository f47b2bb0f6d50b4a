// Stand-in for the Appodeal ads SDK (com.appodeal.ads.Appodeal), which no registry serves.
// Plain and local: native ads are made here (no network), the banner is a placeholder view and
// interstitials show nothing.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;
    public static final int NATIVE = 512;

    private static final String TAG = "Appodeal";
    /** Native ads made by cache(activity, type) when no count is given. */
    private static final int DEFAULT_NATIVE_COUNT = 2;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<NativeAd> cachedNativeAds = new ArrayList<>();
    private static NativeCallbacks nativeCallbacks;
    private static int nativeAdsMade;
    private static int bannerViewId;
    private static boolean bannerShown;
    private static WeakReference<Activity> bannerActivity = new WeakReference<>(null);
    private static WeakReference<BannerView> lastBannerView = new WeakReference<>(null);

    /**
     * Only writes a log line, whereas the SDK starts its ad networks here.
     */
    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.d(TAG, "initialize, ad types " + adTypes);
    }

    public static void disableNetwork(Context context, String network) {
        Log.d(TAG, "network disabled: " + network);
    }

    /**
     * Empty here; in the SDK this stops it checking for the location permission.
     */
    public static void disableLocationPermissionCheck() {
    }

    /**
     * Ignored here, so ads are made only when cache is called; the SDK would cache again on its
     * own.
     */
    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static void cache(Activity activity, int adTypes) {
        cache(activity, adTypes, DEFAULT_NATIVE_COUNT);
    }

    /** For NATIVE, makes count plain ads and then reports them loaded, as a finished download would. */
    public static void cache(Activity activity, int adTypes, final int count) {
        if ((adTypes & NATIVE) == 0) {
            return;
        }
        // Ads are made on the main thread, and loading never fails here, so onNativeFailedToLoad
        // is never called, unlike the SDK's network loading.
        mainHandler.post(() -> {
            synchronized (cachedNativeAds) {
                for (int i = 0; i < count; i++) {
                    cachedNativeAds.add(new NativeAd(++nativeAdsMade));
                }
            }
            if (nativeCallbacks != null) {
                nativeCallbacks.onNativeLoaded();
            }
        });
    }

    /** Hands out up to count of the cached native ads; they leave the cache. */
    public static List<NativeAd> getNativeAds(int count) {
        List<NativeAd> ads = new ArrayList<>();
        synchronized (cachedNativeAds) {
            while (ads.size() < count && !cachedNativeAds.isEmpty()) {
                ads.add(cachedNativeAds.remove(0));
            }
        }
        return ads;
    }

    static NativeCallbacks getNativeCallbacks() {
        return nativeCallbacks;
    }

    public static BannerView getBannerView(Context context) {
        BannerView bannerView = new BannerView(context);
        lastBannerView = new WeakReference<>(bannerView);
        return bannerView;
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
        Activity activity = bannerActivity.get();
        if (activity != null) {
            applyBanner(activity);
        }
    }

    /** Shows the banner placeholder for BANNER_VIEW; an interstitial shows nothing (false). */
    public static boolean show(Activity activity, int adTypes) {
        // An interstitial shows nothing and gives false here, where the SDK would show a loaded
        // ad.
        if ((adTypes & BANNER_VIEW) != 0) {
            bannerShown = true;
            bannerActivity = new WeakReference<>(activity);
            applyBanner(activity);
            return true;
        }
        Log.d(TAG, "show " + adTypes + ": nothing to show");
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
        if ((adTypes & BANNER_VIEW) != 0) {
            bannerShown = false;
            bannerActivity = new WeakReference<>(activity);
            applyBanner(activity);
        }
    }

    private static void applyBanner(Activity activity) {
        int visibility = bannerShown ? View.VISIBLE : View.GONE;
        if (bannerViewId != 0) {
            View view = activity.findViewById(bannerViewId);
            if (view instanceof BannerView) {
                view.setVisibility(visibility);
            }
        }
        BannerView last = lastBannerView.get();
        if (last != null && last.getContext() == activity) {
            last.setVisibility(visibility);
        }
    }
}
