// Stand-in for Google Play services' API key type (com.google.android.gms.common.api.Api).
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
