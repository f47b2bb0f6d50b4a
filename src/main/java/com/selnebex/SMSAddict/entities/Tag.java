package com.selnebex.SMSAddict.entities;

/**
 * An image tag inside a TagsGroup, filled by hand from the image tags answer (tagid, name,
 * alias, sort, childPreviewPath). Tags of a group are shown in sort order; two tags with the same
 * id are the same tag (the choosers key their chips by tag).
 */
public class Tag implements Comparable<Tag> {
    private String tagid;
    private String name;
    private String alias;
    private String sort;
    private String previewImage;

    public String getTagid() {
        return tagid;
    }

    public void setTagid(String tagid) {
        this.tagid = tagid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(String previewImage) {
        this.previewImage = previewImage;
    }

    @Override
    public int compareTo(Tag another) {
        return TagsGroup.compareSort(sort, another.sort);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tag)) return false;
        Tag other = (Tag) o;
        return tagid == null ? other.tagid == null : tagid.equals(other.tagid);
    }

    @Override
    public int hashCode() {
        return tagid == null ? 0 : tagid.hashCode();
    }
}
