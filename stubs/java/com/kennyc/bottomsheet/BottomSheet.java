// Stand-in for the BottomSheet library's sheet (com.kennyc.bottomsheet.BottomSheet), which no
// registry serves: a bottom sheet dialog listing a title, the menu's visible items with their
// icons, and a negative button; selection, showing and dismissal reach the listener.
package com.kennyc.bottomsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds one fixed list in code from a title, the visible menu items with their icons and a
 * negative button. It has no grid style and no positive or neutral buttons as the library has, and
 * its listener calls carry no sheet or tag arguments.
 */
public class BottomSheet extends BottomSheetDialog {
    public static final int DISMISS_EVENT_MANUAL = -1;
    public static final int DISMISS_EVENT_BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    public static final int DISMISS_EVENT_ITEM_SELECTED = -5;

    /**
     * Stays DISMISS_EVENT_MANUAL unless a row or the negative button sets it before dismiss(), so
     * back, a tap outside or a swipe all report DISMISS_EVENT_MANUAL.
     */
    private int dismissEvent = DISMISS_EVENT_MANUAL;

    private BottomSheet(Context context, final Builder builder) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        final int pad = (int) (16 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, pad / 2, 0, pad / 2);
        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(pad, pad / 2, pad, pad / 2);
            content.addView(title);
        }
        Menu menu = builder.menu;
        for (int i = 0; menu != null && i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(item.getIcon());
                row.addView(icon, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
            }
            TextView label = new TextView(context);
            label.setText(item.getTitle());
            label.setPadding(pad, 0, 0, 0);
            row.addView(label);
            row.setOnClickListener(v -> {
                if (builder.listener != null) {
                    builder.listener.onSheetItemSelected(item);
                }
                dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
                dismiss();
            });
            content.addView(row);
        }
        if (builder.negativeButton != 0) {
            TextView negative = new TextView(context);
            negative.setText(builder.negativeButton);
            negative.setGravity(Gravity.END);
            negative.setTypeface(Typeface.DEFAULT_BOLD);
            negative.setPadding(pad, pad / 2, pad, pad / 2);
            negative.setOnClickListener(v -> {
                dismissEvent = DISMISS_EVENT_BUTTON_NEGATIVE;
                dismiss();
            });
            content.addView(negative);
        }
        setContentView(content);
        setOnShowListener(dialog -> {
            if (builder.listener != null) {
                builder.listener.onSheetShown();
            }
        });
        setOnDismissListener(dialog -> {
            if (builder.listener != null) {
                builder.listener.onSheetDismissed(dismissEvent);
            }
        });
    }

    public static class Builder {
        private final Context context;
        private Menu menu;
        private String title;
        private BottomSheetListener listener;
        private int negativeButton;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMenu(Menu menu) {
            this.menu = menu;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes) {
            negativeButton = textRes;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context, this);
            sheet.show();
            return sheet;
        }
    }
}
