package com.selnebex.SMSAddict.interfaces;

/**
 * Contract for the parent of a gallery: turning paging on or off, and setting the current grid
 * position.
 */
public interface ParentOfGallery {
    /**
     * Loads the next page of images after the gallery is swiped past its last page.
     * @param fromGallery true when the gallery asks, so the page also goes to the gallery
     */
    void loadMore(boolean fromGallery);

    /**
     * Check is load more active
     * @return return true or false
     */
    boolean isLoadMore();

    /**
     * Moves the grid to the given position.
     * @param position new position
     * @param fromGallery true when the call comes from the gallery
     */
    void setCurrentGridPosition(int position, boolean fromGallery);
}
