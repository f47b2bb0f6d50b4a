package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A group of image tags, one entry of "Parent Tags" (same keys the hand parsers in
 * ImagesTagsActivity and FragmentImageList read). Groups are listed in their sort order.
 */
public class ParentImageTag implements Comparable<ParentImageTag> {

    @SerializedName("parentid")
    private long id;

    @SerializedName("Parent")
    private String name;

    private int sort;

    @SerializedName("tags")
    private List<ImageTag> childTags;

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

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public List<ImageTag> getChildTags() {
        return childTags;
    }

    public void setChildTags(List<ImageTag> childTags) {
        this.childTags = childTags;
    }

    @Override
    public int compareTo(ParentImageTag another) {
        return Integer.compare(sort, another.sort);
    }
}
