/*
 * A response extending DefaultResponse that holds the user sections read from "sections".
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UsersListResponse extends DefaultResponse {

   @SerializedName("sections")
   private List<UsersSection> usersSectionList;

   public List<UsersSection> getUsersSectionList() {
      return usersSectionList;
   }

   public void setUsersSectionList(List<UsersSection> usersSectionList) {
      this.usersSectionList = usersSectionList;
   }
}
