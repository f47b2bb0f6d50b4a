// Stand-in for the LoadingView library's LVFinePoiStar (com.ldoublem.loadingviewlib.view.LVFinePoiStar): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVFinePoiStar extends LVBase {
    public LVFinePoiStar(Context context) {
        super(context);
    }

    public void setCircleColor(int color) {
        setAccentColor(color);
    }
}
