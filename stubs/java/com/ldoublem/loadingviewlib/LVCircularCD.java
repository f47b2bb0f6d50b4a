// Stand-in for the LoadingView library's LVCircularCD (com.ldoublem.loadingviewlib.LVCircularCD): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib;

import android.content.Context;

import com.ldoublem.loadingviewlib.view.LVBase;

public class LVCircularCD extends LVBase {
    public LVCircularCD(Context context) {
        super(context);
    }
}
