// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no registry
// serves: sessions start at once and events go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static class Builder {
        private boolean logEnabled;
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (logEnabled) {
                Log.i(TAG, "session started");
            }
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
