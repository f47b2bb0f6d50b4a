package com.selnebex.SMSAddict.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.selnebex.SMSAddict.activities.SMSActivity;

/**
 * The outer scroll view of SMSActivity (the text on top, its comments below). It never takes a
 * gesture from its children, so the text's own scroll view and the comment list scroll by
 * themselves; it moves when the activity scrolls it (the arrow) or when a drag starts on a part
 * that does not scroll, and not at all while disabled. Each scroll tells the activity whether the
 * top part (setHeight) is scrolled fully out of view, i.e. the comments fill the screen, so the
 * arrow points the right way.
 */
public class NoInterceptScrollView extends ScrollView {

    private SMSActivity activity;
    private int height;

    public NoInterceptScrollView(Context context) {
        super(context);
    }

    public NoInterceptScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(SMSActivity activity) {
        this.activity = activity;
    }

    /**
     * @param height height of the top part, above the comments
     */
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (activity != null && height > 0) {
            // What is left of the top part on screen: zero once the comments fill the view.
            int topLeft = Math.max(0, height - t);
            activity.updateArrowState(topLeft == 0);
        }
    }
}
