package com.selnebex.SMSAddict.network.requests;

import com.android.volley.Response;

import org.apache.http.HttpEntity;

/**
 * The profile picture upload: the same multipart post as UploadImageRequest.
 */
public class UploadUserPictureRequest<T> extends UploadImageRequest<T> {

    public UploadUserPictureRequest(HttpEntity entity,
            Class<T> classOfT, String path, Response.Listener<T> responseListener,
            Response.ErrorListener errorListener) {
        super(entity, classOfT, path, responseListener, errorListener);
    }
}
