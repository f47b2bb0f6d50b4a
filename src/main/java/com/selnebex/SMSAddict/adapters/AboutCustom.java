/*
 * Feeds a fixed list of team members to a list view, where getView binds position p to one freshly
 * inflated row using the same index into the parallel arrays below. Each row first gets its
 * bundled drawable, then for positions under 5 the image loader replaces it with a remote picture
 * built from fbIds. The row checkbox and its click listener share the "adultHide" flag in the
 * "myPref" preferences. The arrays must stay in step, since getCount uses list_desc and every
 * other array is indexed by the same p.
 */
package com.selnebex.SMSAddict.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.view.RoundedImageView;

public class AboutCustom extends ArrayAdapter<String> {

	/**
	 * These view fields are reassigned on every getView call, so after binding they refer to the
	 * last row built, not to any particular position.
	 */
	RoundedImageView icon;
	TextView tv_name, tv_desc, tv_link;
	ImageView linkIcon;
	CheckBox cb;
	Activity context;
	LayoutInflater inflater;
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	public AboutCustom(Activity context) {
		// The layout resource passed here is not used for rows, because getView inflates its own
		// layouts and getCount and getItem read the static arrays instead of the adapter's own
		// list.
		super(context, android.R.layout.simple_list_item_1);
		this.context = context;
		pref = context.getSharedPreferences("myPref",
				Context.MODE_PRIVATE);
		// One editor is created here and reused by every checkbox click.
		editor = pref.edit();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static final String[] list_name = new String[] { "Alex", "Blair",
			"Casey", "Drew", "Emery" };

	private static final String[] list_desc = new String[] {
			"Idea/Developement/Execution", "StartUp Motivator!",
			"App Planning & Processes", "Founding Member", "Founding Member" };

	public static final String[] list_link = new String[] {
			"http://www.member-one.example/", "",
			"https://member-three.example/",
			"http://member-four.example/",
			"http://member-five.example/" };

	private static final Integer[] list_img = new Integer[] {
			R.drawable.team_1, R.drawable.team_2, R.drawable.team_3,
			R.drawable.team_4, R.drawable.team_5 };

	@Override
	public int getCount() {
		// Five rows, one per entry; any other array shorter than this makes getView throw
		// ArrayIndexOutOfBoundsException.
		return list_desc.length;
	}

	@Override
	public String getItem(int p) {
		// Returns the role description for the row, not the name.
		return list_desc[p];
	}

	@Override
	public long getItemId(int p) {
		return p;
	}

	private static final String[] fbIds = new String[] { "100000000000001",
			"100000000000002", "100000000000003", "100000000000004", "100000000000005" };
	
	public static final Integer[] img = new Integer[] { 
			R.drawable.team_1, R.drawable.team_2,
			R.drawable.team_3, R.drawable.team_4, R.drawable.team_5 };
	@Override
	public View getView(final int p, View convertView, ViewGroup parent) {

		// A new row is inflated on every call, and the recycled convertView is not reused.
		View v = null;
		// A link entry equal to "ADULTHIDE", in any letter case, selects the layout carrying the
		// hide checkbox instead of a member row.
		if (list_link[p].equalsIgnoreCase("ADULTHIDE")) {
			v = inflater.inflate(R.layout.raw_lv_about_adult, null);
		} else {
			v = inflater.inflate(R.layout.raw_lv_about, null);

		}

		tv_name = (TextView) v.findViewById(R.id.tv_about_name);
		tv_link = (TextView) v.findViewById(R.id.tv_about_link);
		cb = (CheckBox) v.findViewById(R.id.cb_about);
		icon = (RoundedImageView) v.findViewById(R.id.imgBansal);
		linkIcon = (ImageView) v.findViewById(R.id.imgDownload);

		int color = Color.rgb(85, 85, 85);
		IconDrawable ic = new IconDrawable(context,
				Iconify.IconValue.fa_external_link)
				.color(color).actionBarSize();
		linkIcon.setImageDrawable(ic);

		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"fonts/fontawesomewebfont.ttf");

		if (list_link[p].equalsIgnoreCase("ADULTHIDE")) {
			cb.setVisibility(View.VISIBLE);
			// The box shows the saved flag and is unchecked when no value has been stored yet.
			cb.setChecked(pref.getBoolean("adultHide", false));
			icon.setVisibility(View.GONE);
			linkIcon.setVisibility(View.GONE);
		} else {
			cb.setVisibility(View.INVISIBLE);
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(context.getResources().getDrawable(
					list_img[p]));
		}

		icon.setCornerRadius(50);
		
		if ( p < 5) {
						// The loader is set up again for each row, showing the launcher icon while
						// loading and on failure and caching downloads on disk; the result
						// overwrites the drawable set above.
						String url = "https://graph.facebook.com/"+ fbIds[p]+"/picture?type=large";
			            ImageLoader imageLoader = ImageLoader.getInstance();
			            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
			            DisplayImageOptions defaultOptions 
			            = new DisplayImageOptions.Builder()
			            .showImageOnFail(R.drawable.ic_launcher)
			            .showImageOnLoading(R.drawable.ic_launcher)
			            .cacheOnDisk(true)
			            .build();
			            
			            config.defaultDisplayImageOptions(defaultOptions);        
			            imageLoader.init(config.build());
			            imageLoader.displayImage(url, icon);
					 } else {
			             icon.setImageResource(R.drawable.ic_joke);
			         }

		cb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The new value inverts the stored flag rather than reading the checkbox state,
				// and commit writes it synchronously so the next row bind reads the new value.
				boolean adultHide = !pref.getBoolean("adultHide", false);
				editor.putBoolean("adultHide", adultHide);
				editor.commit();
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);
				alertDialog.setTitle("Note");
				alertDialog
						.setMessage("Please restart app for changes to take effect.");
				alertDialog.setCancelable(true);
				alertDialog.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
				Log.v("ADULT", "" + adultHide);
			}
		});
		// An empty link, as at index 1, hides the external-link icon for that row.
		if (list_link[p].length() == 0) {
			linkIcon.setVisibility(View.GONE);
		}

		tv_name.setText(list_name[p]);
		// The second text view holds the role description, not the link.
		tv_link.setText(list_desc[p]);

		return v;
	}

	public String getEmojiByUnicode(int unicode) {
		// toChars returns two chars for code points above 0xFFFF, so 0x1F600 gives a surrogate
		// pair, and it throws IllegalArgumentException for an invalid code point.
		return new String(Character.toChars(unicode));
	}
}
