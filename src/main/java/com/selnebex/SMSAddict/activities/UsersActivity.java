/*
 * Shows users grouped into sections fetched from the server: a flat section becomes a horizontal
 * list, and a section with subsections becomes a segmented tab strip over a pager of list
 * fragments. onCreate only wires the views. onResume, the try-again icon and the pull-to-refresh
 * gesture each call getUsers, which queues the request and moves DataLoadingUtils between its
 * loading, result and error states. A successful response goes to updateUI, which tears down the
 * previous build, hands three random user picture paths to GlobalVariables and rebuilds every
 * section view. The onRefresh flag links the swipe gesture to the next getUsers call.
 */
package com.selnebex.SMSAddict.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.UsersAdapter;
import com.selnebex.SMSAddict.entities.json.UserJson;
import com.selnebex.SMSAddict.entities.json.UsersListResponse;
import com.selnebex.SMSAddict.entities.json.UsersSection;
import com.selnebex.SMSAddict.fragment.UsersListFragment;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetUsersRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;

public class UsersActivity extends BaseActivity {
    private LinearLayout llSections;
    private TextView tvMore, tvLeaderBoards, tvHall;
    private ImageView ivRefresh;
    private LinearLayout llLoading;
    private LinearLayout llTryAgain;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvUsers;
    /**
     * Switches among the swipe layout, the loading block and the try-again block; it is built in
     * onCreate, which runs before the first getUsers from onResume.
     */
    private DataLoadingUtils dataLoadingUtils;
    /**
     * Set by the swipe gesture so that the next getUsers() skips the full-screen loading state,
     * since the swipe spinner already shows progress.
     */
    private boolean onRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_users);

        this.adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        llSections = (LinearLayout) findViewById(R.id.llSections);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.users), myToolbar);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.primary_dark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefresh = true;
                getUsers();
            }
        });
        llTryAgain = (LinearLayout) findViewById(R.id.llTryAgain);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_refresh).color(Color.BLACK).actionBarSize());
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry leaves onRefresh false, so the full-screen loading state is shown again.
                getUsers();
            }
        });

        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(this));
        // Built after llLoading has received its indicator.
        dataLoadingUtils = new DataLoadingUtils(swipeRefreshLayout, llLoading, llTryAgain);

        initBaseViews();
    }

    public void setTitle(String title, Toolbar toolbar) {
        getSupportActionBar().setTitle(title);
        applyFontForToolbarTitle(toolbar);
    }

    /**
     * Styles only the first child TextView whose text equals the toolbar title, so it must run
     * after the title has been set for the text to match.
     */
    public void applyFontForToolbarTitle(Toolbar toolbar) {
        //iterate over Toolbar’s child views
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            //if view is a TextView and contains the title
            if (view instanceof TextView && ((TextView) view).getText().equals(toolbar.getTitle())) {
                //set font
                ((TextView) view).setTypeface(GlobalVariables.getSignikaBoldTypeface(this));
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, including the first start right after
        // onCreate.
        getUsers();
    }

    private void updateUI(List<UsersSection> usersSections) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // The pagers' fragments of the last build go with their pagers.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof UsersListFragment) {
                transaction.remove(fragment);
            }
        }
        // Committed synchronously so the old fragments are gone before llSections is cleared and
        // the new pagers add fragments to the same manager; allowing state loss lets this run from
        // a network callback after the activity state has been saved.
        transaction.commitNowAllowingStateLoss();
        llSections.removeAllViews();
        // With no sections the screen is left empty, and the picture list in GlobalVariables is
        // not updated.
        if (usersSections.isEmpty()) {
            return;
        }

        // pick three random user pictures from a random section
        List<String> urls = new ArrayList<>();
        int sectionCount = usersSections.size();
        // nextInt(sectionCount) cannot throw here because the empty case returned above; with 4
        // sections it yields 0 to 3.
        Random random = new Random(System.currentTimeMillis());
        int randSection = random.nextInt(sectionCount);
        Log.d("myLogs", "rand 1 " + randSection);
        UsersSection section = usersSections.get(randSection);
        // A null subsection list marks a flat section. Picks are drawn with replacement, so the
        // three paths may repeat; a list of one user gives the same path three times.
        if (section.getUsersSubSectionList() == null) {
            List<UserJson> userList = section.getUserList();
            if (userList != null && !userList.isEmpty()) {
                int userCount = userList.size();
                for (int i = 0; i < 3; i++) {
                    int randUser = random.nextInt(userCount);
                    UserJson userJson = userList.get(randUser);
                    urls.add(userJson.getUserPicPath());
                }
            }
        } else if (!section.getUsersSubSectionList().isEmpty()) {
            int subSectionCount = section.getUsersSubSectionList().size();
            int randSubSection = random.nextInt(subSectionCount);
            UsersSection subSection = section.getUsersSubSectionList().get(randSubSection);
            List<UserJson> userList = subSection.getUserList();
            if (userList != null && !userList.isEmpty()) {
                int userCount = userList.size();
                for (int i = 0; i < 3; i++) {
                    int randUser = random.nextInt(userCount);
                    UserJson userJson = userList.get(randUser);
                    urls.add(userJson.getUserPicPath());
                }
            }
        }
        GlobalVariables.setUsersIcons(urls, this);
        // Sections whose relevant list is null or empty get no view, so llSections may hold fewer
        // rows than usersSections has entries.
        for (final UsersSection usersSection : usersSections) {
            Log.d("myLogs", "ITARATION");
            if (usersSection.getUsersSubSectionList() == null) {
                if (usersSection.getUserList() != null && usersSection.getUserList().size() > 0) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    View usersSectionView = inflater.inflate(R.layout.users_section, null);
                    TextView tvHeader = (TextView) usersSectionView.findViewById(R.id.tvHeader);
                    tvHeader.setTypeface(GlobalVariables.getSignikaTypeface(this));
                    RecyclerView rvUsers = (RecyclerView) usersSectionView.findViewById(R.id.rvUsers);
                    tvHeader.setText(usersSection.getTitle());
                    UsersAdapter adapter = new UsersAdapter(usersSection.getUserList(), this);
                    // Each flat section is a single horizontally scrolling row.
                    rvUsers.setLayoutManager(new LinearLayoutManager(this,
                            LinearLayoutManager.HORIZONTAL, false));
                    rvUsers.setAdapter(adapter);
                    llSections.addView(usersSectionView);
                }
            } else {
                if (usersSection.getUsersSubSectionList() != null && usersSection.getUsersSubSectionList().size() > 0) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup usersSectionView = (ViewGroup) inflater.inflate(R.layout.users_section_with_subsections,
                            null);
                    TextView tvHeader = (TextView) usersSectionView.findViewById(R.id.tvHeader);
                    tvHeader.setTypeface(GlobalVariables.getSignikaTypeface(this));
                    LinearLayout llIndicator = (LinearLayout) usersSectionView.findViewById(R.id.llIndicator);
                    // Taken by child index, so the pager must stay the third child of
                    // users_section_with_subsections.
                    final ViewPager vpUsers = (ViewPager) usersSectionView.getChildAt(2);
                    // Every pager inflated from this layout shares one resource id, while
                    // FragmentPagerAdapter tags its fragments by the container's id, so each pager
                    // gets a fresh id. View.generateViewId exists only from API 17, hence the
                    // local fallback.
                    vpUsers.setId(Build.VERSION.SDK_INT < 17 ? generateViewId() : View.generateViewId());
                    tvHeader.setText(usersSection.getTitle());
                    List<UsersSection> usersSectionList = usersSection.getUsersSubSectionList();
                    Fragment[] fragments = new Fragment[usersSectionList.size()];
                    String[] title = new String[usersSectionList.size()];
                    final List<TextView> textViewList = new ArrayList<>();
                    for (int i = 0; i < usersSectionList.size(); i++) {
                        final UsersSection usersSectionInside = usersSectionList.get(i);
                        View indicatorView = inflater.inflate(R.layout.indicator_text_view, null);
                        TextView tvIndicator = (TextView) indicatorView.findViewById(R.id.tvIndicator);
                        tvIndicator.setTypeface(GlobalVariables.getLatoTypeface(this));
                        tvIndicator.setText(usersSectionInside.getTitle());
                        // All but the last indicator get a -2 dp right margin, so neighbouring tab
                        // backgrounds overlap.
                        if (i != usersSectionList.size() - 1) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvIndicator.getLayoutParams();
                            layoutParams.setMargins(0, 0, dpToPx(-2), 0);
                            tvIndicator.setLayoutParams(layoutParams);
                        }
                        textViewList.add(tvIndicator);
                        // Copied into a final local so each click listener keeps its own page
                        // index.
                        final int finalI = i;
                        tvIndicator.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                vpUsers.setCurrentItem(finalI);
                            }
                        });
                        // Page 0 starts selected; a single subsection takes this branch and gets
                        // the left selected shape.
                        if (i == 0) {
                            tvIndicator.setTextColor(ContextCompat.getColor(this, R.color.white));
                            setDrawable(tvIndicator, R.drawable.tab_selected_left);
                        } else if (i == (usersSectionList.size() - 1)) {
                            tvIndicator.setTextColor(ContextCompat.getColor(this, R.color.parent_tag_unpressed_background));
                            setDrawable(tvIndicator, R.drawable.tab_unselected_right);
                        } else {
                            tvIndicator.setTextColor(ContextCompat.getColor(this, R.color.parent_tag_unpressed_background));
                            setDrawable(tvIndicator, R.drawable.tab_unselected_center);
                        }
                        llIndicator.addView(indicatorView);
                        title[i] = usersSectionInside.getTitle();
                        UsersListFragment tabFragment = new UsersListFragment();
                        tabFragment.setUserList(usersSectionInside.getUserList());
                        // Logged only for a subsection with users, because this line reads its
                        // first element.
                        if (usersSectionInside.getUserList() != null && !usersSectionInside.getUserList().isEmpty())
                            Log.d("myLogs", usersSectionInside.getUserList().size() + " SUB USER SIZE " +
                                    usersSectionInside.getUserList().get(0).getUserName());
                        fragments[i] = tabFragment;
                    }
                    // Uses the activity's fragment manager, so these fragments are the ones
                    // removed at the start of the next updateUI.
                    vpUsers.setAdapter(new MyFragmentPagerAdapter(fragmentManager, fragments));
                    Log.d("myLogs", usersSection.getUsersSubSectionList().size() + " OFFCREEEN " + fragments.length + " " +
                            title.length);
                    vpUsers.setOffscreenPageLimit(0);
                    vpUsers.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i2) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            Log.d("myLogs", vpUsers + " AFTER");
                            Log.d("myLogs", vpUsers.getChildCount() + " CHILD COUNT");
                            for (int i = 0; i < usersSection.getUsersSubSectionList().size(); i++) {
                                TextView tvIndicator = textViewList.get(i);
                                if (i == position) {
                                    tvIndicator.setTextColor(ContextCompat.getColor(UsersActivity.this, R.color.white));
                                    if (i == 0) {
                                        setDrawable(tvIndicator, R.drawable.tab_selected_left);
                                    } else if (i == (textViewList.size() - 1)) {
                                        setDrawable(tvIndicator, R.drawable.tab_selected_right);
                                    } else {
                                        setDrawable(tvIndicator, R.drawable.tab_selected_center);
                                    }
                                } else {
                                    tvIndicator.setTextColor(ContextCompat.getColor(UsersActivity.this,
                                            R.color.parent_tag_unpressed_background));
                                    if (i == 0) {
                                        setDrawable(tvIndicator, R.drawable.tab_unselected_left);
                                    } else if (i == (textViewList.size() - 1)) {
                                        setDrawable(tvIndicator, R.drawable.tab_unselected_right);
                                    } else {
                                        setDrawable(tvIndicator, R.drawable.tab_unselected_center);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                            // Pull-to-refresh stays off while a page is being dragged or is
                            // settling, and comes back on once the pager is idle.
                            enableDisableSwipeRefresh( i == ViewPager.SCROLL_STATE_IDLE );
                        }
                    });
                    llSections.addView(usersSectionView);
                    Log.d("myLogs", vpUsers + " AFTER");
                }
            }
        }
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (swipeRefreshLayout != null){
            swipeRefreshLayout.setEnabled(enable);
        }
    }

    private void getUsers() {
        // Copies the basic parameters into the request map; a later pair with the same name
        // replaces an earlier one.
        Map<String, String> params = new HashMap<>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
        for (NameValuePair nameValuePair : basicParams) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        GetUsersRequest request = new GetUsersRequest(params,
                UsersListResponse.class, new DefaultResponseListener<UsersListResponse>(this) {
            @Override
            public void onResponse(UsersListResponse usersListResponse) {
                super.onResponse(usersListResponse);
                // Both the response and its section list must be non-null to rebuild the screen
                // and end the loading and refresh indicators.
                if (usersListResponse != null && usersListResponse.getUsersSectionList() != null) {
                    updateUI(usersListResponse.getUsersSectionList());
                    swipeRefreshLayout.setRefreshing(false);
                    dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, UsersActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, UsersActivity.this);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Only a swipe-started call skips the full-screen loading state. The flag is cleared
        // before the request is queued, so the next call from onResume or the retry icon shows
        // that state again.
        if (!onRefresh) {
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);
        }
        onRefresh = false;
        API.getInstance(this).addToRequestQueue(request);
    }

    private void setDrawable(View view, int drawableId) {
        // setBackground exists only from API 16; older versions use the older method.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(this, drawableId));
        } else {
            view.setBackground(ContextCompat.getDrawable(this, drawableId));
        }
    }

    /**
     * Scales by the physical horizontal density xdpi over 160, not by the logical density. With
     * xdpi 320, -2 dp gives Math.round(-2 × 2.0) = -4 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Serves a fixed fragment array built by updateUI. getItem returns the same instances, and
     * FragmentPagerAdapter calls it only when no fragment with that page's tag is already in the
     * manager.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        private Fragment[] fragments;

        public MyFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Claims the current counter value with compareAndSet and retries if another thread moved the
     * counter first. Returned ids stay in 1..0x00FFFFFF, below the range of resource ids. When the
     * counter holds 0x00FFFFFF, that value is returned and 1 is stored.
     */
    private static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
