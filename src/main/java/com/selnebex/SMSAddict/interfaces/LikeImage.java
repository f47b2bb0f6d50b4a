package com.selnebex.SMSAddict.interfaces;

import android.app.Activity;

/**
 * Likes an image by id. fromGallery tells that the activity is a gallery screen; onlyHitFeedBack
 * sends only the feedback hit, not a like.
 */
public interface LikeImage {
    boolean likeImage(String id, Activity activity, boolean fromGallery, boolean onlyHitFeedBack);
}
