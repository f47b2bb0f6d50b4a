/*
 * Shows or hides Appodeal ads based on an int stored under "tempPur" in the "myPref" preferences,
 * where 1 (DISABLE) hides ads and every other value counts as ENABLE. Each show call records its
 * activity and ad type, and the layout overload also records its container. updateState can then
 * save a new state and apply it at once to that last target through showLast or hideLast.
 * updateState therefore needs an earlier show call, since both helpers use lastActivity. When the
 * key is missing, the banner-only show treats it as DISABLE, while the layout show and getState
 * treat it as ENABLE.
 */
package com.selnebex.SMSAddict.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;

public class AdsManager {
    /**
     * volatile makes double-checked locking work: other threads cannot see a partly constructed
     * instance through this field.
     */
    private static volatile AdsManager instance;

    private Activity lastActivity;
    private int lastType;
    private View lastAdsLayout;

    private AdsManager(){
    }

    public static AdsManager getInstance() {
        // The first unsynchronized check skips the lock once the instance exists. The second
        // check, inside the lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Show ads with banner layout.
     * @param activity context of current activity
     * @param adType type of banner
     */
    public void show(Activity activity, final int adType){
        if(activity!=null) {
            // A missing key defaults to DISABLE here, so ads stay hidden until a state has been
            // saved.
            Type tempPur = Type.fromValue(activity.getSharedPreferences("myPref", Context.MODE_PRIVATE)
                    .getInt("tempPur", Type.DISABLE.getValue()));
            if (tempPur != Type.DISABLE) {
                Appodeal.show(activity, adType);
            }else{
                // Ad type 3 is never passed to hide on this path.
                if(adType!=3) Appodeal.hide(activity, adType);
            }
            // Recorded so updateState can re-show or hide this same ad later.
            lastActivity = activity;
            lastType = adType;
        }
    }

    /**
     * Show ads with custom layout.
     * @param activity context of current activity
     * @param adType type of banner
     */
    public void show(final Activity activity, final int adType, final FrameLayout adsLayout){
        if(activity!=null) {
            // Unlike the other overload, a missing key defaults to ENABLE here, so ads show before
            // any state is saved.
            Type tempPur = Type.fromValue(activity.getSharedPreferences("myPref", Context.MODE_PRIVATE)
                    .getInt("tempPur", Type.ENABLE.getValue()));
            if (tempPur != Type.DISABLE) {
                // View changes run on the UI thread. The container is cleared first, so repeated
                // calls leave only the current banner in it.
                activity.runOnUiThread(() -> {
                    BannerView bannerView = Appodeal.getBannerView(activity);
                    adsLayout.removeAllViews();
                    adsLayout.addView(bannerView);
                    Appodeal.show(activity, adType);
                });
            } else {
                // Only the visibility change goes to the UI thread. The hide call runs on the
                // caller's thread.
                activity.runOnUiThread(() -> adsLayout.setVisibility(View.GONE));
                Appodeal.hide(activity, adType);
            }

            lastActivity = activity;
            lastType = adType;
            lastAdsLayout = adsLayout;
        }
    }

    /**
     * Method for changing the status of the service payment and ads.
     * @param activity context of current activity
     * @param state state of service to change
     */
    public void updateState(Activity activity, int state){
        SharedPreferences.Editor editor = activity.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit();
        editor.putInt("tempPur", state);
        // commit writes synchronously, so the show and getState calls that follow already read the
        // new state.
        editor.commit();
        if(Type.fromValue(state) == Type.DISABLE){
            hideLast();
        }else{
            showLast();
        }
    }

    /**
     * Return current state of service.
     * @param activity context of current activity
     */
    public static Type getState(Activity activity){
        return Type.fromValue( activity.getSharedPreferences("myPref", Context.MODE_PRIVATE)
                .getInt("tempPur", Type.ENABLE.getValue()));
    }

    /**
     * Method for showing last ads block.
     */
    private void showLast(){
        if(lastAdsLayout!=null) {
            lastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    lastAdsLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        Appodeal.show(lastActivity, lastType);
    }

    /**
     * Method for hiding last ads block.
     */
    private void hideLast(){
        if(lastAdsLayout!=null) {
            lastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    lastAdsLayout.setVisibility(View.GONE);
                }
            });
        }
        // Matches the banner-only show: ad type 3 is not hidden.
        if(lastType!=3) Appodeal.hide(lastActivity, lastType);
    }

    public enum Type {
        ENABLE(0),
        DISABLE(1);
        private final int value;

        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the two constants. Any unmatched value falls back to ENABLE; for
         * example, 5 maps to ENABLE, while only 1 maps to DISABLE.
         */
        public static Type fromValue(int value) {
            for (Type state : Type.values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return ENABLE;
        }
    }
}
