/*
 * Data holder that Gson fills from one comment of a comments answer: SerializedName maps the keys
 * comID, pppath and OS onto fields, and every other field takes the key of its own name.
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

/**
 * One comment on an image.
 */
public class CommentJson {

    @SerializedName("comID")
    private long id;

    private String text;

    /**
     * A number here, where ImageEntity keeps the user number as a string.
     */
    private long userNo;

    private String userName;

    private String userColor;

    /**
     * Profile picture path, read from the key pppath.
     */
    @SerializedName("pppath")
    private String userPic;

    /**
     * A key missing from the answer leaves the primitive fields at 0 and the strings null.
     */
    private int likes;

    private String date;

    @SerializedName("OS")
    private int OS;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getUserNo() {
        return userNo;
    }

    public void setUserNo(long userNo) {
        this.userNo = userNo;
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

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getOS() {
        return OS;
    }

    public void setOS(int OS) {
        this.OS = OS;
    }
}
