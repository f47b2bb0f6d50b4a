/*
 * A ViewPager that always reports it cannot scroll horizontally, so a parent that checks
 * canScrollHorizontally, such as an outer pager, can take horizontal drags.
 */
package com.selnebex.SMSAddict.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ChildViewPager extends ViewPager {
    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }
}
