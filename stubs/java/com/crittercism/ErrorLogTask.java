/*
 * Stand-in for the Crittercism SDK's com.crittercism.ErrorLogTask (the SDK is not served): run on
 * its own thread, it hands a failure of a forum screen to Crittercism's handled-exception log.
 */
package com.crittercism;

import com.crittercism.app.Crittercism;

public class ErrorLogTask implements Runnable {
    private final Exception error;

    public ErrorLogTask(Exception error) {
        this.error = error;
    }

    @Override
    public void run() {
        Crittercism.getInstance().logHandledException(error);
    }
}
