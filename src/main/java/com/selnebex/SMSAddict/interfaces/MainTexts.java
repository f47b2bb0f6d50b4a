package com.selnebex.SMSAddict.interfaces;

import com.appodeal.ads.NativeAd;

import java.util.List;

/**
 * Callbacks to a main texts screen, carrying favorite tags, native ads and a queue badge count.
 */
public interface MainTexts {
    void changed();
    void onBackPressed();
    /**
    Method for sending favorite tags.
     @param list List of favorite tags.
    */
    void sendFavoriteTags(List<Long> list);
    /**
     Method for set native ads list.
     @param nativeAdList List of native ads.
     */
    void setNativeAdList(List<NativeAd> nativeAdList);
    /**
     Method for showing queue badge.
     @param count Count new items in queue.
     */
    void showQueueBadge(int count);
}
