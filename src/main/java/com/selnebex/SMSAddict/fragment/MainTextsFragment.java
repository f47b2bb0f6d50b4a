/*
 * Shows the feed of texts under a header of featured tags, paged from the server ten at a time
 * into one list that MainTextAdapter draws. resultTexts is shared with the adapter and holds
 * texts, null ad slots and one trailing null loading row. Adapter position 0 is the header, so
 * adapter position p is resultTexts index p - 1. getSMSes runs on creation, on scroll, on swipe to
 * refresh, from the retry icon and from reload; its answer appends a page or, after a refresh,
 * replaces the list. A tap in the two-column grid switches to a one-column list at that text, and
 * back restores the grid.
 */
package com.selnebex.SMSAddict.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.appodeal.ads.NativeAd;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.SMSActivity;
import com.selnebex.SMSAddict.activities.TextsActivity;
import com.selnebex.SMSAddict.adapters.MainTextAdapter;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.entities.json.SMSListResultJson;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.interfaces.MainTexts;
import com.selnebex.SMSAddict.interfaces.ReloadMainActivity;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import org.apache.http.NameValuePair;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import q.rorbin.badgeview.Badge;

/**
 * Main screen tab 1 in feed mode: the feed of texts under the featured tags header, paged as
 * TextsFragment pages a tag's texts. A tap in the grid opens the list at that text; a tap in the
 * list opens the text.
 */
public class MainTextsFragment extends Fragment implements MainTexts, ReloadMainActivity {
    /**
     * Request code for SMSActivity; onActivityResult removes the entry at the index sent back
     * under "position".
     */
    private static final int DELETE_RESPONSE = 10;

    private RecyclerView rvTexts;
    /**
     * Texts in adapter order, shared with the adapter by reference: texts, a null for each ad
     * slot, and one null last for the loading row; the server offset counts only the non-null
     * entries.
     */
    private final List<TextJson> resultTexts = new ArrayList<>();
    private final List<Tag> featuredTags = new ArrayList<>();
    private MainTextAdapter textAdapter;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DataLoadingUtils dataLoadingUtils;
    private QueueEntry queueEntry;

    /**
     * Span count of the grid: 2 shows the grid, 1 the list with a selected text; onClickItem and
     * onBackPressed switch between them.
     */
    private int currentRows = 2;
    /**
     * True while no page request is in flight; the scroll listener clears it before getSMSes and
     * either callback sets it back, so repeated scroll events cannot ask for the same page twice.
     */
    private boolean loading = true;
    /**
     * False once a page came back with fewer than ten texts: the feed has ended, so scrolling
     * stops asking and the footer shows.
     */
    private boolean scrollingEnabled = true;
    /**
     * Set by swipe or reload: the next request starts at offset 0 and its answer clears the list
     * before adding; cleared when a successful answer arrives.
     */
    private boolean onRefresh;
    /**
     * Ad slots placed so far and the 1-based place the next item takes; both carry across pages so
     * the spacing of ads continues, and a refresh resets them to 0 and 1.
     */
    private int adsCounter = 0;
    private int itemsCounter = 1;
    /**
     * Tag ids sent joined by commas as "favTags"; null leaves that parameter out.
     */
    private List<Long> favoriteTags;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_texts, container, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.texts));
        tvTitle.setTypeface(GlobalVariables.getSignikaBoldTypeface(getActivity()));

        // The queue entry and the search icon live in this fragment's toolbar and are found by id
        // in root.
        queueEntry = new QueueEntry(getActivity(), root);
        setSearchEntry(getActivity(), root);

        rvTexts = (RecyclerView) root.findViewById(R.id.rvTexts);
        textAdapter = new MainTextAdapter(resultTexts, featuredTags, true, getActivity(), this);
        // The ad list is held by MainActivity; setNativeAdList passes later changes on.
        textAdapter.setNativeAdList(((MainActivity) getActivity()).getNativeAdList());
        setLayoutManager();
        rvTexts.setAdapter(textAdapter);
        rvTexts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Same rule as TextsFragment: the next page is asked for once the last row shows.
                if (dy > 0 && loading && scrollingEnabled
                        && layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    // For example, 13 items (header, 11 data entries, loading row) with 6 shown
                    // from position 7 give 6 + 7 = 13, which reaches the count, so the request
                    // goes out.
                    loading = false;
                    getSMSes();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Marks the fetch as a refresh so getSMSes starts from offset 0; the old texts stay on
            // screen until the answer replaces them.
            onRefresh = true;
            getSMSes();
        });

        LinearLayout llLoading = (LinearLayout) root.findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(getActivity()));
        LinearLayout llTryAgain = (LinearLayout) root.findViewById(R.id.llTryAgain);
        ImageView ivRefresh = (ImageView) root.findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_refresh).color(Color.BLACK).actionBarSize());
        ivRefresh.setOnClickListener(v -> getSMSes());
        // Given the result view, the loading view and the retry view; updateState chooses among
        // them with SHOW_RESULT, SHOW_LOADING and SHOW_ERROR.
        dataLoadingUtils = new DataLoadingUtils(swipeRefreshLayout, llLoading, llTryAgain);

        // An empty fetched list shows the stored featured tags at once, without new-text counts;
        // the callback below repeats this with the counts.
        showFeaturedTags(new ArrayList<Tag>());
        // The featured tags come from the stored tag list, which the tags view also fills.
        MainTagsFragment.loadTags(getActivity(), this::showFeaturedTags);
        // First page: resultTexts is empty and onRefresh is false, so the offset is 0 and the full
        // loading view shows.
        getSMSes();
        return root;
    }

    /**
     * The stored featured tags, with the counts of new texts that only the fetched list carries
     * (newMsgs is not stored).
     */
    private void showFeaturedTags(List<Tag> fetched) {
        // The tag callback may arrive after the fragment was detached; then nothing is updated.
        if (!isAdded()) {
            return;
        }
        featuredTags.clear();
        try {
            // Read again from the database on each call, so the header follows what is stored; a
            // SQLException is only logged and leaves the header empty.
            featuredTags.addAll(DBHelperFactory.getHelper().getTagDBManager().getFeaturedTags());
        } catch (SQLException e) {
            Log.d("myLogs", e.toString());
        }
        // Counts are matched by id; a stored tag absent from fetched keeps the value it was read
        // with, as on the first call with an empty list.
        for (Tag tag : featuredTags) {
            for (Tag fetchedTag : fetched) {
                if (fetchedTag.getId() == tag.getId()) {
                    tag.setNewMsgs(fetchedTag.getNewMsgs());
                }
            }
        }
        // Only the header row at position 0 is redrawn.
        textAdapter.notifyItemChanged(0);
    }

    /**
     * The search icon in tab 1's toolbar, feed or tags: opens the text search over all tags, with
     * the extras of MainTextAdapter's sort buttons.
     */
    static void setSearchEntry(final Activity activity, View root) {
        // Static, with the activity passed in, so it holds no reference to a fragment instance.
        ImageView ivSearch = (ImageView) root.findViewById(R.id.ivSearch);
        ivSearch.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_search).colorRes(R.color.white).actionBarSize());
        ivSearch.setOnClickListener(v -> {
            Intent i = new Intent(activity, TextsActivity.class);
            // A tag with id 0 and the all-combined name stands for all tags, the same tagID 0 the
            // feed request sends.
            Tag tag = new Tag();
            tag.setId(0L);
            tag.setName(activity.getString(R.string.all_combined));
            i.putExtra("tag", tag);
            i.putExtra("showTagChooser", false);
            i.putExtra("mode", GetSmsesRequest.Mode.SEARCH);
            i.putExtra("showTags", true);
            activity.startActivity(i);
        });
    }

    private void setLayoutManager() {
        // Copied into a final local so the span lookup keeps this manager's span count after
        // currentRows changes; each switch builds a new manager.
        final int rows = currentRows;
        layoutManager = new GridLayoutManager(getActivity(), rows);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header and the last row (footer or loading row) span the whole width.
                return (position == 0 || position == textAdapter.getItemCount() - 1) ? rows : 1;
            }
        });
        rvTexts.setLayoutManager(layoutManager);
    }

    private void getSMSes() {
        // Resetting before the request lets the refreshed page place its ads from place 1 again,
        // and the adapter gets the cleared ad count at once.
        if (onRefresh) {
            adsCounter = 0;
            itemsCounter = 1;
            textAdapter.setAdsCounter(adsCounter);
        }
        // The server offset counts texts only: the trailing loading row and the ad slots are
        // left out.
        int startIndex = 0;
        if (!onRefresh) {
            // For example, a first page of 10 texts with ads is t1..t5, null, t6..t10, null: ten
            // non-null entries give startIndex 10.
            for (TextJson text : resultTexts) {
                if (text != null) startIndex++;
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("tagID", "0");
        params.put("startIndex", String.valueOf(startIndex));
        params.put("sortBy", String.valueOf(GetSmsesRequest.Sort.RECENT.getValue()));
        params.put("mode", String.valueOf(GetSmsesRequest.Mode.FEED.getValue()));
        // Page size; onResponse compares the page length with this same 10 to tell a full page
        // from the last one.
        params.put("rows", "10");
        if (favoriteTags != null) {
            params.put("favTags", TextUtils.join(",", favoriteTags));
        }
        params.put("hideAdult", String.valueOf(GlobalVariables.isHideMatureContent(getActivity()) ? 1 : 0));
        params.put("selectLang", TextUtils.join(",", GlobalVariables.getLanguages(getActivity())));
        // Basic parameters go in last, so they replace any key of the same name set above.
        for (NameValuePair param : GlobalVariables.getBasicParams(getActivity())) {
            params.put(param.getName(), param.getValue());
        }

        GetSmsesRequest<SMSListResultJson> request = new GetSmsesRequest<>(params, SMSListResultJson.class,
                new DefaultResponseListener<SMSListResultJson>(getActivity()) {
                    @Override
                    public void onResponse(SMSListResultJson resultJson) {
                        super.onResponse(resultJson);
                        if (!isAdded()) return;
                        swipeRefreshLayout.setRefreshing(false);
                        // Re-arms the scroll listener whatever the answer holds.
                        loading = true;
                        // A missing or unsuccessful answer leaves the list and onRefresh as they
                        // were and shows the result view.
                        if (resultJson == null || resultJson.getSuccess() == 0) {
                            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
                            return;
                        }
                        if (onRefresh) {
                            resultTexts.clear();
                            onRefresh = false;
                        }
                        // drop the previous page's trailing loading row
                        if (!resultTexts.isEmpty()) {
                            // Every page ends with one null loading row added below, so the last
                            // entry is that row; after a refresh clear there is none to drop.
                            resultTexts.remove(resultTexts.size() - 1);
                        }
                        List<TextJson> page = resultJson.getSmsJsonList();
                        scrollingEnabled = page.size() >= 10; // a full page of the 10 rows asked for
                        boolean ads = AdsManager.getState(getActivity()) == AdsManager.Type.ENABLE;
                        for (TextJson text : page) {
                            // an ad slot at every sixth place, as in TextsFragment
                            if (ads && itemsCounter % 6 == 0) {
                                resultTexts.add(null);
                                adsCounter++;
                                itemsCounter++;
                                textAdapter.setAdsCounter(adsCounter);
                            }
                            resultTexts.add(text);
                            itemsCounter++;
                        }
                        // The footer shows only on the last page; the trailing null below is the
                        // full-width last row that carries either the footer or the loading
                        // indicator.
                        textAdapter.setShowFooter(!scrollingEnabled);
                        resultTexts.add(null);
                        // The whole list is redrawn, since a refresh replaces everything and a
                        // page also removes the old last row.
                        textAdapter.notifyDataSetChanged();
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Log.d("myLogs", error.toString());
                if (!isAdded()) return;
                // Re-arms paging so a later scroll can try again.
                loading = true;
                swipeRefreshLayout.setRefreshing(false);
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, getActivity());
            }
        });
        // The tag lets changed() cancel any pending feed request.
        request.setTag("main_texts");
        // The full-screen loading view only for a first load; a refresh shows the swipe spinner
        // and later pages show the loading row.
        if (resultTexts.isEmpty() && !onRefresh) {
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, getActivity());
        }
        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * A plain tap: the same as below without opening the comments.
     */
    public void onClickItem(View view) {
        onClickItem(view, false);
    }

    public void onClickItem(View view, boolean openComments) {
        if (view == null || rvTexts == null) {
            return;
        }
        // Adapter position of the tapped row; -1 for a row no longer laid out and 0 for the
        // header, both ignored below.
        int position = rvTexts.getChildLayoutPosition(view);
        if (position < 1) {
            return;
        }
        // In the grid a tap only switches to the one-column list, selects that text and scrolls to
        // it; the text opens on a tap in the list.
        if (currentRows == 2) {
            currentRows = 1;
            textAdapter.setIsGrid(false);
            setLayoutManager();
            textAdapter.setSelectedPosition(position);
            textAdapter.notifyDataSetChanged();
            layoutManager.scrollToPosition(position);
        } else {
            // position 0 is the header, so the text sits one place earlier in the data
            Intent intent = new Intent(getActivity(), SMSActivity.class);
            intent.putExtra("text", resultTexts.get(position - 1));
            intent.putExtra("position", position - 1);
            if (openComments) {
                intent.putExtra("openComments", true);
            }
            // The answer comes back to onActivityResult under this request code.
            startActivityForResult(intent, DELETE_RESPONSE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any answer carrying a "position" extra removes that data index; -1 means nothing was
        // removed. resultCode is not looked at.
        if (requestCode == DELETE_RESPONSE && data != null) {
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                // For example, a text opened at adapter position 4 was sent as index 3 and comes
                // back as 3, so entry 3 is removed and the rows after it move up by one.
                resultTexts.remove(position);
                textAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void changed() {
        // Cancels the queued requests tagged "main_texts" in getSMSes.
        API.getInstance(getActivity()).getRequestQueue().cancelAll("main_texts");
    }

    @Override
    public void onBackPressed() {
        // From the list, back returns to the grid; the main screen itself is left from other tabs.
        if (currentRows == 1) {
            currentRows = 2;
            // The first visible position is read before the manager is replaced, so the grid
            // reopens where the list was.
            int scrollPosition = layoutManager.findFirstVisibleItemPosition();
            textAdapter.setIsGrid(true);
            textAdapter.setSelectedPosition(-1);
            setLayoutManager();
            textAdapter.notifyDataSetChanged();
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    @Override
    public void sendFavoriteTags(List<Long> list) {
        // The new favourites take effect through a refresh from offset 0.
        favoriteTags = list;
        reload();
    }

    @Override
    public void setNativeAdList(List<NativeAd> nativeAdList) {
        // May be called before onCreateView built the adapter; onCreateView then takes the list
        // from MainActivity itself.
        if (textAdapter != null) {
            textAdapter.setNativeAdList(nativeAdList);
            textAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showQueueBadge(int count) {
        // Null until onCreateView; a count set earlier is read from GlobalVariables by the
        // QueueEntry constructor.
        if (queueEntry != null) {
            queueEntry.show(count);
        }
    }

    @Override
    public void reload() {
        // Ignored before the view exists, since getSMSes needs the adapter and views; onCreateView
        // loads the first page itself.
        if (textAdapter != null) {
            onRefresh = true;
            getSMSes();
        }
    }
}
