/*
 * Shows a paged list of texts for one fixed tag, loading ten rows at a time through
 * GetSmsesRequest on the shared API queue. The scroll listener asks for the next page when the
 * last entry comes into view. Each reply is appended to resultTexts, which TextAdapter shares.
 * With ads on, every sixth entry is a null ad slot. Each page ends with a null placeholder that
 * the next page removes. Pull-to-refresh resets the paging counters and sets onRefresh, so the
 * next reply clears the list first. A floating button appears over texts longer than 20 lines to
 * jump to the neighbouring entry. Taps open SMSActivity, and a position it returns removes that
 * entry.
 */
package com.selnebex.SMSAddict.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify.IconValue;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.TextAdapter;
import com.selnebex.SMSAddict.entities.json.SMSListResultJson;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.interfaces.TextOnClick;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class QChatActivity extends BaseActivity implements TextOnClick {
    /**
     * Request code for SMSActivity; the result it returns may carry the position of an entry to
     * remove from the list.
     */
    private static final int DELETE_RESPONSE = 10;

    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvTexts;
    private TextAdapter textAdapter;
    private DataLoadingUtils dataLoadingUtils;
    /**
     * Backing list of the adapter, holding texts, null ad slots and one trailing null placeholder;
     * changes show only after a notify call on textAdapter.
     */
    private List<TextJson> resultTexts = new ArrayList<>();
    private LinearLayout llTryAgain;
    private ImageView ivRefresh;
    private LinearLayout llLoading;
    private GridLayoutManager layoutManager;
    private RecyclerView.SmoothScroller smoothScroller;
    private List<NativeAd> nativeAdList;
    private String forUserNo;

    /**
     * Refreshed by the scroll listener; totalItemCount also sets the startIndex of the next
     * request and is zeroed by pull-to-refresh so paging restarts at 0.
     */
    private int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Span count of the grid; since every position spans 2, the grid lays out as a single column.
     */
    private int currentRows = 2;
    /**
     * Blocks repeated page requests: cleared when the end is reached, set back to true by every
     * reply and by every error.
     */
    private boolean loading = true;
    /**
     * Turned false once a page brings fewer than 10 rows, after which reaching the end requests
     * nothing more.
     */
    private boolean scrollingEnabled = true;
    /**
     * Sent as the tagID parameter of every request.
     */
    private long tagId = 79;
    /**
     * Makes the next successful reply clear the list before appending, and keeps the loading view
     * hidden while a refresh runs.
     */
    private boolean onRefresh;
    /**
     * Number of ad slots inserted so far; it is subtracted from startIndex and mirrored into the
     * adapter.
     */
    private int adsCounter = 0;
    /**
     * One-based count of list entries, ad slots included, used to decide where ad slots go.
     */
    private int itemsCounter = 1;
    private int counter = 0;

    /**
     * Last FAB target and icon, kept so the click listener and drawable are rebuilt only when they
     * change.
     */
    private int prevTargetPosition = -1;
    private IconValue prevFABDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qchat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.q_chat));

        adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        rvTexts = (RecyclerView) findViewById(R.id.rvTexts);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.primary_dark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Paging state is reset here, but the list itself is cleared only when the reply
                // arrives, so old texts stay visible meanwhile.
                fab.hide();
                onRefresh = true;
                totalItemCount = 0;
                adsCounter = 0;
                textAdapter.setAdsCounter(adsCounter);
                itemsCounter = 1;
                getSMSes();
            }
        });
        // Stays disabled until the first reply or error enables it, so a refresh cannot overlap
        // the initial load.
        swipeRefreshLayout.setEnabled(false);

        // Snaps the target entry to the top of the viewport when the FAB scrolls to it.
        smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        layoutManager = new GridLayoutManager(this, currentRows);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every position takes both spans, so no two entries share a row.
                return 2;
            }
        });
        rvTexts.setLayoutManager(layoutManager);
        rvTexts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Scrolling down updates the FAB and checks for the end of the list; scrolling up
                // only updates the FAB.
                if (dy > 0) {
                    updateFAB(firstVisiblePosition, recyclerView, false);

                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    if (loading) {
                        // Example: 4 children visible with the first at position 8 and 12 entries
                        // in all gives 4 + 8 >= 12, so the next page is requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            loading = false;
                            Log.d("myLogs", "Last Item Wow ! " + resultTexts.size());

                            // With no pages left, loading stays false, so this check does not run
                            // again until a reply, such as one after a refresh, resets it.
                            if (scrollingEnabled)
                                getSMSes();
                        }
                    }
                } else if (dy < 0)
                    updateFAB(firstVisiblePosition, recyclerView, true);
            }
        });

        forUserNo = getIntent().getStringExtra("forUserNo");

        // The adapter is given resultTexts itself, so appending to the list and calling
        // notifyDataSetChanged is how new pages appear.
        textAdapter = new TextAdapter(resultTexts, true, false, this, null);
        textAdapter.setIsGrid(false);
        rvTexts.setAdapter(textAdapter);

        llTryAgain = (LinearLayout) findViewById(R.id.llTryAgain);

        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(this, IconValue.fa_refresh).color(Color.BLACK).actionBarSize());
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list comes back at once: only a first page's answer would show it again.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, QChatActivity.this);
                getSMSes();
            }
        });

        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(this));

        // Switches between the list, the loading indicator and the try-again view.
        dataLoadingUtils = new DataLoadingUtils(rvTexts, llLoading, llTryAgain);

        getSMSes();

        if (AdsManager.getState(this) == AdsManager.Type.ENABLE) {
            nativeAdList = new ArrayList<>();

            // Each native load asks Appodeal for three ads, appends them to one growing list,
            // hands that list to the adapter and redraws everything.
            Appodeal.setNativeCallbacks(new NativeCallbacks() {
                @Override
                public void onNativeLoaded() {
                    List<NativeAd> list = Appodeal.getNativeAds(3);

                    nativeAdList.addAll(list);

                    textAdapter.setNativeAdList(nativeAdList);
                    textAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNativeFailedToLoad() {
                    Log.d("myLogs", "onNativeFailedToLoad ");
                }

                @Override
                public void onNativeShown(NativeAd nativeAd) {

                }

                @Override
                public void onNativeShowFailed(NativeAd nativeAd) {

                }

                @Override
                public void onNativeClicked(NativeAd nativeAd) {

                }

                @Override
                public void onNativeExpired() {

                }
            });

            Log.d("myLogs", "Appodeal");
        }

        // Runs last, after adsLayout has been assigned above.
        initBaseViews();
    }

    /**
     * Shows the FAB only while the first visible entry is a text whose tvTextMain spans more than
     * 20 lines. Its target is the previous entry when scrolling up, clamped at 0, or the next one
     * when scrolling down; for example, first visible 0 while scrolling up gives -1, clamped to 0.
     */
    private void updateFAB(int firstVisiblePosition, RecyclerView recyclerView, boolean scrollingUp) {
        if (textAdapter.isListItem(firstVisiblePosition)) {
            TextView textView = (TextView) recyclerView.getLayoutManager().findViewByPosition(firstVisiblePosition).findViewById(R.id.tvTextMain);

            int lineCount = textView.getLineCount();

            if (lineCount > 20) {
                fab.show();

                int targetPosition;
                IconValue drawable = scrollingUp ? IconValue.fa_chevron_up : IconValue.fa_chevron_down;

                if (scrollingUp) {
                    targetPosition = firstVisiblePosition - 1;
                    if (targetPosition < 0)
                        targetPosition = 0;
                } else
                    targetPosition = firstVisiblePosition + 1;

                // The drawable is rebuilt only when the direction flips, not on every scroll
                // event.
                if (!drawable.equals(prevFABDrawable))
                    fab.setImageDrawable(new IconDrawable(this, drawable).colorRes(R.color.white));
                prevFABDrawable = drawable;

                // The listener is replaced only for a new target; the lambda captures
                // scrollTarget, an effectively final copy, because targetPosition is assigned in
                // branches.
                if (prevTargetPosition != targetPosition) {
                    // clicking the FAB scrolls to the neighbouring item
                    int scrollTarget = targetPosition;
                    fab.setOnClickListener(view -> {
                        smoothScroller.setTargetPosition(scrollTarget);
                        layoutManager.startSmoothScroll(smoothScroller);
                    });
                }
                prevTargetPosition = targetPosition;
            } else
                fab.hide();
        } else
            fab.hide();
    }

    /**
     * Builds the page query and enqueues it; the reply handler appends the page, and the error
     * handler shows the try-again view.
     */
    private void getSMSes() {
        Map<String, String> customParams = new HashMap<>();
        customParams.put("tagID", String.valueOf(tagId));
        // Counted apart from totalItemCount, so a retry of the same page asks for the same start.
        int startIndex = totalItemCount;
        // Subtracting 1 drops the trailing placeholder, and with ads on, subtracting adsCounter
        // drops the ad slots. If the adapter counts one row per entry, this leaves the number of
        // texts already loaded. Example: 10 texts plus one ad slot and the placeholder make 12
        // entries, and 12 - 1 - 1 = 10.
        if (startIndex > 0) {
            startIndex--;
            if (AdsManager.getState(this) == AdsManager.Type.ENABLE)
                startIndex = startIndex - adsCounter;
        }
        customParams.put("startIndex", String.valueOf(startIndex));
        customParams.put("sortBy", String.valueOf(GetSmsesRequest.Sort.RECENT.getValue()));
        customParams.put("mode", String.valueOf(GetSmsesRequest.Mode.ONE_TAG.getValue()));
        // Must stay in step with the size check below, which treats a shorter page as the last
        // one.
        customParams.put("rows", "10");
        customParams.put("selectLang", TextUtils.join(",", GlobalVariables.getLanguages(this)));

        // Basic parameters are put last, so on a shared name they overwrite the custom value.
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
        for (NameValuePair basicParam : basicParams) {
            customParams.put(basicParam.getName(), basicParam.getValue());
        }

        GetSmsesRequest<SMSListResultJson> request = new GetSmsesRequest<>(customParams, SMSListResultJson.class, new DefaultResponseListener<SMSListResultJson>(this) {
            @Override
            public void onResponse(SMSListResultJson response) {
                super.onResponse(response);

                // A null reply only ends the refresh spinner and leaves the list and paging flags
                // as they were.
                if (response != null) {

                    // Clearing here rather than on the pull keeps the old list on screen until new
                    // data arrives.
                    if (onRefresh) {
                        resultTexts.clear();
                        onRefresh = false;
                    }

                    // A zero success flag shows the server's alert title and message and adds
                    // nothing to the list (a refresh has emptied it already).
                    if (response.getSuccess() == 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(QChatActivity.this);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setTitle(response.getAlertTitle());
                        alertDialog.setMessage(response.getAlertMessage());
                        // The button listener is empty; pressing OK just closes the dialog.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        alertDialog.show();

                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, QChatActivity.this);
                        textAdapter.notifyDataSetChanged();
                        loading = true;
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }

                    // A page with fewer than the 10 requested rows is the last one.
                    if (response.getSmsJsonList().size() < 10) {
                        scrollingEnabled = false;
                    } else {
                        scrollingEnabled = true;
                    }

                    // Drops the placeholder left by the previous page. An empty list means a first
                    // page or a refresh, so the result view is shown instead.
                    if (resultTexts.size() != 0) {
                        resultTexts.remove(resultTexts.size() - 1);
                    } else
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, QChatActivity.this);

                    if (AdsManager.getState(QChatActivity.this) == AdsManager.Type.ENABLE)
                        for (TextJson text : response.getSmsJsonList()) {

                            // itemsCounter starts at 1, so texts 1 to 5 take counts 1 to 5. At
                            // count 6 an ad slot goes in before the sixth text, and every later
                            // group of five texts is followed by another slot.
                            if (itemsCounter % 6 == 0) {
                                resultTexts.add(null);
                                adsCounter++;
                                itemsCounter++;
                                textAdapter.setAdsCounter(adsCounter);
                            }
                            resultTexts.add(text);
                            itemsCounter++;
                        }
                    else
                        resultTexts.addAll(response.getSmsJsonList());

                    // The footer shows only when no more pages remain. A null placeholder is
                    // appended in both cases, and it is the entry the next page removes.
                    if (scrollingEnabled)
                        textAdapter.setShowFooter(false);
                    else
                        textAdapter.setShowFooter(true);
                    resultTexts.add(null);

                    textAdapter.notifyDataSetChanged();
                    loading = true;
                }

                // The first reply of any kind enables pull-to-refresh.
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                swipeRefreshLayout.setEnabled(true);
                // Resetting loading lets a later scroll or the try-again button request the same
                // page again.
                loading = true;

                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, QChatActivity.this);

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The full-screen loading view is used only for an empty list outside a refresh, so later
        // pages load behind the visible list.
        if (resultTexts.size() == 0 && !onRefresh)
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, QChatActivity.this);

        // Volley delivers the reply or the error later on the main thread, where the handlers
        // above change views directly.
        API.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onClickItem(View view) {
        onClickItem(view, false);
    }

    @Override
    public void onClickItem(View view, boolean openComments) {
        Intent i = new Intent(this, SMSActivity.class);
        // The layout position of the tapped view doubles as its index in resultTexts, which holds
        // only because each entry is one adapter row.
        int itemPosition = rvTexts.getChildLayoutPosition(view);
        i.putExtra("text", resultTexts.get(itemPosition));
        i.putExtra("position", itemPosition);
        if (openComments)
            i.putExtra("openComments", openComments);
        // SMSActivity gets the index back so the result can name which entry to remove.
        startActivityForResult(i, DELETE_RESPONSE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returned data with a position removes that entry, whatever the result code. The
        // range notify then rebinds the entries that shifted up.
        if (requestCode == DELETE_RESPONSE && data != null) {
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                resultTexts.remove(position);
                textAdapter.notifyItemRemoved(position);
                textAdapter.notifyItemRangeChanged(position, resultTexts.size());
            }
        }
    }

    /**
     * Scales by horizontal physical density over 160; with xdpi 320, 10 dp gives 20 px.
     */
    public int dpToPx(final int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
