/*
 * A titled group of users that can contain further sections under "subsections", so the JSON may
 * nest to any depth. Lists that are missing from the JSON stay null.
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UsersSection {

   private String title;

   @SerializedName("users")
   private List<UserJson> userList;

   /**
    * The list has the same type as its owner, so each subsection can hold its own users and
    * subsections.
    */
   @SerializedName("subsections")
   private List<UsersSection> usersSubSectionList;

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public List<UserJson> getUserList() {
      return userList;
   }

   public void setUserList(List<UserJson> userList) {
      this.userList = userList;
   }

   public List<UsersSection> getUsersSubSectionList() {
      return usersSubSectionList;
   }

   public void setUsersSubSectionList(List<UsersSection> usersSubSectionList) {
      this.usersSubSectionList = usersSubSectionList;
   }
}
