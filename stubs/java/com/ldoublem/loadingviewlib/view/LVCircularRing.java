// Stand-in for the LoadingView library's LVCircularRing (com.ldoublem.loadingviewlib.view.LVCircularRing): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVCircularRing extends LVBase {
    public LVCircularRing(Context context) {
        super(context);
    }

    public void setBarColor(int color) {
        setAccentColor(color);
    }
}
