/*
 * Posts a report of one item and delivers the server's reply to the listener as a plain String,
 * since it extends StringRequest rather than BaseJsonRequest. The caller's map is returned from
 * getParams unchanged.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class ReportRequest extends StringRequest {

    private static final String PATH = "https://api.example/SMSTube/report.php";
    private Map<String, String> params = null;

    public ReportRequest(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST, PATH, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    /**
     * Sent as "itemTp": the kind of item reported.
     */
    public enum Type {
        /**
         * SMS sends 1, SMS_COMMENT 2, IMAGE 3 and IMAGE_COMMENT 4; the number is fixed per
         * constant, not its position.
         */
        SMS(1),
        SMS_COMMENT(2),
        IMAGE(3),
        IMAGE_COMMENT(4);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
