/*
 * One tag record used in three ways: Gson parses it from JSON, ORMLite stores it in the tags
 * table, and Android passes it between components as a Parcelable. The field sets differ: newMsgs
 * is read from JSON but never stored, and thumbPath is stored and matched by field name in JSON.
 * The parcel carries only id, name, parent name and thumbnail path, so recentDef, newMsgs and both
 * sort values come back as 0 after a round trip. Sorting uses childSort alone, while equality uses
 * id alone.
 */
package com.selnebex.SMSAddict.entities.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tags")
public class Tag implements Parcelable, Comparable<Tag>{

    /**
     * These constants serve as column names for queries and, for three of them, also as the JSON
     * keys.
     */
    public static final String PARENT_NAME = "parentName";
    public static final String RECENT_DEF = "recentDef";
    public static final String PARENT_SORT = "parentSort";
    public static final String CHILD_SORT = "childSort";
    /**
     * Letting a set id be inserted keeps the server's tagID as the row id. Saving the same tag
     * again with createOrUpdate therefore updates that row instead of adding a new one.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    @SerializedName("tagID")
    private long id;
    @DatabaseField
    @SerializedName("tagName")
    private String name;
    @DatabaseField(columnName = PARENT_NAME)
    @SerializedName("parentTag")
    private String parentName;
    /**
     * This column was added by the version 2 upgrade with default 0. TagDBManager.openRecent
     * treats only the value 1 as set.
     */
    @DatabaseField(columnName = RECENT_DEF)
    @SerializedName(RECENT_DEF)
    private int recentDef;
    /**
     * There is no DatabaseField here, so this value is lost when tags are stored and read back.
     */
    @SerializedName("newMsgs")
    private int newMsgs;
    @DatabaseField(columnName = PARENT_SORT)
    @SerializedName(PARENT_SORT)
    private int parentSort;
    @DatabaseField(columnName = CHILD_SORT)
    @SerializedName(CHILD_SORT)
    private int childSort;
    /**
     * Gson still maps this by field name even though it has no annotation.
     */
    @DatabaseField
    private String thumbPath;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public Tag() {
        
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getRecentDef() {
        return recentDef;
    }

    public void setRecentDef(int recentDef) {
        this.recentDef = recentDef;
    }

    public int getNewMsgs() {
        return newMsgs;
    }

    public void setNewMsgs(int newMsgs) {
        this.newMsgs = newMsgs;
    }

    public int getParentSort() {
        return parentSort;
    }

    public void setParentSort(int parentSort) {
        this.parentSort = parentSort;
    }

    public int getChildSort() {
        return childSort;
    }

    public void setChildSort(int childSort) {
        this.childSort = childSort;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private constructor, or fields would be
        // read into the wrong place.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.parentName);
        dest.writeString(this.thumbPath);
    }

    /**
     * Only the four parceled fields are restored; the rest keep their default 0.
     */
    private Tag(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.parentName = in.readString();
        this.thumbPath = in.readString();
    }

    /**
     * Android looks up this static field to rebuild Tag objects from a parcel.
     */
    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public int compareTo(Tag another) {
        if(this.childSort == another.childSort)
            return 0;
        if(this.childSort > another.childSort) return 1;
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        // Two tags are equal when their ids match, regardless of their other fields.
        return o != null && o instanceof Tag && this.getId() == ( (Tag) o).getId();
    }
}
