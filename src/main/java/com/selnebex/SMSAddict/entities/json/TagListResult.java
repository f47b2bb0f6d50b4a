/*
 * A tag-list response extending DefaultResponse. It carries an update flag, text upload terms, and
 * the tags read from "tags".
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TagListResult extends DefaultResponse{

   /**
    * An int read by field name, 0 when the key is absent.
    */
   private int updateNeeded;

   private String textUploadTerms;

   /**
    * Each element is built through Gson, so it carries the JSON-mapped Tag fields, including
    * newMsgs.
    */
   @SerializedName("tags")
   private List<Tag> tagList;

   public int getUpdateNeeded() {
      return updateNeeded;
   }

   public void setUpdateNeeded(int updateNeeded) {
      this.updateNeeded = updateNeeded;
   }

   public String getTextUploadTerms() {
      return textUploadTerms;
   }

   public void setTextUploadTerms(String textUploadTerms) {
      this.textUploadTerms = textUploadTerms;
   }

   public List<Tag> getTagList() {
      return tagList;
   }

   public void setTagList(List<Tag> tagList) {
      this.tagList = tagList;
   }
}
