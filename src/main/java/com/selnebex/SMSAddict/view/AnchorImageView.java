/*
 * An ImageView whose requestRectangleOnScreen returns false without asking any parent, so no
 * enclosing scroll view moves to bring it into view.
 */
package com.selnebex.SMSAddict.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnchorImageView extends ImageView {

    public AnchorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rect, boolean immediate) {
        return false;
    }
}
