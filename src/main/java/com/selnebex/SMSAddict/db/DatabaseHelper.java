/*
 * Opens the SQLite database through ORMLite, creates the tag and search-history tables, and
 * migrates older schemas. It also hands out DAOs and the manager objects that wrap them. Each
 * getter builds its object on first use with double-checked locking on the class monitor, and the
 * fields are volatile so other threads see the finished object. A manager is built from its DAO
 * getter and keeps the DAO returned at that moment. close() clears the cached tag DAO so the next
 * getTagDao() fetches a new one; the other cached fields are kept.
 */
package com.selnebex.SMSAddict.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.selnebex.SMSAddict.db.managers.SearchHistoryDBManager;
import com.selnebex.SMSAddict.db.managers.TagDBManager;
import com.selnebex.SMSAddict.entities.SearchHistory;
import com.selnebex.SMSAddict.entities.json.Tag;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Used both as the database file name and in the creation error log.
     */
    private static final String DATABASE_NAME = "funon.db";
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private volatile TagDBManager tagDBManager = null;
    private volatile Dao<Tag, Long> tagDao = null;

    private volatile SearchHistoryDBManager searchDBManager = null;
    private volatile Dao<SearchHistory, Long> searchHistoryDao = null;


    /**
     * Raising this makes onUpgrade run with the stored version as oldVer, so each new step needs
     * its own oldVer check there.
     */
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Tables that already exist are left as they are, so a rerun does not fail or drop
            // data.
            TableUtils.createTableIfNotExists(connectionSource, Tag.class);
            TableUtils.createTableIfNotExists(connectionSource, SearchHistory.class);
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            // onCreate cannot declare SQLException, so the error is rethrown unchecked and opening
            // the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, ConnectionSource connectionSource, final int oldVer, int newVer) {
    	try {
        	// The migration steps share one transaction, so a failing step rolls back the steps
        	// before it.
        	TransactionManager.callInTransaction(connectionSource, new Callable<Object>() {

    			@Override
				public Object call() throws Exception {
    				// Going from version 1 to 2 adds the column Tag maps as RECENT_DEF. Existing
    				// rows get 0, so TagDBManager.openRecent returns false for them until they are
    				// rewritten.
    				if(oldVer<2) db.execSQL("ALTER TABLE `tags` ADD COLUMN recentDef INTEGER DEFAULT 0;");
					return null;
				}
    			
    		});
    	} catch(SQLException e) {
    		// Rethrown unchecked, as in onCreate, so the stored version is not raised over a
    		// failed step.
    		throw new RuntimeException(e);
    	}	

    }

    /**
     * On SQLException the stack trace is printed and null is returned, and tagDao stays null so a
     * later call tries again.
     */
    public Dao<Tag, Long> getTagDao() {
        if (tagDao == null) {
            synchronized (DatabaseHelper.class) {
                if (tagDao == null) {
                    try {
                        tagDao = getDao(Tag.class);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return tagDao;
    }

    /**
     * Calling getTagDao() inside this block is allowed because the class monitor is reentrant.
     */
    public TagDBManager getTagDBManager() {
        if (tagDBManager == null) {
            synchronized (DatabaseHelper.class) {
                if (tagDBManager == null) {
                    // The manager is filled in through a local variable first, so other threads
                    // never read a manager whose DAO is not set yet.
                    TagDBManager manager = new TagDBManager();
                    manager.setTagDao(getTagDao());
                    tagDBManager = manager;
                }
            }
        }
        return tagDBManager;
    }

    /**
     * Works the same way as getTagDao: lazy, retried on failure, and null when the DAO cannot be
     * built.
     */
    public Dao<SearchHistory, Long> getSearchHistoryDao() {
        if (searchHistoryDao == null) {
            synchronized (DatabaseHelper.class) {
                if (searchHistoryDao == null) {
                    try {
                        searchHistoryDao = getDao(SearchHistory.class);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return searchHistoryDao;
    }

    /**
     * Works the same way as getTagDBManager, using the search-history DAO.
     */
    public SearchHistoryDBManager getSearchHistoryDBManager() {
        if (searchDBManager == null) {
            synchronized (DatabaseHelper.class) {
                if (searchDBManager == null) {
                    SearchHistoryDBManager manager = new SearchHistoryDBManager();
                    manager.setSearchHistoryDao(getSearchHistoryDao());
                    searchDBManager = manager;
                }
            }
        }
        return searchDBManager;
    }

    @Override
    public void close() {
        // The parent closes the connection first, and the cached tag DAO is dropped afterwards.
        super.close();
        tagDao = null;
    }
}
