package com.selnebex.SMSAddict;

import android.content.Context;
import android.content.Intent;

/**
 * Helpers shared by the push code.
 */
public final class CommonUtilities {

    /**
     * Action of the broadcast BaseActivity's receiver listens to.
     */
    static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Extra of that broadcast holding the message.
     */
    static final String EXTRA_MESSAGE = "message";

    private CommonUtilities() {
    }

    /**
     * Sends the message to the screens that are open (BaseActivity's receiver).
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
