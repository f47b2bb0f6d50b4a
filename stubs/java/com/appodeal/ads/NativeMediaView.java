// Stand-in for the Appodeal SDK's ad media view (com.appodeal.ads.NativeMediaView): shows a plain
// coloured block with the ad's title in place of the ad's picture.
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeMediaView extends FrameLayout {
    public NativeMediaView(Context context) {
        super(context);
    }

    public NativeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void show(NativeAd nativeAd) {
        removeAllViews();
        TextView media = new TextView(getContext());
        media.setText(nativeAd.getTitle());
        media.setTextColor(Color.WHITE);
        media.setGravity(Gravity.CENTER);
        media.setMinHeight((int) (120 * getResources().getDisplayMetrics().density));
        media.setBackgroundColor(Color.rgb(0x60, 0x7D, 0x8B));
        addView(media, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
