// Stand-in for the LoadingView library's LVFunnyBar (com.ldoublem.loadingviewlib.view.LVFunnyBar): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVFunnyBar extends LVBase {
    public LVFunnyBar(Context context) {
        super(context);
    }
}
