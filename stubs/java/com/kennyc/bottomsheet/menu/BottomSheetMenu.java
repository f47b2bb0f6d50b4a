// Stand-in for the BottomSheet library's menu (com.kennyc.bottomsheet.menu.BottomSheetMenu), which
// no registry serves: a plain menu (the support library's MenuBuilder) that a MenuInflater fills.
package com.kennyc.bottomsheet.menu;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;

public class BottomSheetMenu extends MenuBuilder {
    public BottomSheetMenu(Context context) {
        super(context);
    }
}
