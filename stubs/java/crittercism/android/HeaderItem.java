/*
 * Stand-in for the Crittercism SDK's crittercism.android.HeaderItem (the SDK is not served): a
 * section title row of a forum list; an empty label makes a spacer.
 */
package crittercism.android;

public class HeaderItem implements ListEntry {
    final String label;

    public HeaderItem(String label) {
        this.label = label == null ? "" : label;
    }

    @Override
    public EntryType getType() {
        return EntryType.HEADER_ITEM;
    }
}
