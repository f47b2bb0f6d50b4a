// Stand-in for the LoadingView library's LVBlock (com.ldoublem.loadingviewlib.view.LVBlock): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVBlock extends LVBase {
    public LVBlock(Context context) {
        super(context);
    }

    public void isShadow(boolean shadow) {
        setShadow(shadow);
    }
}
