/*
 * Data holder that Gson fills for one comment notification: SerializedName maps the keys smsID,
 * imgID and pppath, and the other fields take keys of their own names. Both ids are primitive
 * longs, so an id absent from an answer reads as 0. The class has only getters and setters that
 * read and assign fields, with no logic of its own.
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

/**
 * A comment notification for the signed-in user. smsId or imageId (the other is 0) tells what
 * was commented on.
 */
public class Notification {

    /**
     * Read from the key smsID; stays 0 when the answer lacks it.
     */
    @SerializedName("smsID")
    private long smsId;

    /**
     * Read from the key imgID; stays 0 when the answer lacks it.
     */
    @SerializedName("imgID")
    private long imageId;

    private String imgPath;

    /**
     * Start of the commented text.
     */
    private String preview;

    private String commentPosted;

    private String posterName;

    private String posterEmail;

    /**
     * Owner of the commented post.
     */
    private String userName;

    private String userColor;

    /**
     * Profile picture path, read from the key pppath.
     */
    @SerializedName("pppath")
    private String userPicPath;

    /**
     * Kept as the string the server sends; nothing here parses it.
     */
    private String date;

    public long getSmsId() {
        return smsId;
    }

    public void setSmsId(long smsId) {
        this.smsId = smsId;
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getCommentPosted() {
        return commentPosted;
    }

    public void setCommentPosted(String commentPosted) {
        this.commentPosted = commentPosted;
    }

    public String getPosterName() {
        return posterName;
    }

    public void setPosterName(String posterName) {
        this.posterName = posterName;
    }

    public String getPosterEmail() {
        return posterEmail;
    }

    public void setPosterEmail(String posterEmail) {
        this.posterEmail = posterEmail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserColor() {
        return userColor;
    }

    public void setUserColor(String userColor) {
        this.userColor = userColor;
    }

    public String getUserPicPath() {
        return userPicPath;
    }

    public void setUserPicPath(String userPicPath) {
        this.userPicPath = userPicPath;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
