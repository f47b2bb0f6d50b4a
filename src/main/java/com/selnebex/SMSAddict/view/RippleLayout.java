package com.selnebex.SMSAddict.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RelativeLayout that draws a ripple on touch; the ripple comes from its style, set in XML or
 * through applyStyle (e.g. R.style.LayoutRippleStyle).
 */
public class RippleLayout extends com.rey.material.widget.RelativeLayout {

    public RippleLayout(Context context) {
        super(context);
    }

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
