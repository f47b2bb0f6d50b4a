package com.selnebex.SMSAddict.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * An AutoCompleteTextView that lists all its suggestions as soon as it gains focus, before
 * anything is typed.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null) {
            // The filter result shows the list (or hides an empty one) once it is ready.
            performFiltering(getText(), 0);
            // Shown at once as well; the dropdown needs a window.
            if (getAdapter().getCount() > 0 && getWindowToken() != null) {
                showDropDown();
            }
        }
    }
}
