package com.selnebex.SMSAddict.entities;

import android.view.View;

/**
 * Whether a tag chip in a chooser dialog is ticked, and the chip's view.
 */
public class TagState {
    private boolean checked;
    private View view;

    public TagState(boolean checked, View view) {
        this.checked = checked;
        this.view = view;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public View getView() {
        return view;
    }
}
