/*
 * Image record that Gson fills from the images answer and Android passes between screens as a
 * Parcelable. SerializedName renames the keys imgID, imgtitle, pppath, comments and tags onto
 * fields; writeToParcel and the protected Parcel constructor move every field in one fixed order,
 * and the tag list travels as typed Parcelable entries that ImageTag writes and reads itself.
 * Unlike ImageEntity, the ids here are numbers.
 */
package com.selnebex.SMSAddict.entities.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An image as the server sends it (same keys as the hand parser in FragmentImageList). Passed to
 * the image screens as the "image" extra.
 */
public class Image implements Parcelable {

    @SerializedName("imgID")
    private long imgId;

    @SerializedName("imgtitle")
    private String imageTitle;

    private String userName;

    private long userNo;

    private String userColor;

    @SerializedName("pppath")
    private String userImage;

    /**
     * Number of comments, read from the key comments.
     */
    @SerializedName("comments")
    private int commentsNumber;

    private int likes;

    private String date;

    private String path;

    private int width;

    private int height;

    @SerializedName("OS")
    private int OS;

    /**
     * Null when the answer has no tags key; a null list stays null through a parcel.
     */
    @SerializedName("tags")
    private List<ImageTag> imageTags;

    /**
     * No-arg constructor, usable by Gson and for filling the image by setters.
     */
    public Image() {
    }

    public long getImgId() {
        return imgId;
    }

    public void setImgId(long imgId) {
        this.imgId = imgId;
    }

    public String getImageTitle() {
        return imageTitle;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getUserNo() {
        return userNo;
    }

    public void setUserNo(long userNo) {
        this.userNo = userNo;
    }

    public String getUserColor() {
        return userColor;
    }

    public void setUserColor(String userColor) {
        this.userColor = userColor;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public int getCommentsNumber() {
        return commentsNumber;
    }

    public void setCommentsNumber(int commentsNumber) {
        this.commentsNumber = commentsNumber;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOS() {
        return OS;
    }

    public void setOS(int OS) {
        this.OS = OS;
    }

    /**
     * Returns the held list, not a copy.
     */
    public List<ImageTag> getImageTags() {
        return imageTags;
    }

    public void setImageTags(List<ImageTag> imageTags) {
        this.imageTags = imageTags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeLong(this.imgId);
        dest.writeString(this.imageTitle);
        dest.writeString(this.userName);
        // userNo goes as a long, so it must be read back with readLong; reading an int there would
        // shift every later field.
        dest.writeLong(this.userNo);
        dest.writeString(this.userColor);
        dest.writeString(this.userImage);
        dest.writeInt(this.commentsNumber);
        dest.writeInt(this.likes);
        dest.writeString(this.date);
        dest.writeString(this.path);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.OS);
        // writeTypedList writes the size (or -1 for a null list) and then each tag through its own
        // writeToParcel, tagId then name.
        dest.writeTypedList(this.imageTags);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; a field added to one
     * method needs the same place in the other.
     */
    protected Image(Parcel in) {
        this.imgId = in.readLong();
        this.imageTitle = in.readString();
        this.userName = in.readString();
        this.userNo = in.readLong();
        this.userColor = in.readString();
        this.userImage = in.readString();
        this.commentsNumber = in.readInt();
        this.likes = in.readInt();
        this.date = in.readString();
        this.path = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.OS = in.readInt();
        // createTypedArrayList reads the size, returns null for -1, and otherwise builds each tag
        // through ImageTag.CREATOR.
        this.imageTags = in.createTypedArrayList(ImageTag.CREATOR);
    }

    /**
     * The public static CREATOR is how Android unparcels the class.
     */
    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
