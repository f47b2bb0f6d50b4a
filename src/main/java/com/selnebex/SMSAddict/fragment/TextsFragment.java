/*
 * Shows a paged, scrollable list of texts from the server, in a two-column grid or a one-column
 * list. The list is filtered by tag, mode, sort, date filter, search string and user number.
 * getSMSes builds each request, starting at an offset taken from the current item count. Its
 * response appends texts to resultTexts, the list the adapter also holds, adding a null ad slot at
 * every sixth position and a null footer at the end. Scrolling near the end requests the next
 * page. A swipe refresh, a new tag, a search or a date filter first resets the counters and clears
 * the list. Tapping a text in grid mode switches to list mode, and tapping again opens
 * SMSActivity.
 */
package com.selnebex.SMSAddict.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.SmoothScroller;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appodeal.ads.NativeAd;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.android.iconify.Iconify.IconValue;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.SMSActivity;
import com.selnebex.SMSAddict.activities.TextsActivity;
import com.selnebex.SMSAddict.adapters.TextAdapter;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.entities.ParentTag;
import com.selnebex.SMSAddict.entities.TagState;
import com.selnebex.SMSAddict.entities.json.SMSListResultJson;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

public class TextsFragment extends Fragment {

    /**
     * Request code for SMSActivity; onActivityResult acts only on results that carry this code.
     */
    private static final int DELETE_RESPONSE = 10;

    private RecyclerView rvTexts;
    /**
     * The same list instance is handed to TextAdapter, so every change here is followed by a
     * notify call. Null entries are ad slots or the single trailing footer.
     */
    private List<TextJson> resultTexts = new ArrayList<>();
    /**
     * Set by a swipe refresh so the next response clears the old list before appending. It also
     * keeps getSMSes from showing the full-screen loading view.
     */
    private boolean onRefresh;

    private LinearLayout llTryAgain;
    private ImageView ivRefresh;
    private LinearLayout llLoading;
    private DataLoadingUtils dataLoadingUtils;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 2 means grid, 1 means single-column list; onClickItem and onBackPressed switch between them.
     */
    private int currentRows = 2;

    private GridLayoutManager layoutManager;
    /**
     * Lets the scroll listener fire only one page request at a time. It is cleared when the end is
     * reached and set back on a success or an error.
     */
    private boolean loading = true;
    /**
     * False after a page shorter than 10 texts; then reaching the end starts no more requests.
     */
    private boolean scrollingEnabled = true;
    private int pastVisiblesItems;
    private int visibleItemCount;
    /**
     * Item count reported by the layout manager, counting ad slots and the footer. getSMSes
     * derives the server offset from it, and resets set it to 0 so the next request starts at the
     * first text.
     */
    private int totalItemCount;

    /**
     * -1 stops the first load in onCreateView. The tag chooser sets 0 when the current tag is
     * tapped again, paired with the label "All".
     */
    private long tagId;
    private GetSmsesRequest.Mode mode = GetSmsesRequest.Mode.FEED;
    private GetSmsesRequest.Sort sortBy = GetSmsesRequest.Sort.RECENT;
    /**
     * Sent only when sorting by LIKED, so it must be non-null in that mode; onCreateView fills it
     * from saved preferences if no filter was passed in.
     */
    private GetSmsesRequest.DateFilter dateFilter;
    private boolean showTag;
    private boolean showTagChooser;

    private String currentTag = "All";

    private TextAdapter textAdapter;

    private String forUserNo;

    private String searchString;

    /**
     * One-shot flag: the next getSMSes cancels every queued "get_texts" request before sending its
     * own.
     */
    private boolean searchRequest;

    private List<NativeAd> nativeAdList;


    /**
     * Number of ad slots inserted so far; it is subtracted from the offset so the server counts
     * only texts.
     */
    private int adsCounter = 0;
    /**
     * One-based slot counter for the whole list; an ad slot goes wherever it reaches a multiple of
     * 6.
     */
    private int itemsCounter = 1;

    private FloatingActionButton fab;
    /**
     * Last icon set on the FAB, so a new drawable is built only when the direction changes.
     */
    private IconValue prevFABDrawable;

    private SmoothScroller smoothScroller;

    /**
     * Last scroll target bound to the FAB, so the click listener is replaced only when the target
     * changes.
     */
    private int prevTargetPosition = -1;

    /**
     * Stores the options in fields before the fragment is attached; onCreate and onCreateView read
     * them from there.
     */
    public static TextsFragment newInstance(long tagId, GetSmsesRequest.Mode requestType, GetSmsesRequest.Sort sortBy, boolean showTag, boolean showTagChooser){
        TextsFragment f = new TextsFragment();
        f.setTagId(tagId);
        f.setMode(requestType);
        f.setSortBy(sortBy);
        f.setShowTag(showTag);
        f.setShowTagChooser(showTagChooser);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu exists only for fragments created with the tag chooser enabled.
        if (showTagChooser){
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_texts, container, false);

        fab = (FloatingActionButton) root.findViewById(R.id.fab);

        rvTexts = (RecyclerView) root.findViewById(R.id.rvTexts);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.primary_dark);
        // A pull-to-refresh resets the offset and ad counters so the request starts from the first
        // text. The onRefresh flag makes the response replace the list instead of extending it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fab.hide();
                onRefresh = true;
                totalItemCount = adsCounter = 0;
                textAdapter.setAdsCounter(adsCounter);
                itemsCounter = 1;
                getSMSes();
            }
        });
        // Swipe stays disabled until the first response or error enables it.
        swipeRefreshLayout.setEnabled(false);


        // SNAP_TO_START makes a FAB jump place the target item's top edge at the top of the list.
        smoothScroller = new LinearSmoothScroller(getActivity()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        layoutManager = new GridLayoutManager(getActivity(), currentRows);
        // The last adapter position, the footer, spans both columns; e.g. with 11 items, position
        // 10 takes the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == textAdapter.getItemCount() - 1) ? 2 : 1;
            }
        });
        rvTexts.setLayoutManager(layoutManager);
        // Scrolling down updates the FAB and checks for the end of the list: with 4 visible
        // children starting at position 8 of 12 items, 4 + 8 >= 12 fires the next page. Scrolling
        // up only updates the FAB.
        rvTexts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstItem = layoutManager.findFirstVisibleItemPosition();
                if(dy > 0){
                    updateFAB(firstItem, recyclerView, false);

                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loading)
                    {
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            loading = false;
                            Log.d("myLogs", "Last Item Wow ! "+ resultTexts.size());

                            //Do pagination.. i.e. fetch new data
                            if (scrollingEnabled){
                                getSMSes();
                            }
                        }
                    }
                } else if (dy < 0){
                    updateFAB(firstItem, recyclerView, true);
                }
            }
        });

        // Optional user filter read from the host activity's intent; getSMSes sends it only when
        // non-empty.
        forUserNo = getActivity().getIntent().getStringExtra("forUserNo");
        // The adapter receives this fragment so that item taps can call back into onClickItem.
        textAdapter = new TextAdapter(resultTexts, showTag, false, getActivity(), this);
        rvTexts.setAdapter(textAdapter);

        llTryAgain = (LinearLayout) root.findViewById(R.id.llTryAgain);
        ivRefresh = (ImageView) root.findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_refresh)
                .color(Color.BLACK)
                .actionBarSize());
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list comes back at once: only a first page's answer would show it again.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
                getSMSes();
            }
        });

        llLoading = (LinearLayout) root.findViewById(R.id.llLoading);

        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(getActivity()));

        // DataLoadingUtils switches between the list, the loading indicator and the retry panel.
        dataLoadingUtils = new DataLoadingUtils(rvTexts, llLoading, llTryAgain);

        // The saved spinner position defaults to 1 when nothing is stored, and it is used only
        // when no filter was passed in. Filters count from 1, positions from 0, as in TextsActivity.
        if (sortBy == GetSmsesRequest.Sort.LIKED && dateFilter == null){
            SharedPreferences spinnerPrefs = getActivity().getSharedPreferences("SPINNER_PREF", Context.MODE_PRIVATE);
            int position = spinnerPrefs.getInt("SPINNER_POSIION", 1);
            dateFilter = GetSmsesRequest.DateFilter.fromValue(position + 1);
        }

        Log.d("myLogs", "TAG ID "+ tagId);
        // Search mode waits for setSearchString, and tagId -1 waits for a later trigger, so
        // neither loads here.
        if (tagId != -1 && mode != GetSmsesRequest.Mode.SEARCH) {
            getSMSes();
        }
        return root;
    }

    /**
     * Shows the FAB only when the first visible item is a text whose body has more than 20 lines.
     * Scrolling up aims at the previous item, clamped to 0; scrolling down aims at the next item.
     * Any other first item hides the FAB.
     */
    private void updateFAB(int firstItem, final RecyclerView rv, boolean scrollingUp) {
        if (textAdapter.isListItem(firstItem)){
            TextView smsTextView = (TextView) rv.getLayoutManager().findViewByPosition(firstItem).findViewById(R.id.tvTextMain);
            if (smsTextView.getLineCount() > 20){
                fab.show();
                int targetPosition;
                IconValue currentDrawable;
                if (scrollingUp){
                    targetPosition = firstItem - 1 >= 0 ? firstItem - 1 : 0;
                    currentDrawable = IconValue.fa_chevron_up;
                }else {
                    targetPosition = firstItem + 1;
                    currentDrawable = IconValue.fa_chevron_down;
                }
                if (!currentDrawable.equals(prevFABDrawable)){
                    fab.setImageDrawable(new IconDrawable(getActivity(), currentDrawable).colorRes(R.color.white));
                }
                prevFABDrawable = currentDrawable;

                if (prevTargetPosition != targetPosition){
                    final int finalTargetPosition = targetPosition;
                    // The lambda captures a final copy of the target, because targetPosition is
                    // reassigned on each call.
                    fab.setOnClickListener(v -> {
                        smoothScroller.setTargetPosition(finalTargetPosition);
                        layoutManager.startSmoothScroll(smoothScroller);
                    });
                }
                prevTargetPosition = targetPosition;
            }else {
                fab.hide();
            }
        }else {
            fab.hide();
        }
    }

    /**
     * Builds the query map, attaches success and error listeners, tags the request "get_texts" and
     * enqueues it. An empty search in SEARCH mode shows a dialog and sends nothing.
     */
    private void getSMSes() {
        Map<String, String> params = new HashMap<>();

        params.put("tagID", String.valueOf(tagId));

        // the footer and ad placeholders are not part of the server-side offset; totalItemCount is
        // left as it is, so a retry asks for the same page
        int startIndex = totalItemCount;
        // One is taken off for the footer, and the ad slots only when ads are enabled. E.g. 10
        // texts, 2 ads and a footer give 13 items, so 13 - 1 - 2 = 10.
        if (startIndex > 0){
            startIndex--;
            if (AdsManager.getState(getActivity()) == AdsManager.Type.ENABLE){
                startIndex -= adsCounter;
            }
        }
        params.put("startIndex", String.valueOf(startIndex));
        params.put("sortBy", String.valueOf(sortBy.getValue()));
        params.put("mode", String.valueOf(mode.getValue()));

        if (!TextUtils.isEmpty(forUserNo)){
            params.put("forUserNo", forUserNo);
        }
        if (!TextUtils.isEmpty(searchString)){
            params.put("search", searchString);
        }

        // Page size; the response handler's check for fewer than 10 texts depends on this value.
        params.put("rows", "10");
        if (sortBy == GetSmsesRequest.Sort.LIKED){
            // dateFilter must be set in LIKED mode, otherwise getValue is called on null.
            params.put("dateFilter", String.valueOf(dateFilter.getValue()));
        }
        params.put("hideAdult", String.valueOf(GlobalVariables.isHideMatureContent(getActivity()) ? 1 : 0));
        params.put("selectLang", TextUtils.join(",", GlobalVariables.getLanguages(getActivity())));

        // The basic parameters go in last, so any of them replaces an earlier entry with the same
        // name.
        for (NameValuePair param : GlobalVariables.getBasicParams(getActivity())){
            params.put(param.getName(), param.getValue());
        }

        GetSmsesRequest<SMSListResultJson> smsesRequest = new GetSmsesRequest<>(params, SMSListResultJson.class, new DefaultResponseListener<SMSListResultJson>(getActivity()) {
            @Override
            public void onResponse(SMSListResultJson resultJson) {
                super.onResponse(resultJson);
                // A null result changes neither the list nor the loading flag; only the swipe
                // control is reset below.
                if (resultJson != null) {
                    if (onRefresh) {
                        resultTexts.clear();
                        onRefresh = false;
                    }

                    // A zero success value carries a server message to show. Nothing is added to
                    // the list (a refresh has emptied it already) and no footer is added.
                    if (resultJson.getSuccess() == 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(resultJson.getAlertTitle());
                        alertDialog.setMessage(resultJson.getAlertMessage());
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        alertDialog.show();
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
                        textAdapter.notifyDataSetChanged();
                        loading = true;
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    } else {
                        // A page with fewer than the 10 requested texts is treated as the last one.
                        // Scroll-driven paging stays off until a later response returns a full
                        // page.
                        if (resultJson.getSmsJsonList().size() < 10) {
                            scrollingEnabled = false;
                        } else {
                            scrollingEnabled = true;
                        }

                        // Drops the footer left by the previous page so the new texts follow the
                        // last text. An empty list means a first page, so the results view is
                        // shown instead.
                        if (resultTexts.size() != 0) {
                            resultTexts.remove(resultTexts.size() - 1);
                        } else {
                            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
                        }

                        if (AdsManager.getState(getActivity()) == AdsManager.Type.ENABLE) {
                            for (TextJson entity : resultJson.getSmsJsonList()) {
                                // Trace from itemsCounter 1 with 10 texts: slots 1 to 5 are texts,
                                // slot 6 an ad, slots 7 to 11 texts. The next page then starts at
                                // 12 and opens with an ad.
                                if (itemsCounter % 6 == 0) {
                                    resultTexts.add(null);
                                    adsCounter++;
                                    itemsCounter++;
                                    textAdapter.setAdsCounter(adsCounter);
                                }
                                resultTexts.add(entity);
                                itemsCounter++;
                            }
                        } else {
                            resultTexts.addAll(resultJson.getSmsJsonList());
                        }

                        // The adapter shows the footer as an end marker only once paging has
                        // stopped. A null footer slot is appended in both cases.
                        if (scrollingEnabled) {
                            textAdapter.setShowFooter(false);
                        } else {
                            textAdapter.setShowFooter(true);
                        }

                        // add footer
                        resultTexts.add(null);

                        textAdapter.notifyDataSetChanged();
                        loading = true;
                    }
                }
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                loading = true;
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, getActivity());
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        //Cancel unacceptable requests
        if (searchRequest){
            searchRequest = false;
            API.getInstance(getActivity()).getRequestQueue().cancelAll("get_texts");
        }

        smsesRequest.setTag("get_texts");

        if (mode == GetSmsesRequest.Mode.SEARCH && (TextUtils.isEmpty(searchString))){
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.empty_keywords));
            alertDialog.setMessage(getString(R.string.empty_search));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialog.show();
        } else {
            // The full-screen loading view is used only for a first page that is not a swipe
            // refresh; later pages load behind the list.
            if (resultTexts.size() == 0 && !onRefresh) {
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, getActivity());
            }
            //Enqueue
            API.getInstance(getActivity()).addToRequestQueue(smsesRequest);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onClickItem(View view){
        onClickItem(view, false);
    }

    /**
     * In grid mode a tap switches to list mode and highlights the tapped item at its own position.
     * In list mode a tap opens SMSActivity with the text and its position, asking for a result.
     */
    public void onClickItem(View view, boolean openComments){
        if (view != null && rvTexts != null){
            if (currentRows == 2){
                currentRows = 1;
                int position = rvTexts.getChildLayoutPosition(view);
                TextJson entity = resultTexts.get(position);
                animateRecyclerLayoutChange(currentRows, position, position);
            }else {
                Intent intent = new Intent(getActivity(), SMSActivity.class);
                int position = rvTexts.getChildLayoutPosition(view);

                intent.putExtra("text", resultTexts.get(position));
                intent.putExtra("position", position);

                if (openComments){
                    intent.putExtra("openComments", openComments);
                }

                startActivityForResult(intent, DELETE_RESPONSE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SMSActivity sends back the position to remove. The range change rebinds the items that
        // shifted up after it.
        if (requestCode == DELETE_RESPONSE && data != null){
            int position = data.getIntExtra("position", -1);

            if (position != -1){
                resultTexts.remove(position);
                textAdapter.notifyItemRemoved(position);
                textAdapter.notifyItemRangeChanged(position, resultTexts.size());
            }
        }
    }

    /**
     * In grid mode back closes the activity. In list mode it returns to the grid at the first
     * visible item, with no selection (-1) and the FAB hidden.
     */
    public void onBackPressed() {
        if (currentRows == 2){
            getActivity().finish();
        }else {
            currentRows = 2;
            int scrollPosition = ((GridLayoutManager) rvTexts.getLayoutManager()).findFirstVisibleItemPosition();
            fab.hide();
            animateRecyclerLayoutChange(currentRows, scrollPosition, -1);
        }
    }

    /**
     * Fades the list out over 100 ms, then switches the adapter's grid flag and installs a new
     * GridLayoutManager with currentRow columns. The footer spans currentRow columns. It scrolls
     * to scrollPosition and fades back in over 400 ms.
     */
    private void animateRecyclerLayoutChange(final int currentRow, final int scrollPosition, final int selectionIndex) {
        Animation animOut = new AlphaAnimation(1.0f, 0.0f);
        animOut.setInterpolator(new DecelerateInterpolator());
        animOut.setDuration(100);
        animOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (currentRow == 1){
                    textAdapter.setIsGrid(false);
                }else {
                    textAdapter.setIsGrid(true);
                }
                // The field is replaced, so the scroll listener, the FAB click and updateFAB all
                // use the new manager from here on.
                layoutManager = new GridLayoutManager(getActivity(), currentRow);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return (position == textAdapter.getItemCount() - 1) ? currentRow : 1;
                    }
                });
                rvTexts.setLayoutManager(layoutManager);
                textAdapter.setSelectedPosition(selectionIndex);
                textAdapter.notifyDataSetChanged();

                // scroll to previous position
                layoutManager.scrollToPosition(scrollPosition);

                // animate in
                Animation animIn = new AlphaAnimation(0.0f, 1.0f);
                animIn.setInterpolator(new AccelerateInterpolator());
                animIn.setDuration(400);

                rvTexts.startAnimation(animIn);
            }
        });

        rvTexts.startAnimation(animOut);
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setSortBy(GetSmsesRequest.Sort sortBy) {
        this.sortBy = sortBy;
    }

    public GetSmsesRequest.Sort getSortBy() {
        return sortBy;
    }

    public void setMode(GetSmsesRequest.Mode mode) {
        this.mode = mode;
    }

    /**
     * Needs the view created, because textAdapter is used directly. It resets paging state and
     * reloads from the first text with the new filter.
     */
    public void setDateFilter(GetSmsesRequest.DateFilter dateFilter) {
        this.dateFilter = dateFilter;

        totalItemCount = adsCounter = 0;
        textAdapter.setAdsCounter(adsCounter);
        itemsCounter = 1;
        resultTexts.clear();
        getSMSes();
    }

    public GetSmsesRequest.DateFilter getDateFilter() {
        return dateFilter;
    }

    public boolean isShowTag() {
        return showTag;
    }

    public void setShowTag(boolean showTag) {
        this.showTag = showTag;
    }

    public boolean isShowTagChooser() {
        return showTagChooser;
    }

    public void setShowTagChooser(boolean showTagChooser) {
        this.showTagChooser = showTagChooser;
    }

    public String getSearchString() {
        return searchString;
    }

    /**
     * Same reset and reload as setDateFilter, plus the searchRequest flag so that stale queued
     * searches are cancelled.
     */
    public void setSearchString(String searchString) {
        // skip a repeated search for the same text
        if (this.searchString != null && this.searchString.equals(searchString)){
            return;
        }

        this.searchString = searchString;
        searchRequest = true;

        totalItemCount = adsCounter = 0;
        textAdapter.setAdsCounter(adsCounter);
        itemsCounter = 1;
        resultTexts.clear();
        getSMSes();
    }

    public List<NativeAd> getNativeAdList() {
        return nativeAdList;
    }

    /**
     * May run before onCreateView; the list is passed to the adapter only if it already exists.
     */
    public void setNativeAdList(List<NativeAd> nativeAdList) {
        this.nativeAdList = nativeAdList;

        if (textAdapter != null){
            textAdapter.setNativeAdList(nativeAdList);
            textAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads all tags from the database and groups them by parent name and sort into a TreeMap, so
     * groups follow ParentTag ordering. A database error is printed, and then no dialog appears.
     */
    public void showOneTag(){
        try {
            List<Tag> tags = DBHelperFactory.getHelper().getTagDBManager().getAll();

            Map<ParentTag, List<Tag>> tagsMap = new TreeMap<>();

            for (Tag tag : tags) {
                ParentTag parentTag = new ParentTag();
                parentTag.setName(tag.getParentName());
                parentTag.setSort(tag.getParentSort());

                // A new ParentTag object is made for each tag, so grouping depends on ParentTag's
                // equality and ordering rather than on identity.
                List<Tag> linkedTags = tagsMap.get(parentTag);
                if (linkedTags == null){
                    linkedTags = new ArrayList<>();
                }
                linkedTags.add(tag);
                if (!tagsMap.containsKey(parentTag)) {
                    tagsMap.put(parentTag, linkedTags);
                }

            }

            createOneTagsChooser(tagsMap);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the tag dialog: one bold header per parent, followed by a wrapping row of its tags in
     * Tag's natural order. The current tagId is drawn as checked. Tapping a tag selects it, or
     * returns to "All" if it was already selected. It then tells TextsActivity, resets paging,
     * reloads and closes the dialog.
     */
    private void createOneTagsChooser(Map<ParentTag, List<Tag>> parentList){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tags_chooser, null);

        alertDialogBuilder.setView(view);

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);

        TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        TextView tvUpdate = (TextView) view.findViewById(R.id.tvUpdate);
        tvUpdate.setVisibility(View.GONE);

        tvTitle.setText(getString(R.string.choose_tag));

        Typeface tfSignikaRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Signika-Regular.ttf");
        tvTitle.setTypeface(tfSignikaRegular, Typeface.BOLD);
        tvCancel.setTypeface(tfSignikaRegular);

        LinearLayout llContent = (LinearLayout) view.findViewById(R.id.llContent);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginPx = dpToPx(10);
        lParams.setMargins(marginPx, marginPx, marginPx, 0);

        // Maps each Tag to its view and checked state; the click handler looks itself up here, so
        // it relies on Tag's hashCode and equals.
        Map<Tag, TagState> tagStates = new HashMap<>();

        // The dialog is created before the tag views so their click listeners can dismiss it.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        for (Map.Entry<ParentTag, List<Tag>> parentEntry : parentList.entrySet()) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View parentTagView = inflater.inflate(R.layout.checkbox_tags_parent,null);
            TextView parentTagTextView = (TextView)parentTagView.findViewById(R.id.tvText);
            parentTagTextView.setTypeface(tfSignikaRegular, Typeface.BOLD);
            parentTagTextView.setText(parentEntry.getKey().getName());
            parentTagView.setLayoutParams(lParams);
            llContent.addView(parentTagView);

            FlexboxLayout flexboxLayout = new FlexboxLayout(getActivity());
            flexboxLayout.setFlexDirection(FlexDirection.ROW);
            flexboxLayout.setFlexWrap(FlexWrap.WRAP);

            LinearLayout.LayoutParams flexLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            flexLayoutParams.setMargins(marginPx, dpToPx(5), marginPx, marginPx);
            flexboxLayout.setLayoutParams(flexLayoutParams);

            Collections.sort(parentEntry.getValue());

            for (Tag child : parentEntry.getValue()){
                inflater = (LayoutInflater) getActivity().getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View childView = inflater.inflate(R.layout.checkbox_tags, null);
                final TagState tagState = new TagState(false, childView);
                tagStates.put(child, tagState);

                TextView textView = (TextView) childView.findViewById(R.id.tvText);
                textView.setTypeface(tfSignikaRegular);
                textView.setText(child.getName());
                final LinearLayout rootLayout = (LinearLayout) childView.findViewById(R.id.llRoot);

                if (tagId == child.getId()){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        rootLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.cb_tags_child_checked_background));
                    }else {
                        rootLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.cb_tags_child_checked_background));
                    }
                    tagState.setChecked(true);
                }

                final Tag category = child;
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TagState markedState = tagStates.get(category);

                        View cbView = markedState.getView();
                        TextView childText = (TextView) cbView.findViewById(R.id.tvText);
                        childText.setTypeface(tfSignikaRegular);
                        childText.setText(category.getName());
                        LinearLayout newRootLayout = (LinearLayout) cbView.findViewById(R.id.llRoot);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                            newRootLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.cb_tags_child_checked_background));
                        }else {
                            newRootLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.cb_tags_child_checked_background));
                        }

                        markedState.setChecked(true);

                        if (tagId == category.getId()){
                            tagId = 0;
                            currentTag = "All";
                        } else {
                            tagId = category.getId();
                            currentTag = category.getName();
                        }
                        ((TextsActivity) getActivity()).setCurrentTag(currentTag);

                        totalItemCount = adsCounter = 0;
                        textAdapter.setAdsCounter(adsCounter);
                        itemsCounter = 1;

                        resultTexts.clear();

                        Log.d("myLogs", adsCounter +" ads");
                        getSMSes();
                        alertDialog.dismiss();
                    }
                });

                flexboxLayout.addView(childView);
            }
            llContent.addView(flexboxLayout);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Scales by the screen's horizontal dpi over the 160 baseline; e.g. at 320 xdpi, 10 dp gives
     * 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

}
