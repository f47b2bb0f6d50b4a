package com.selnebex.SMSAddict.adapters;

import android.support.v4.app.FragmentManager;

import com.selnebex.SMSAddict.fragment.TextsFragment;

/**
 * The texts screen's sort tabs: one TextsFragment a tab.
 */
public class TabTextPagerAdapter extends TabFragmentPagerAdapter {

    public TabTextPagerAdapter(FragmentManager fm, TextsFragment[] fragments, String[] titles) {
        super(fm, fragments, titles);
    }
}
