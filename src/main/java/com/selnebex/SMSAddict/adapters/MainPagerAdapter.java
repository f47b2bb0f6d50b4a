package com.selnebex.SMSAddict.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The main screen's four pages. It reads the array it is given live, so a fragment that the
 * activity puts into a slot (MainActivity.changeTextsState) replaces the old page once
 * notifyDataSetChanged is called: each fragment instance gets its own item id, and a page whose
 * fragment left the array is reported as gone.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final Fragment[] fragments;
    private final String[] titles;

    public MainPagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments[position]);
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
