package com.selnebex.SMSAddict.entities.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Image tag as the server sends it, inside an image ("tags") or under a parent tag. Two tags with
 * the same id are the same tag: the upload screen keys its chips by tag and keeps the chosen ones
 * in a list. Children of a parent are listed in id order.
 */
public class ImageTag implements Parcelable, Comparable<ImageTag> {

    @SerializedName("tagid")
    private String tagId;

    private String name;

    public ImageTag() {
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(ImageTag another) {
        // Ids are numbers sent as strings, so "9" comes before "10".
        try {
            return Long.compare(Long.parseLong(tagId), Long.parseLong(another.tagId));
        } catch (NumberFormatException e) {
            return String.valueOf(tagId).compareTo(String.valueOf(another.tagId));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageTag)) return false;
        ImageTag other = (ImageTag) o;
        return tagId == null ? other.tagId == null : tagId.equals(other.tagId);
    }

    @Override
    public int hashCode() {
        return tagId == null ? 0 : tagId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tagId);
        dest.writeString(this.name);
    }

    protected ImageTag(Parcel in) {
        this.tagId = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<ImageTag> CREATOR = new Parcelable.Creator<ImageTag>() {
        public ImageTag createFromParcel(Parcel source) {
            return new ImageTag(source);
        }

        public ImageTag[] newArray(int size) {
            return new ImageTag[size];
        }
    };
}
