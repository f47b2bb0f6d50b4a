// Stand-in for the LoadingView library's LVCircularJump (com.ldoublem.loadingviewlib.view.LVCircularJump): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVCircularJump extends LVBase {
    public LVCircularJump(Context context) {
        super(context);
    }
}
