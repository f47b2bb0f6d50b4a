/*
 * Stand-in for the Crittercism SDK's crittercism.android.FeedbackItem (the SDK is not served): one
 * forum item (an issue, idea or question) as the forum's JSON carries it, passed between the
 * screens as a Parcelable. A blank item (no id) is the placeholder row of an empty section.
 */
package crittercism.android;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackItem implements ListEntry, Parcelable {
    private String id = "";
    private String title = "";
    private String description = "";
    /** The forum the item belongs to: "bug", "idea" or "question". */
    private String forum = "";
    /** The issue type ("crashes", "slow", "freezing", "other"); empty for ideas and questions. */
    private String subCategory = "";
    private String status = "";
    private String threadPath = "";
    private String username = "";
    private int votes;
    private int comments;
    private long created;

    public FeedbackItem() {
    }

    public FeedbackItem(String title, String forum) {
        this.title = title;
        this.forum = forum;
        this.created = System.currentTimeMillis();
    }

    /** The item the JSON describes, or null when it has no id or no title. */
    public static FeedbackItem fromJson(JSONObject json) {
        if (json == null || json.optString("id").isEmpty() || !json.has("title")) {
            return null;
        }
        FeedbackItem item = new FeedbackItem();
        item.id = json.optString("id");
        item.title = json.optString("title");
        item.description = json.optString("description");
        item.forum = json.optString("category");
        item.subCategory = json.optString("sub_category");
        item.status = json.optString("status");
        item.threadPath = json.optString("thread_path");
        item.username = json.optString("username");
        item.votes = json.optInt("votes");
        item.comments = json.optInt("comments");
        item.created = json.optLong("created");
        return item;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("title", title).put("description", description)
                    .put("category", forum).put("sub_category", subCategory).put("status", status)
                    .put("thread_path", threadPath).put("username", username).put("votes", votes)
                    .put("comments", comments).put("created", created);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public String getFeedbackId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The issue type the issue list filters on; "" when the item has none. */
    public String getCategory() {
        return subCategory;
    }

    public String getThreadPath() {
        return threadPath;
    }

    public String getSearchableText() {
        return title + "\n" + description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    String getStatus() {
        return status;
    }

    int getVotes() {
        return votes;
    }

    int getComments() {
        return comments;
    }

    long getCreated() {
        return created;
    }

    @Override
    public EntryType getType() {
        return EntryType.FEEDBACK_ITEM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(toJson().toString());
    }

    public static final Parcelable.Creator<FeedbackItem> CREATOR = new Parcelable.Creator<FeedbackItem>() {
        @Override
        public FeedbackItem createFromParcel(Parcel in) {
            try {
                FeedbackItem item = fromJson(new JSONObject(in.readString()));
                return item != null ? item : new FeedbackItem();
            } catch (JSONException e) {
                return new FeedbackItem();
            }
        }

        @Override
        public FeedbackItem[] newArray(int size) {
            return new FeedbackItem[size];
        }
    };
}
