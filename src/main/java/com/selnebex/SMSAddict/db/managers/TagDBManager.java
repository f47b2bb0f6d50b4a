/*
 * Saves tags received as a list and reads them back. Reads can return all tags, only those whose
 * parent name is "Featured", or whether one tag's recentDef flag is set. The DAO must be set
 * through setTagDao before any call.
 */
package com.selnebex.SMSAddict.db.managers;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selnebex.SMSAddict.entities.json.Tag;

import java.sql.SQLException;
import java.util.List;

public class TagDBManager {
    private Dao<Tag, Long> tagDao;

    public Dao<Tag, Long> getTagDao() {
        return tagDao;
    }

    public void setTagDao(Dao<Tag, Long> tagDao) {
        this.tagDao = tagDao;
    }

    /**
     * Each tag is inserted, or updated if its id already exists. A SQLException ends the loop at
     * the failing tag, and tags written before it stay saved.
     */
    public void createOrUpdate(List<Tag> tagList) {
        try {
            for (Tag tag : tagList) {
            	// Debug log only; it does not change what is stored.
            	if(tag.getParentName().equals("Featured")) Log.d("myLogs",tag.getName()+" Featured");
                tagDao.createOrUpdate(tag);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Tag> getAll() throws SQLException {
        return tagDao.queryForAll();
    }

    public List<Tag> getFeaturedTags() throws SQLException {
        QueryBuilder<Tag, Long> qb = tagDao.queryBuilder();
        qb.where().eq(Tag.PARENT_NAME,"Featured");
        PreparedQuery<Tag> preparedQuery = qb.prepare();
        return tagDao.query(preparedQuery);
    }
    
    /**
     * Returns true only when a row with this id exists and its recentDef is exactly 1. A missing
     * id or any other value gives false.
     */
    public boolean openRecent(long tagID) throws SQLException {
    	Tag tag = tagDao.queryForId(tagID);
    	if(tag!=null && tag.getRecentDef()==1) return true;
    	else return false;
    }
}
