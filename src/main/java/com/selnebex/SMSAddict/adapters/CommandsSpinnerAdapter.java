/*
 * Adapts an array of command strings for a spinner: the open drop-down lists each full command,
 * while the closed spinner shows only the first word of the selected one beside a caret icon. Both
 * views are inflated fresh on each call from the same array handed to the superclass.
 */
package com.selnebex.SMSAddict.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.R;

public class CommandsSpinnerAdapter extends ArrayAdapter<String>{

	private Activity context;
	private String []texts;

	public CommandsSpinnerAdapter(Activity context, int resource,
			String[] strings) {
		super(context, resource, strings);
		this.context = context;
		this.texts = strings;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Passing parent with false applies its layout parameters without attaching the row, which
        // the spinner does itself.
        View v = inflater.inflate(R.layout.spinner_commands_row, parent, false);

        TextView txtText= (TextView) v.findViewById(R.id.tvText);
        txtText.setText(texts[position]);

        return v;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View v = inflater.inflate(R.layout.spinner_commands_selected, parent, false);

        // Collapsed spinner shows only the first word of the command
        TextView txtText= (TextView) v.findViewById(R.id.tvText);
        // For example "call 5" shows "call"; a command starting with a space shows nothing,
        // because split then yields an empty first element.
        txtText.setText(texts[position].split(" ")[0]);
        ImageView ivArrow = (ImageView) v.findViewById(R.id.ivArrow);
        // The caret is tinted with the search_text colour resource.
        Drawable ic = new IconDrawable(context,
				Iconify.IconValue.fa_caret_down).colorRes(R.color.search_text);
		ivArrow.setImageDrawable(ic);
        return v;
	}
	
}
