package com.selnebex.SMSAddict.interfaces;

/**
 * Contract for the parent of a gallery: turning paging on or off, and setting the current grid
 * position.
 */
public interface ParentOfGallery {
    /**
     * Method for loading more texts after scrolling to end of texts recyclerView.
     * @param isEnable enable or disable loading more texts
     */
    void loadMore(boolean isEnable);

    /**
     * Check is load more active
     * @return return true or false
     */
    boolean isLoadMore();

    /**
     * Method for moving view pager on needle position.
     * @param position new position
     * @param fromGrid check, is call method is from grid
     */
    void setCurrentGridPosition(int position, boolean fromGrid);
}
