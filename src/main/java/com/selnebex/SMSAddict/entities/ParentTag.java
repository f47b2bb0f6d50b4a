package com.selnebex.SMSAddict.entities;

/**
 * Heading of a group of text tags in the tag choosers, keyed in a TreeMap: groups are ordered by
 * sort, then by name, and two parents with the same sort and name are one group.
 */
public class ParentTag implements Comparable<ParentTag> {
    private String name;
    private int sort;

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

    @Override
    public int compareTo(ParentTag another) {
        if (sort != another.sort) return sort < another.sort ? -1 : 1;
        return String.valueOf(name).compareTo(String.valueOf(another.name));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParentTag && compareTo((ParentTag) o) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * sort + String.valueOf(name).hashCode();
    }
}
