package com.selnebex.SMSAddict.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of text comments: comment elements directly under the root, and the total count of the
 * text's comments. A page without comments gives an empty list.
 */
@Root(name = "comments", strict = false)
public class CommentList {
    @Element
    private int total;
    @ElementList(inline = true, entry = "comment", required = false)
    private List<Comment> list = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<Comment> getList() {
        return list;
    }

    public void setList(List<Comment> list) {
        this.list = list;
    }
}
