package com.selnebex.SMSAddict.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnebex.SMSAddict.view.linkabletextView.LinkableTextView;

/**
 * Holds the header row of a list section, laid out like the footer. The adapter finds the views.
 */
public class HeadeViewHolder extends RecyclerView.ViewHolder {

    public RippleLayout bottomLayout;
    public LinkableTextView bottomTextView;

    public HeadeViewHolder(View itemView) {
        super(itemView);
    }
}
