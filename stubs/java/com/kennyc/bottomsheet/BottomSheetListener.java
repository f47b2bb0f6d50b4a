// Stand-in for the BottomSheet library's listener (com.kennyc.bottomsheet.BottomSheetListener), in
// the form without a sheet argument that the app's code implements.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {
    void onSheetShown();

    void onSheetItemSelected(MenuItem item);

    /** which: BottomSheet.DISMISS_EVENT_ITEM_SELECTED, DISMISS_EVENT_BUTTON_NEGATIVE or DISMISS_EVENT_MANUAL. */
    void onSheetDismissed(int which);
}
