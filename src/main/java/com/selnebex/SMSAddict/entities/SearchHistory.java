/*
 * ORMLite entity for the search_history table. It holds a generated id plus a search request and
 * the category it belongs to.
 */
package com.selnebex.SMSAddict.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "search_history")
public class SearchHistory {
    /**
     * These constants are the column names and are also used by the queries in
     * SearchHistoryDBManager, so changing one changes both.
     */
    public static final String SEARCH_CATEGORY = "search_category";
    public static final String SEARCH_REQUEST = "search_request";
    /**
     * The database assigns this on create. An object that has not been saved yet holds 0.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = SEARCH_REQUEST)
    private String searchRequest;
    @DatabaseField(columnName = SEARCH_CATEGORY)
    private String searchCategory;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSearchRequest() {
        return searchRequest;
    }

    public void setSearchRequest(String searchRequest) {
        this.searchRequest = searchRequest;
    }

    public String getSearchCategory() {
        return searchCategory;
    }

    public void setSearchCategory(String searchCategory) {
        this.searchCategory = searchCategory;
    }


}
