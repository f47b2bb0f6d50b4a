/*
 * Stand-in for the Crittercism SDK's crittercism.android.BaseListAdapter (the SDK is not served):
 * the rows of a forum list built in code: section headers, items (title, votes, comments,
 * status) and action buttons. Each row view carries its entry as its tag.
 */
package crittercism.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * Backs a ListView with a vector of ListEntry rows and builds a new view for each position by its
 * type. A header becomes bold grey text, an ActionItem a centred blue button wired to its click
 * handler, and an item its title over a line of votes, comments and any status. An item with an
 * empty id shows a placeholder. Headers are not clickable, and each row's tag is its entry.
 */
public class BaseListAdapter extends BaseAdapter {
    protected final Context context;
    protected Vector<ListEntry> entries;

    public BaseListAdapter(Context context, Vector<ListEntry> entries) {
        this.context = context;
        this.entries = entries != null ? entries : new Vector<ListEntry>();
    }

    public void clearItems() {
        entries.clear();
    }

    public void addItems(Vector<? extends ListEntry> items) {
        entries.addAll(items);
    }

    public void clearEntries() {
        entries.clear();
    }

    public void setEntries(Vector<ListEntry> items) {
        entries = new Vector<ListEntry>(items);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return entries.get(position).getType() != ListEntry.EntryType.HEADER_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListEntry entry = entries.get(position);
        View row;
        switch (entry.getType()) {
            case HEADER_ITEM:
                row = headerRow((HeaderItem) entry);
                break;
            case ACTION_ITEM:
                row = actionRow((ActionItem) entry);
                break;
            default:
                row = itemRow((FeedbackItem) entry);
                break;
        }
        row.setTag(entry);
        return row;
    }

    private View headerRow(HeaderItem header) {
        TextView text = text(header.label, 15, Color.rgb(0x33, 0x33, 0x33));
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setBackgroundColor(header.label.isEmpty() ? Color.TRANSPARENT : Color.rgb(0xDD, 0xDD, 0xDD));
        return text;
    }

    private View actionRow(final ActionItem action) {
        TextView text = text(action.label, 16, Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.rgb(0x00, 0x77, 0xAA));
        text.setOnClickListener(action.onClick());
        return text;
    }

    private View itemRow(FeedbackItem item) {
        if (item.getId().isEmpty()) {
            return text("Nothing here yet.", 15, Color.GRAY);
        }
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(item.getTitle(), 17, Color.BLACK);
        title.setPadding(dp(12), dp(8), dp(12), 0);
        row.addView(title);
        String meta = item.getVotes() + (item.getVotes() == 1 ? " vote" : " votes") + " \u00b7 "
                + item.getComments() + (item.getComments() == 1 ? " comment" : " comments")
                + (item.getStatus().isEmpty() ? "" : " \u00b7 " + item.getStatus());
        TextView details = text(meta, 13, Color.rgb(0x66, 0x66, 0x66));
        details.setPadding(dp(12), dp(2), dp(12), dp(8));
        row.addView(details);
        return row;
    }

    private TextView text(String value, int sp, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setPadding(dp(12), dp(8), dp(12), dp(8));
        return text;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
