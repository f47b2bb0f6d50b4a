package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of image comments. total counts all comments of the image, not just this page.
 */
public class CommentListJson extends DefaultResponse {

    private int total;

    @SerializedName("comments")
    private List<CommentJson> commentJsonList;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<CommentJson> getCommentJsonList() {
        return commentJsonList;
    }

    public void setCommentJsonList(List<CommentJson> commentJsonList) {
        this.commentJsonList = commentJsonList;
    }
}
