/*
 * Feeds a string array to a Spinner, drawing both the closed view and every drop-down row from the
 * same raw_popup_down layout. An optional typeface is applied to each row's text.
 */
package com.selnebex.SMSAddict.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnebex.SMSAddict.R;

public class SpinnerAdapter extends ArrayAdapter<String> {

    LayoutInflater     inflater;
    private Typeface   typeface;
    String[] items;

    /**
     * Affects only rows built after it is set, since the face is applied while each view is
     * inflated.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public SpinnerAdapter (Context ctx,int resource,String[] objects) {
        super(ctx, resource, objects);
        items    = objects;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        return getCustomView(pos, convertView, parent);
    }

    /**
     * Inflates a fresh view on every call and ignores convertView. It reads the label from the
     * array given to the constructor by position.
     */
    public View getCustomView(int pos, View convertView, ViewGroup parent) {
        View mySpinner = inflater.inflate(
                R.layout.raw_popup_down, parent, false);

        TextView main_text = (TextView) mySpinner.findViewById(R.id.menuText);

        if (typeface != null) {
            main_text.setTypeface(typeface);
        }

        main_text.setText(items[pos]);

        return mySpinner;
    }
}
