// Stand-in for the LoadingView library's LVBlazeWood (com.ldoublem.loadingviewlib.view.LVBlazeWood): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVBlazeWood extends LVBase {
    public LVBlazeWood(Context context) {
        super(context);
    }
}
