/*
 * Shows a paged list of texts for one fixed tag, one item per row. It fetches ten rows at a time
 * as the user nears the end, and again on pull-to-refresh. getSMSes builds each request from
 * counters kept by the scroll listener and the answer handler: totalItemCount, adsCounter and
 * itemsCounter. The answer handler appends texts to resultTexts, puts a null ad slot at every
 * sixth position of a running count when ads are on, and keeps one null entry at the end. The
 * floating button steps between long texts, and tapping an item opens it in SMSActivity, whose
 * result can remove that entry.
 */
package com.selnebex.SMSAddict.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appodeal.ads.NativeAd;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.SMSActivity;
import com.selnebex.SMSAddict.adapters.TextAdapter;
import com.selnebex.SMSAddict.entities.json.SMSListResultJson;
import com.selnebex.SMSAddict.entities.json.TextJson;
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

import q.rorbin.badgeview.Badge;

public class QueueFragment extends Fragment {
    /**
     * Request code for SMSActivity; only results with this code are checked for a position to
     * remove.
     */
    private static final int DELETE_RESPONSE = 10;

    /**
     * Backing list read directly by TextAdapter, so each change to it is followed by a notify
     * call. It holds text entries plus null entries, both for ad slots and for the single trailing
     * entry after the last page loaded.
     */
    private List<TextJson> resultTexts = new ArrayList<>();

    private RecyclerView rvTexts;
    private TextAdapter textAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GridLayoutManager layoutManager;

    //pagination
    private int visibleItemCount;
    /**
     * Item count the layout manager reported on the last downward scroll. getSMSes turns it into
     * the next startIndex, and a refresh sets it to zero to start over.
     */
    private int totalItemCount;
    private int pastVisiblesItems;
    private int currentRows = 2;

    //loading utils
    private boolean loading = true;
    /**
     * loading is cleared when the end of the list is reached and set again by each answer or
     * error, so scrolling makes one request at a time. scrollingEnabled turns false after a short
     * page and stops scrolling from asking for more.
     */
    private boolean scrollingEnabled = true;
    private DataLoadingUtils dataLoadingUtils;
    private LinearLayout llLoading;
    private LinearLayout llTryAgain;
    private ImageView ivRefresh;
    /**
     * Set by pull-to-refresh and cleared by the next successful answer.
     */
    private boolean onRefresh;

    private String forUserNo;

    private long tagId = 46L;

    private FloatingActionButton fab;
    private int sortBy;
    /**
     * adsCounter counts the ad slots inserted so far and is subtracted from the start index.
     * itemsCounter is a running count, starting at 1, of texts and ad slots, and it decides where
     * the next ad slot goes. A refresh resets both.
     */
    private int adsCounter = 0;
    private int itemsCounter = 1;
    private List<NativeAd> nativeAdList;
    private int counter = 0;
    private Badge qChatBadge;
    private ImageView ivChat;

    /**
     * Last scroll target and icon given to the FAB, so updateFAB replaces the click listener and
     * rebuilds the drawable only when they change.
     */
    private int prevTargetPosition = -1;
    private Iconify.IconValue prevFABDrawable;

    private RecyclerView.SmoothScroller smoothScroller;

    /**
     * Keeps sortBy in a field; it is sent with each request and decides whether opened items are
     * flagged as coming from the queue.
     */
    public static QueueFragment newInstance(int sortBy) {
        QueueFragment fragment = new QueueFragment();
        fragment.setSortBy(sortBy);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_texts, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        rvTexts = (RecyclerView) rootView.findViewById(R.id.rvTexts);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.primary_dark);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fab.hide();

                onRefresh = true;

                // Zero makes getSMSes ask from startIndex 0. The ad counters restart so ad slots
                // fall in the same places as on a first load.
                totalItemCount = 0;

                adsCounter = 0;
                textAdapter.setAdsCounter(adsCounter);

                itemsCounter = 1;

                getSMSes();
            }
        });

        // Pull-to-refresh stays off until an answer or an error enables it.
        swipeRefreshLayout.setEnabled(false);

        // SNAP_TO_START lines the target item's top up with the top of the list when the FAB
        // scrolls to it.
        smoothScroller = new LinearSmoothScroller(getActivity()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        layoutManager = new GridLayoutManager(getActivity(), currentRows);
        // Every item takes both of the two spans, so the grid shows a single item per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return 2;
            }
        });

        rvTexts.setLayoutManager(layoutManager);

        rvTexts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls check for the end of the list; upward scrolls just update
                // the FAB.
                if (dy > 0) {
                    int itemPosition = layoutManager.findFirstVisibleItemPosition();

                    updateFAB(itemPosition, recyclerView, false);

                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // True once the last item is on screen: for example, 3 visible children
                        // from first position 9 gives 12, which meets a total of 12. loading goes
                        // false at once, so later scroll events don't queue duplicate requests. It
                        // also goes false when scrolling is disabled, and then stays false until a
                        // later answer or error sets it.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;

                            Log.d("myLogs", "Last Item Wow ! " + resultTexts.size());

                            if (scrollingEnabled) {
                                getSMSes();
                            }
                        }
                    }
                } else if (dy < 0) {
                    int itemPosition = layoutManager.findFirstVisibleItemPosition();

                    updateFAB(itemPosition, recyclerView, true);
                }
            }
        });

        forUserNo = getActivity().getIntent().getStringExtra("forUserNo");

        textAdapter = new TextAdapter(resultTexts, true, true, getActivity(), this);
        textAdapter.setIsGrid(false);

        rvTexts.setAdapter(textAdapter);

        llTryAgain = (LinearLayout) rootView.findViewById(R.id.llTryAgain);

        ivRefresh = (ImageView) rootView.findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_refresh).color(Color.BLACK).actionBarSize());
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list comes back at once: only a first page's answer would show it again.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
                getSMSes();
            }
        });

        llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(getActivity()));

        // Switches among the list, the loading view and the try-again view; it must exist before
        // the first getSMSes call below, which uses it.
        dataLoadingUtils = new DataLoadingUtils(rvTexts, llLoading, llTryAgain);

        getSMSes();

        return rootView;
    }

    /**
     * Shows the FAB only while the first visible item is a text whose body runs past 20 lines,
     * aiming it one item up or down in the scroll direction. In every other case the FAB is
     * hidden.
     */
    private void updateFAB(int itemPosition, RecyclerView recyclerView, boolean scrollingUp) {
        if (textAdapter.isListItem(itemPosition)) {
            View v = recyclerView.getLayoutManager().findViewByPosition(itemPosition);

            TextView tvTextMain = (TextView) v.findViewById(R.id.tvTextMain);

            if (tvTextMain.getLineCount() > 20) {
                fab.show();

                int targetItemPosition;

                Iconify.IconValue fabDrawable;

                if (scrollingUp) {
                    targetItemPosition = itemPosition - 1;

                    // Going up from position 0 stays at 0.
                    if (targetItemPosition < 0)
                        targetItemPosition = 0;

                    fabDrawable = Iconify.IconValue.fa_chevron_up;
                } else {
                    targetItemPosition = itemPosition + 1;

                    fabDrawable = Iconify.IconValue.fa_chevron_down;
                }

                if (!fabDrawable.equals(prevFABDrawable)) {
                    fab.setImageDrawable(new IconDrawable(getActivity(), fabDrawable).colorRes(R.color.white));
                }

                prevFABDrawable = fabDrawable;

                if (prevTargetPosition != targetItemPosition) {
                    // Copied to a new local because targetItemPosition is assigned in more than
                    // one place, and a lambda may capture only effectively final locals.
                    int scrollTarget = targetItemPosition;
                    fab.setOnClickListener(view -> {
                        smoothScroller.setTargetPosition(scrollTarget);
                        layoutManager.startSmoothScroll(smoothScroller);
                    });
                }

                prevTargetPosition = targetItemPosition;
            } else {
                fab.hide();
            }
        } else {
            fab.hide();
        }
    }

    /**
     * Builds and queues one page request. Its startIndex is derived from totalItemCount, which
     * this method leaves as it is, so a retry asks for the same page.
     */
    private void getSMSes() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("tagID", String.valueOf(tagId));

        // startIndex counts only the texts already loaded. Example with ads on, after a first page
        // of 10 texts: the list holds 5 texts, an ad slot, 5 texts and the trailing null, 12
        // entries. If the adapter shows one row per entry, 12 − 1 for the trailing entry − 1 ad
        // slot gives 10.
        int startIndex = totalItemCount;
        if (startIndex > 0) {
            --startIndex;

            if (AdsManager.getState(getActivity()) == AdsManager.Type.ENABLE) {
                startIndex -= adsCounter;
            }
        }

        params.put("startIndex", String.valueOf(startIndex));
        params.put("sortBy", String.valueOf(sortBy));
        params.put("mode", String.valueOf(GetSmsesRequest.Mode.ONE_TAG.getValue()));
        // Must match the 10 that the answer handler compares the page size against.
        params.put("rows", "10");

        params.put("selectLang", TextUtils.join(",", GlobalVariables.getLanguages(getActivity())));

        // Basic params are put last, so on a shared key they override the values above.
        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(getActivity())) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            Log.d("myLogs", entry.getKey() + "/" + entry.getValue());
        }

        GetSmsesRequest<SMSListResultJson> getSmsesRequest = new GetSmsesRequest<SMSListResultJson>(params, SMSListResultJson.class, new DefaultResponseListener<SMSListResultJson>(getActivity()) {
            @Override
            public void onResponse(SMSListResultJson result) {
                super.onResponse(result);

                if (result != null) {
                    // Clearing only now, rather than when the refresh starts, keeps the old items
                    // on screen while the request runs.
                    if (onRefresh) {
                        resultTexts.clear();

                        onRefresh = false;
                    }

                    // A success value of 0 shows the server's alert and adds nothing to the list (a
                    // refresh has emptied it already).
                    if (result.getSuccess() == 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(QueueFragment.this.getActivity()).create();

                        alertDialog.setTitle(result.getAlertTitle());
                        alertDialog.setMessage(result.getAlertMessage());

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        alertDialog.show();

                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, QueueFragment.this.getActivity());
                        textAdapter.notifyDataSetChanged();
                        loading = true;
                        swipeRefreshLayout.setRefreshing(false);

                        return;
                    } else {
                        // A page with fewer than the 10 requested rows is the last one.
                        if (result.getSmsJsonList().size() < 10) {
                            scrollingEnabled = false;
                        } else {
                            scrollingEnabled = true;
                        }

                        // Drops the trailing null left by the previous page before appending. An
                        // empty list means a first load or a refresh, so the result view is shown
                        // instead.
                        if (resultTexts.size() != 0) {
                            resultTexts.remove(resultTexts.size() - 1);
                        } else {
                            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, QueueFragment.this.getActivity());
                        }

                        if (AdsManager.getState(QueueFragment.this.getActivity()) == AdsManager.Type.ENABLE) {
                            for (TextJson text : result.getSmsJsonList()) {
                                // Example: itemsCounter runs from 1 to 5 over the first five texts
                                // and reaches 6, so a null ad slot goes before the sixth text and
                                // the count skips to 7. The next slot comes when the count reaches
                                // 12, at the first text of the following page.
                                if (itemsCounter % 6 == 0) {
                                    resultTexts.add(null);

                                    ++adsCounter;
                                    ++itemsCounter;

                                    textAdapter.setAdsCounter(adsCounter);
                                }

                                resultTexts.add(text);

                                ++itemsCounter;
                            }
                        } else {
                            resultTexts.addAll(result.getSmsJsonList());
                        }

                        // The footer is shown only once the last, short page has come in.
                        if (scrollingEnabled) {
                            textAdapter.setShowFooter(false);
                        } else {
                            textAdapter.setShowFooter(true);
                        }

                        // Re-adds the single trailing null that the next page removes again.
                        resultTexts.add(null);

                        textAdapter.notifyDataSetChanged();

                        loading = true;
                    }
                }

                // Enables pull-to-refresh after the first answer and stops its spinner.
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("myLogs", volleyError.toString());

                // Lets scrolling trigger a request again after the error view offers try-again.
                loading = true;

                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, QueueFragment.this.getActivity());

                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The tag lets the Volley queue find these requests, for example to cancel them together.
        getSmsesRequest.setTag("get_texts");

        // The full-screen loading view is shown only for a first load. A refresh keeps the list
        // and the swipe spinner, and later pages load with the list in place.
        if (resultTexts.size() == 0 && !onRefresh) {
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, getActivity());
        }

        API.getInstance(getActivity()).addToRequestQueue(getSmsesRequest);
    }

    public void onClickItem(View view) {
        onClickItem(view, false);
    }

    /**
     * The clicked view's layout position is used as an index into resultTexts, so positions must
     * line up with the list entries. SMSActivity gets the text and that position, and can hand the
     * position back to remove the entry.
     */
    public void onClickItem(View view, boolean openComments) {
        Intent intent = new Intent(getActivity(), SMSActivity.class);

        int position = rvTexts.getChildLayoutPosition(view);

        intent.putExtra("text", resultTexts.get(position));
        intent.putExtra("position", position);

        if (openComments) {
            intent.putExtra("openComments", openComments);
        }

        // A sortBy of 1 flags the item as opened from the queue.
        if (sortBy == 1) {
            intent.putExtra("fromQueue", true);
        }

        startActivityForResult(intent, DELETE_RESPONSE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A returned position other than -1 removes that entry. The range change rebinds the rows
        // after it, so their bound positions stay current.
        if (requestCode == DELETE_RESPONSE) {
            if (data != null) {
                int position = data.getIntExtra("position", -1);

                if (position != -1) {
                    resultTexts.remove(position);

                    textAdapter.notifyItemRemoved(position);
                    textAdapter.notifyItemRangeChanged(position, resultTexts.size());
                }
            }
        }
    }

    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    public int getSortBy() {
        return this.sortBy;
    }

    public List<NativeAd> getNativeAdList() {
        return nativeAdList;
    }

    /**
     * Always stored, but passed to the adapter only once the view, and with it the adapter, has
     * been created.
     */
    public void setNativeAdList(List<NativeAd> nativeAdList) {
        this.nativeAdList = nativeAdList;

        if (textAdapter != null) {
            textAdapter.setNativeAdList(nativeAdList);
            textAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scales by the screen's horizontal dpi over the 160 dpi baseline and rounds: at an xdpi of
     * 320, 10 dp gives 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
