// Stand-in for the LoadingView library's LVCircularZoom (com.ldoublem.loadingviewlib.view.LVCircularZoom): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVCircularZoom extends LVBase {
    public LVCircularZoom(Context context) {
        super(context);
    }
}
