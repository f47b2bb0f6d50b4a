// Stand-in for the Appodeal SDK's ad icon view (com.appodeal.ads.NativeIconView): shows a plain
// coloured square with the ad's initial.
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeIconView extends FrameLayout {
    public NativeIconView(Context context) {
        super(context);
    }

    public NativeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the title's first letter on a fixed colour, whereas the SDK loads the ad's icon image.
     */
    void show(NativeAd nativeAd) {
        removeAllViews();
        TextView icon = new TextView(getContext());
        icon.setText(nativeAd.getTitle().substring(0, 1));
        icon.setTextColor(Color.WHITE);
        icon.setGravity(Gravity.CENTER);
        icon.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
