package com.selnebex.SMSAddict.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of a paged list. While the list scrolls down, onLoadMore is called once the
 * last VISIBLE_THRESHOLD rows come into view; the caller guards against a request already in
 * flight. onHide and onShow tell the caller to hide or show its toolbar: hide after scrolling down
 * HIDE_THRESHOLD pixels, show after scrolling up as far or when the first row is back in view.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private static final int HIDE_THRESHOLD = 20;

    private final LinearLayoutManager mLinearLayoutManager;
    // The number of the page asked for next; it moves on each time the list has grown.
    private int currentPage = 1;
    private int previousTotal = 0;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        if (firstVisibleItem == 0) {
            if (!controlsVisible) {
                onShow();
                controlsVisible = true;
            }
            scrolledDistance = 0;
        } else {
            if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                onHide();
                controlsVisible = false;
                scrolledDistance = 0;
            } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                onShow();
                controlsVisible = true;
                scrolledDistance = 0;
            }
        }
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }

        if (dy <= 0) {
            return;
        }
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        if (totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            if (totalItemCount > previousTotal) {
                previousTotal = totalItemCount;
                currentPage++;
            } else if (totalItemCount < previousTotal) {
                // The list was reloaded from its start.
                previousTotal = totalItemCount;
                currentPage = 2;
            }
            onLoadMore(currentPage);
        }
    }

    public abstract void onLoadMore(int current_page);

    public abstract void onHide();

    public abstract void onShow();
}
