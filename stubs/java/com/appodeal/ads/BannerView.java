// Stand-in for the Appodeal SDK's banner (com.appodeal.ads.BannerView): a plain grey placeholder
// strip saying "Advertisement", hidden until Appodeal.show shows it.
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {
    public BannerView(Context context) {
        this(context, null);
    }

    /**
     * A grey labelled placeholder, whereas the SDK's banner shows a loaded ad.
     */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Advertisement");
        label.setTextColor(Color.DKGRAY);
        label.setGravity(Gravity.CENTER);
        label.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
    }
}
