/*
 * Stand-in for the Crittercism SDK's crittercism.android.ListEntry (the SDK is not served): a row
 * of a forum list, told apart by its type.
 */
package crittercism.android;

public interface ListEntry {
    enum EntryType { HEADER_ITEM, ACTION_ITEM, FEEDBACK_ITEM }

    EntryType getType();
}
