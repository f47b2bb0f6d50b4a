/*
 * Hosts two QueueFragment pages, built with arguments 1 and 2, in a ViewPager tied to a
 * SmartTabLayout strip, and colours the selected tab's text primary_dark. A chat icon opens
 * QChatActivity. The icon carries a badge with the stored QChat count, and tapping it hides the
 * badge and stores zero. Item clicks arriving through TextOnClick are passed to the fragment of
 * the current page. With ads on, native ads loaded by Appodeal are handed to both fragments.
 */
package com.selnebex.SMSAddict.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify.IconValue;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.TabQueueAdapter;
import com.selnebex.SMSAddict.fragment.QueueFragment;
import com.selnebex.SMSAddict.interfaces.TextOnClick;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.network.API;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class QueueActivity extends BaseActivity implements TextOnClick {

    private TabQueueAdapter fragmentAdapter;

    private LinearLayout llToolbar;
    private ViewPager mViewPager;
    private SmartTabLayout tabPageIndicator;

    private ImageView ivChat;
    private Badge qChatBadge;

    private List<NativeAd> nativeAdList;

    /**
     * Index of the selected page, read by getCurrentFragment; 0 matches the page the pager starts
     * on.
     */
    private int currentItem = 0;
    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.queue));

        adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        tabPageIndicator = (SmartTabLayout) findViewById(R.id.tabPageIndicator);
        llToolbar = (LinearLayout) findViewById(R.id.llToolbar);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragments are built once and the same two instances go to the adapter and to the ad
        // callback below.
        QueueFragment[] fragments = new QueueFragment[]{QueueFragment.newInstance(1), QueueFragment.newInstance(2)};

        String[] tabTitles = new String[]{getResources().getString(R.string.action_awaited),
                getResources().getString(R.string.action_taken)};
        fragmentAdapter = new TabQueueAdapter(fragmentManager, fragments, tabTitles);

        mViewPager.setAdapter(fragmentAdapter);
        // With two pages, this keeps both fragments attached while the user switches between them.
        mViewPager.setOffscreenPageLimit(2);

        tabPageIndicator.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentItem = position;

                for (int i = 0; i < mViewPager.getChildCount(); i++) {
                    TextView currentTabView = ((TextView) tabPageIndicator.getTabAt(i));

                    if (i == currentItem) {
                        currentTabView.setTextColor(getResources().getColor(R.color.primary_dark));
                    } else {
                        currentTabView.setTextColor(getResources().getColor(R.color.toolbar_text));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Tab styling is applied once here; the first tab is then coloured by hand, because
        // selecting the starting page does not fire onPageSelected.
        for (int i = 0; i < fragmentAdapter.getCount(); i++) {
            TextView currentTabView = ((TextView) tabPageIndicator.getTabAt(i));
            currentTabView.setAllCaps(false);
            currentTabView.setTypeface(GlobalVariables.getSignikaTypeface(this));
        }
        ((TextView) tabPageIndicator.getTabAt(currentItem)).setTextColor(getResources().getColor(R.color.primary_dark));

        ivChat = (ImageView) findViewById(R.id.ivChat);
        ivChat.setImageDrawable(new IconDrawable(this, IconValue.fa_comments_o).color(ContextCompat.getColor(this, R.color.white)).actionBarSize());
        ivChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The badge exists only if the count was above zero when this activity was
                // created; storing 0 keeps it from coming back next time.
                if (qChatBadge != null) {
                    qChatBadge.hide(true);
                    GlobalVariables.setQChatBadgeNum(0, QueueActivity.this);
                }

                Intent i = new Intent(QueueActivity.this, QChatActivity.class);
                startActivity(i);
            }
        });

        int qChatBadgeNum = GlobalVariables.getQChatBadgeNum(this);

        // The badge sits at the top end of the icon, with the offsets passed through dpToPx.
        if (qChatBadgeNum > 0) {
            qChatBadge = new QBadgeView(this).bindTarget(ivChat)
                    .setBadgeGravity(Gravity.END | Gravity.TOP)
                    .setGravityOffset(dpToPx(1), dpToPx(2), true)
                    .setShowShadow(true)
                    .setBadgeText(String.valueOf(qChatBadgeNum));
        }

        if (AdsManager.getState(this) == AdsManager.Type.ENABLE) {
            nativeAdList = new ArrayList<>();

            // Each native load appends the three requested ads to one shared list and gives that
            // same list to both fragments.
            Appodeal.setNativeCallbacks(new NativeCallbacks() {
                @Override
                public void onNativeLoaded() {
                    List<NativeAd> list = Appodeal.getNativeAds(3);

                    nativeAdList.addAll(list);

                    for (int i = 0; i < fragments.length; i++) {
                        fragments[i].setNativeAdList(nativeAdList);
                    }
                }

                @Override
                public void onNativeFailedToLoad() {
                    Log.d("myLogs", "onNativeFailedToLoad ");
                }

                @Override
                public void onNativeShown(NativeAd nativeAd) {

                }

                @Override
                public void onNativeShowFailed(NativeAd nativeAd) {

                }

                @Override
                public void onNativeClicked(NativeAd nativeAd) {

                }

                @Override
                public void onNativeExpired() {

                }
            });
        }

        initBaseViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super lets the support FragmentActivity route results of activities started by
        // the fragments back to them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the page last chosen through the page-change listener.
     */
    public int getCurrentFragment() {
        return currentItem;
    }

    @Override
    public void onClickItem(View view) {
        // The click goes to whichever fragment the adapter returns for the pager's current page,
        // read fresh at click time.
        int currentItem = mViewPager.getCurrentItem();
        QueueFragment fragment = (QueueFragment) fragmentAdapter.getItem(currentItem);
        fragment.onClickItem(view);
    }

    @Override
    public void onClickItem(View view, boolean openComments) {
        int currentItem = mViewPager.getCurrentItem();
        QueueFragment fragment = (QueueFragment) fragmentAdapter.getItem(currentItem);
        fragment.onClickItem(view, openComments);
    }

    @Override
    protected void onDestroy() {
        // Cancels every queued request tagged get_texts on the shared queue before the activity
        // goes away.
        API.getInstance(this).getRequestQueue().cancelAll("get_texts");
        super.onDestroy();
    }

    public int dpToPx(final int dp) {
        // Same conversion as in QChatActivity, horizontal physical density over 160; here it sizes
        // the badge offsets.
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
