/*
 * Posts the caller's form map to the image server's image-list script. The constructor stores the
 * map and getParams hands it back, while BaseJsonRequest receives the class for the reply and both
 * listeners.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

public class GetImagesRequest<T> extends BaseJsonRequest<T> {

    private static final String PATH = "http://images-host.example/imageDupli/getImages.php";
    private Map<String,String> params = null;

    public GetImagesRequest(Map<String, String> params,
            Class<T> classOfT, Response.Listener<T> responseListener, Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST,
                PATH, classOfT, responseListener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    /**
     * Sent as "mode". A single image by "imgID" is mode 5.
     */
    public enum Mode {
        /**
         * ONE_TAG sends 1 and MY_UPLOADS sends 2; the caller puts getValue() into the map itself.
         */
        ONE_TAG(1),
        MY_UPLOADS(2);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
