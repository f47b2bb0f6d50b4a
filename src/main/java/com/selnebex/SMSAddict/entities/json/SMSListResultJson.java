/*
 * A text-list response extending DefaultResponse. It holds the TextJson items from "texts" and a
 * totalTexts count, and the two are read independently of each other.
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SMSListResultJson extends DefaultResponse{

   @SerializedName("texts")
    private List<TextJson> smsJsonList;

    /**
     * Mapped by field name. It stays 0 when the key is absent.
     */
    private int totalTexts;

    public int getTotalTexts() {
        return totalTexts;
    }

    public void setTotalTexts(int totalTexts) {
        this.totalTexts = totalTexts;
    }

    public List<TextJson> getSmsJsonList() {
        return smsJsonList;
    }

    public void setSmsJsonList(List<TextJson> smsJsonList) {
        this.smsJsonList = smsJsonList;
    }
}
