package com.selnebex.SMSAddict.entities;

import java.util.ArrayList;

/**
 * A parent group of image tags, filled by hand from an entry of "Parent Tags" (Parent, sort, Hot,
 * Featured, previewPath, parentid, parentColor, tags). The flags are "1" or "0". Groups are
 * shown in sort order.
 */
public class TagsGroup implements Comparable<TagsGroup> {
    private String parent;
    private String sort;
    private String hot;
    private String featured;
    private String previewPath;
    private String parentID;
    private String parentColor;
    private ArrayList<Tag> tags;

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getHot() {
        return hot;
    }

    public void setHot(String hot) {
        this.hot = hot;
    }

    public String getFeatured() {
        return featured;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getParentColor() {
        return parentColor;
    }

    public void setParentColor(String parentColor) {
        this.parentColor = parentColor;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public int compareTo(TagsGroup another) {
        return compareSort(sort, another.sort);
    }

    /**
     * Sort values are numbers sent as strings, so "9" comes before "10"; one that is not a number
     * goes after those that are.
     */
    static int compareSort(String a, String b) {
        Long x = parse(a), y = parse(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Long parse(String value) {
        try {
            return Long.valueOf(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
