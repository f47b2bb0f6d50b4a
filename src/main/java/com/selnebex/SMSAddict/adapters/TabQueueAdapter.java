package com.selnebex.SMSAddict.adapters;

import android.support.v4.app.FragmentManager;

import com.selnebex.SMSAddict.fragment.QueueFragment;

/**
 * The moderation queue's tabs (awaited, taken): one QueueFragment a tab.
 */
public class TabQueueAdapter extends TabFragmentPagerAdapter {

    public TabQueueAdapter(FragmentManager fm, QueueFragment[] fragments, String[] titles) {
        super(fm, fragments, titles);
    }
}
