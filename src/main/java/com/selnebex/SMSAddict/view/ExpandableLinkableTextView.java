/*
 * An ExpandableTextView whose setText shows the text as HTML, turning each newline into a line
 * break so multi-line text keeps its breaks, and hides the whole view when the text is empty.
 */
package com.selnebex.SMSAddict.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class ExpandableLinkableTextView extends ExpandableTextView {

    public ExpandableLinkableTextView(Context context) {
        this(context, null);
    }

    public ExpandableLinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLinkableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text) {
        mRelayout = true;
        // text must be non-null, because toString is called here before any empty check.
        mTv.setText(Html.fromHtml(text.toString().replaceAll("\n","<br />")));
        // The empty check uses the raw input, so text made only of tags, such as "<b></b>", still
        // counts as non-empty and keeps the view visible.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
