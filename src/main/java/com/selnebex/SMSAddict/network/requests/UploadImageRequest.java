/*
 * Sends an Apache HttpEntity as a POST to a URL the caller chooses. The body comes from writing
 * the entity into memory, and the content type comes from the entity's own header. BaseJsonRequest
 * gets the reply class and listeners.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Posts a multipart entity: its bytes as the body and its content type (with the boundary).
 */
public class UploadImageRequest<T> extends BaseJsonRequest<T> {

    private HttpEntity entity;

    public UploadImageRequest(HttpEntity entity,
            Class<T> classOfT, String path, Response.Listener<T> responseListener,
            Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST, path,
                classOfT, responseListener, errorListener);
        this.entity = entity;
    }

    @Override
    public String getBodyContentType() {
        // Uses the entity's full header value, so a multipart boundary inside it reaches the
        // server unchanged.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Each call writes the entity again into a fresh in-memory buffer, so the whole upload is
        // held in memory.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            entity.writeTo(bytes);
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a write failure is wrapped in one with
            // the IOException as its cause.
            throw new AuthFailureError("cannot write the entity", e);
        }
        return bytes.toByteArray();
    }

}
