/*
 * Stand-in for the Crittercism SDK's crittercism.android.ActionItem (the SDK is not served): a
 * button row of a forum list (paging, "Report a New Issue").
 */
package crittercism.android;

import android.view.View;

public class ActionItem implements ListEntry {
    public String label = "";
    /** The screens set the click handler under either name; a click runs the one that is set. */
    public View.OnClickListener listener;
    public View.OnClickListener clickListener;

    public ActionItem() {
    }

    public ActionItem(String label) {
        this.label = label;
    }

    View.OnClickListener onClick() {
        return listener != null ? listener : clickListener;
    }

    @Override
    public EntryType getType() {
        return EntryType.ACTION_ITEM;
    }
}
