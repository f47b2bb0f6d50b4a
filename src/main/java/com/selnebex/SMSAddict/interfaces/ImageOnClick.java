/*
 * Callback contract for clicks on image items, optionally passing isFavor.
 */
package com.selnebex.SMSAddict.interfaces;

import android.view.View;

public interface ImageOnClick {
    void onClickImageItem(View view, boolean isFavor);
    void onClickImageItem(View view);
}
