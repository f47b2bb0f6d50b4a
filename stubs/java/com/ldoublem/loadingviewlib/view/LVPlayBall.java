// Stand-in for the LoadingView library's LVPlayBall (com.ldoublem.loadingviewlib.view.LVPlayBall): the shared animated indicator of LVBase.
package com.ldoublem.loadingviewlib.view;

import android.content.Context;

public class LVPlayBall extends LVBase {
    public LVPlayBall(Context context) {
        super(context);
    }

    public void setBallColor(int color) {
        setAccentColor(color);
    }
}
