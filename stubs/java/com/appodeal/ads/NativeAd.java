// Stand-in for the Appodeal SDK's native ad (com.appodeal.ads.NativeAd): a plain ad of its own
// with a title, a description, a rating, a call to action and a small provider view.
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class NativeAd {
    private final int number;
    private View providerView;

    NativeAd(int number) {
        this.number = number;
    }

    public String getTitle() {
        return "Sample ad " + number;
    }

    public String getDescription() {
        return "A plain advertisement shown in place of the ad service.";
    }

    /** Every other ad has no rating (0), so both ways of showing an ad row occur. */
    public float getRating() {
        return number % 2 == 0 ? 0f : 4.5f;
    }

    public String getCallToAction() {
        return "Learn more";
    }

    public View getProviderView(Context context) {
        if (providerView == null) {
            TextView label = new TextView(context);
            label.setText("Ad");
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(Color.GRAY);
            label.setPadding(6, 2, 6, 2);
            providerView = label;
        }
        return providerView;
    }
}
