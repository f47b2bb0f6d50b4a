package com.selnebex.SMSAddict;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.selnebex.SMSAddict.db.DBHelperFactory;

/**
 * The application: sets up the database helper and the icon fonts of the new Iconify (the
 * com.joanzapata.iconify IconDrawables find their font only through these modules) before any
 * screen starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Iconify.with(new FontAwesomeModule())
                .with(new MaterialCommunityModule());
        DBHelperFactory.setHelper(this);
    }
}
