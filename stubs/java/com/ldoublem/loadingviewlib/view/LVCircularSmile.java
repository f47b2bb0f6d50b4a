// Stand-in for the LoadingView library's LVCircularSmile (com.ldoublem.loadingviewlib.view.LVCircularSmile): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVCircularSmile extends LVBase {
    public LVCircularSmile(Context context) {
        super(context);
    }
}
