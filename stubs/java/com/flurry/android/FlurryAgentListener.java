// Stand-in for the Flurry analytics session listener (com.flurry.android.FlurryAgentListener).
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
