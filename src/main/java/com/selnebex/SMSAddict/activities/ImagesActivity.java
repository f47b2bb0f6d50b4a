/*
 * Hosts a four-tab image browser (trending, recent, liked, random) for one tag, where each tab is
 * a FragmentImageList in a ViewPager and this activity routes gallery, like and paging calls to
 * whichever tab is current. The current tab index, the per-tab tag filter in selectedTags and the
 * liked-tab date order are shared state, and the last two are kept in SharedPreferences across
 * launches. Back navigation first returns an open image view to its grid and only then closes the
 * activity, while the static GoHome flag and InstancesCount let stacked copies close one after
 * another. Likes are posted to a server with a blocking HTTP call, and native ads, when enabled,
 * are handed to every tab.
 */
package com.selnebex.SMSAddict.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.widget.MessageDialog;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.SpinnerAdapter;
import com.selnebex.SMSAddict.adapters.TabFragmentPagerAdapter;
import com.selnebex.SMSAddict.entities.ImageEntity;
import com.selnebex.SMSAddict.fragment.FragmentImageList;
import com.selnebex.SMSAddict.interfaces.LikeImage;
import com.selnebex.SMSAddict.interfaces.ParentOfGallery;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImagesActivity extends BaseActivity implements LikeImage, ParentOfGallery {

    /**
     * Labels for the liked tab's date spinner; index 0..4 is sent to that fragment as date sort
     * "1".."5".
     */
    public static final String[] spinnerSections = {"24 Hour", "1 Week", "1 Month", "1 Year", "All Time"};
    /**
     * Request codes matched in onActivityResult.
     */
    private static final int LOGIN = 11;
    private static final int MY_PROFILE = 12;
    /**
     * Set in onResume, so getInstance returns the most recently resumed copy, not necessarily the
     * one that was created first.
     */
    private static ImagesActivity instance;
    /**
     * Incremented in onCreate and decremented whenever onBackPressed actually leaves, so it
     * approximates how many copies are still stacked.
     */
    public static int InstancesCount;
    /**
     * When true, onBackPressed skips the return-to-grid step and onResume closes every stacked
     * copy that comes to the front.
     */
    public static boolean GoHome=false;

    TabFragmentPagerAdapter fragmentAdapter;
    ViewPager mViewPager;
    ArrayList<String> likedImages;
    private TextView tvAll;
    ProgressDialog pdialog;
    private CallbackManager callbackManager;
    private MessageDialog messageDialog;
    Toolbar toolbar;
    private android.widget.TextView logoLabel;

    private Spinner spinner;
    private SharedPreferences pref;


    /**
     * Hidden state of the header, checked by showToolbar and hideToolbar so each animation only
     * starts on a real change.
     */
    private int counter = 0;
    private boolean resumeFromGallery = false;
    private boolean requiredSavingDateOrder = true;
    private boolean requiredSavingSortOrder = true;
    private GetImagesRequest.Mode mode = GetImagesRequest.Mode.ONE_TAG;
    SmartTabLayout tabPageIndicator;
    private int currentItem;
    private List<String> selectedTags;
    private View headerSection;
    private boolean toolbarHidden = false;

    /**
     * One list shared by all four tabs; ad loads append to it rather than replace it.
     */
    private List<NativeAd> nativeAdList;

    @Override
    public void onResume() {
        super.onResume();
        instance = this;

        // Returning from the gallery restores the current tab's grid; otherwise, with GoHome set,
        // this copy backs out, whose own onResume repeats the step until the stack unwinds.
        if (resumeFromGallery) {
            this.getCurrentFragment().resumeGrid();
        } else if (InstancesCount>0 && GoHome) {
            onBackPressed();
        }
    }

    /**
     * Stores the index before moving the pager so getCurrentFragment already points at the new
     * tab.
     */
    public void goToPosition(int position) {
        currentItem = position;
        mViewPager.setCurrentItem(position);
    }

    /**
     * Also called from the toolbar home button, so both paths share this grid-first behaviour.
     */
    @Override
    public void onBackPressed() {
        FragmentImageList fragmentImageList = (FragmentImageList) fragmentAdapter.getItem(currentItem);
        // A tab showing a single image (not its grid) is sent back to the grid and the activity
        // stays open, unless GoHome forces an exit.
        if (!fragmentImageList.getIsGrid() && !GoHome) {
            fragmentImageList.goToGrid();
            showToolbar();
        } else {
            InstancesCount--;
            super.onBackPressed();
        }
    }

    public void showToolbar() {
        if (toolbar != null && toolbarHidden) {
            // Slides the header back to its laid-out position.
            headerSection
                    .animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator()).start();
            setToolbarHidden(false);
        }
    }

    /**
     * Moves the header up by its own bottom coordinate, which pushes it fully off screen; with a
     * bottom of 168px the header is translated to -168.
     */
    public void hideToolbar() {
        if (toolbar != null && !toolbarHidden) {
            headerSection.animate()
                    .translationY(-headerSection.getBottom())
                    .setInterpolator(new AccelerateInterpolator()).start();
            setToolbarHidden(true);
        }
    }

    /**
     * Passing false makes only the next spinner selection skip saving its position; the listener
     * then resets the flag to true.
     */
    public void setRequiredSavingDateOrder(boolean requiredSavingDateOrder) {
        this.requiredSavingDateOrder = requiredSavingDateOrder;
    }

    /**
     * Passing false makes only the next page change skip saving SORT_ORDER; the page listener then
     * resets the flag to true.
     */
    public void setRequiredSavingSortOrder(boolean requiredSavingSortOrder) {
        this.requiredSavingSortOrder = requiredSavingSortOrder;
    }

    public void setSpinnerSelection(int pos) {
        spinner.setSelection(pos);
    }

    public MessageDialog getMessageDialog()
    {
        return messageDialog;
    }


    /**
     * The Facebook SDK is initialised before the callback manager and the message dialog are
     * created from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        messageDialog = new MessageDialog(this);
        // Share results reach these callbacks only because onActivityResult forwards every result
        // to callbackManager; only an error is shown to the user.
        messageDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(ImagesActivity.this, ImagesActivity.this.getResources().getString(R.string.fb_not_found), Toast.LENGTH_SHORT).show();
            }
        });
        setContentView(R.layout.activity_images);
        // From API 21 the window draws its own system bar backgrounds, so the navigation bar can
        // be coloured.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setNavigationBarColor(ContextCompat.getColor(this,R.color.primary_dark));
        }

        InstancesCount++;

        String tagId = getIntent().getStringExtra("tagid");

        String tagName = getIntent().getStringExtra("tagname");

        // Without a mode extra the ONE_TAG default stays.
        if (getIntent().getSerializableExtra("mode") != null) {
            mode = (GetImagesRequest.Mode) getIntent().getSerializableExtra("mode");
        }

        // A parentID extra replaces the tag id, and its presence marks the launch as coming from a
        // notification.
        String parentID = getIntent().getStringExtra("parentID");

        if (parentID != null) {
            tagId = parentID;
        }
        adsLayout = ((FrameLayout) findViewById(R.id.adsLayout));
        tvAll = (TextView) findViewById(R.id.tvAll);
        tvAll.setTypeface(GlobalVariables.getLatoTypeface(this));
        // Opens the tag chooser of whichever tab is showing when tapped, looked up at tap time
        // rather than at creation.
        tvAll.setOnClickListener(v -> ((FragmentImageList) fragmentAdapter.getItem(mViewPager.getCurrentItem())).showTagChooser());
        if (mode == GetImagesRequest.Mode.MY_UPLOADS) {
            tvAll.setVisibility(View.VISIBLE);
        }
        GlobalVariables.getLatoTypeface(this);
        // One filter label per tab, indexed by page, each starting as the "all" string;
        // setCurrentTag writes an entry and onPageSelected shows it.
        selectedTags = new ArrayList<>();
        selectedTags.add(getString(R.string.all));
        selectedTags.add(getString(R.string.all));
        selectedTags.add(getString(R.string.all));
        selectedTags.add(getString(R.string.all));
        GlobalVariables.checkFsTrigger(this);
        SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.raw_popup_down, spinnerSections);
        adapter.setTypeface(GlobalVariables.getLatoTypeface(this));
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        pref = getSharedPreferences("SPINNER_PREF", 0);
        // Copied into a final local because the spinner listener captures it and tagId itself is
        // reassigned above.
        final String finalTagId = tagId;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       android.view.View selectedItemView, int position, long id) {

                // Restyles the selected item's text view, which may be null when the selection is
                // set in code before any view exists.
                if (selectedItemView != null) {
                    TextView menuText = (TextView) selectedItemView.findViewById(R.id.menuText);
                    menuText.setTypeface(GlobalVariables.getSignikaTypeface(ImagesActivity.this));
                    menuText.setTextColor(ImagesActivity.this.getResources().getColor(R.color.tags_toolbar_text));
                    menuText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }

                // Only the liked tab (index 2) uses the date order: choosing "1 Week" at position
                // 1 sets date sort "2", then refreshes that tab with the launch tag id.
                ImagesActivity.this.getFragmentByPosition(2).setDateSort("" + (position + 1));
                if (requiredSavingDateOrder) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("SPINNER_POSIION", position);
                    editor.apply();
                } else {
                    requiredSavingDateOrder = true;
                }

                ImagesActivity.this.getFragmentByPosition(2).refreshPage(finalTagId);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        pdialog = new ProgressDialog(this);

        headerSection = findViewById(R.id.header_section);
        // Raised above the pager so the list does not draw over the header.
        headerSection.bringToFront();
        toolbar = ((Toolbar) findViewById(R.id.toolbar));
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mViewPager = (ViewPager) findViewById(R.id.pager);
        tabPageIndicator = (SmartTabLayout) findViewById((R.id.tabPageIndicator));

        boolean isFromNotification = parentID != null;

        // Saved spinner position, defaulting to 1 ("1 Week") when none has been stored.
        int dateOrder = pref.getInt("SPINNER_POSIION", 1);
        spinner.setSelection(dateOrder);


        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentImageList trendingFragment = FragmentImageList.newInstance(tagId, "1", isFromNotification, null, mode);
        FragmentImageList recentFragment = FragmentImageList.newInstance(tagId, "2", isFromNotification, null, mode);
        // Only the liked tab is created with a date order, derived the same way as in the spinner
        // listener, so position 1 becomes "2".
        FragmentImageList favoritesFragment = FragmentImageList.newInstance(tagId, "3", isFromNotification, (dateOrder + 1) + "", mode);
        FragmentImageList randomFragment = FragmentImageList.newInstance(tagId, "4", isFromNotification, null, mode);

        // Tab order here fixes the indices used everywhere else: 0 trending, 1 recent, 2 liked, 3
        // random.
        final FragmentImageList[] fragmentImageLists = new FragmentImageList[]{trendingFragment, recentFragment, favoritesFragment, randomFragment};
        String[] fragmentImageListsNames = new String[]{getResources().getString(R.string.trending), getResources().getString(R.string.recent), getResources().getString(R.string.liked), getResources().getString(R.string.random)};
        likedImages = new ArrayList<>();

        fragmentAdapter = new TabFragmentPagerAdapter(fragmentManager, fragmentImageLists, fragmentImageListsNames);
        mViewPager.setAdapter(fragmentAdapter);
        // A limit of 4 with four pages keeps every tab's fragment alive, so switching tabs does
        // not rebuild them.
        mViewPager.setOffscreenPageLimit(4);
        tabPageIndicator.setViewPager(mViewPager);
        tabPageIndicator.bringToFront();

        if (currentItem == 2) {
            spinner.setVisibility(View.VISIBLE);
        }


        // With no tag name the start tab comes from the "position" extra (default 0) and the title
        // reads "All"; with a tag name the last saved tab is reopened.
        if (tagName == null) {
            currentItem = getIntent().getIntExtra("position", 0);
            tagName = "All";
        } else {
            currentItem = pref.getInt("SORT_ORDER", 0);
        }

        if (currentItem == 2) {
            spinner.setVisibility(View.VISIBLE);
        }

        // Pager position and the fragment's visibility flag are set together; later changes keep
        // them in step through onPageSelected.
        mViewPager.setCurrentItem(currentItem);
        ((FragmentImageList) fragmentAdapter.getItem(currentItem)).setFragmentVisible(true);

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(tagName);
        titleText.setTypeface(GlobalVariables.getSignikaBoldTypeface(this));
        titleText.setSelected(true);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            // Runs on every tab change: recolours tab titles, shows the spinner only on the liked
            // tab, saves the tab index unless suppressed, marks exactly one fragment visible and
            // shows that tab's filter label.
            @Override
            public void onPageSelected(int i) {
                currentItem = i;
                showToolbar();
                // Loops over the pager's child count as tab indices, casting each tab view to a
                // TextView.
                for (int j = 0; j < mViewPager.getChildCount(); j++) {
                    TextView tv = (TextView) tabPageIndicator.getTabAt(j);
                    if (j == currentItem) {
                        tv.setTextColor(getResources().getColor(R.color.primary_dark));
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.toolbar_text));
                    }
                }
                if (i == 2) {
                    spinner.setVisibility(View.VISIBLE);
                } else {
                    spinner.setVisibility(View.GONE);
                }
                if (requiredSavingSortOrder) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("SORT_ORDER", i);
                    editor.apply();
                } else {
                    requiredSavingSortOrder = true;
                }

                // Every fragment gets an explicit flag so the previously visible one is turned
                // off, not just the new one turned on.
                for (int page = 0; page < fragmentAdapter.getCount(); page++) {
                    FragmentImageList fragmentImageList = (FragmentImageList) fragmentAdapter.getItem(page);
                    if (page == i) {
                        fragmentImageList.setFragmentVisible(true);
                    } else {
                        fragmentImageList.setFragmentVisible(false);
                    }
                }

                tvAll.setText(selectedTags.get(i));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Tab titles are set to mixed case and the Signika typeface once, after the pager is
        // attached to the indicator.
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            TextView tv = (TextView) tabPageIndicator.getTabAt(i);
            tv.setAllCaps(false);
            tv.setTypeface(GlobalVariables.getSignikaTypeface(this));
        }

        ((TextView) tabPageIndicator.getTabAt(currentItem)).setTextColor(getResources().getColor(R.color.primary_dark));

        // Native ads are requested only when AdsManager reports them enabled; otherwise
        // nativeAdList stays null.
        if (AdsManager.getState(this) == AdsManager.Type.ENABLE) {
            nativeAdList = new ArrayList<>();
            Appodeal.setNativeCallbacks(new NativeCallbacks() {
                @Override
                public void onNativeLoaded() {
                    // Asks for up to three loaded ads, appends them to the shared list and hands
                    // the same list object to all four tabs.
                    List<NativeAd> nativeAds = Appodeal.getNativeAds(3);
                    nativeAdList.addAll(nativeAds);
                    for (int i = 0; i < fragmentImageLists.length; i++)
                        fragmentImageLists[i].setNativeAdList(nativeAdList);
                }

                @Override
                public void onNativeFailedToLoad() {
                    Log.d("myLogs", "onNativeFailedToLoad ");

                }

                @Override
                public void onNativeShown(NativeAd nativeAd) {

                }

                @Override
                public void onNativeClicked(NativeAd nativeAd) {

                }

                @Override
                public void onNativeExpired() {

                }

                @Override
                public void onNativeShowFailed(NativeAd nativeAd) {

                }
            });

            Log.d("myLogs", "Appodeal");

        }
        initBaseViews();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Forwarded first so the Facebook share callbacks fire no matter which request code
        // arrived.
        callbackManager.onActivityResult(requestCode, resultCode,
                data);

        switch (requestCode) {
            case LOGIN:
                // After a successful login the progress dialog is shown and, when the label
                // exists, it shows the stored email; the method then returns without reaching the
                // break.
                if (resultCode == RESULT_OK) {
                    pdialog.show();
                    if (logoLabel != null) logoLabel.setText(GlobalVariables.getEmail(this));
                    Thread thread = new Thread() {
                        @Override
                        public void run() {

                        }
                    };
                    thread.start();
                    return;
                }
                break;
            case MY_PROFILE:
                if (resultCode == RESULT_OK) {
                    pdialog.show();
                    // A successful result from the profile screen clears the stored user data and
                    // resets the label to the login text.
                    GlobalVariables.setUserData(null, null, null, this);
                    if (logoLabel != null) logoLabel.setText(R.string.login);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                        }
                    };
                    thread.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hands the gallery to the current tab only, so it must be set after the tab the gallery
     * opened from is current.
     */
    public void setGalleryActivity(GalleryActivity galleryActivity) {
        this.getCurrentFragment().setGalleryActivity(galleryActivity);
    }

    public void setToolbarHidden(boolean toolbarHidden) {
        this.toolbarHidden = toolbarHidden;
    }

    @Override
    public boolean isLoadMore() {
        return getCurrentFragment().isLoadMore();
    }

    public View getToolbar() {
        return toolbar;
    }

    /**
     * May be null before any copy has resumed, and keeps the last resumed copy after it is gone.
     */
    public static ImagesActivity getInstance() {
        return instance;
    }

    /**
     * Returns the current tab's own list, so callers see later changes that tab makes to it.
     */
    public ArrayList<ImageEntity> getImages() {
        return ((FragmentImageList) fragmentAdapter.getItem(currentItem)).getImage_list();
    }

    @Override
    public void loadMore(boolean fromGallery) {
        getCurrentFragment().loadMore(fromGallery);
    }

    public ArrayList<String> getLikedImages() {
        return likedImages;
    }

    /**
     * Records the grid position on the current tab and, when the call comes from the gallery,
     * makes the next onResume restore that grid.
     */
    @Override
    public void setCurrentGridPosition(int position, boolean fromGallery) {
        getCurrentFragment().setCurrentPosition(position);
        resumeFromGallery = fromGallery;
    }

    /**
     * Updates the entity and then the adapter, so the stored count and the shown item stay in
     * step.
     */
    public void updateImageLikesFromGallery(int position, int like) {
        getCurrentFragment().getImage_list().get(position).setLikes(like);
        getCurrentFragment().getAdapter().setLikedItem(position, like);
    }

    private FragmentImageList getCurrentFragment() {
        return getFragmentByPosition(currentItem);
    }

    /**
     * Assumes the pager adapter is a TabFragmentPagerAdapter whose items are FragmentImageList.
     */
    private FragmentImageList getFragmentByPosition(int i) {
        return (FragmentImageList) (((TabFragmentPagerAdapter) mViewPager.getAdapter()).getItem(i));
    }

    /**
     * Uses the pager's own current index, which matches currentItem once onPageSelected has run.
     */
    public void setCurrentTag(String selectedItem) {
        selectedTags.set(mViewPager.getCurrentItem(), selectedItem);
        tvAll.setText(selectedItem);
    }

    public void deleteItemAt(int position) {
        getCurrentFragment().deleteItemAt(position);
    }

    /**
     * Sends a like to the server and reports acceptance; execute blocks the calling thread, which
     * is why every popup is posted with runOnUiThread.
     */
    @Override
    public boolean likeImage(String imgId, final Activity activity, final boolean fromGallery, boolean onlyHitFeedBack) {
        // The id is recorded before the request, so it stays in likedImages even when the server
        // rejects the like or the call fails.
        likedImages.add(imgId);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String url = "https://api.example/imageDupli/imgfeedback.php";
        HttpClient httpClient = null;
        HttpPost post = null;
        HttpResponse response;
        try {
            post = new HttpPost(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            HttpParams httpparams = new BasicHttpParams();
            // Connection timeout of 30 * 1000 ms, that is 30 seconds.
            HttpConnectionParams.setConnectionTimeout(httpparams, 30 * 1000);
            httpClient = new DefaultHttpClient(httpparams);
            params.addAll(GlobalVariables.getBasicParams(this));
            String likeFeedback = "1";
            // A feedback-only hit sends "100" in place of the normal "1" and ignores the reply.
            if (onlyHitFeedBack) {
                likeFeedback = "100";
            }
            params.add(new BasicNameValuePair("imgFeedback", likeFeedback));
            params.add(new BasicNameValuePair("imgID", imgId));

        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            post.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            response = httpClient.execute(post);
            String result = EntityUtils.toString(response.getEntity());
            if (onlyHitFeedBack) {
                return false;
            } else {
                // The reply is read as a JSON array whose first object holds success, alertTitle
                // and alertMessage; any missing key throws into the catch below.
                JSONArray jsonArray = new JSONArray(result);
                JSONObject json = (JSONObject) jsonArray.get(0);
                final String success = json.getString("success");
                final String alertTitle = json.getString("alertTitle");
                final String alertMessage = json.getString("alertMessage");
                // A non-empty message is shown in the gallery's popup when the like came from
                // there, which requires the passed activity to be a GalleryActivity, or else in
                // the shared popup on this activity.
                if (alertMessage.length() > 0) {
                    if (fromGallery) {
                        runOnUiThread(() -> ((GalleryActivity) activity).showErrorPopup(alertTitle, alertMessage));
                    } else {
                        runOnUiThread(() -> GlobalVariables.showErrorPopup(alertTitle, alertMessage, ImagesActivity.this));
                    }
                }
                // "1" means accepted and "2" means refused; any other value falls through to the
                // final false. For example [{"success":"1","alertTitle":"","alertMessage":""}]
                // shows no popup and returns true.
                if (success.equals("2")) {
                    return false;
                }
                if (success.equals("1")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Network and parse failures are shown to the user only for a real like; a
            // feedback-only hit fails quietly and both return false.
            if (!onlyHitFeedBack) {
                final String errorMessage = e.getMessage();
                runOnUiThread(() -> GlobalVariables.showErrorPopup("error", errorMessage, ImagesActivity.this));
            }
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow goes through the same grid-first back logic.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
