/*
 * Shows a swipeable full-screen pager of images taken from the main screen, where each null entry
 * in the list becomes a native ad page. The pager and the main activity work as a pair: the main
 * activity supplies the images, the load-more flag and the ads, and it gets this activity through
 * setGalleryActivity so it can later call addItems or showErrorPopup. Swiping past the last page
 * shows a progress dialog and asks the main activity for more, and either of those two callbacks
 * cancels the dialog. Ads come from the main activity when the intent says they are loaded,
 * otherwise from an "update_native_ads" local broadcast. Facebook message-dialog results reach
 * their callback through callbackManager in onActivityResult.
 */
package com.selnebex.SMSAddict.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.appodeal.ads.NativeAd;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.widget.MessageDialog;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.fragment.ImageAdFragment;
import com.selnebex.SMSAddict.fragment.MainGalleryPagefragment;
import com.selnebex.SMSAddict.view.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MainGalleryActivity extends BaseActivity {
    private MessageDialog messageDialog;
    private ProgressDialog progressDialog;
    private MyFragmentPagerAdapter adapter;
    /**
     * Copy of the main activity's image list made in onCreate; pager page i shows entry i, and a
     * null entry is an ad slot.
     */
    private List<Image> imageList;
    private MainActivity parentInstance;
    private int counter = 0;
    /**
     * Page the gallery was opened on, kept so onBackPressed can tell whether the user moved.
     */
    private int startPosition;
    private int currentPosition;
    /**
     * Read once from the main activity in onCreate; when false, swiping past the end does nothing.
     */
    private boolean loadMore;
    private boolean adsLoaded;
    private CustomViewPager viewPager;
    private ArrayList<NativeAd> nativeAds;
    private CallbackManager callbackManager;
    private BroadcastReceiver nativeAdsReceiver;

    public MainActivity getParentInstance() {
        return parentInstance;
    }

    /**
     * New images are appended, so existing page indexes keep pointing at the same images;
     * notifyDataSetChanged lets getCount grow. It also closes the progress dialog that
     * onSwipeOutAtEnd opened.
     */
    public void addItems(List<Image> imageList) {
        Log.d("myLogs", "addItems");
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        this.imageList.addAll(imageList);
        adapter.notifyDataSetChanged();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void onBackPressed() {
        // The grid is told the new position only when the user paged away from the entry position,
        // so an unchanged position causes no grid update. The grid's two header rows come before
        // the images, so page i is the grid's adapter position i + 2.
        if (currentPosition != startPosition) {
            parentInstance.setCurrentGridPosition(currentPosition + 2, true);
        }
        GlobalVariables.checkFsTrigger(this);
        super.onBackPressed();
    }

    /**
     * Cancels any progress dialog first, so a failed load-more does not leave the spinner covering
     * the pager.
     */
    public void showErrorPopup(String title, String message) {
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(title);
        builder1.setMessage(message);

        builder1.setPositiveButton(
                "ok",
                (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = builder1.create();
        // However the dialog is closed, it is cancelled the same way as with the ok button.
        alertDialog.setOnDismissListener(DialogInterface::cancel);
        alertDialog.show();
    }

    public void setViewPagerLocked(boolean locked) {
        viewPager.setPagingLocked(locked);
    }

    public void changeViewPagerSwipe() {
        viewPager.changePagingLocked();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Facebook callback manager so that messageDialog's callback
        // learns how a share ended.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public MessageDialog getMessageDialog() {
        return messageDialog;
    }

    @Override
    protected void onDestroy() {
        // The ads receiver registered in onCreate goes with this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nativeAdsReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the CallbackManager and MessageDialog below are built.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        messageDialog = new MessageDialog(this);
        messageDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // Only a share error gives feedback; success and cancel are ignored.
                Toast.makeText(MainGalleryActivity.this, getResources().getString(R.string.fb_not_found), Toast.LENGTH_SHORT).show();
            }
        });
        setContentView(R.layout.activity_gallery);

        adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        progressDialog = new ProgressDialog(this);
        parentInstance = MainActivity.getInstance();
        // A new ArrayList, so addItems appends here without changing the main activity's own list
        // object.
        imageList = new ArrayList<>(parentInstance.getImages());

        // From here on the main activity can deliver more images or errors to this screen.
        parentInstance.setGalleryActivity(this);

        currentPosition = getIntent().getIntExtra("position", 0);
        startPosition = currentPosition;
        loadMore = parentInstance.isLoadMore();
        // Only when the caller says the ads are ready are they taken from the main activity now.
        adsLoaded = getIntent().getBooleanExtra("adsLoaded", false);
        if (adsLoaded) {
            nativeAds = parentInstance.getNativeAdList();
        }
        if (nativeAds == null) {
            // Ads are not ready yet; wait for them to be broadcast
            LocalBroadcastManager.getInstance(this).registerReceiver(nativeAdsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Replaces the adapter's ads with the broadcast list; ad pages built after
                    // this pick from it.
                    adapter.setNativeAdList((ArrayList<NativeAd>) intent.getSerializableExtra("nativeAdList"));
                    adapter.notifyDataSetChanged();
                }
            }, new IntentFilter("update_native_ads"));
        }

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                Log.d("myLogs", "onPageSelected " + i + " " + imageList.size());
                // Kept up to date for onBackPressed and getCurrentPosition.
                currentPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        viewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOutAtStart() {

            }

            @Override
            public void onSwipeOutAtEnd() {
                Log.d("myLogs", "onSwipeOutAtEnd " + imageList.size());
                // More is requested only when the main activity reported that more pages exist.
                if (loadMore) {
                    Log.d("myLogs", "LOAD MORE");
                    progressDialog.show();
                    parentInstance.loadMore(true);
                }
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        adapter = new MyFragmentPagerAdapter(fm);
        // Ads are handed over before setAdapter, so the first pages built can already show them.
        if (nativeAds != null) {
            adapter.setNativeAdList(nativeAds);
        }
        viewPager.setAdapter(adapter);
        // Called after setAdapter so the requested page exists; the default of 0 opens the first
        // image.
        viewPager.setCurrentItem(currentPosition);
        initBaseViews();
    }

    /**
     * Builds one fragment per list entry: an image page for a real image, an ad page for a null
     * slot.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<NativeAd> nativeAdList;
        /**
         * Remembers which ad each page position got, so when the state adapter recreates a page it
         * shows the same ad.
         */
        private Map<Integer, Integer> adsPositionMap = new HashMap<>();

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageList == null ? 0 : imageList.size();
        }

        @Override
        public Fragment getItem(int position) {

            if (imageList.get(position) != null) {
                return MainGalleryPagefragment.newInstance(imageList.get(position), position);
            } else {
                // A null entry marks an ad slot
                if (nativeAdList != null) {

                    Integer adPos = adsPositionMap.get(position);
                    if (adPos == null) {
                        // Example: with 3 ads, page 5 first built draws an index from 0 to 2, say
                        // 1, stores 5 -> 1, and any later rebuild of page 5 reuses ad 1.
                        Random r = new Random();
                        int adPosition = r.nextInt(nativeAdList.size());
                        adsPositionMap.put(position, adPosition);
                        Log.d("myLogs", "if " + nativeAdList.get(adPosition));
                        return ImageAdFragment.newInstance(nativeAdList.get(adPosition));
                    } else {
                        Log.d("myLogs", "else " + nativeAdList.get(adPos));
                        return ImageAdFragment.newInstance(nativeAdList.get(adPos));
                    }

                } else {
                    // With no ad list yet, the ad page is created with null.
                    return ImageAdFragment.newInstance(null);
                }
            }


        }

        @Override
        public CharSequence getPageTitle(int position) {
            return imageList.get(position).getUserName();
        }

        public void setNativeAdList(List<NativeAd> nativeAdList) {
            this.nativeAdList = nativeAdList;
        }
    }
}
