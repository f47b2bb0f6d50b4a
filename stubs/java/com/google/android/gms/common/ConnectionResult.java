// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult).
// The local stand-ins never fail to connect, so nothing makes one but callers' own code.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
