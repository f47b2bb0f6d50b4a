// Stand-in for the LoadingView library's LVCircular (com.ldoublem.loadingviewlib.LVCircular): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib;

import android.content.Context;

import com.ldoublem.loadingviewlib.view.LVBase;

public class LVCircular extends LVBase {
    public LVCircular(Context context) {
        super(context);
    }

    public void setRoundColor(int color) {
        setAccentColor(color);
    }
}
