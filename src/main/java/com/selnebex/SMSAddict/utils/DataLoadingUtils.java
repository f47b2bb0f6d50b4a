/*
 * Switches a screen between a results view, a loading view and an error view from one State value.
 * updateState works out which of the three should be visible, hides the others and shows the
 * chosen ones. From HONEYCOMB_MR2 up, hidden views can fade out over the platform's medium
 * animation time; older versions only toggle visibility. The three views are fixed at construction
 * and every call reads each one, so none may be null.
 */
package com.selnebex.SMSAddict.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DataLoadingUtils {

    /**
     * Each constant carries a fixed int so a state can be kept as a plain number and turned back
     * into a State with fromValue.
     */
    public enum State {
        SHOW_RESULT(0),
        SHOW_LOADING(1),
        SHOW_ERROR(2),
        SHOW_LOADING_UNDER_RESULT(3);

        private final int value;

        State(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans all constants in order; an unknown number such as 7 does not fail but falls back
         * to SHOW_RESULT.
         */
        public static State fromValue(int value) {
            for (State item : State.values()) {
                if(item.getValue() == value) {
                    return item;
                }
            }
            return SHOW_RESULT;
        }
    }

    private View resultsView;
    private View statusView;
    private View errorView;

    public DataLoadingUtils(View resultsView, View statusView, View errorView) {
        this.resultsView = resultsView;
        this.statusView = statusView;
        this.errorView = errorView;
    }

    public void updateState(State stateLoading, Context context) {
        boolean resultsVisible = stateLoading == State.SHOW_RESULT;
        boolean loadingVisible = stateLoading == State.SHOW_LOADING;
        boolean errorVisible = stateLoading == State.SHOW_ERROR;
        // None of the three checks above matches this state, so all flags start false; it then
        // shows results and loading together and keeps error hidden.
        if(stateLoading == State.SHOW_LOADING_UNDER_RESULT) {
            resultsVisible = true;
            errorVisible = false;
            loadingVisible = true;
        }

        // The alpha and animate calls below need this API level; on older devices the else branch
        // switches visibility directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            List<View> viewsToHide = new ArrayList<View>();
            // Hidden views fade out only when the loading view is being hidden and a context is given
            int animDuration = -1;
            // A view is queued for hiding only if it should be hidden and is now VISIBLE, so views
            // that are already GONE or INVISIBLE are left alone.
            if(!resultsVisible && resultsView.getVisibility() == View.VISIBLE) {
                viewsToHide.add(resultsView);
            }
            if(!loadingVisible && statusView.getVisibility() == View.VISIBLE) {
                viewsToHide.add(statusView);
                if(context != null) {
                    animDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
                }
            }
            if(!errorVisible && errorView.getVisibility() == View.VISIBLE) {
                viewsToHide.add(errorView);
            }

            List<View> viewsToShow = new ArrayList<View>();
            if(resultsVisible) {
                viewsToShow.add(resultsView);
            }
            if(loadingVisible) {
                viewsToShow.add(statusView);
            }

            if(errorVisible) {
                viewsToShow.add(errorView);
            }

            // Each view that fades is first forced VISIBLE so the alpha change can be seen. It
            // becomes GONE only in onAnimationEnd.
            if(animDuration >= 0) {
                for (final View viewForHide : viewsToHide) {
                    viewForHide.setVisibility(View.VISIBLE);
                    viewForHide.animate().setDuration(animDuration).alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewForHide.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                // Without a fade, alpha is set to zero as well as GONE, so a later show must reset
                // alpha to make the view appear again.
                for (View viewForHide : viewsToHide) {
                    viewForHide.setAlpha(0);
                    viewForHide.setVisibility(View.GONE);
                }
            }

            for(View viewForShow : viewsToShow) {
                // A fade still running from an earlier hide would end by hiding this view.
                viewForShow.animate().cancel();
                // A hide leaves alpha at 0; without this reset a view set VISIBLE would still be
                // fully transparent.
                viewForShow.setAlpha(1);
                viewForShow.setVisibility(View.VISIBLE);
            }
        } else {
            // On older API levels each of the three views is set straight to VISIBLE or GONE on
            // every call, with no fade.
            resultsView.setVisibility(resultsVisible ? View.VISIBLE : View.GONE);
            statusView.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
            errorView.setVisibility(errorVisible ? View.VISIBLE : View.GONE);
        }
    }
}
