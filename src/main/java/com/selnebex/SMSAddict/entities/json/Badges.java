/*
 * Gson maps this class from a JSON object of badge counters. Each int is read from the key named
 * in its annotation, and a missing key leaves the value at 0.
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

public class Badges {

   /**
    * The JSON key differs from the field name. The field can be renamed freely, but the key must
    * match the incoming JSON.
    */
   @SerializedName("new23") private int news;

   @SerializedName("new79") private int qChat;

   @SerializedName("new46") private int queue;

   @SerializedName("notificationBadge") private int notifications;

   public int getNews() {
      return news;
   }

   public void setNews(int news) {
      this.news = news;
   }

   public int getqChat() {
      return qChat;
   }

   public void setqChat(int qChat) {
      this.qChat = qChat;
   }

   public int getQueue() {
      return queue;
   }

   public void setQueue(int queue) {
      this.queue = queue;
   }

   public int getNotifications() {
      return notifications;
   }

   public void setNotifications(int notifications) {
      this.notifications = notifications;
   }
}
