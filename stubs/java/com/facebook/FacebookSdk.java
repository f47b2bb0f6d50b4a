// Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk), which no registry serves.
// Sign-in and sharing are answered locally by the other com.facebook stand-ins.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
