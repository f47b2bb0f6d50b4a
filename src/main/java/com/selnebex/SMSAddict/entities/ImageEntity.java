/*
 * Carries one image between screens as a Parcelable: the setters fill it, writeToParcel flattens
 * the fields in a fixed order, and CREATOR rebuilds it through the protected Parcel constructor,
 * which reads them back in that same order. Tags are flattened by hand into a count followed by id
 * and name strings, so a null list and an empty one each survive the trip as they were.
 */
package com.selnebex.SMSAddict.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An image of a tag's list, filled by hand in FragmentImageList from the images answer. Ids and
 * the user number stay strings as sent. Passed to ImageCommentsActivity as the "imageEntity"
 * extra.
 */
public class ImageEntity implements Parcelable {
    private String id;
    private String imgtitle;
    private String userName;
    private String userNo;
    private String userColor;
    private String userImage;
    private int comments;
    private int likes;
    private String date;
    private String path;
    private int width;
    private int height;
    private String os;
    /**
     * Null and empty stay distinct through a parcel; see the count written in writeToParcel.
     */
    private ArrayList<ImageTag> tags;

    /**
     * Empty constructor for filling the entity field by field with the setters.
     */
    public ImageEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImgtitle() {
        return imgtitle;
    }

    public void setImgtitle(String imgtitle) {
        this.imgtitle = imgtitle;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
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

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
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

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    /**
     * Returns the held list itself, so changes made through it change this entity.
     */
    public ArrayList<ImageTag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<ImageTag> tags) {
        this.tags = tags;
    }

    /**
     * 0: the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. ImageTag is not
        // Parcelable, so tags go as a count followed by id and name pairs (-1 for no list).
        dest.writeString(this.id);
        dest.writeString(this.imgtitle);
        dest.writeString(this.userName);
        dest.writeString(this.userNo);
        dest.writeString(this.userColor);
        dest.writeString(this.userImage);
        dest.writeInt(this.comments);
        dest.writeInt(this.likes);
        dest.writeString(this.date);
        dest.writeString(this.path);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.os);
        dest.writeInt(tags == null ? -1 : tags.size());
        if (tags != null) {
            for (ImageTag tag : tags) {
                dest.writeString(tag.id);
                dest.writeString(tag.name);
            }
        }
    }

    /**
     * Rebuilds an entity from a parcel written by writeToParcel. A field added to one method must
     * be added at the same place in the other, or every later read takes the wrong bytes.
     */
    protected ImageEntity(Parcel in) {
        this.id = in.readString();
        this.imgtitle = in.readString();
        this.userName = in.readString();
        this.userNo = in.readString();
        this.userColor = in.readString();
        this.userImage = in.readString();
        this.comments = in.readInt();
        this.likes = in.readInt();
        this.date = in.readString();
        this.path = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.os = in.readString();
        // Traced: a null list wrote -1 and leaves tags null; an empty list wrote 0 and gives an
        // empty list; two tags wrote 2 followed by four strings, read back as two pairs.
        int count = in.readInt();
        if (count >= 0) {
            this.tags = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second the name, matching the write order.
                this.tags.add(new ImageTag(in.readString(), in.readString()));
            }
        }
    }

    /**
     * Android finds this public static CREATOR to unparcel the class; newArray only allocates an
     * array of the given size.
     */
    public static final Parcelable.Creator<ImageEntity> CREATOR = new Parcelable.Creator<ImageEntity>() {
        public ImageEntity createFromParcel(Parcel source) {
            return new ImageEntity(source);
        }

        public ImageEntity[] newArray(int size) {
            return new ImageEntity[size];
        }
    };
}
