/*
 * Callback contract for clicks on text items, optionally passing openComments.
 */
package com.selnebex.SMSAddict.interfaces;

import android.view.View;

public interface TextOnClick {
    void onClickItem(View view, boolean openComments);
    void onClickItem(View view);
}
