// Stand-in for the LoadingView library's LVGhost (com.ldoublem.loadingviewlib.view.LVGhost): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVGhost extends LVBase {
    public LVGhost(Context context) {
        super(context);
    }
}
