/*
 * Loads pages of image records from a remote endpoint with form-encoded HTTP POSTs on background
 * threads and shows them in a RecyclerView, either as a two-column grid or a one-column list, with
 * endless-scroll paging and pull-to-refresh. A request thread parses each page into tmp_list and
 * posts a message to imagesHandler, which appends that page to image_list on the handler's thread
 * and rebuilds or refreshes the adapter. The loading and loadMore flags are shared by every path
 * and gate new requests. The size of image_list is the next request's start index, so a refresh
 * must replace the list before its request is sent. A separate request fetches tag groups, and a
 * dialog built from them lets the user filter by tag, which reloads from the first page. When a
 * load runs with check set, results and errors go to the gallery activity instead of this
 * fragment's popups.
 */
package com.selnebex.SMSAddict.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.NativeAd;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.GalleryActivity;
import com.selnebex.SMSAddict.activities.ImagesActivity;
import com.selnebex.SMSAddict.adapters.RecyclerImagesAdapter;
import com.selnebex.SMSAddict.entities.ImageEntity;
import com.selnebex.SMSAddict.entities.ImageTag;
import com.selnebex.SMSAddict.entities.Tag;
import com.selnebex.SMSAddict.entities.TagState;
import com.selnebex.SMSAddict.entities.TagsGroup;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;
import com.selnebex.SMSAddict.view.EndlessRecyclerOnScrollListener;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment's configuration (tag, sort order, date filter, mode) lives in plain fields set by
 * newInstance, not in its arguments Bundle, which newInstance leaves empty.
 */
public class FragmentImageList extends Fragment {
    /**
     * Span count in grid mode; list mode uses a GridLayoutManager with one span.
     */
    public static final int column_number = 2;
    /**
     * Set in onCreateView to the fragment whose view was created most recently, so it stays null
     * until a view exists.
     */
    private static FragmentImageList instance;
    private ImagesActivity mActivity;
    private GalleryActivity galleryActivity;
    private RecyclerView recycleGridView;
    /**
     * Every image loaded so far, in server order; its size is sent as startIndex, so it must only
     * grow by whole pages.
     */
    private ArrayList<ImageEntity> image_list;
    /**
     * One parsed page, written on the request thread and read by imagesHandler; the same list is
     * cleared and reused for each page that has at least one image.
     */
    private ArrayList<ImageEntity> tmp_list;
    /**
     * Taken from the host activity's intent; when non-empty it is sent as forUserNo with every
     * image request.
     */
    private String forUserNo;
    private RecyclerImagesAdapter adapter;

    /**
     * Sent as the numeric "mode" value; MY_UPLOADS also makes the language parameter empty.
     */
    private GetImagesRequest.Mode mode;

    /**
     * Chooses whether mTagid is sent as parentID (true) or tagID (false).
     */
    public void setIsParentId(boolean isParentId) {
        this.isParentId = isParentId;
    }

    private boolean isParentId;

    /**
     * dateSort null keeps the default "1". Because the Bundle is empty, these settings exist only
     * in this object's fields and are not in the arguments.
     */
    public static FragmentImageList newInstance(String url, String sortBy, boolean isParentId, String dateSort, GetImagesRequest.Mode mode) {
        FragmentImageList fragmentImageList = new FragmentImageList();
        fragmentImageList.setTagId(url);
        fragmentImageList.setSortBy(sortBy);
        if (dateSort != null)
            fragmentImageList.setDateSort(dateSort);
        fragmentImageList.setIsParentId(isParentId);
        fragmentImageList.setMode(mode);
        fragmentImageList.setArguments(new Bundle());
        return fragmentImageList;
    }

    /**
     * Returns null until some instance has run onCreateView.
     */
    public static FragmentImageList getInstance() {
        return instance;
    }

    public ArrayList<ImageEntity> getImage_list() {
        return image_list;
    }

    public void setTagId(String tagId) {
        this.mTagid = tagId;
    }

    /**
     * Null, empty or "0" sends no tag filter; otherwise the id goes out as tagID or parentID.
     */
    private String mTagid = null;
    /**
     * Label handed to the activity after a tag pick; "All" when the filter is cleared.
     */
    private String currentTag;
    private ArrayList<TagsGroup> tagList;
    private ProgressBar load_more_progress;
    /**
     * True while the last page held at least 20 images; when false, endless scroll requests stop
     * and the footer is shown.
     */
    private boolean loadMore = true;
    /**
     * Set before a request thread starts and cleared by whichever path finishes it, so at most one
     * page request runs through startLoad, refreshPage or the scroll listener.
     */
    private boolean loading = false;
    /**
     * Makes startLoad issue its first-page request at most once per fragment object.
     */
    private boolean started = false;
    /**
     * What codes imagesHandler receives: IMAGES_GOT appends to this fragment's list,
     * REFRESH_GALLERY feeds the gallery activity.
     */
    private static final int IMAGES_GOT = 1;
    private static final int REFRESH_GALLERY = 2;

    /**
     * When set, results of pending loads are ignored and no popups are shown.
     */
    private boolean canceled;
    /**
     * Built when the fragment object is constructed, so it runs on that thread's looper; the
     * request threads only send it message codes.
     */
    private Handler imagesHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // A canceled fragment consumes the message without touching views or lists, so loading
            // also stays set.
            if (canceled)
                return true;
            // Each finished page hides the try-again view and both progress indicators and clears
            // loading before the result is applied.
            if (refreshLayout != null)
                refreshLayout.setVisibility(View.GONE);
            load_more_progress.setVisibility(View.GONE);
            llLoading.setVisibility(View.GONE);
            loading = false;

            // If adapter is null, refreshPage has discarded the old one, so the view is rebuilt in
            // its current mode; goToList(-1) with no adapter starts at position 0.
            if (IMAGES_GOT == msg.what) {
                image_list.addAll(tmp_list);
                if (adapter != null) {
                    // The footer appears once the page that just arrived was the last one.
                    if (!loadMore) adapter.setShowFooter(true);
                    adapter.notifyDataSetChanged();
                } else if (isGrid)
                    goToGrid();
                else
                    goToList(-1);
            } else if (REFRESH_GALLERY == msg.what) {
                // A check load hands the page to the adapter and to the gallery activity, so
                // setGalleryActivity must have been called before loadMore(true).
                adapter.addList(tmp_list);
                galleryActivity.addItems(tmp_list);

            }
            return true;
        }
    });
    /**
     * Current layout mode; onCreateView starts in grid mode, goToList sets it false and goToGrid
     * true.
     */
    private boolean isGrid;

    /**
     * Gates every popup and toast from this fragment, so a hidden page shows nothing.
     */
    private boolean fragmentVisible = false;
    private LinearLayout llLoading;
    /**
     * Try-again view, shown when a request fails or a check load comes back empty while image_list
     * is still empty.
     */
    private View refreshLayout;
    /**
     * Sent as-is; "3" also adds dateFilter, "1" with an empty first page triggers the switch to
     * position 1, and "4" turns off endless-scroll paging.
     */
    private String sortBy;

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public boolean getIsGrid() {
        return isGrid;
    }

    public GetImagesRequest.Mode getMode() {
        return mode;
    }

    public void setMode(GetImagesRequest.Mode mode) {
        this.mode = mode;
    }

    /**
     * The list is kept in a field and pushed into the current adapter if one exists, followed by a
     * full redraw.
     */
    public void setNativeAdList(List<NativeAd> nativeAdList) {
        this.nativeAdList = nativeAdList;
        if (adapter != null) {
            adapter.setNativeAdList(nativeAdList);
            adapter.notifyDataSetChanged();
        }
    }

    private List<NativeAd> nativeAdList;

    public RecyclerImagesAdapter getAdapter() {
        return adapter;
    }

    /**
     * Position restored by resumeGrid, which scrolls to the item after it.
     */
    private int current_position;
    private SwipeRefreshLayout swipeLayout;
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    public void setGalleryActivity(GalleryActivity galleryActivity) {
        this.galleryActivity = galleryActivity;
    }

    /**
     * Called on the main thread; the flag and progress bar are set before the thread starts so a
     * second scroll event sees loading and does nothing. check true sends the results to the
     * gallery activity.
     */
    public void loadMore(final boolean check) {
        loading = true;
        load_more_progress.setVisibility(View.VISIBLE);
        GlobalVariables.checkFsTrigger(getActivity());

        new Thread() {
            @Override
            public void run() {
                getImages(check);
            }
        }.start();
    }

    /**
     * Hides the list, then after 50 ms scrolls so item current_position + 1 is at the top and
     * fades the list in over 750 ms; with current_position 4 that is item 5. Both layout modes
     * install a GridLayoutManager, so the cast holds.
     */
    public void resumeGrid() {
        Handler handler = new Handler();
        recycleGridView.setVisibility(View.GONE);
        handler.postDelayed(() -> {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recycleGridView.getLayoutManager();
            gridLayoutManager.scrollToPositionWithOffset(current_position + 1, 0);
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(750);
            recycleGridView.setAnimation(anim);
            anim.start();
            recycleGridView.setVisibility(View.VISIBLE);
        }, 50);
    }

    /**
     * The list and adapter are dropped even when a request is already running, so imagesHandler
     * rebuilds the view for the next page it receives. A new request starts only when none is
     * running, and it sends startIndex 0 because the list is now empty.
     */
    public void refreshPage(String tagId) {

        image_list = new ArrayList<ImageEntity>();
        adapter = null;
        if (!loading) {
            loading = true;

            if (load_more_progress != null)
                load_more_progress.setVisibility(View.VISIBLE);
            mTagid = tagId;
            new Thread() {
                @Override
                public void run() {
                    getImages(false);
                }
            }.start();
        }
    }

    /**
     * position indexes image_list directly and the whole adapter is redrawn.
     */
    public void deleteItemAt(int position) {
        image_list.remove(position);
        adapter.notifyDataSetChanged();
    }

    public void setCurrentPosition(int p) {
        current_position = p;
    }

    /**
     * Wires the views, starts the first page load and installs the grid; the host activity must be
     * an ImagesActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_image_list, container, false);

        load_more_progress = (ProgressBar) rootView.findViewById(R.id.load_more_progress);

        load_more_progress.bringToFront();
        // Tints the footer spinner with the app's dark primary color.
        load_more_progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary_dark), PorterDuff.Mode.SRC_IN);

        // Each new view clears canceled and makes this fragment the one getInstance returns.
        canceled = false;
        instance = this;
        refreshLayout = rootView.findViewById(R.id.layout_try_again);
        llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(getActivity()));
        ImageView ivRefresh = (ImageView) rootView.findViewById(R.id.refresh_icon);
        ivRefresh.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_refresh).
                color(Color.WHITE).actionBarSize());
        // The try-again icon reloads from the first page with the current tag.
        ivRefresh.setOnClickListener(view -> refreshPage(mTagid));
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.accent);
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.primary_dark);
        swipeLayout.setProgressViewOffset(false, 0, 250);
        // The swipe spinner is stopped at once; refreshPage shows its own progress bar while it
        // loads.
        swipeLayout.setOnRefreshListener(() -> {
            refreshPage(mTagid);
            swipeLayout.setRefreshing(false);
        });

        // Bound to the main looper so getTags, which runs on a background thread, can build the
        // dialog on the UI thread; it is only created here, so the view must exist before
        // showTagChooser is used.
        showTagChooserHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                createTagsChooser();
            }
        };

        recycleGridView = rootView.findViewById(R.id.gridView);


        // Read once per view from the host activity's intent.
        forUserNo = getActivity().getIntent().getStringExtra("forUserNo");

        mActivity = (ImagesActivity) getActivity();

        // An existing list is kept, so a rebuilt view shows the same images as before.
        isGrid = true;
        // A view rebuilt for the same fragment shows the images already loaded, since startLoad
        // sends no second first-page request.
        if (image_list == null) image_list = new ArrayList<ImageEntity>();

        // goToGrid right after startLoad gives the view an adapter over the current list, so when
        // the first page arrives imagesHandler only has to notify it.
        startLoad();
        goToGrid();


        return rootView;
    }

    /**
     * Shows the full-screen loader instead of the footer spinner for the first page. started is
     * set even when a request was already running, so no later call sends a first-page request.
     */
    public void startLoad() {
        if (!started) {
            if (!loading) {
                loading = true;
                if (llLoading != null)
                    llLoading.setVisibility(View.VISIBLE);
                if (load_more_progress != null)
                    load_more_progress.setVisibility(View.GONE);
                new Thread() {
                    @Override
                    public void run() {
                        getImages(false);
                    }
                }.start();
            }
            started = true;
        }
    }

    /**
     * Does nothing until onCreateView has stored the activity; each call builds a new adapter over
     * image_list and a new two-column layout manager.
     */
    public void goToGrid() {
        if (mActivity != null) {

            adapter = new RecyclerImagesAdapter(mActivity, image_list, this);
            adapter.setIsGrid(true);
            // The first visible position of the old layout manager, or 0 when the list is empty or
            // no layout manager is set yet, is where the new grid scrolls to.
            int prevPos = 0;
            GridLayoutManager layoutManager = (GridLayoutManager) recycleGridView.getLayoutManager();
            if (adapter.getItemCount() > 0 && layoutManager != null)
                prevPos = layoutManager.findFirstVisibleItemPosition();

            // Unlike imagesHandler, the footer here also waits for any running request to finish.
            if (!loadMore && !loading)
                adapter.setShowFooter(true);

            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), column_number);
            // Span sizes come from the sectioned adapter through this lookup.
            mLayoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter, mLayoutManager));

            recycleGridView.setLayoutManager(mLayoutManager);
            recycleGridView.setAdapter(adapter);
            // Every call adds a new scroll listener; its hide and show callbacks drive the
            // activity's toolbar.
            recycleGridView.addOnScrollListener(endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
                @Override
                public void onHide() {
                    ((ImagesActivity) getActivity()).hideToolbar();
                }

                @Override
                public void onShow() {
                    ((ImagesActivity) getActivity()).showToolbar();
                }

                @Override
                public void onLoadMore(int current_page) {
                    // A scroll near the end loads the next page only when no request is running,
                    // the sort order is not "4" and the last page was full.
                    if (!loading && !sortBy.equals("4") && loadMore) {
                        loadMore(false);
                    }
                }
            });
            // Restores the position captured from the old layout manager.
            recycleGridView.scrollToPosition(prevPos);

            isGrid = true;
        }
    }

    /**
     * pos -1 keeps the first visible position of the current layout, or 0 when there is no
     * adapter; any other pos is used directly. resumeGrid then scrolls one past it, so an adapter
     * with no items leaves prevPos -1 and the list opens at 0.
     */
    public void goToList(int pos) {
        if (mActivity != null) {
            int prevPos;
            GridLayoutManager layoutManager = (GridLayoutManager) recycleGridView.getLayoutManager();
            if (pos == -1) {
                if (adapter == null) {
                    prevPos = 0;
                } else {
                    prevPos = pos;
                    // findFirstVisibleItemPosition is only asked when the old adapter has items;
                    // otherwise prevPos stays -1.
                    if (adapter.getItemCount() > 0 && layoutManager != null)
                        prevPos = layoutManager.findFirstVisibleItemPosition();
                }
            } else
                prevPos = pos;

            adapter = new RecyclerImagesAdapter(mActivity, image_list, this);
            adapter.setIsGrid(false);

            if (!loadMore)
                adapter.setShowFooter(true);

            // List mode is a one-span grid so resumeGrid's GridLayoutManager cast still works.
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
            mLayoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter, mLayoutManager));

            recycleGridView.setLayoutManager(mLayoutManager);
            recycleGridView.setAdapter(adapter);
            recycleGridView.addOnScrollListener(endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
                @Override
                public void onHide() {
                    ((ImagesActivity) getActivity()).hideToolbar();
                }

                @Override
                public void onShow() {
                    ((ImagesActivity) getActivity()).showToolbar();
                }

                @Override
                public void onLoadMore(int current_page) {
                    if (!loading && !sortBy.equals("4") && loadMore) {
                        loadMore(false);
                    }
                }
            });
            // resumeGrid reads current_position, so it must be set first.
            current_position = prevPos;
            resumeGrid();
            isGrid = false;
        }
    }

    public void setFragmentVisible(boolean fragmentVisible) {
        this.fragmentVisible = fragmentVisible;
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    public String getSortBy() {
        return sortBy;
    }

    /**
     * Runs on a background thread. It builds the form parameters, sends one POST and parses the
     * JSON body. It then either posts a message to imagesHandler or handles an empty page and
     * errors through runOnUiThread. Any exception in the send or parse step, including a missing
     * key or a non-numeric count, goes to the final catch.
     */
    private void getImages(boolean check) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpPost httppost = null;
        try {
            httppost = new HttpPost("https://api.example/imageDupli/imagesListV2.php");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        HttpClient client = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Only the connection timeout, 30000 ms, is set on these parameters.
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);


            client = new DefaultHttpClient(httpParameters);
            // The shared base parameters come first; the rest of the request is added after them.
            params.addAll(GlobalVariables.getBasicParams(getActivity()));
            if (!TextUtils.isEmpty(forUserNo)) {
                params.add(new BasicNameValuePair("forUserNo", forUserNo));
            }
            // The offset is the number of images already held, read off the main thread; with 40
            // images loaded the request asks from "40".
            params.add(new BasicNameValuePair("startIndex", "" + image_list.size()));
            // dateFilter is only sent with sort order "3".
            if (sortBy.equals("3")) {
                params.add(new BasicNameValuePair("dateFilter", dateSort));
            }
            params.add(new BasicNameValuePair("sortBy", sortBy));
            Log.d("myLogs", sortBy + " " + mTagid + " " + mode);
            // No tag parameter is sent when mTagid is empty or "0", which is how "All" is
            // expressed.
            if (!TextUtils.isEmpty(mTagid) && !mTagid.equals("0")) {
                Log.d("myLogs", "SEND TAGID");
                if (isParentId) {
                    params.add(new BasicNameValuePair("parentID", mTagid));
                } else
                    params.add(new BasicNameValuePair("tagID", mTagid));
            }

            params.add(new BasicNameValuePair("mode", String.valueOf(mode.getValue())));
            // MY_UPLOADS sends an empty selectLang; other modes send the saved languages joined by
            // commas, so a list of "en" and "de" gives "en,de".
            if (mode == GetImagesRequest.Mode.MY_UPLOADS)
                params.add(new BasicNameValuePair("selectLang", ""));
            else
                params.add(new BasicNameValuePair("selectLang", TextUtils.join(",", GlobalVariables.getLanguages(getActivity()))));

            // Logs every parameter name and value that will be sent.
            for (NameValuePair pair : params)
                Log.d("myLogs", pair.getName() + " " + pair.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Add your data
            httppost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        {
            // Execute HTTP Post Request
            try {

                // The whole body is read into a string before parsing.
                HttpResponse response = client.execute(httppost);
                HttpEntity responseEntity = response.getEntity();
                String responseBody = EntityUtils.toString(responseEntity);
                Log.d("myLogs", responseBody);

                // The body must be an object with an "images" array and an "alertTitle" string; a
                // missing key throws and lands in the catch.
                JSONObject jsonObjects = new JSONObject(responseBody);
                JSONArray jsonArray = jsonObjects.getJSONArray("images");
                final String alertTitle = jsonObjects.getString("alertTitle");
                // A page of fewer than 20 images is the last one: 20 leaves loadMore true, 12 or 0
                // sets it false.
                if (jsonArray.length() < 20) {
                    loadMore = false;
                } else loadMore = true;
                if (sortBy.equals("3")) {
                    Log.d("SORTBY", "SORTBY = " + sortBy);
                    Log.d("SORTBY", responseBody);
                }
                if (jsonArray.length() > 0) {
                    // tmp_list is only cleared when the new page has images, and the handler reads
                    // it after the message is sent.
                    if (tmp_list == null) tmp_list = new ArrayList<ImageEntity>();
                    else tmp_list.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        ImageEntity img = new ImageEntity();
                        img.setUserName(object.getString("userName"));
                        // Counts and sizes arrive as strings and are parsed with parseInt, which
                        // throws on anything non-numeric.
                        img.setComments(Integer.parseInt(object.getString("comments")));
                        img.setDate(object.getString("date"));
                        img.setUserNo(object.getString("userNo"));
                        img.setImgtitle(object.getString("imgtitle"));
                        img.setLikes(Integer.parseInt(object.getString("likes")));
                        img.setPath(object.getString("path"));
                        img.setWidth(Integer.parseInt(object.getString("width")));
                        img.setHeight(Integer.parseInt(object.getString("height")));
                        img.setOs(object.getString("OS"));
                        img.setId(object.getString("imgID"));
                        img.setUserColor(object.getString("userColor"));
                        img.setUserImage(object.getString("pppath"));
                        // Each image carries its own tag array, copied into ImageTag objects.
                        JSONArray tags_array = object.getJSONArray("tags");
                        ArrayList<ImageTag> tmp = new ArrayList<ImageTag>();
                        for (int j = 0; j < tags_array.length(); j++) {
                            JSONObject one_tag_object = (JSONObject) tags_array.get(j);
                            ImageTag imgtag = new ImageTag(one_tag_object.getString("tagid"), one_tag_object.getString("name"));
                            tmp.add(imgtag);
                        }
                        img.setTags(tmp);
                        tmp_list.add(img);
                    }
                    // check chooses whether the page goes to this fragment's list or to the
                    // gallery activity.
                    if (!check)
                        imagesHandler.sendEmptyMessage(IMAGES_GOT);
                    else
                        imagesHandler.sendEmptyMessage(REFRESH_GALLERY);

                } else {
                    // Only applies to an empty first page under sortBy "3" with dateSort below 5.
                    // The activity gets dateSort as its spinner selection. The toast names
                    // spinnerSections[dateSort - 1], e.g. dateSort "2" gives entry 1. The method
                    // returns before any alert handling.
                    if (sortBy.equals("3") && Integer.parseInt(dateSort) < 5 && image_list.size() == 0) {
                        mActivity.runOnUiThread(() -> {
                            mActivity.setRequiredSavingDateOrder(false);
                            mActivity.setSpinnerSelection(Integer.parseInt(dateSort));
                            if (fragmentVisible) {
                                Toast.makeText(mActivity, "No images found in " + ImagesActivity.spinnerSections[Integer.parseInt(getDateSort()) - 1] + ", auto increased date filter", Toast.LENGTH_LONG).show();
                            }

                        });
                        loading = false;
                        return;
                    }


                    // An empty page in normal mode either moves sort order "1" with no images to
                    // position 1 or shows a "No Images!" popup. In check mode it shows the
                    // gallery's popup and the try-again view when nothing is loaded.
                    getActivity().runOnUiThread(() -> {
                        if (!check) {
                            // loading is cleared before goToGrid, and loadMore is already false
                            // for an empty page, so the rebuilt grid shows its footer.
                            if (sortBy.equals("1") && image_list.size() == 0) {
                                if (fragmentVisible) {
                                    mActivity.setRequiredSavingSortOrder(false);
                                    mActivity.goToPosition(1);

                                    Toast.makeText(mActivity, "No images found in Popular sorting order, auto changed to Recent", Toast.LENGTH_LONG).show();
                                }
                                loading = false;
                                goToGrid();
                            } else {
                                // The existing adapter is redrawn so the footer state matches the
                                // empty result.
                                if (adapter != null) adapter.notifyDataSetChanged();
                                showErrorPopup("No Images!", "Try changing sort order!");
                                loading = false;
                            }
                            load_more_progress.setVisibility(View.GONE);
                            llLoading.setVisibility(View.GONE);
                        } else {
                            galleryActivity.showErrorPopup("No Images!", "Try changing sort order!");
                            if (image_list.size() == 0) {
                                refreshLayout.setVisibility(View.VISIBLE);
                            }
                            loading = false;
                        }
                    });
                }

                // A non-empty alertTitle is shown after the page is handled, whether it held
                // images or not; the early return above and any exception skip it.
                if (!alertTitle.isEmpty()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (!check) {
                                showErrorPopup("", alertTitle);
                                load_more_progress.setVisibility(View.GONE);
                                llLoading.setVisibility(View.GONE);
                            } else {
                                galleryActivity.showErrorPopup("Alert", alertTitle);
                            }
                        });
                    }
                }

            } catch (final Exception e) {
                // All failures end here: normal loads show the exception message, hide both
                // indicators and offer try-again when nothing is loaded; check loads report
                // through the gallery unless canceled. loading is only cleared when an activity is
                // still attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (!check) {
                            showErrorPopup("error", e.getMessage());
                            load_more_progress.setVisibility(View.GONE);
                            llLoading.setVisibility(View.GONE);
                            if (image_list.size() == 0) {
                                refreshLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (!canceled)
                                galleryActivity.showErrorPopup("error", e.getMessage());
                        }

                        loading = false;
                    });
                }
                e.printStackTrace();
            }

        }

    }

    /**
     * Parsed as an integer on an empty first page with sort order "3", and sent as dateFilter with
     * that sort order.
     */
    private String dateSort = "1";

    public String getDateSort() {
        return dateSort;
    }

    public void setDateSort(String dateSort) {
        this.dateSort = dateSort;
    }

    public String getTagId() {
        return mTagid;
    }

    /**
     * Does nothing when the fragment is hidden or canceled, so the indicator lines below only run
     * when a dialog is shown; callers that need the indicators hidden do that themselves.
     */
    private void showErrorPopup(String title, String message) {
        if (!fragmentVisible) return;
        if (canceled)
            return;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setTitle(title);
        builder1.setMessage(message);
        builder1.setPositiveButton("ok",
                (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = builder1.create();
        // Dismissing the dialog in any way also cancels it.
        alertDialog.setOnDismissListener(DialogInterface::cancel);
        alertDialog.show();
        load_more_progress.setVisibility(View.GONE);
        llLoading.setVisibility(View.GONE);
    }

    /**
     * The network call runs off the main thread; the dialog appears later through
     * showTagChooserHandler.
     */
    public void showTagChooser() {
        new Thread() {
            @Override
            public void run() {
                getTags();
            }
        }.start();
    }

    private Handler showTagChooserHandler;

    /**
     * Replaces tagList, posts with sendingFrom "1" and expects a JSON array whose first object
     * holds "Parent Tags" and "APIColors". Groups without child tags are dropped. Featured groups
     * go to the front, hot groups follow a leading featured group or else go to the front, and all
     * others are appended. For the sequence plain A, hot B, featured C, hot D the list becomes C,
     * D, B, A.
     */
    private void getTags() {
        tagList = new ArrayList<TagsGroup>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpPost httppost = null;
        try {
            httppost = new HttpPost("https://api.example/imageDupli/imagesTags.php");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        HttpClient client = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            client = new DefaultHttpClient(httpParameters);
            params.addAll(GlobalVariables.getBasicParams(getActivity()));
            params.add(new BasicNameValuePair("sendingFrom", "1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Add your data
            httppost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        {
            // Execute HTTP Post Request
            try {

                HttpResponse response = client.execute(httppost);
                HttpEntity responseEntity = response.getEntity();
                String responseBody = EntityUtils.toString(responseEntity);
                Log.d("myLogs", responseBody);

                // Only the first element of the top-level array is read.
                JSONArray jsonArray = new JSONArray(responseBody);
                JSONObject jo = (JSONObject) jsonArray.get(0);
                JSONArray Tag_array = jo.getJSONArray("Parent Tags");
                // parentColor is only read when APIColors is "1", so it is not required otherwise.
                boolean usehexColors = jo.getString("APIColors").equals("1");
                for (int i = 0; i < Tag_array.length(); i++) {
                    JSONObject parents_object = (JSONObject) Tag_array.get(i);
                    TagsGroup group = new TagsGroup();
                    group.setParent(parents_object.getString("Parent"));
                    group.setSort(parents_object.getString("sort"));
                    group.setHot(parents_object.getString("Hot"));
                    group.setFeatured(parents_object.getString("Featured"));
                    group.setPreviewPath(parents_object.getString("previewPath"));
                    group.setParentID(parents_object.getString("parentid"));
                    if (usehexColors)
                        group.setParentColor(parents_object.getString("parentColor"));
                    JSONArray child_array = parents_object.getJSONArray("tags");
                    ArrayList<Tag> tmp_child_list = new ArrayList<Tag>();
                    for (int j = 0; j < child_array.length(); j++) {
                        JSONObject child_tag_object = (JSONObject) child_array.get(j);
                        Tag tag = new Tag();
                        tag.setPreviewImage(child_tag_object.getString("childPreviewPath"));
                        tag.setTagid(child_tag_object.getString("tagid"));
                        tag.setName(child_tag_object.getString("name"));
                        tag.setAlias(child_tag_object.getString("alias"));
                        tag.setSort(child_tag_object.getString("sort"));
                        tmp_child_list.add(tag);
                    }
                    // A group with no child tags is not added at all.
                    if (tmp_child_list.size() > 0) {
                        group.setTags(tmp_child_list);
                        // Each featured group is inserted at index 0, so the last featured group
                        // read ends up first.
                        if (group.getFeatured().equals("1"))
                            tagList.add(0, group);
                        else {
                            if (group.getHot().equals("1")) {
                                // hot groups go right after a leading featured group
                                if (!tagList.isEmpty() && tagList.get(0).getFeatured().equals("1"))
                                    tagList.add(1, group);
                                else {
                                    tagList.add(0, group);
                                }
                            } else {
                                // Groups that are neither featured nor hot keep the server order
                                // at the end.
                                tagList.add(group);
                            }
                        }
                    }
                }

                // Only reached when parsing finished, so the dialog never shows a partial list.
                showTagChooserHandler.sendEmptyMessage(0);

            } catch (final Exception e) {
                // Parse and network errors go to the shared error popup with the exception's full
                // text.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> GlobalVariables.showErrorPopup("error", e.toString(), getActivity()));
                }
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the tag dialog on the main thread from tagList: one bold header per group, followed
     * by its tags laid out in wrapping rows. The current tag is highlighted, and tapping a tag
     * changes the filter and reloads.
     */
    private void createTagsChooser() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_tags_chooser, null);
        builder.setView(dialogView);


        // set the custom dialog components - text and buttons

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        TextView tvUpdate = (TextView) dialogView.findViewById(R.id.tvUpdate);
        // The update button is never shown in this dialog.
        tvUpdate.setVisibility(View.GONE);
        final Typeface tfSignikaRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Signika-Regular.ttf");

        tvTitle.setTypeface(tfSignikaRegular, Typeface.BOLD);
        tvCancel.setTypeface(tfSignikaRegular);
        tvUpdate.setTypeface(tfSignikaRegular);
        tvMessage.setTypeface(tfSignikaRegular);

        // The explanatory message is shown only the first time and then marked as seen.
        if (GlobalVariables.isFavImagesTagsViewed(getActivity())) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setText(getString(R.string.fav_img_tags_message));
            tvMessage.setVisibility(View.VISIBLE);
            GlobalVariables.setFavImagesTagsViewed(true, getActivity());
        }

        final LinearLayout contentLayout = (LinearLayout) dialogView.findViewById(R.id.llContent);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10 dp margins, converted with dpToPx.
        int marginPx = dpToPx(10);
        parentParams.setMargins(marginPx, marginPx, marginPx, 0);
        // Holds each tag's view and checked state while the dialog is built.
        final Map<Tag, TagState> tagStateMap = new HashMap<>();
        // Collections.sort is stable, so groups the TagsGroup ordering treats as equal keep the
        // featured and hot order built by getTags.
        Collections.sort(tagList);
        android.support.v7.app.AlertDialog alertDialog;
        // The dialog is created before the loop so each tag's click listener can dismiss it; the
        // views added below go into dialogView, which is already its content.
        alertDialog = builder.create();
        for (int z = 0; z < tagList.size(); z++) {
            TagsGroup tagsGroup = tagList.get(z);
            // Groups with parent id "8" are left out of the chooser.
            if (tagsGroup.getParentID().equals("8")) continue;
            View checkBoxParentView = ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.checkbox_tags_parent, null);
            TextView tvText = (TextView) checkBoxParentView.findViewById(R.id.tvText);
            tvText.setTypeface(tfSignikaRegular, Typeface.BOLD);
            tvText.setText(tagsGroup.getParent());
            LinearLayout llParent = (LinearLayout) checkBoxParentView.findViewById(R.id.llRoot);

            // All headers share this one LayoutParams object with 10 dp side and top margins.
            checkBoxParentView.setLayoutParams(parentParams);
            contentLayout.addView(checkBoxParentView);

            FlexboxLayout flexboxLayout = new FlexboxLayout(getActivity());
            flexboxLayout.setFlexDirection(FlexDirection.ROW);
            flexboxLayout.setFlexWrap(FlexWrap.WRAP);

            LinearLayout.LayoutParams flexboxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            flexboxParams.setMargins(marginPx, dpToPx(5), marginPx, marginPx);
            flexboxLayout.setLayoutParams(flexboxParams);


            // Tags within a group are shown in their own sort order.
            Collections.sort(tagsGroup.getTags());
            for (Tag tag : tagsGroup.getTags()) {
                final View checkBoxView = ((LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.checkbox_tags, null);
                final TagState tagState = new TagState(false, checkBoxView);
                tagStateMap.put(tag, tagState);
                final TextView tvTagText = (TextView) checkBoxView.findViewById(R.id.tvText);


                tvTagText.setTypeface(tfSignikaRegular);
                tvTagText.setText(tag.getName());

                final LinearLayout llChild = (LinearLayout) checkBoxView.findViewById(R.id.llRoot);

                // The tag matching the current filter starts highlighted and checked.
                if (mTagid != null && mTagid.equals(tag.getTagid())) {
                    // Below API 16 the older setBackgroundDrawable is used, since setBackground
                    // only exists from API 16.
                    if (android.os.Build.VERSION.SDK_INT < 16)
                        llChild.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.cb_tags_child_checked_background));
                    else
                        llChild.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.cb_tags_child_checked_background));
                    tagState.setChecked(true);
                }

                // Runs on the main thread, so the new mTagid is in place before refreshPage reads
                // it.
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The tapped view is highlighted even when the tap clears the filter,
                        // because the dialog closes right after.
                        final View checkBoxView = tagState.getView();
                        final TextView tvTagText = (TextView) checkBoxView.findViewById(R.id.tvText);
                        tvTagText.setTypeface(tfSignikaRegular);
                        tvTagText.setText(tag.getName());

                        final LinearLayout llChild = (LinearLayout) checkBoxView.findViewById(R.id.llRoot);

                        if (android.os.Build.VERSION.SDK_INT < 16)
                            llChild.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.cb_tags_child_checked_background));
                        else
                            llChild.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.cb_tags_child_checked_background));
                        tagState.setChecked(true);
                        // tapping the selected tag again resets the filter to all tags
                        if (mTagid != null && mTagid.equals(tag.getTagid())) {
                            // "0" is the value getImages treats as no tag filter.
                            mTagid = "0";
                            currentTag = "All";
                        } else {
                            mTagid = tag.getTagid();
                            currentTag = tag.getName();
                        }

                        ((ImagesActivity) getActivity()).setCurrentTag(currentTag);

                        // The list is replaced on the UI thread before the request, so startIndex
                        // goes out as 0, and no request starts while another one is running.
                        refreshPage(mTagid);
                        // Closes the dialog once the reload has been started.
                        alertDialog.dismiss();
                    }
                };
                llChild.setOnClickListener(onClickListener);


                flexboxLayout.addView(checkBoxView);
            }
            contentLayout.addView(flexboxLayout);
        }
        // Cancel closes the dialog without changing the filter.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // The dialog is shown only after every group and tag view has been added.
        alertDialog.show();
    }

    /**
     * Scales by the screen's horizontal physical dpi over the 160 dpi baseline, not by the display
     * density; with xdpi 320, 10 dp gives round(10 × 2.0) = 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
}
