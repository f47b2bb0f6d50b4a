/*
 * Holds one text record that Gson fills from the server's JSON and that Android can flatten into a
 * Parcel, so an Intent can carry it between screens. Fields without @SerializedName are matched by
 * their own names, so renaming one of those fields changes the JSON key it reads. writeToParcel
 * and the Parcel constructor mirror each other field for field, and CREATOR is what the platform
 * calls to rebuild the object.
 */
package com.selnebex.SMSAddict.entities.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A text as the server sends it in "texts". Passed to SMSActivity as the "text" extra.
 */
public class TextJson implements Parcelable {

    /**
     * The server key is smsID; if the key is missing, the field keeps its default of 0.
     */
    @SerializedName("smsID")
    private long id;

    private String text;

    @SerializedName("tagID")
    private long tagId;

    private String tagName;

    /**
     * The uploader's account name as the server shows it; not the user number.
     */
    @SerializedName("userID")
    private String userId;

    /**
     * The numeric user number, kept apart from the userID account name and read under its own
     * field name.
     */
    private long userNo;

    private String userName;

    private String userColor;

    /**
     * Read from the pppath key, the same key UserJson uses for its picture path.
     */
    @SerializedName("pppath")
    private String userPicPath;

    private int likes;

    private int comments;

    private String date;

    @SerializedName("OS")
    private int OS;

    /**
     * Id of the text this one duplicates, 0 when none.
     */
    private long dupliId;

    /**
     * Read under its own name and shown together with dupliId; null when the JSON has no such key.
     */
    private String dupliMsg;

    private int approvals;

    private int disapprovals;

    /**
     * Queue verdict: 11 approved, 12 declined.
     */
    private int qFeedback;

    /**
     * Gson calls this no-argument constructor, so any field missing from the JSON keeps its Java
     * default of null or 0.
     */
    public TextJson() {
    }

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

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getUserPicPath() {
        return userPicPath;
    }

    public void setUserPicPath(String userPicPath) {
        this.userPicPath = userPicPath;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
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

    public long getDupliId() {
        return dupliId;
    }

    public void setDupliId(long dupliId) {
        this.dupliId = dupliId;
    }

    public String getDupliMsg() {
        return dupliMsg;
    }

    public void setDupliMsg(String dupliMsg) {
        this.dupliMsg = dupliMsg;
    }

    public int getApprovals() {
        return approvals;
    }

    public void setApprovals(int approvals) {
        this.approvals = approvals;
    }

    public int getDisapprovals() {
        return disapprovals;
    }

    public void setDisapprovals(int disapprovals) {
        this.disapprovals = disapprovals;
    }

    public int getqFeedback() {
        return qFeedback;
    }

    public void setqFeedback(int qFeedback) {
        this.qFeedback = qFeedback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeLong(this.id);
        // writeString accepts null, so a missing string comes back as null after the round trip.
        dest.writeString(this.text);
        dest.writeLong(this.tagId);
        dest.writeString(this.tagName);
        dest.writeString(this.userId);
        dest.writeLong(this.userNo);
        dest.writeString(this.userName);
        dest.writeString(this.userColor);
        dest.writeString(this.userPicPath);
        dest.writeInt(this.likes);
        dest.writeInt(this.comments);
        dest.writeString(this.date);
        dest.writeInt(this.OS);
        dest.writeLong(this.dupliId);
        dest.writeString(this.dupliMsg);
        dest.writeInt(this.approvals);
        dest.writeInt(this.disapprovals);
        dest.writeInt(this.qFeedback);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A Parcel stores no field names, so one
     * shifted read would put bytes into the wrong fields and mix longs with ints.
     */
    protected TextJson(Parcel in) {
        this.id = in.readLong();
        this.text = in.readString();
        this.tagId = in.readLong();
        this.tagName = in.readString();
        this.userId = in.readString();
        this.userNo = in.readLong();
        this.userName = in.readString();
        this.userColor = in.readString();
        this.userPicPath = in.readString();
        this.likes = in.readInt();
        this.comments = in.readInt();
        this.date = in.readString();
        this.OS = in.readInt();
        this.dupliId = in.readLong();
        this.dupliMsg = in.readString();
        this.approvals = in.readInt();
        this.disapprovals = in.readInt();
        this.qFeedback = in.readInt();
    }

    /**
     * The platform looks up this static field by name when it unmarshals a TextJson, for example
     * through getParcelableExtra.
     */
    public static final Parcelable.Creator<TextJson> CREATOR = new Parcelable.Creator<TextJson>() {
        public TextJson createFromParcel(Parcel source) {
            return new TextJson(source);
        }

        // Used when a typed array of TextJson is unparcelled; every slot starts as null.
        public TextJson[] newArray(int size) {
            return new TextJson[size];
        }
    };
}
