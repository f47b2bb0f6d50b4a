package com.selnebex.SMSAddict.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * Request whose answer is read into T: with Gson (objects and arrays such as
 * {@code DefaultResponse[].class}), or with Simple XML when T is an XML entity (annotated
 * {@code @Root}). An answer that cannot be read is delivered as a {@link ParseError}.
 */
public class BaseJsonRequest<T> extends Request<T> {

    private static final Gson GSON = new Gson();

    private final Class<T> classOfT;
    private final Response.Listener<T> listener;

    public BaseJsonRequest(int method, String url, Class<T> classOfT,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.classOfT = classOfT;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result;
            if (classOfT.isAnnotationPresent(Root.class)) {
                result = new Persister().read(classOfT, body, false);
            } else {
                result = GSON.fromJson(body, classOfT);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
