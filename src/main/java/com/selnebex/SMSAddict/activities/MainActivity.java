/*
 * Runs the main tabbed screen: it builds a four-page ViewPager (notifications, a text feed or tag
 * list, images, more) with a custom tab strip, loads native ads when ads are enabled, and
 * refreshes badge counts from the server on every resume. The fragments array is the shared state,
 * indexed by page position, and slot 1 can be swapped at runtime by changeTextsState. Click, like,
 * back and gallery callbacks from child views are routed to the page 1 fragment or to the images
 * fragment. The notifications badge depends on rlNotifics, which is assigned only when the tab
 * strip builds its tab views, so badge display must come after setViewPager.
 */
package com.selnebex.SMSAddict.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.widget.MessageDialog;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.MainPagerAdapter;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.GlobalParamsResult;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.fragment.ImagesLandingFragment;
import com.selnebex.SMSAddict.fragment.LoginFragment;
import com.selnebex.SMSAddict.fragment.MainTagsFragment;
import com.selnebex.SMSAddict.fragment.MainTextsFragment;
import com.selnebex.SMSAddict.fragment.MoreFragment;
import com.selnebex.SMSAddict.fragment.NotificationsFragment;
import com.selnebex.SMSAddict.fragment.ProfileFragment;
import com.selnebex.SMSAddict.interfaces.ImageOnClick;
import com.selnebex.SMSAddict.interfaces.LikeImage;
import com.selnebex.SMSAddict.interfaces.MainTexts;
import com.selnebex.SMSAddict.interfaces.ParentOfGallery;
import com.selnebex.SMSAddict.interfaces.ReloadMainActivity;
import com.selnebex.SMSAddict.interfaces.TextOnClick;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetGlobalParamsRequest;
import com.selnebex.SMSAddict.network.requests.SendLikeImageRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Acts as the host that child fragments and the gallery call back into, forwarding each request to
 * the page fragment that owns the data.
 */
public class MainActivity extends BaseActivity implements TextOnClick, ImageOnClick, LikeImage, ParentOfGallery {

    /**
     * Local broadcast action sent whenever native ads load; the intent carries the whole
     * accumulated ad list under the extra "nativeAdList".
     */
    public static final String UPDATE_NATIVE_ADS = "update_native_ads";

    private int counter = 0;
    /**
     * Set by the first back press on an exit page and cleared 2000 ms later; a second press while
     * it is true closes the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;

    private ViewPager viewPager;
    /**
     * Index equals page position. Slot 1 holds either a MainTextsFragment or a MainTagsFragment,
     * and both are cast to MainTexts and ReloadMainActivity elsewhere, so any replacement must
     * implement both.
     */
    private Fragment[] fragments;
    private ImagesLandingFragment imagesLandingFragment;
    private SmartTabLayout smartTabLayout;
    private MainPagerAdapter fragmentAdapter;
    private MoreFragment moreFragment;
    private NotificationsFragment notificationsFragment;
    /**
     * Icon container of the page 0 tab, captured inside the tab provider; it is the view the
     * notifications badge is bound to.
     */
    private RelativeLayout rlNotifics;
    /**
     * Created lazily by showNotificsBadge and null until the first badge is shown, which is why
     * onPageSelected checks it before hiding.
     */
    private Badge badge;
    /**
     * Receives the results forwarded from onActivityResult, which is how the MessageDialog
     * callbacks registered in onCreate get invoked.
     */
    private CallbackManager callbackManager;
    private LoginFragment loginFragment;
    private MessageDialog messageDialog;
    private RelativeLayout rlIcon;
    /**
     * Set in every onResume and returned by getInstance, so it is null until the first resume and
     * afterwards points at the most recently resumed MainActivity.
     */
    private static MainActivity instance;
    private ProfileFragment profileFragment;
    /**
     * Created only when ads are enabled at startup; otherwise it stays null and getNativeAdList
     * returns null.
     */
    private ArrayList<NativeAd> nativeAdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before the CallbackManager and MessageDialog are
        // created, since both come from that SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        messageDialog = new MessageDialog(this);
        // Success and cancel are silent; only a share error reaches the user, as a toast.
        messageDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.fb_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        setContentView(R.layout.activity_test);

        LoadingIndicatorManager.selectIndicator(this);
        rlIcon = (RelativeLayout) findViewById(R.id.rlIcon);

        viewPager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Title order must match the fragments array below, because the adapter pairs them by
        // index.
        String[] pageTitles = new String[] {
                getResources().getString(R.string.notifs),
                getResources().getString(R.string.texts),
                getResources().getString(R.string.images),
                getResources().getString(R.string.more_title)
        };

        fragments = new Fragment[4];
        imagesLandingFragment = ImagesLandingFragment.newInstance();
        notificationsFragment = new NotificationsFragment();
        moreFragment = new MoreFragment();
        fragments[0] = notificationsFragment;
        // A stored preference decides whether page 1 starts as the text feed or the tag list;
        // changeTextsState flips it later.
        if (GlobalVariables.isShowTextFeed(this)) {
            fragments[1] = new MainTextsFragment();
        }else {
            fragments[1] = new MainTagsFragment();
        }
        fragments[2] = imagesLandingFragment;
        fragments[3] = moreFragment;
        fragmentAdapter = new MainPagerAdapter(fragmentManager, fragments, pageTitles);
        viewPager.setAdapter(fragmentAdapter);
        // The start page is set before the page listener is attached, so onPageSelected does not
        // run for it; menus for that page are set explicitly after the listener is added.
        viewPager.setCurrentItem(GlobalVariables.getDefaultStartTab(this));
        // A limit of 5 is more than the 3 neighbours four pages can have, so every page stays
        // attached once created.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Opening the notifications page hides the badge and resets the stored count to 0,
                // but only if a badge was ever created.
                if (position == 0) {
                    setTitle(getString(R.string.notifications_title));
                    if (badge != null) {
                        badge.hide(true);
                        GlobalVariables.setNotificsBadgeNum(0, MainActivity.this);
                    }
                } else if (position == 1){
                    setTitle(getString(R.string.texts));
                    setTitle("");
                } else if (position == 2){
                    setTitle(getString(R.string.images));
                } else if (position == 3) {
                    setTitle(getString(R.string.more_title));
                }
                // Ensures only the selected page contributes items to the options menu.
                invalidateFragmentMenus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        invalidateFragmentMenus(viewPager.getCurrentItem());
        smartTabLayout = (SmartTabLayout) findViewById(R.id.tabPageIndicator);
        final LayoutInflater inflater = LayoutInflater.from(this);
        smartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View tab = inflater.inflate(R.layout.main_page_tab, container, false);
                TextView tvTitle = (TextView) tab.findViewById(R.id.tvTitle);
                tvTitle.setTypeface(GlobalVariables.getSignikaBoldTypeface(MainActivity.this));
                ImageView ivIcon = (ImageView) tab.findViewById(R.id.ivIcon);
                RelativeLayout rlIcon = (RelativeLayout) tab.findViewById(R.id.rlIcon);
                // Position 0 gets a bell icon, position 3 a grid icon, and the rest show their
                // text title. Case 3 still matches position 3 even though it is written after
                // default, because Java picks the branch by label, not by order.
                switch (position) {
                    case 0: {
                        ivIcon.setImageDrawable(new IconDrawable(MainActivity.this, Iconify.IconValue.fa_bell).colorRes(R.color.white));
                        rlIcon.setVisibility(View.VISIBLE);
                        // Remembers the page 0 icon container as the badge anchor used by
                        // showNotificsBadge.
                        rlNotifics = rlIcon;
                        tvTitle.setVisibility(View.GONE);
                        break;
                    }
                    case 1:
                    case 2:
                    default:
                    {
                        tvTitle.setText(adapter.getPageTitle(position));
                        rlIcon.setVisibility(View.GONE);
                        tvTitle.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 3: {
                        ivIcon.setImageDrawable(new IconDrawable(MainActivity.this, Iconify.IconValue.fa_th_large).colorRes(R.color.white));
                        rlIcon.setVisibility(View.VISIBLE);
                        tvTitle.setVisibility(View.GONE);
                        break;
                    }
                }
                return tab;
            }
        });

        smartTabLayout.setViewPager(viewPager);

        // Native ads are requested only when the ads state is ENABLE. The callbacks are registered
        // before cache is called so that the load event is not missed.
        if (AdsManager.getState(this) == AdsManager.Type.ENABLE) {
            nativeAdList = new ArrayList<>();
            Appodeal.setNativeCallbacks(new NativeCallbacks() {
                @Override
                public void onNativeLoaded() {
                    // Asks for 3 ads and appends them to the shared list, so the list grows with
                    // each load. The same list object is handed to page 1, to the images fragment
                    // and to broadcast listeners.
                    List<NativeAd> nativeAds = Appodeal.getNativeAds(3);
                    nativeAdList.addAll(nativeAds);
                    for (int i = 0; i < fragments.length; i++) {
                        ((MainTexts) fragments[1]).setNativeAdList(nativeAdList);
                        imagesLandingFragment.setNativeAdList(nativeAdList);
                        Intent intent = new Intent(UPDATE_NATIVE_ADS);
                        intent.putExtra("nativeAdList", nativeAdList);
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                    }
                }
                @Override
                public void onNativeFailedToLoad() { }

                @Override
                public void onNativeShown(NativeAd nativeAd) { }

                @Override
                public void onNativeClicked(NativeAd nativeAd) { }

                @Override
                public void onNativeExpired() { }

                @Override
                public void onNativeShowFailed(NativeAd nativeAd) { }
            });
            Appodeal.cache(this, Appodeal.NATIVE, 3);
        }

        // Restores the badge count persisted from earlier sessions; a count of 0 or less shows
        // nothing.
        int badgeNum = GlobalVariables.getNotificsBadgeNum(this);
        if (badgeNum > 0) {
            showNotificsBadge(badgeNum);
        }

        initBaseViews();
    }

    public MessageDialog getMessageDialog() {
        return messageDialog;
    }

    public ArrayList<NativeAd> getNativeAdList() {
        return nativeAdList;
    }

    /**
     * Synchronized because it can be reached from both onCreate and the network response. It does
     * nothing unless isShowQueue is true. The first call creates the badge on rlNotifics; later
     * calls make it visible again with hide(false) and update the number.
     */
    private synchronized void showNotificsBadge(int badgeNum) {
        if (GlobalVariables.isShowQueue(this)) {
            if (badge == null) {
                badge = new QBadgeView(this)
                        .bindTarget(rlNotifics)
                        .setBadgeGravity(Gravity.END | Gravity.TOP)
                        .setGravityOffset(0, 0, true)
                        .setShowShadow(true)
                        .setBadgeNumber(badgeNum);
            } else {
                badge.hide(false);
                badge.setBadgeNumber(badgeNum);
            }
        }
    }

    /**
     * Turns the options menu on only for the fragment at the given index. For example, position 2
     * sets true on item 2 and false on items 0, 1 and 3.
     */
    private void invalidateFragmentMenus(int position) {
        for(int i=0;i<fragmentAdapter.getCount();i++) {
            Fragment f = fragmentAdapter.getItem(i);
            f.setHasOptionsMenu(i==position);
        }

        invalidateOptionsMenu(); //this will cause onPrepareOptionsMenu() to be called
    }

    /**
     * Text item clicks are forwarded only when page 1 currently holds the text feed; with the tag
     * list shown they are dropped.
     */
    @Override
    public void onClickItem(View view) {
        if (fragments[1].getClass().equals(MainTextsFragment.class)) {
            ((MainTextsFragment)fragments[1]).onClickItem(view);
        }
    }

    public void onClickItem(View view, boolean isMoreButtonClicked) {
        if (fragments[1].getClass().equals(MainTextsFragment.class)) {
            ((MainTextsFragment)fragments[1]).onClickItem(view, isMoreButtonClicked);
        }
    }

    @Override
    public void onClickImageItem(View view) {
        imagesLandingFragment.onClickItem(view);
    }

    public void onClickImageItem(View view, boolean isMoreButtonClicked) {
        imagesLandingFragment.onClickItem(view, isMoreButtonClicked);
    }

    /**
     * Passes every activity result to the Facebook callback manager so the MessageDialog share
     * outcome reaches its registered callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The current page 1 fragment is notified through changed() before it is replaced. The stored
     * preference is then flipped and the opposite fragment type is created. For example, with tags
     * showing, the preference becomes true and a new MainTextsFragment takes slot 1, after which
     * the adapter is told to refresh.
     */
    public void changeTextsState() {
        ((MainTexts)fragments[1]).changed();
        if (fragments[1].getClass().equals(MainTagsFragment.class)) {
            GlobalVariables.setShowTextFeed(true, this);
            fragments[1] = new MainTextsFragment();
        }else {
            GlobalVariables.setShowTextFeed(false, this);
            fragments[1] = new MainTagsFragment();
        }
        fragmentAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the basic request parameters into a map, then adds secBack from the stored time since
     * the last parameter update.
     */
    private void getGlobalParams() {
        Map<String, String> params = new HashMap<>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(MainActivity.this);
        for (NameValuePair param: basicParams) {
            params.put(param.getName(), param.getValue());
        }
        params.put("secBack", String.valueOf(GlobalVariables.getTimeFromParamsUpdate(this)));
        GetGlobalParamsRequest<GlobalParamsResult> req = new GetGlobalParamsRequest<>(params, GlobalParamsResult.class,
                new DefaultResponseListener<GlobalParamsResult>(this) {
                    @Override
                    public void onResponse(GlobalParamsResult response) {
                        super.onResponse(response);
                        if (response != null) {
                            AdsManager.getInstance().updateState(MainActivity.this, response.getGlobalParams().getAdsEnabling());
                            GlobalVariables.setFullScreenAdFreq(response.getGlobalParams().getFullScreenAdFreq(), MainActivity.this);
                            // Server counts are added to the stored counts rather than replacing
                            // them. For example, a stored 2 plus 3 from the server stores and
                            // shows 5.
                            int notificsBadgeNum = response.getBadges().getNotifications();
                            notificsBadgeNum += GlobalVariables.getNotificsBadgeNum(MainActivity.this);
                            GlobalVariables.setNotificsBadgeNum(notificsBadgeNum, MainActivity.this);
                            if (notificsBadgeNum > 0) {
                                showNotificsBadge(notificsBadgeNum);
                            }
                            int newsBadgeNum = response.getBadges().getNews();
                            newsBadgeNum += GlobalVariables.getNewsBadgeNum(MainActivity.this);
                            GlobalVariables.setNewsBadgeNum(newsBadgeNum, MainActivity.this);
                            if (newsBadgeNum > 0) {
                                notificationsFragment.showNewsBadge(newsBadgeNum);
                            }
                            int queueBadgeNum = response.getBadges().getQueue();
                            queueBadgeNum += GlobalVariables.getQueueBadgeNum(MainActivity.this);
                            GlobalVariables.setQueueBadgeNum(queueBadgeNum, MainActivity.this);
                            if (queueBadgeNum > 0) {
                                ((MainTexts)fragments[1]).showQueueBadge(queueBadgeNum);
                            }
                            // The chat count is only accumulated and stored; no view is updated
                            // from it here.
                            int qChatBadgeNum = response.getBadges().getqChat();
                            qChatBadgeNum += GlobalVariables.getQChatBadgeNum(MainActivity.this);
                            GlobalVariables.setQChatBadgeNum(qChatBadgeNum, MainActivity.this);
                            // The update time is recorded only for a non-null response; a request
                            // error is just logged.
                            GlobalVariables.setUpdateTime(Calendar.getInstance().getTimeInMillis(), MainActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GLOBAL", error.toString());
            }
        });
        API.getInstance(this).addToRequestQueue(req);
    }

    @Override
    public void onResume() {
        super.onResume();
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        instance = this;
        getGlobalParams();
        if (GlobalVariables.isNeedUpdateMainActivity(this)) {
            for (int i = 0; i < fragments.length; i++) {
                if (fragments[i].isAdded()) {
                    ((ReloadMainActivity)fragments[i]).reload();
                }
            }
            GlobalVariables.setMainActivityUpdate(false, this);
        }
    }

    @Override
    public boolean likeImage(String imageId, Activity root, boolean fromGallery, boolean onlyHitFeedBack) {
        Map<String, String> params = new HashMap<>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(MainActivity.this);
        for (NameValuePair param: basicParams) {
            params.put(param.getName(), param.getValue());
        }
        // The feedback value is fixed at "100" whatever the flags hold.
        params.put("imgFeedback", "100");
        params.put("imgID", imageId);
        SendLikeImageRequest<DefaultResponse> req = new SendLikeImageRequest<>(params, DefaultResponse.class,
                new Response.Listener<DefaultResponse>() {
            @Override
            public void onResponse(DefaultResponse response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
            }
        });
        API.getInstance(this).addToRequestQueue(req);

        return true;
    }

    @Override
    public void onBackPressed() {
        // On page 1 or 2 a back press is always handed to that page's fragment, so the double-tap
        // exit applies only on pages 0 and 3.
        if ((fragments[1] != null) && (viewPager.getCurrentItem() == 1)) {
            ((MainTexts) fragments[1]).onBackPressed();
        } else if ((imagesLandingFragment != null) && (viewPager.getCurrentItem() == 2))  {
            imagesLandingFragment.onBackPressed();
        }
        else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.double_tap_message), Toast.LENGTH_SHORT).show();
            // Clears the flag after 2000 ms, so two presses must fall within that window to exit.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Keeps the images landing grid at the position reached in the gallery.
     */
    @Override
    public void setCurrentGridPosition(int position, boolean isIncrement) {
        imagesLandingFragment.setCurrentPosition(position);
    }

    /**
     * Lets the images fragment hold a reference to the open gallery so the two can stay in step.
     */
    public void setGalleryActivity(MainGalleryActivity mainGalleryActivity) {
        imagesLandingFragment.setGalleryActivity(mainGalleryActivity);
    }

    @Override
    public boolean isLoadMore() {
        return imagesLandingFragment.isLoadMore();
    }

    /**
     * Loads the next batch of images through the images fragment, passing the increment flag on.
     */
    @Override
    public void loadMore(boolean isIncrement) {
        imagesLandingFragment.getImages(isIncrement);
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Works on a new list, so removing the placeholder does not change the fragment's own list.
     * For example, [a, b, null] returns [a, b], while an empty list returns empty.
     */
    public List<Image> getImages() {
        List<Image> images = new ArrayList<>(imagesLandingFragment.getImages());
        // drop the trailing null placeholder, if any
        if (!images.isEmpty() && images.get(images.size() - 1) == null) {
            images.remove(images.size() - 1);
        }
        return images;
    }

    /**
     * Removes an item by position from the images fragment's list, which is the list getImages
     * copies.
     */
    public void deleteItemAt(int position) {
        imagesLandingFragment.deleteItemAt(position);
    }
}
