package com.selnebex.SMSAddict.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnebex.SMSAddict.view.linkabletextView.LinkableTextView;

/**
 * Holds the footer row of a list: a message in a tappable layout. The adapter finds the views.
 */
public class FooterViewHolder extends RecyclerView.ViewHolder {

    public RippleLayout bottomLayout;
    public LinkableTextView bottomTextView;

    public FooterViewHolder(View itemView) {
        super(itemView);
    }
}
