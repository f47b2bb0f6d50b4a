/*
 * Shows the team list from AboutCustom under a toolbar with an up arrow, and opens a row's link
 * with ACTION_VIEW when that row has one. The click handler looks links up in
 * AboutCustom.list_link by list position, so that array has to line up with the adapter's rows.
 */
package com.selnebex.SMSAddict.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.AboutCustom;

/**
 * The team list (AboutCustom); a row with a link opens it in the browser.
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.about));

        ListView lvAbout = (ListView) findViewById(R.id.lvAbout);
        lvAbout.setAdapter(new AboutCustom(this));
        lvAbout.setOnItemClickListener((parent, view, position, id) -> {
            String link = AboutCustom.list_link[position];
            // An empty string marks a row with no link, so tapping that row does nothing.
            if (link.length() > 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
        initBaseViews();
    }
}
