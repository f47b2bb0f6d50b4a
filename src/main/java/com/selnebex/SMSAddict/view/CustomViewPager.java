/*
 * A ViewPager that can be locked against paging and that tells a listener when the user drags
 * outward past its first or last page. onInterceptTouchEvent records the X where each gesture
 * starts. On the first or last page, onTouchEvent compares the lift-off X with that start and
 * calls the matching listener method. While locked, both methods return false without passing the
 * event to ViewPager.
 */
package com.selnebex.SMSAddict.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    /**
     * X of the last ACTION_DOWN seen during interception; it is cleared to 0 when a touch lands on
     * a middle page.
     */
    float mStartDragX;
    OnSwipeOutListener mOnSwipeOutListener;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mOnSwipeOutListener = listener;
    }
    float x =0;
    private boolean pagingLocked =false;

    public void setPagingLocked(boolean locked) {
        this.pagingLocked = locked;
    }

    public void changePagingLocked() {
        this.pagingLocked = !this.pagingLocked;
    }

    private void onSwipeOutAtStart() {
        if(mOnSwipeOutListener != null) {
            mOnSwipeOutListener.onSwipeOutAtStart();
        }
    }

    private void onSwipeOutAtEnd() {
        if(mOnSwipeOutListener != null) {
            mOnSwipeOutListener.onSwipeOutAtEnd();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent v) {
        if (pagingLocked) {
            return false;
        }
        // Any exception thrown by ViewPager's own interception is caught and treated as not
        // intercepting.
        try {
            int action = v.getAction();
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                mStartDragX = v.getX();
            }
            return super.onInterceptTouchEvent(v);
        } catch (Exception e){ return false;}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (pagingLocked) {
            return false;
        }
        // Only the first and last pages can swipe out, and getAdapter() must be non-null here.
        // With 5 pages, items 0 and 4 qualify; with a single page, item 0 is both.
        if(getCurrentItem() == 0 || getCurrentItem() == getAdapter().getCount() - 1) {
            int action = ev.getAction();
            float x = ev.getX();
            switch(action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // On page 0 a rightward drag (lift-off x greater than start x) counts as pulling
                // past the start, and on the last page a leftward drag counts as pulling past the
                // end. With one page, a right drag calls the start method and a left drag calls
                // the end method.
                if(getCurrentItem() == 0 && x > mStartDragX) {
                    onSwipeOutAtStart();
                }
                else if(getCurrentItem() == getAdapter().getCount() - 1 && x < mStartDragX) {
                    onSwipeOutAtEnd();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            }
        } else {
            // The start X is cleared on middle pages; the next gesture's ACTION_DOWN in
            // onInterceptTouchEvent normally sets it again.
            mStartDragX = 0;
        }

        // On every unlocked path ViewPager still gets the event, so normal page scrolling runs
        // alongside the swipe-out check.
        return super.onTouchEvent(ev);
    }

    /**
     * Each method is called at most once per gesture, on lift-off, not while the finger is still
     * dragging.
     */
    public static interface OnSwipeOutListener {
        public void onSwipeOutAtStart();
        public void onSwipeOutAtEnd();
    }
}
