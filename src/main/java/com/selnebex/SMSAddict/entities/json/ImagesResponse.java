package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Images answer, read from the key "images" like the hand parser in FragmentImageList.
 */
public class ImagesResponse extends DefaultResponse {

    @SerializedName("images")
    private List<Image> imageList;

    public List<Image> getImageList() {
        return imageList;
    }

    public void setImageList(List<Image> imageList) {
        this.imageList = imageList;
    }
}
