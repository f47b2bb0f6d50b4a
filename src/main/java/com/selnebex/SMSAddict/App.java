package com.selnebex.SMSAddict;

import android.app.Application;

import com.selnebex.SMSAddict.db.DBHelperFactory;

/**
 * The application: sets up the database helper before any screen starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DBHelperFactory.setHelper(this);
    }
}
