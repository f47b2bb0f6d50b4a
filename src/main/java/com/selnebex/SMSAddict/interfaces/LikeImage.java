package com.selnebex.SMSAddict.interfaces;

import android.app.Activity;

/**
 * Likes an image by id; deleteLike and needToast are flags the caller picks.
 */
public interface LikeImage {
    boolean likeImage(String id, Activity activity, boolean deleteLike, boolean needToast);
}
