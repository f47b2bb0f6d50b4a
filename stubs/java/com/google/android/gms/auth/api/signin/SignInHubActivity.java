// Stand-in for Google Play services' sign-in screen (the activity behind
// GoogleSignInApi.getSignInIntent): signs in the one local account at once and returns it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        new GoogleSignInAccount("100000000000000000001", "Local User", "local.user@example.com").putInto(result);
        setResult(RESULT_OK, result);
        finish();
    }
}
