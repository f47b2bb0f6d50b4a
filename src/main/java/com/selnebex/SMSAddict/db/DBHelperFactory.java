package com.selnebex.SMSAddict.db;

import android.content.Context;

/**
 * Holds the one DatabaseHelper of the app. The Application sets it up in onCreate, so every
 * screen can call getHelper.
 */
public class DBHelperFactory {
    private static volatile DatabaseHelper databaseHelper;

    public static DatabaseHelper getHelper() {
        return databaseHelper;
    }

    /**
     * Opens the helper for this application, closing one left from an earlier start.
     */
    public static synchronized void setHelper(Context context) {
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        databaseHelper = new DatabaseHelper(context.getApplicationContext());
    }
}
