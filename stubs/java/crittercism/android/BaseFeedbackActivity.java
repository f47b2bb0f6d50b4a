/*
 * Stand-in for the Crittercism SDK's crittercism.android.BaseFeedbackActivity (the SDK is not
 * served): the list screen under the forum's issue, idea and question lists. It builds the screen
 * (the header of the subclass with id 1, the list with id 41, a progress bar with id 48), loads the
 * items of its forum (extra "feedbackCategory") from the server off the main thread and hands them
 * to onDataLoaded, keeps the page, the search text, the issue-type filter and the user's votes and
 * flags, and applies what the item and create screens return ("userChanges", "internetFail").
 * The subclasses name some members in two ways; both names lead to the same state.
 */
package crittercism.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crittercism.app.Crittercism;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public abstract class BaseFeedbackActivity extends Activity {
    protected static BaseFeedbackActivity currentActivity = null;
    protected static BaseFeedbackActivity instance = null;

    /** The forum of this list: "bug", "idea" or "question". */
    protected String category = "";
    private String issueType = "";
    private String searchText = "";
    protected int page = 1;

    protected Vector<FeedbackItem> feedbackItems = new Vector<FeedbackItem>();
    protected Vector<FeedbackItem> commonItems = new Vector<FeedbackItem>();
    protected Vector<FeedbackItem> popularItems = new Vector<FeedbackItem>();
    protected Vector<FeedbackItem> latestItems = new Vector<FeedbackItem>();
    /** The user's state per item: {"feedbackId", "votedUp": 1 or -1, "itemFlagged": 1 or 0}. */
    protected Vector<JSONObject> userInfoList = new Vector<JSONObject>();
    protected Vector<JSONObject> votedItems = userInfoList;

    /** The item last opened (each list names it its own way). */
    protected FeedbackItem selectedItem = null;
    protected FeedbackItem pendingItem = null;
    /** Set when the create screen is opened: the next refresh goes back to page 1, unfiltered. */
    protected boolean reportingNewIssue = false;
    protected boolean needsRefresh = false;
    protected AsyncTask loadTask = null;

    /** 2: the forum could not be reached; 5: any other failure. Both offer the way back. */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if ((msg.what != 2 && msg.what != 5) || isFinishing()) {
                return;
            }
            new AlertDialog.Builder(BaseFeedbackActivity.this)
                    .setMessage(msg.what == 2
                            ? "Failed to load the Forum.  Please make sure you are connected to the Internet, and try again later."
                            : "An error occurred while loading the Forum.")
                    .setCancelable(false)
                    .setNeutralButton("Back to App", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        }
    };

    protected abstract void onDataLoaded(Vector<FeedbackItem> items, Exception error);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String forum = getIntent().getStringExtra("feedbackCategory");
        if (forum != null) {
            category = forum;
        }
        RelativeLayout screen = new RelativeLayout(this);
        screen.setBackgroundColor(Color.WHITE);
        View header = createHeaderView();
        if (header.getId() == View.NO_ID) {
            header.setId(1);
        }
        screen.addView(header);
        ListView list = new ListView(this);
        list.setId(41);
        list.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.BELOW, header.getId());
        screen.addView(list, listParams);
        ProgressBar progress = new ProgressBar(this);
        progress.setId(48);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        screen.addView(progress, progressParams);
        setContentView(screen);
        loadTask = new LoadTask(category).execute();
    }

    /** The view above the list; the lists give it under one of these two names. */
    protected View createHeaderView() {
        return createLayout();
    }

    protected View createLayout() {
        return new View(this);
    }

    /** Rebuilds the rows from the current lists; reset goes back to the first page, unfiltered. */
    protected void refreshList(boolean reset) {
        onRefresh(reset);
    }

    protected void onRefresh(boolean reset) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        String changes = data.getStringExtra("userChanges");
        if (changes != null) {
            try {
                JSONObject userChanges = new JSONObject(changes);
                if (userChanges.has("feedbackId")) {
                    rememberUserInfo(userChanges);
                }
                FeedbackItem changed = FeedbackItem.fromJson(userChanges.optJSONObject("feedback"));
                if (changed != null) {
                    putItem(changed);
                }
            } catch (JSONException e) {
                Crittercism.getInstance().logHandledException(e);
            }
            commonItems = filterCommonItems(feedbackItems);
            popularItems = sortByPopularity(feedbackItems);
            latestItems = filterLatestItems(feedbackItems);
            refreshList(reportingNewIssue || needsRefresh);
        }
        if (data.getBooleanExtra("internetFail", false)) {
            handler.sendEmptyMessage(2);
        }
    }

    private void rememberUserInfo(JSONObject userChanges) throws JSONException {
        String id = userChanges.getString("feedbackId");
        JSONObject info = new JSONObject().put("feedbackId", id)
                .put("votedUp", userChanges.optInt("votedUp", -1))
                .put("itemFlagged", userChanges.optInt("itemFlagged", 0));
        int index = findUserInfoIndex(id);
        if (!userInfoList.isEmpty() && id.equals(userInfoList.get(index).optString("feedbackId"))) {
            userInfoList.set(index, info);
        } else {
            userInfoList.add(info);
        }
    }

    private void putItem(FeedbackItem changed) {
        for (int i = 0; i < feedbackItems.size(); i++) {
            if (feedbackItems.get(i).getId().equals(changed.getId())) {
                feedbackItems.set(i, changed);
                return;
            }
        }
        feedbackItems.add(changed);
    }

    /** Index of the user's state for the item, or 0 when there is none (callers check the id). */
    protected int findUserInfoIndex(String feedbackId) {
        for (int i = 0; i < userInfoList.size(); i++) {
            if (feedbackId.equals(userInfoList.get(i).optString("feedbackId"))) {
                return i;
            }
        }
        return 0;
    }

    protected int findItemIndex(String feedbackId) {
        return findUserInfoIndex(feedbackId);
    }

    /** Most voted first; equal votes, newest first. */
    protected Vector<FeedbackItem> sortByPopularity(Vector<FeedbackItem> items) {
        Vector<FeedbackItem> sorted = new Vector<FeedbackItem>(items);
        Collections.sort(sorted, new Comparator<FeedbackItem>() {
            @Override
            public int compare(FeedbackItem a, FeedbackItem b) {
                int byVotes = Integer.compare(b.getVotes(), a.getVotes());
                return byVotes != 0 ? byVotes : Long.compare(b.getCreated(), a.getCreated());
            }
        });
        return sorted;
    }

    protected Vector<FeedbackItem> sortByLatest(Vector<FeedbackItem> items) {
        Vector<FeedbackItem> sorted = new Vector<FeedbackItem>(items);
        Collections.sort(sorted, new Comparator<FeedbackItem>() {
            @Override
            public int compare(FeedbackItem a, FeedbackItem b) {
                return Long.compare(b.getCreated(), a.getCreated());
            }
        });
        return sorted;
    }

    protected Vector<FeedbackItem> filterCommonItems(Vector<FeedbackItem> items) {
        return sortByPopularity(items);
    }

    protected Vector<FeedbackItem> filterLatestItems(Vector<FeedbackItem> items) {
        return sortByLatest(items);
    }

    /** The issue type the list is filtered by ("all", "crashes", ...), "" before the first load. */
    public String getCategory() {
        return issueType;
    }

    public void setCategory(String issueType) {
        this.issueType = issueType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /** Loads the forum's items and the user's votes and flags on them. */
    private final class LoadTask extends AsyncTask<Void, Void, Vector<FeedbackItem>> {
        private final String forum;
        private final List<JSONObject> userInfo = new ArrayList<JSONObject>();
        private Exception error = null;

        LoadTask(String forum) {
            this.forum = forum;
        }

        @Override
        protected Vector<FeedbackItem> doInBackground(Void... nothing) {
            Vector<FeedbackItem> items = new Vector<FeedbackItem>();
            try {
                JSONObject request = new JSONObject().put("requestUrl", StringResources.EndpointNames.LIST_URL)
                        .put("requestData", new JSONObject().put("category", forum));
                JSONObject response = Crittercism.getInstance().sendRequest(request);
                if (response.optInt("success") != 1) {
                    throw new ApiException("the forum refused the list of " + forum);
                }
                JSONArray list = response.getJSONArray("feedback");
                for (int i = 0; i < list.length(); i++) {
                    FeedbackItem item = FeedbackItem.fromJson(list.getJSONObject(i));
                    if (item != null) {
                        items.add(item);
                    }
                }
                JSONArray info = response.optJSONArray("user_info");
                for (int i = 0; info != null && i < info.length(); i++) {
                    userInfo.add(info.getJSONObject(i));
                }
            } catch (Exception e) {
                error = e;
                items.clear();
            }
            return items;
        }

        @Override
        protected void onPostExecute(Vector<FeedbackItem> items) {
            if (error == null) {
                userInfoList.clear();
                userInfoList.addAll(userInfo);
            }
            onDataLoaded(items, error);
        }
    }
}
