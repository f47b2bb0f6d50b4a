/*
 * Keeps one list, images, that mixes real Image objects with null entries for ad slots and for a
 * trailing loading row, and hands it to MainImageAdapter. getImages does all the paging: it stops
 * when loading or loadMore says so, derives the next startIndex from the non-null entries, and
 * appends each page with ad slots woven in. setLayoutManager swaps between two columns and one
 * while keeping the scroll position. reload clears all state and starts again from the first page.
 * The gallery registers through setGalleryActivity and gets later pages and error popups only for
 * loads it asked for.
 */
package com.selnebex.SMSAddict.fragment;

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
import com.selnebex.SMSAddict.activities.ImagesTagsActivity;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.MainGalleryActivity;
import com.selnebex.SMSAddict.adapters.MainImageAdapter;
import com.selnebex.SMSAddict.entities.TagsGroup;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.entities.json.ImagesResponse;
import com.selnebex.SMSAddict.interfaces.ReloadMainActivity;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen tab 2: the images landing. MainImageAdapter shows the sort buttons, the featured and
 * hot tag groups and the newest images, paged by 20, in a grid or a list; a tap in the grid opens
 * the list at that image, whose picture opens the full-screen gallery (MainGalleryActivity), which
 * pages on through getImages(true).
 */
public class ImagesLandingFragment extends Fragment implements ReloadMainActivity {
    /**
     * Real images plus null entries, one per ad slot and one trailing loading row after a page has
     * arrived. MainImageAdapter renders from this same list.
     */
    private final List<Image> images = new ArrayList<>();
    private MainImageAdapter adapter;
    private RecyclerView rvImages;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DataLoadingUtils dataLoadingUtils;
    private MainGalleryActivity galleryActivity;

    /**
     * Starts as a grid; onClickItem and onBackPressed flip it and rebuild the layout manager.
     */
    private boolean isGrid = true;
    /**
     * True while a request is in flight, so repeated scroll events start only one request.
     */
    private boolean loading;
    /**
     * Turns false once a page returns fewer than 20 images; reload sets it true again.
     */
    private boolean loadMore = true;
    /**
     * Counts appended slots, ads included, across pages, and an ad goes in whenever the count is a
     * multiple of 6. Starting from 1, images take counts 1 to 5, an ad takes 6, images take 7 to
     * 11 and an ad takes 12, so every sixth entry is an ad.
     */
    private int itemsCounter = 1;

    public static ImagesLandingFragment newInstance() {
        return new ImagesLandingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_images_landing, container, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.images));
        tvTitle.setTypeface(GlobalVariables.getSignikaBoldTypeface(getActivity()));
        ImageView ivTags = (ImageView) root.findViewById(R.id.ivTags);
        ivTags.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_tags).colorRes(R.color.white).actionBarSize());
        ivTags.setOnClickListener(v -> startActivity(new Intent(getActivity(), ImagesTagsActivity.class)));

        adapter = new MainImageAdapter(images, getActivity());
        adapter.setNativeAdList(((MainActivity) getActivity()).getNativeAdList());
        rvImages = (RecyclerView) root.findViewById(R.id.rvImages);
        // Must run after the adapter exists, because setLayoutManager calls adapter.setIsGrid and
        // its span lookup reads adapter.getItemCount.
        setLayoutManager();
        rvImages.setAdapter(adapter);
        rvImages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // True when scrolling down and the visible child count plus the first visible
                // position reaches the item count, meaning the last item is on screen. getImages
                // ignores the call while it is busy or at the end.
                if (dy > 0 && layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    getImages(false);
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(this::reload);

        LinearLayout llLoading = (LinearLayout) root.findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(getActivity()));
        LinearLayout llTryAgain = (LinearLayout) root.findViewById(R.id.llTryAgain);
        ImageView ivRefresh = (ImageView) root.findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_refresh).color(Color.BLACK).actionBarSize());
        ivRefresh.setOnClickListener(v -> reload());
        dataLoadingUtils = new DataLoadingUtils(swipeRefreshLayout, llLoading, llTryAgain);

        // The tag groups and the first page load independently, and either may arrive first.
        getTagGroups();
        getImages(false);
        return root;
    }

    private void setLayoutManager() {
        // A new lookup is built on every switch because it captures columns. In the two-column
        // grid a full-width row takes both spans and each image takes one.
        final int columns = isGrid ? 2 : 1;
        layoutManager = new GridLayoutManager(getActivity(), columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the sort buttons, the tag groups and the loading row span the whole width
                return (position < 2 || position == adapter.getItemCount() - 1) ? columns : 1;
            }
        });
        rvImages.setLayoutManager(layoutManager);
        adapter.setIsGrid(isGrid);
    }

    private void getTagGroups() {
        new Thread(() -> {
            try {
                // Runs off the main thread. The result is posted to rvImages so the adapter is
                // touched only on the UI thread, and only item 1, the tag groups row, is redrawn.
                final List<TagsGroup> groups = ImagesTagsActivity.loadTagsGroups(getActivity());
                rvImages.post(() -> {
                    adapter.setTagList(groups);
                    adapter.notifyItemChanged(1);
                });
            } catch (Exception e) {
                // On failure the tag groups row keeps the list it already had.
                Log.d("myLogs", "tags " + e.getMessage());
            }
        }).start();
    }

    /**
     * Asks for the next page; from the gallery (isIncrement), the page also goes to it.
     */
    public void getImages(final boolean isIncrement) {
        if (loading || !loadMore) {
            return;
        }
        loading = true;
        // Counts only non-null entries, so ad slots and the loading row do not shift the server
        // offset. After one full page, images holds 20 images, 3 ad slots and the loading row,
        // which is 24 entries, but startIndex is 20.
        int startIndex = 0;
        for (Image image : images) {
            if (image != null) startIndex++;
        }
        Map<String, String> params = new HashMap<>();
        params.put("startIndex", String.valueOf(startIndex));
        params.put("sortBy", "2");
        params.put("selectLang", TextUtils.join(",", GlobalVariables.getLanguages(getActivity())));
        params.put("hideAdult", String.valueOf(GlobalVariables.isHideMatureContent(getActivity()) ? 1 : 0));
        // These are copied in last, so a basic param that shares a name with any key above
        // replaces it.
        for (NameValuePair param : GlobalVariables.getBasicParams(getActivity())) {
            params.put(param.getName(), param.getValue());
        }
        GetImagesRequest<ImagesResponse> request = new GetImagesRequest<>(params, ImagesResponse.class,
                new DefaultResponseListener<ImagesResponse>(getActivity()) {
                    @Override
                    public void onResponse(ImagesResponse response) {
                        super.onResponse(response);
                        loading = false;
                        // loading is cleared before this check so later requests are not blocked
                        // even after detach; the view work below needs an attached fragment.
                        if (!isAdded()) return;
                        swipeRefreshLayout.setRefreshing(false);
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
                        if (response == null || response.getImageList() == null) {
                            return;
                        }
                        List<Image> page = response.getImageList();
                        // A full page of 20 means more may follow. A page of 13 stops paging and
                        // marks the adapter as at its end.
                        loadMore = page.size() >= 20;
                        // drop the previous page's trailing loading row
                        if (!images.isEmpty()) {
                            images.remove(images.size() - 1);
                        }
                        boolean ads = AdsManager.getState(getActivity()) == AdsManager.Type.ENABLE;
                        for (Image image : page) {
                            // an ad slot at every sixth place, as in the texts lists
                            if (ads && itemsCounter % 6 == 0) {
                                images.add(null);
                                itemsCounter++;
                            }
                            images.add(image);
                            itemsCounter++;
                        }
                        // New trailing loading row, which the next response removes again.
                        images.add(null);
                        adapter.setEnd(!loadMore);
                        adapter.notifyDataSetChanged();
                        // Only loads started by the gallery forward the page, and they forward the
                        // raw page without ad slots.
                        if (isIncrement && galleryActivity != null) {
                            galleryActivity.addItems(page);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Log.d("myLogs", error.toString());
                loading = false;
                if (!isAdded()) return;
                swipeRefreshLayout.setRefreshing(false);
                // With nothing loaded yet, the full error state with its retry button replaces the
                // loader. Otherwise the list stays as it is, and only a gallery request reports
                // the error.
                if (images.isEmpty()) {
                    dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, getActivity());
                } else if (isIncrement && galleryActivity != null) {
                    galleryActivity.showErrorPopup("error", error.toString());
                }
            }
        });
        // The full-screen loader appears only for the first page; later pages rely on the trailing
        // loading row.
        if (images.isEmpty()) {
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, getActivity());
        }
        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    public void onClickItem(View view) {
        onClickItem(view, false);
    }

    /**
     * A tap in the grid opens the list at that image; the list's picture opens the gallery.
     */
    public void onClickItem(View view, boolean isMoreButtonClicked) {
        if (view == null || rvImages == null || !isGrid) {
            return;
        }
        // Read before the layout is swapped, since this position belongs to the grid layout.
        int position = rvImages.getChildLayoutPosition(view);
        isGrid = false;
        setLayoutManager();
        adapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(position);
    }

    public void onBackPressed() {
        // From the list, back returns to the grid; the main screen itself is left from other tabs.
        if (!isGrid) {
            // The first list item in view becomes the grid's scroll target, so the same image is
            // brought into view.
            int position = layoutManager.findFirstVisibleItemPosition();
            isGrid = true;
            setLayoutManager();
            adapter.notifyDataSetChanged();
            layoutManager.scrollToPosition(position);
        }
    }

    public void setNativeAdList(List<NativeAd> nativeAdList) {
        if (adapter != null) {
            // The cast requires callers to pass an ArrayList; any other List type throws
            // ClassCastException.
            adapter.setNativeAdList((ArrayList<NativeAd>) nativeAdList);
            adapter.notifyDataSetChanged();
        }
    }

    public List<Image> getImages() {
        // Returns the field itself, null entries included; changes made through it reach the
        // screen only after the adapter is notified.
        return images;
    }

    public void deleteItemAt(int position) {
        // position indexes images directly, counting ad slots and the loading row.
        images.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * The gallery hands back the adapter position of the page it was left on.
     */
    public void setCurrentPosition(int position) {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    public void setGalleryActivity(MainGalleryActivity galleryActivity) {
        // While this is null, page and error forwarding for the gallery is skipped.
        this.galleryActivity = galleryActivity;
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    @Override
    public void reload() {
        // adapter is null until onCreateView has run, so a reload before then does nothing.
        if (adapter == null) {
            return;
        }
        // Pending image requests are cancelled so a page from before the reload cannot land in the
        // emptied list. Volley delivers nothing for a cancelled request, which is why loading is
        // reset by hand below.
        API.getInstance(getActivity()).getRequestQueue().cancelAll(request -> request instanceof GetImagesRequest);
        images.clear();
        // Reset so ad slots fall at the same places as on a first load.
        itemsCounter = 1;
        loading = false;
        loadMore = true;
        adapter.notifyDataSetChanged();
        getTagGroups();
        getImages(false);
    }
}
