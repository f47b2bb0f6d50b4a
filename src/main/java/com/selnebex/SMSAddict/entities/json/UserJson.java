/*
 * Holds one user as Gson reads it from JSON: the numeric user number, display name and colour
 * under their own field names, and the picture path under the pppath key. It has no logic beyond
 * its getters and setters.
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

/**
 * One user in a section of the users list.
 */
public class UserJson {

    private long userNo;

    private String userName;

    private String userColor;

    @SerializedName("pppath")
    private String userPicPath;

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

    public String getUserPicPath() {
        return userPicPath;
    }

    public void setUserPicPath(String userPicPath) {
        this.userPicPath = userPicPath;
    }
}
