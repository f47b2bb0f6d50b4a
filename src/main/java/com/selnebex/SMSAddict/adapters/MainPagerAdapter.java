package com.selnebex.SMSAddict.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The main screen's four pages. It reads the array it is given live, so a fragment that the
 * activity puts into a slot (MainActivity.changeTextsState) replaces the old page once
 * notifyDataSetChanged is called: each fragment instance gets its own item id, and a page whose
 * fragment left the array is reported as gone.
 */
public class MainPagerAdapter extends TabFragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titles) {
        super(fm, fragments, titles);
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(getItem(position));
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }
}
