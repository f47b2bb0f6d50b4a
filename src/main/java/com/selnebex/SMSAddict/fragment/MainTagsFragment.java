/*
 * Renders text tags from the local tag store, grouped under parent names, as a title for each
 * parent followed by a wrapping row of tag chips; each chip opens TextsActivity for its tag.
 * onCreateView draws the stored tags at once, then loadTags fetches a fresh list, stores it and
 * calls showTags again; reload repeats that fetch. loadTags is static and needs only an Activity.
 * Most MainTexts callbacks do nothing here; only showQueueBadge acts, through the QueueEntry built
 * in onCreateView.
 */
package com.selnebex.SMSAddict.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.appodeal.ads.NativeAd;
import com.google.android.flexbox.FlexboxLayout;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.TextsActivity;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.entities.ParentTag;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.entities.json.TagListResult;
import com.selnebex.SMSAddict.interfaces.MainTexts;
import com.selnebex.SMSAddict.interfaces.ReloadMainActivity;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetTagsRequest;

import org.apache.http.NameValuePair;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import q.rorbin.badgeview.Badge;

/**
 * Main screen tab 1 in tags mode: the text tags grouped under their parents; a tag opens its
 * texts. The tag list it fetches is stored for the tag choosers of the other screens, and the
 * text upload terms with it.
 */
public class MainTagsFragment extends Fragment implements MainTexts, ReloadMainActivity {
    private LinearLayout llTags;
    /**
     * Null until onCreateView builds it, so showQueueBadge drops any count that arrives before
     * then.
     */
    private QueueEntry queueEntry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_tags, container, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.texts));
        tvTitle.setTypeface(GlobalVariables.getSignikaBoldTypeface(getActivity()));

        queueEntry = new QueueEntry(getActivity(), root);
        MainTextsFragment.setSearchEntry(getActivity(), root);

        root.findViewById(R.id.llChangeState).setOnClickListener(v -> ((MainActivity) getActivity()).changeTextsState());
        llTags = (LinearLayout) root.findViewById(R.id.llTags);
        // Draws whatever the store already holds, so the screen fills before the network answers;
        // an empty store gives an empty list.
        showTags();
        loadTags(getActivity(), tags -> showTags());
        return root;
    }

    /**
     * Fetches the tag list, stores it with TagDBManager and the upload terms in GlobalVariables,
     * then hands the fetched tags to onStored.
     */
    public static void loadTags(final Activity activity, final Response.Listener<List<Tag>> onStored) {
        Map<String, String> params = new HashMap<>();
        for (NameValuePair param : GlobalVariables.getBasicParams(activity)) {
            params.put(param.getName(), param.getValue());
        }
        GetTagsRequest<TagListResult> request = new GetTagsRequest<>(params, TagListResult.class,
                new DefaultResponseListener<TagListResult>(activity) {
                    @Override
                    public void onResponse(TagListResult result) {
                        super.onResponse(result);
                        // A null result, a success flag of 0 or a missing tag list stores nothing
                        // and skips onStored, so the screen keeps showing the stored tags.
                        if (result == null || result.getSuccess() == 0 || result.getTagList() == null) {
                            return;
                        }
                        // The tags are stored before onStored runs because this class's callback
                        // re-reads the store instead of using the list it is passed.
                        DBHelperFactory.getHelper().getTagDBManager().createOrUpdate(result.getTagList());
                        GlobalVariables.setTextTerms(result.getTextUploadTerms(), activity);
                        onStored.onResponse(result.getTagList());
                    }
                }, error -> Log.d("myLogs", error.toString()));
        API.getInstance(activity).addToRequestQueue(request);
    }

    private void showTags() {
        // The fetch callback can arrive after the fragment is detached, when there is no Activity
        // to inflate with.
        if (!isAdded()) {
            return;
        }
        List<Tag> tags;
        try {
            tags = DBHelperFactory.getHelper().getTagDBManager().getAll();
        } catch (SQLException e) {
            Log.d("myLogs", e.toString());
            return;
        }
        // grouped and ordered as the tag choosers group them
        Map<ParentTag, List<Tag>> tagsMap = new TreeMap<>();
        for (Tag tag : tags) {
            // A new key is made for each tag, yet it still finds its existing group because
            // TreeMap compares keys with compareTo, not equals. Tags whose parents compare equal
            // share one list, kept in the order the store returned them.
            ParentTag parentTag = new ParentTag();
            parentTag.setName(tag.getParentName());
            parentTag.setSort(tag.getParentSort());
            List<Tag> linkedTags = tagsMap.get(parentTag);
            if (linkedTags == null) {
                linkedTags = new ArrayList<>();
                tagsMap.put(parentTag, linkedTags);
            }
            linkedTags.add(tag);
        }

        // Cleared first because showTags runs twice during creation and again on each reload;
        // without this the groups would be drawn twice.
        llTags.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Map.Entry<ParentTag, List<Tag>> entry : tagsMap.entrySet()) {
            TextView tvParent = (TextView) inflater.inflate(R.layout.item_main_tags_parent, llTags, false);
            tvParent.setText(entry.getKey().getName());
            tvParent.setTypeface(GlobalVariables.getSignikaBoldTypeface(getActivity()));
            llTags.addView(tvParent);

            // Each parent gets its own wrapping container, created in code rather than inflated.
            FlexboxLayout flexbox = new FlexboxLayout(getActivity());
            for (final Tag tag : entry.getValue()) {
                TextView tvTag = (TextView) inflater.inflate(R.layout.item_main_tag, flexbox, false);
                tvTag.setText(tag.getName());
                tvTag.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
                // Each listener captures its own final tag, which travels to TextsActivity as the
                // tag extra.
                tvTag.setOnClickListener(v -> {
                    Intent i = new Intent(getActivity(), TextsActivity.class);
                    i.putExtra("tag", tag);
                    startActivity(i);
                });
                flexbox.addView(tvTag);
            }
            llTags.addView(flexbox);
        }
    }

    /**
     * Tags mode keeps no state that this or the other empty callbacks below would need to update.
     */
    @Override
    public void changed() {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void sendFavoriteTags(List<Long> list) {
    }

    @Override
    public void setNativeAdList(List<NativeAd> nativeAdList) {
    }

    @Override
    public void showQueueBadge(int count) {
        if (queueEntry != null) {
            queueEntry.show(count);
        }
    }

    @Override
    public void reload() {
        // Only fetches again; if the fetch fails, the tags already shown stay in place.
        loadTags(getActivity(), tags -> showTags());
    }
}
