/*
 * Hosts a four-tab pager of TextsFragment lists that share the tag, mode and display flags from
 * the launching intent but each use a different sort. Per-tab state lives in two parallel
 * four-element lists, the selected tag label and the search text, and the shared tvAll label and
 * etSearch field are swapped to match whenever the page changes. A date-range spinner shows only
 * on the third tab, pushes a DateFilter to that fragment and persists the choice in shared
 * preferences. Item clicks, back presses and the search action go to whichever fragment the pager
 * shows; when ads are enabled, loaded native ads are handed to every fragment.
 */
package com.selnebex.SMSAddict.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.SpinnerAdapter;
import com.selnebex.SMSAddict.adapters.TabTextPagerAdapter;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.fragment.TextsFragment;
import com.selnebex.SMSAddict.interfaces.TextOnClick;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements TextOnClick only to forward item clicks to the fragment of the currently shown tab.
 */
public class TextsActivity extends BaseActivity implements TextOnClick {

    private LinearLayout llToolbar;
    private Spinner spinner;
    /**
     * Mirrors the pager position; set at startup and in onPageSelected, and returned by
     * getCurrentFragment.
     */
    private int currentItem = 0;
    private SmartTabLayout tabPageIndicator;
    private TabTextPagerAdapter fragmentAdapter;
    private boolean showTags;
    private boolean showTagChooser;
    private int counter = 0;
    /**
     * Stays ONE_TAG unless the intent carries a "mode" extra; SEARCH additionally reveals and
     * focuses the search bar.
     */
    private GetSmsesRequest.Mode mode = GetSmsesRequest.Mode.ONE_TAG;
    /**
     * Indexed by pager position, so it must hold one entry per fragment; starts as four copies of
     * the "all" string.
     */
    private List<String> selectedTags;
    private TextView tvAll;
    private LinearLayout llSearch;
    private EditText etSearch;
    /**
     * Search text per tab, indexed like selectedTags; starts as four empty strings.
     */
    private List<String> searchStrings;

    /**
     * The index of each label maps to DateFilter.fromValue(index + 1), so "1 Week" at index 1
     * becomes value 2.
     */
    public static final String[] spinnerSections = new String[]{
            "24 Hour",
            "1 Week",
            "1 Month",
            "1 Year",
            "All Time"
    };

    private ImageView ivSearch;
    private ImageView ivClean;
    private List<NativeAd> nativeAdList;
    /**
     * Set only when the activity opens on tab 2, so the spinner's first selection callback is
     * ignored instead of reloading that tab.
     */
    private boolean initCall;
    private Tag tag;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texts);
        adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        tvAll = (TextView) findViewById(R.id.tvAll);
        tvAll.setTypeface(GlobalVariables.getLatoTypeface(this));
        tvAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag label acts as a reset button, asking the visible fragment to show one
                // tag again.
                TextsFragment currentFragment = (TextsFragment) fragmentAdapter.getItem(mViewPager.getCurrentItem());
                currentFragment.showOneTag();
            }
        });
        llSearch = (LinearLayout) findViewById(R.id.llSearch);
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.setTypeface(GlobalVariables.getLatoTypeface(this));
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the field has text.
                if (etSearch.getText().length() == 0)
                    ivClean.setVisibility(View.GONE);
                else
                    ivClean.setVisibility(View.VISIBLE);
                // Text set programmatically for the current tab already equals its stored string,
                // so storing is skipped; typing only records the string, and the query reaches the
                // fragment on the search key.
                if (s.toString().equals(searchStrings.get(mViewPager.getCurrentItem())))
                    return;
                setSearchString(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action sends the text to the visible fragment;
                // returning true consumes the action, any other action falls through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((TextsFragment) fragmentAdapter.getItem(mViewPager.getCurrentItem())).setSearchString(etSearch.getText().toString());
                    // The keyboard is hidden through the focused view's window token; with nothing
                    // focused there is no token and the step is skipped.
                    View view = TextsActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) TextsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return true;
                }

                return false;
            }
        });

        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivClean = (ImageView) findViewById(R.id.ivClean);
        ivClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the text watcher, which hides this icon and stores "" for the
                // current tab without re-querying the fragment.
                etSearch.setText("");
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.pager);
        tabPageIndicator = (SmartTabLayout) findViewById(R.id.tabPageIndicator);
        spinner = (Spinner) findViewById(R.id.spinner);
        llToolbar = (LinearLayout) findViewById(R.id.llToolbar);
        ivSearch.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_search).colorRes(R.color.search_text));
        ivClean.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_close).colorRes(R.color.search_text));

        Intent intent = getIntent();
        // A tag must be passed: its name becomes the title and its id goes to every fragment and
        // the recent-tab lookup, with no null check.
        tag = intent.getParcelableExtra("tag");
        if (intent.getSerializableExtra("mode") != null) {
            mode = (GetSmsesRequest.Mode) intent.getSerializableExtra("mode");
            // In SEARCH mode the toolbar content is stretched to full size and the search bar
            // shown; focusing and opening the keyboard is posted 300 ms later so it runs after
            // onCreate returns.
            if (mode == GetSmsesRequest.Mode.SEARCH) {
                Toolbar.LayoutParams lp = new Toolbar.LayoutParams(
                        Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
                llToolbar.setLayoutParams(lp);
                llSearch.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        etSearch.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 300);

            }
        }
        showTagChooser = intent.getBooleanExtra("showTagChooser", false);

        if (showTagChooser) {
            tvAll.setVisibility(View.VISIBLE);
        } else {
            tvAll.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(tag.getName());
        // showTags is true when its extra is true, otherwise it copies showTagChooser; for example
        // showTags absent and showTagChooser true gives true.
        if (intent.getBooleanExtra("showTags", false)) {
            showTags = intent.getBooleanExtra("showTags", false);
        } else {
            showTags = showTagChooser;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Array order fixes the tab positions 0 to 3, and position 2 (LIKED) is the one the date
        // spinner controls.
        final TextsFragment[] fragments = new TextsFragment[]{
                TextsFragment.newInstance(tag.getId(), mode, GetSmsesRequest.Sort.POPULAR, showTags, showTagChooser),
                TextsFragment.newInstance(tag.getId(), mode, GetSmsesRequest.Sort.RECENT, showTags, showTagChooser),
                TextsFragment.newInstance(tag.getId(), mode, GetSmsesRequest.Sort.LIKED, showTags, showTagChooser),
                TextsFragment.newInstance(tag.getId(), mode, GetSmsesRequest.Sort.RANDOM, showTags, showTagChooser)};

        String[] titles = new String[]{
                getResources().getString(R.string.trending),
                getResources().getString(R.string.recent),
                getResources().getString(R.string.liked),
                getResources().getString(R.string.random)
        };
        selectedTags = new ArrayList<>();
        selectedTags.add(getString(R.string.all));
        selectedTags.add(getString(R.string.all));
        selectedTags.add(getString(R.string.all));
        selectedTags.add(getString(R.string.all));

        searchStrings = new ArrayList<>();
        searchStrings.add("");
        searchStrings.add("");
        searchStrings.add("");
        searchStrings.add("");




        fragmentAdapter = new TabTextPagerAdapter(fm, fragments, titles);

        mViewPager.setAdapter(fragmentAdapter);
        // A limit of 4 with four pages keeps every fragment alive while swiping, so the lists and
        // the ad callback's fragment references stay valid.
        mViewPager.setOffscreenPageLimit(4);
        // The starting tab is chosen in steps: the saved tab, then 1 if openRecent reports true
        // for this tag, then any "defaultTab" extra; saved 3, openRecent true and defaultTab 0
        // gives 0. A database error is only logged and leaves the earlier choice.
        int last = GlobalVariables.getPrevTextTab(this);

        try {
            if (DBHelperFactory.getHelper().getTagDBManager().openRecent(tag.getId())){
                last = 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (getIntent().getIntExtra("defaultTab", -1) != -1) {
            last = getIntent().getIntExtra("defaultTab", -1);
        }
        mViewPager.setCurrentItem(last);
        currentItem = last;

        if (last == 2) {
            // skip the date filter reload triggered by the initial spinner selection
            initCall = true;
            spinner.setVisibility(View.VISIBLE);
        }
        // Tab views exist only after binding, so the styling loop and the highlight below must
        // come after this call.
        tabPageIndicator.setViewPager(mViewPager);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentItem = position;

                // Recolours tabs up to the pager's child count, giving the selected one the
                // primary dark colour.
                for (int i = 0; i < mViewPager.getChildCount(); i++) {
                    TextView tv = ((TextView) tabPageIndicator.getTabAt(i));
                    if (i == currentItem) {
                        tv.setTextColor(getResources().getColor(R.color.primary_dark));
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.toolbar_text));
                    }
                }

                // The date spinner belongs to the LIKED tab alone and is hidden elsewhere.
                if (position == 2) {
                    spinner.setVisibility(View.VISIBLE);
                } else {
                    spinner.setVisibility(View.GONE);
                }
                tvAll.setText(selectedTags.get(position));

                // The field is rewritten only when it differs from the new tab's stored text;
                // setText fires the watcher, which sees a match and returns early, then the cursor
                // moves to the end.
                if (!etSearch.getText().toString().equals(searchStrings.get(position))) {
                    Log.d("myLogs", (etSearch.getText().toString().equals(searchStrings.get(position)))+" "+etSearch.getText().toString()+" "+searchStrings.get(position));
                    etSearch.setText(searchStrings.get(position));
                    etSearch.setSelection(etSearch.getText().length());
                }


                // Saved so the next launch can restore this tab through getPrevTextTab.
                GlobalVariables.setTextTab(position, TextsActivity.this);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The tabs are styled with mixed case and the Signika typeface, then the starting tab is
        // highlighted, since onPageSelected has not run for it.
        for (int i = 0; i < fragmentAdapter.getCount(); i++) {
            TextView tv = (TextView) tabPageIndicator.getTabAt(i);
            tv.setAllCaps(false);
            tv.setTypeface(GlobalVariables.getSignikaTypeface(this));
        }
        ((TextView) tabPageIndicator.getTabAt(currentItem)).setTextColor(getResources().getColor(R.color.primary_dark));

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, R.layout.raw_popup_down, spinnerSections);
        spinnerAdapter.setTypeface(GlobalVariables.getLatoTypeface(this));
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(spinnerAdapter);
        // Private preferences hold the last date range under the key spelled "SPINNER_POSIION";
        // reads and writes must use that exact spelling.
        final SharedPreferences pref = getSharedPreferences("SPINNER_PREF", MODE_PRIVATE);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // The selected view may be null, so restyling of the closed spinner's text is
                // guarded.
                if (view != null) {
                    final TextView tvSpinner = (TextView) view.findViewById(R.id.menuText);
                    tvSpinner.setTypeface(GlobalVariables.getLatoTypeface(TextsActivity.this));
                    tvSpinner.setTextColor(getResources().getColor(R.color.tags_toolbar_text));
                    tvSpinner.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                }


                if (initCall) {
                    initCall = false;
                } else {
                    // The position is shifted by one for the filter, so "1 Year" at index 3 sends
                    // fromValue(4) to the LIKED fragment before the choice is saved.
                    fragments[2].setDateFilter(GetSmsesRequest.DateFilter.fromValue(position + 1));
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putInt("SPINNER_POSIION", position);
                    ed.apply();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Defaults to index 1, "1 Week", when nothing is saved; the resulting selection callback
        // either is absorbed by initCall or applies and re-saves the filter.
        int defaultPosition = pref.getInt("SPINNER_POSIION", 1);
        spinner.setSelection(defaultPosition);

        // Each load appends up to three ads to one shared list, and the same list object is handed
        // again to all four fragments.
        if (AdsManager.getState(this) == AdsManager.Type.ENABLE) {
            nativeAdList = new ArrayList<>();
            Appodeal.setNativeCallbacks(new NativeCallbacks() {
                @Override
                public void onNativeLoaded() {
                    List<NativeAd> nativeAds = Appodeal.getNativeAds(3);
                    nativeAdList.addAll(nativeAds);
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



    /**
     * Applies to whichever tab the pager shows at call time, updating both its stored label and
     * the visible text.
     */
    public void setCurrentTag(String text) {
        selectedTags.set(mViewPager.getCurrentItem(), text);
        tvAll.setText(text);
    }

    /**
     * Stores the text for the current tab; setText runs only on a difference, since it fires the
     * watcher that calls back here and would otherwise recurse.
     */
    public void setSearchString(String s){
        searchStrings.set(mViewPager.getCurrentItem(), s);
        if (!etSearch.getText().toString().equals(s))
            etSearch.setText(s);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns the tracked index rather than asking the pager, so it reflects the last
     * onPageSelected or the starting tab.
     */
    public int getCurrentFragment() {
        return currentItem;
    }

    /**
     * A selection change reaches the spinner listener, which applies and saves the filter unless
     * initCall is still set.
     */
    public void setSpinnerSelection(int pos) {
        spinner.setSelection(pos);
    }

    /**
     * Both click overloads look up the visible fragment by the pager's current position and
     * delegate to it.
     */
    @Override
    public void onClickItem(View v) {
        int position = mViewPager.getCurrentItem();
        TextsFragment fragment = (TextsFragment) fragmentAdapter.getItem(position);
        fragment.onClickItem(v);
    }

    @Override
    public void onClickItem(View view, boolean openComments) {
        int position = mViewPager.getCurrentItem();
        TextsFragment fragment = (TextsFragment) fragmentAdapter.getItem(position);
        fragment.onClickItem(view,openComments);
    }

    /**
     * Back goes to the visible fragment's own handler; the activity closes through the default
     * path only when that fragment is null or not visible.
     */
    @Override
    public void onBackPressed() {
        int position = mViewPager.getCurrentItem();
        TextsFragment fragment = (TextsFragment) fragmentAdapter.getItem(position);
        if (fragment != null && fragment.isVisible()) {
            fragment.onBackPressed();
        } else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pending requests tagged "get_texts" are cancelled before teardown so their responses do
        // not arrive after the activity is destroyed.
        API.getInstance(this).getRequestQueue().cancelAll("get_texts");
        super.onDestroy();
    }
}
