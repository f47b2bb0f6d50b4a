/*
 * Re-measures the spinner after the normal pass. It builds the selected row from the adapter,
 * measures that row at its natural size, and replaces the measured width with the row's width plus
 * padding. The height from the normal pass is kept.
 */
package com.selnebex.SMSAddict.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * A Spinner as wide as its selected item, where a plain Spinner takes the width of its widest
 * item. The width follows each new selection.
 */
public class DynamicWidthSpinner extends AppCompatSpinner {

    public DynamicWidthSpinner(Context context) {
        super(context);
    }

    public DynamicWidthSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        SpinnerAdapter adapter = getAdapter();
        int position = getSelectedItemPosition();
        // An EXACTLY width stays as given. With no adapter, no selection (position -1) or a
        // position past the item count, there is no row to measure, so the normal pass's width is
        // kept.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY || adapter == null
                || position < 0 || position >= adapter.getCount()) {
            return;
        }
        // No view is offered for reuse, so a new row is built on every measure.
        View item = adapter.getView(position, null, this);
        // A row with no layout params is given wrap_content ones before it is measured.
        if (item.getLayoutParams() == null) {
            item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // UNSPECIFIED in both directions lets the row take its natural size, for example 80 px for
        // its label.
        item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // An 80 px row with 16 px padding on each side gives 112.
        int width = item.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            // Under AT_MOST the parent's limit caps the width: 112 against a limit of 100 gives
            // 100. Under UNSPECIFIED no cap applies.
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        // Only the width is replaced; the height comes from super.onMeasure above.
        setMeasuredDimension(width, getMeasuredHeight());
    }
}
