// Stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
// the account a sign-in hands back, carried in the result intent's extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public final class GoogleSignInAccount {
    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_NAME = "googleSignInAccount.displayName";
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";

    private final String id;
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** The local account has no picture. */
    public Uri getPhotoUrl() {
        return null;
    }

    void putInto(Intent intent) {
        intent.putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, displayName).putExtra(EXTRA_EMAIL, email);
    }

    /** The account in a sign-in result intent, or null when none came back. */
    public static GoogleSignInAccount fromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return null;
        }
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME),
                data.getStringExtra(EXTRA_EMAIL));
    }
}
