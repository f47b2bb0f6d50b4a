// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api.PendingResult):
// the result is already there, so the callback gets it at once.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
