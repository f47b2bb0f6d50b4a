/*
 * An animation listener that makes the given view VISIBLE when the animation it is attached to
 * ends.
 */
package com.selnebex.SMSAddict.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ShowOnAnimationEndListener extends AnimatorListenerAdapter {
    final DataLoadingUtils dataLoadingUtils;
    final View viewForShow;

    ShowOnAnimationEndListener(DataLoadingUtils dataLoadingUtils, View viewForShow) {
        this.dataLoadingUtils = dataLoadingUtils;
        this.viewForShow = viewForShow;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator also calls onAnimationEnd after a cancel, so the view becomes visible whether
        // the animation finishes or is cancelled.
        viewForShow.setVisibility(View.VISIBLE);
    }
}
