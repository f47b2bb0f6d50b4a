/*
 * Requests texts by posting the caller's form map. The nested enums supply the numbers the caller
 * puts into that map under "mode", "sortBy" and "dateFilter", each read through getValue.
 */
package com.selnebex.SMSAddict.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

public class GetSmsesRequest<T> extends BaseJsonRequest<T> {

    private static final String PATH = "http://sms-host.example/SMSTube/getsmses.php";
    private Map<String,String> params = null;

    public GetSmsesRequest(Map<String, String> params,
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
     * Sent as "mode".
     */
    public enum Mode {
        /**
         * Each number is fixed in its constant rather than taken from its position, so reordering
         * constants does not change what the server receives.
         */
        FEED(0),
        ONE_TAG(1),
        MY_UPLOADS(2),
        SEARCH(3),
        ALL_COMBINED(4),
        SINGLE(5),
        DUPLICATES(6);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Sent as "sortBy".
     */
    public enum Sort {
        POPULAR(1),
        RECENT(2),
        LIKED(3),
        RANDOM(4);

        private final int value;

        Sort(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Sent as "dateFilter" with the LIKED sort; the values follow the date spinner's order.
     */
    public enum DateFilter {
        DAY(1),
        WEEK(2),
        MONTH(3),
        YEAR(4),
        ALL_TIME(5);

        private final int value;

        DateFilter(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the constant with this value, or null when there is none.
         */
        public static DateFilter fromValue(int value) {
            // Linear search over the five constants: fromValue(3) returns MONTH, while 0 or 6
            // matches nothing.
            for (DateFilter item : values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }
            // A null result reaches the caller, who must check it before calling getValue.
            return null;
        }
    }

}
