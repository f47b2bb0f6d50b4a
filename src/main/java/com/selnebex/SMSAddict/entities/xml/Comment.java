/*
 * Maps one comment XML element through Simple XML. With strict = false, the element may carry
 * children this class does not declare without failing the parse. Only comID is required, so a
 * comment without it fails deserialization; any other element may be missing and then keeps its
 * Java default of null or 0.
 */
package com.selnebex.SMSAddict.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One comment on a text, a comment element of CommentList.
 */
@Root(name = "comment", strict = false)
public class Comment {
    @Element(name = "comID")
    private long id;
    @Element(required = false)
    private String text;
    /**
     * Read as text, unlike the long userNo of TextJson; the caller does any conversion.
     */
    @Element(required = false)
    private String userNo;
    /**
     * The commenter's account name, sent with a report.
     */
    @Element(name = "userID", required = false)
    private String userId;
    @Element(required = false)
    private String userName;
    @Element(required = false)
    private String userColor;
    /**
     * Named after its XML element pppath, so no name attribute is needed.
     */
    @Element(required = false)
    private String pppath;
    @Element(required = false)
    private int likes;
    @Element(required = false)
    private String date;
    /**
     * The explicit name matches the upper-case OS element.
     */
    @Element(name = "OS", required = false)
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

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getPppath() {
        return pppath;
    }

    public void setPppath(String pppath) {
        this.pppath = pppath;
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
