/*
 * Keeps a short history of search strings for each category. createOrUpdate removes an identical
 * earlier entry, trims the list when it is full, and then inserts the new entry. getAll returns a
 * category's entries in reverse query order, which the trimming treats as newest first.
 * setSearchHistoryDao must be called before either method.
 */
package com.selnebex.SMSAddict.db.managers;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selnebex.SMSAddict.entities.SearchHistory;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class SearchHistoryDBManager {
    private Dao<SearchHistory, Long> searchHistoryDao;

    public Dao<SearchHistory, Long> getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public void setSearchHistoryDao(Dao<SearchHistory, Long> searchHistoryDao) {
        this.searchHistoryDao = searchHistoryDao;
    }

    public void createOrUpdate(String searchRequest, String searchCategory) throws SQLException {
        //deleting same query if found

        QueryBuilder<SearchHistory, Long> qb = searchHistoryDao.queryBuilder();
        // The match needs both request and category, so the same text saved under another category
        // is kept.
        qb.where().eq(SearchHistory.SEARCH_REQUEST, searchRequest).and().eq(SearchHistory.SEARCH_CATEGORY, searchCategory);

        PreparedQuery<SearchHistory> preparedQuery = qb.prepare();
        List<SearchHistory> sameOldQuery = searchHistoryDao.query(preparedQuery);
        // All matching rows are deleted, including duplicates that are already stored.
        if (sameOldQuery.size() > 0) {
            searchHistoryDao.delete(sameOldQuery);
        }
        //getting saved Query

        List<SearchHistory> allQueries = getAll(searchCategory);
        if(allQueries.size()>4){
            //remove the fifth newest query so the history keeps at most five
            searchHistoryDao.delete(allQueries.get(4));

        }
        SearchHistory searchHistory = new SearchHistory();
        searchHistory.setSearchRequest(searchRequest);
        searchHistory.setSearchCategory(searchCategory);
        searchHistoryDao.create(searchHistory);


    }

    public List<SearchHistory> getAll(String searchCategory) throws SQLException {
        QueryBuilder<SearchHistory, Long> qb = searchHistoryDao.queryBuilder();
        qb.where().eq(SearchHistory.SEARCH_CATEGORY,searchCategory);
        PreparedQuery<SearchHistory> preparedQuery = qb.prepare();
        List<SearchHistory> savedQueries = searchHistoryDao.query(preparedQuery);
        // Reverses the rows as the query returned them. If they come back in insertion order,
        // index 0 is the latest entry.
        Collections.reverse(savedQueries);
        return savedQueries;
    }


}
