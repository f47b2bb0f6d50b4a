/*
 * Feeds a RecyclerView with an image feed that can be shown as a grid or as a list. Position 0 is
 * a row of four browse buttons, position 1 is a tag header, and the images run from position 2 on.
 * getItemViewType maps each position to a view type, onCreateViewHolder inflates and wires the
 * matching holder, and onBindViewHolder fills it from the Image at position minus 2. A null Image
 * stands for a native ad slot, or for the loading row when it is the last item. Image bytes come
 * through Glide over an OkHttp client whose interceptor reports download progress to a ring on the
 * item. The caller supplies the layout mode, tag groups, ad list and end flag through setters, and
 * each takes effect when the affected rows are next bound.
 */
package com.selnebex.SMSAddict.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.VolleyError;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeIconView;
import com.appodeal.ads.NativeMediaView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.CommonImageFunctions;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.ProgressListener;
import com.selnebex.SMSAddict.ProgressResponseBody;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.Utils;
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import com.selnebex.SMSAddict.activities.ImagesActivity;
import com.selnebex.SMSAddict.activities.MainGalleryActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.entities.TagsGroup;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.entities.json.ImageTag;
import com.selnebex.SMSAddict.entities.xml.Comment;
import com.selnebex.SMSAddict.interfaces.ImageOnClick;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;
import com.selnebex.SMSAddict.network.requests.SendLikeImageRequest;
import com.selnebex.SMSAddict.view.flickableimage.FlickableImageView;
import com.selnebex.SMSAddict.view.flickableimage.ImageViewTouchBase;
import com.rey.material.widget.Button;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.NameValuePair;

/**
 * Adapter positions map as follows: 0 is the browse buttons, 1 is the tag header, and any n of 2
 * or more is imageList[n - 2]. A list of 10 images therefore gives 12 items. The host Activity is
 * kept and used as the Context for inflating, for Glide requests, for intents, toasts and dialogs.
 */
public class MainImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // The items to display in your RecyclerView
    private List<Image> imageList;

    /**
     * Holder for the trailing loading row. Its spinner is visible while more pages may arrive and
     * is hidden on the first bind after setEnd(true).
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holder for one image in list mode. Every view is looked up in the VIEW_TYPE_LIST branch of
     * onCreateViewHolder, except cardView, which is only assigned on Lollipop and later and stays
     * null below that. Unlike the grid holder, it carries like, share, comment and tag controls.
     */
    public static class ListViewItem extends RecyclerView.ViewHolder {
        View listTitleLayout;

        TextView imageTitle;
        View cardListView;
        public LinearLayout llComments;
        public ImageView ivComments;
        public TextView tvComments;
        public TextView tvUploaderName;
        public TextView tvLikes;
        public ImageView ivLikes;
        public TextView tvDate;
        public CircleImageView ivUserPic;
        public ImageView ivOS;
        CircleProgressView progressViewUser;
        public CardView cardView;
        FlickableImageView listImageView;
        public CircleProgressView progressBar;
        TagView listTagView;
        public ViewAnimator viewFlipper;
        public LinearLayout llLike;

        public ImageView ivLikesBack;
        public TextView tvLikesBack;

        public ImageView ivShare;
        public TextView tvShare;
        LinearLayout llShare;

        ListViewItem(View v) {
            super(v);
        }
    }

    /**
     * Holder for one image in grid mode. It has no like, share or tag controls, and a tap anywhere
     * on the card is forwarded to the host activity's ImageOnClick callback.
     */
    public static class GridViewItem extends RecyclerView.ViewHolder {
        View cardListView;
        public TextView tvUploaderName;
        public TextView tvLikes;
        public ImageView ivLikes;
        public TextView tvDate;
        public CircleImageView ivUserPic;
        public ImageView ivOS;
        CircleProgressView progressViewUser;
        public CardView cardView;
        ImageView gridImageView;
        public ImageView ivComments;
        public TextView tvComments;
        public CircleProgressView progressBar;
        TextView imageTitle;

        GridViewItem(View v) {
            super(v);
        }
    }

    /**
     * Holder for a native ad row in list mode. Its fields mirror AdGridViewHolder and only the
     * inflated layout differs, so fillAdView has one overload per holder type with identical
     * steps.
     */
    public static class AdListViewHolder extends RecyclerView.ViewHolder {
        NativeAdView nativeAdView;
        LinearLayout llAd;
        FrameLayout flAdProvider;
        TextView tvTitle;
        TextView tvDescription;
        TextView tvAd;
        TextView tvAction;
        NativeIconView nivIcon;
        NativeMediaView nmvMedia;
        RatingBar rbRating;
        CircleProgressView progressBar;

        AdListViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for a native ad cell in grid mode. progressBar spins in place of the ad content until
     * setNativeAdList has supplied ads and the cell is bound again.
     */
    public static class AdGridViewHolder extends RecyclerView.ViewHolder {
        NativeAdView nativeAdView;
        LinearLayout llAd;
        FrameLayout flAdProvider;
        TextView tvTitle;
        TextView tvDescription;
        TextView tvAd;
        TextView tvAction;
        NativeIconView nivIcon;
        NativeMediaView nmvMedia;
        RatingBar rbRating;
        CircleProgressView progressBar;

        AdGridViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for the fixed header at position 1. llHeader is emptied and refilled with tag
     * sections from tagList on every bind.
     */
    public static class HeaderItem extends RecyclerView.ViewHolder {
        LinearLayout llHeader;

        HeaderItem(View v) {
            super(v);
        }
    }

    /**
     * Holder for the fixed row at position 0: four buttons that each open ImagesActivity with a
     * different position extra.
     */
    public static class AllTagsViewHolder extends RecyclerView.ViewHolder {
        Button btnTrending, btnRecent, btnLiked, btnRandom;

        AllTagsViewHolder(View v) {
            super(v);
        }
    }

    /**
     * View type ids returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_GRID = 0;
    private static final int VIEW_TYPE_LIST = 1;
    /**
     * VIEW_TYPE_PROGRESS is returned for a null Image at the last position, and
     * onCreateViewHolder's final else branch also builds the loading row for any type not matched
     * earlier.
     */
    private static final int VIEW_TYPE_PROGRESS = 2;
    private static final int VIEW_TYPE_HEADER = 3;
    /**
     * Only one of the two ad types is in use at a time, picked by isGrid in getItemViewType.
     */
    private static final int VIEW_TYPE_AD_GRID = 4;
    private static final int VIEW_TYPE_AD_LIST = 5;
    private static final int VIEW_TYPE_ALL_TAGS = 6;

    /**
     * Tag groups drawn in the header. The list is empty until setTagList is called, so the header
     * binds with no sections until then.
     */
    private List<TagsGroup> tagList;

    /**
     * Read by getItemViewType for both image and ad rows. Rows already on screen keep their old
     * type until they are bound again.
     */
    private boolean isGrid = true;
    /**
     * True once no further pages will load. The loading row reads it on each bind and hides its
     * spinner when it is set.
     */
    private boolean end = false;
    private Activity activity;

    /**
     * Maps an adapter position to an index in nativeAdList, so an ad slot bound again shows the ad
     * it drew the first time instead of drawing a new random one.
     */
    private Map<Integer, Integer> adsPositionMap = new HashMap<>();
    private int visibleItemCount, totalItemCount, pastVisiblesItems, total;
    /**
     * Stays null until setNativeAdList is called. While it is null, ad slots show a spinner and
     * the single-tap gallery intent carries no adsLoaded extra.
     */
    private ArrayList<NativeAd> nativeAdList;

    private List<Comment> commentList = new ArrayList<>();
    private Paint paint = new Paint();

    /**
     * Display height and width in pixels, read only in the constructor. The list branch scales
     * each image's height against them.
     */
    private float screen_height;
    private float screen_width;

    /**
     * The images list is stored by reference, so entries the caller adds later appear once the
     * adapter is told about them. Null entries in it mark ad slots and the loading row, as read by
     * getItemViewType.
     */
    public MainImageAdapter(List<Image> images, Activity activity) {
        imageList = images;
        this.activity = activity;

        tagList = new ArrayList<>();

        // getSize fills p with the default display's size in pixels, x for width and y for height.
        Point p = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(p);
        screen_height = p.y;
        screen_width = p.x;
    }

    /**
     * Builds a holder per view type. Each branch inflates with attachToRoot false, because the
     * RecyclerView attaches item views itself. Fonts are applied here once per holder rather than
     * on every bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both shared typefaces come from GlobalVariables. The grid and list branches use signika
        // for counts and dates, and lato bold for titles and names.
        Typeface signikaTypeface = GlobalVariables.getSignikaTypeface(activity);
        Typeface latoBoldTypeface = GlobalVariables.getLatoBoldTypeface(activity);
        // Inflate the custom layout
        if (viewType == VIEW_TYPE_GRID) {
            View gridView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_gridview_item, parent, false);

            // The grid holder is filled field by field here, because its constructor only passes
            // the view to the superclass.
            GridViewItem gridViewItem = new GridViewItem(gridView);

            gridViewItem.progressBar = (CircleProgressView) gridView.findViewById(R.id.progressBar);

            gridViewItem.imageTitle = (TextView) gridView.findViewById(R.id.title);
            gridViewItem.imageTitle.setTypeface(latoBoldTypeface);
            gridViewItem.cardListView = gridView.findViewById(R.id.cardView);

            gridViewItem.ivComments = (ImageView) gridView.findViewById(R.id.ivComments);
            gridViewItem.tvComments = (TextView) gridView.findViewById(R.id.tvComments);
            gridViewItem.tvComments.setTypeface(signikaTypeface);

            gridViewItem.tvUploaderName = (TextView) gridView.findViewById(R.id.tvUploaderName);
            gridViewItem.tvUploaderName.setTypeface(latoBoldTypeface);

            gridViewItem.tvLikes = (TextView) gridView.findViewById(R.id.tvLikes);
            gridViewItem.tvLikes.setTypeface(signikaTypeface);

            gridViewItem.tvDate = (TextView) gridView.findViewById(R.id.tvDate);
            gridViewItem.tvDate.setTypeface(signikaTypeface);

            gridViewItem.ivUserPic = (CircleImageView) gridView.findViewById(R.id.ivUserPic);
            gridViewItem.ivLikes = (ImageView) gridView.findViewById(R.id.ivLikes);
            gridViewItem.ivOS = (ImageView) gridView.findViewById(R.id.ivOS);
            gridViewItem.progressViewUser = (CircleProgressView) gridView.findViewById(R.id.progressBarUser);

            gridViewItem.gridImageView = (ImageView) gridView.findViewById(R.id.thumbnail);

            // On Lollipop and later, compat padding gives the card room for its shadow, as it has
            // on older releases. Below Lollipop, cardView is never looked up and stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gridViewItem.cardView = (CardView) gridView.findViewById(R.id.cardView);
                gridViewItem.cardView.setUseCompatPadding(true);
            }

            return gridViewItem;
        } else if (viewType == VIEW_TYPE_LIST) {
            View listView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_listview_item, parent, false);

            // As with the grid, the list holder's constructor sets no fields, so every view used
            // in onBindViewHolder must be looked up here.
            ListViewItem listViewItem = new ListViewItem(listView);

            listViewItem.progressBar = (CircleProgressView) listView.findViewById(R.id.progressBar);

            listViewItem.imageTitle = (TextView) listView.findViewById(R.id.title);
            listViewItem.imageTitle.setTypeface(latoBoldTypeface);
            listViewItem.cardListView = listView.findViewById(R.id.cardView);

            listViewItem.tvUploaderName = (TextView) listView.findViewById(R.id.tvUploaderName);
            listViewItem.tvUploaderName.setTypeface(latoBoldTypeface);

            listViewItem.tvLikes = (TextView) listView.findViewById(R.id.tvLikes);
            // List mode draws the like, comment, share and back-face counts in bold signika, while
            // the grid uses the plain face.
            listViewItem.tvLikes.setTypeface(signikaTypeface, Typeface.BOLD);

            listViewItem.tvDate = (TextView) listView.findViewById(R.id.tvDate);
            listViewItem.tvDate.setTypeface(signikaTypeface);

            listViewItem.ivUserPic = (CircleImageView) listView.findViewById(R.id.ivUserPic);
            listViewItem.ivLikes = (ImageView) listView.findViewById(R.id.ivLikes);
            listViewItem.ivOS = (ImageView) listView.findViewById(R.id.ivOS);
            listViewItem.progressViewUser = (CircleProgressView) listView.findViewById(R.id.progressBarUser);

            listViewItem.ivComments = (ImageView) listView.findViewById(R.id.ivComments);

            listViewItem.tvComments = (TextView) listView.findViewById(R.id.tvComments);
            listViewItem.tvComments.setTypeface(signikaTypeface, Typeface.BOLD);

            listViewItem.ivShare = (ImageView) listView.findViewById(R.id.ivShare);
            listViewItem.tvShare = (TextView) listView.findViewById(R.id.tvShare);
            listViewItem.tvShare.setTypeface(signikaTypeface, Typeface.BOLD);
            listViewItem.llShare = (LinearLayout) listView.findViewById(R.id.llShare);

            listViewItem.llLike = (LinearLayout) listView.findViewById(R.id.llLike);
            // viewFlipper holds the front like face and the back face made of ivLikesBack and
            // tvLikesBack. sendLike flips between them after a like succeeds.
            listViewItem.viewFlipper = (ViewAnimator) listView.findViewById(R.id.viewFlipper);
            listViewItem.ivLikesBack = (ImageView) listView.findViewById(R.id.ivLikesBack);
            listViewItem.tvLikesBack = (TextView) listView.findViewById(R.id.tvLikesBack);
            listViewItem.tvLikesBack.setTypeface(signikaTypeface, Typeface.BOLD);

            listViewItem.llComments = (LinearLayout) listView.findViewById(R.id.llComments);

            listViewItem.listTitleLayout = listView.findViewById(R.id.title_layout);
            listViewItem.listImageView = (FlickableImageView) listView.findViewById(R.id.imgDisplay);
            listViewItem.listTagView = (TagView) listView.findViewById(R.id.tagview);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listViewItem.cardView = (CardView) listView.findViewById(R.id.cardView);
                listViewItem.cardView.setUseCompatPadding(true);
            }

            return listViewItem;
        } else if (viewType == VIEW_TYPE_HEADER) {
            // The header layout is inflated empty. Its sections are added in onBindViewHolder from
            // tagList.
            View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_images_header, parent, false);

            HeaderItem headerItem = new HeaderItem(headerView);
            headerItem.llHeader = (LinearLayout) headerView.findViewById(R.id.llHeader);

            return headerItem;
        } else if (viewType == VIEW_TYPE_AD_GRID) {
            View nativeAdRow = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_ads_grid_images, parent, false);

            // The chalkboard font is loaded from assets each time an ad holder is created. The
            // other fonts are supplied by GlobalVariables.
            Typeface blackboard = Typeface.createFromAsset(activity.getAssets(), "fonts/chalkboard.ttf");

            AdGridViewHolder gridView = new AdGridViewHolder(nativeAdRow);
            gridView.nativeAdView = (NativeAdView) nativeAdRow.findViewById(R.id.nativeAdView);
            gridView.llAd = (LinearLayout) nativeAdRow.findViewById(R.id.llAd);
            gridView.flAdProvider = (FrameLayout) nativeAdRow.findViewById(R.id.flAdProvider);
            gridView.tvTitle = (TextView) nativeAdRow.findViewById(R.id.tvTitle);
            gridView.tvTitle.setTypeface(blackboard, Typeface.BOLD);
            gridView.tvDescription = (TextView) nativeAdRow.findViewById(R.id.tvDescription);
            gridView.tvDescription.setTypeface(blackboard, Typeface.BOLD);
            gridView.tvAd = (TextView) nativeAdRow.findViewById(R.id.tvAd);
            gridView.tvAd.setTypeface(GlobalVariables.getLatoTypeface(activity));
            gridView.tvAction = (TextView) nativeAdRow.findViewById(R.id.tvAction);
            gridView.tvAction.setTypeface(GlobalVariables.getLatoBoldTypeface(activity));
            gridView.nivIcon = (NativeIconView) nativeAdRow.findViewById(R.id.nivIcon);
            gridView.nmvMedia = (NativeMediaView) nativeAdRow.findViewById(R.id.nmvMedia);
            gridView.rbRating = (RatingBar) nativeAdRow.findViewById(R.id.rbRating);
            gridView.progressBar = (CircleProgressView) nativeAdRow.findViewById(R.id.progressBar);

            return gridView;
        } else if (viewType == VIEW_TYPE_AD_LIST) {
            // The list ad layout holds the same view ids as the grid ad layout, so both holders
            // are filled by the same set of lookups.
            View adsView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_ads_list_images, parent, false);
            AdListViewHolder listView = new AdListViewHolder(adsView);

            Typeface blackboard = Typeface.createFromAsset(activity.getAssets(), "fonts/chalkboard.ttf");

            listView.nativeAdView = (NativeAdView) adsView.findViewById(R.id.nativeAdView);
            listView.llAd = (LinearLayout) adsView.findViewById(R.id.llAd);
            listView.flAdProvider = (FrameLayout) adsView.findViewById(R.id.flAdProvider);
            listView.tvTitle = (TextView) adsView.findViewById(R.id.tvTitle);
            listView.tvTitle.setTypeface(blackboard, Typeface.BOLD);
            listView.tvDescription = (TextView) adsView.findViewById(R.id.tvDescription);
            listView.tvDescription.setTypeface(blackboard, Typeface.BOLD);
            listView.tvAd = (TextView) adsView.findViewById(R.id.tvAd);
            listView.tvAd.setTypeface(GlobalVariables.getLatoTypeface(activity));
            listView.tvAction = (TextView) adsView.findViewById(R.id.tvAction);
            listView.tvAction.setTypeface(GlobalVariables.getLatoBoldTypeface(activity));
            listView.nivIcon = (NativeIconView) adsView.findViewById(R.id.nivIcon);
            listView.nmvMedia = (NativeMediaView) adsView.findViewById(R.id.nmvMedia);
            listView.rbRating = (RatingBar) adsView.findViewById(R.id.rbRating);
            listView.progressBar = (CircleProgressView) adsView.findViewById(R.id.progressBar);

            return listView;
        } else if (viewType == VIEW_TYPE_ALL_TAGS) {
            // The four browse buttons share the lato bold face. Their click listeners are set in
            // onBindViewHolder.
            View allTagsView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_all_tags, parent, false);

            AllTagsViewHolder holder = new AllTagsViewHolder(allTagsView);
            Typeface buttonTypeface = GlobalVariables.getLatoBoldTypeface(activity);
            holder.btnTrending = (Button) allTagsView.findViewById(R.id.btnTrending);
            holder.btnRecent = (Button) allTagsView.findViewById(R.id.btnRecent);
            holder.btnLiked = (Button) allTagsView.findViewById(R.id.btnLiked);
            holder.btnRandom = (Button) allTagsView.findViewById(R.id.btnRandom);

            holder.btnTrending.setTypeface(buttonTypeface);
            holder.btnRecent.setTypeface(buttonTypeface);
            holder.btnLiked.setTypeface(buttonTypeface);
            holder.btnRandom.setTypeface(buttonTypeface);

            return holder;
        } else {
            // Any view type not matched above gets the loading row. In practice this is
            // VIEW_TYPE_PROGRESS.
            View progressView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progress_item, parent, false);

            return new ProgressViewHolder(progressView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Uploader name colour used when the Image carries no usable colour string.
        String defaultColor = "#F62DAE";

        // Set item views based on your views and data model
        if (viewHolder.getItemViewType() == VIEW_TYPE_GRID) {
            // For example, a grid item at adapter position 5 shows imageList[3].
            final Image image = imageList.get(position - 2);
            final GridViewItem gridViewItem = (GridViewItem) viewHolder;

            gridViewItem.tvComments.setText(String.valueOf(image.getCommentsNumber()));
            // The ring's text is drawn in a transparent colour and its unit is hidden, so only the
            // arc shows. bringToFront keeps the ring above the thumbnail.
            gridViewItem.progressBar.setTextColor(ContextCompat.getColor(activity, R.color.transparentColor));
            gridViewItem.progressBar.setShowUnit(false);
            gridViewItem.progressBar.setVisibility(View.VISIBLE);
            gridViewItem.progressBar.bringToFront();

            // Backslashes are stripped from the stored path before it is joined to the image host
            // URL.
            String imagePath = image.getPath().replace("\\", "");

            // The ring spins without a value until the progress listener reports a known content
            // length, and then it shows a percentage.
            gridViewItem.progressBar.spin();
            final ProgressListener progressListener = (bytesRead, contentLength, done) -> {
                // An unknown (-1) or empty (0) length gives no percentage; the ring keeps spinning.
                if (contentLength <= 0) return;
                // For example, 250000 of 1000000 bytes read gives 25.
                int progress = (int)((bytesRead * 100) / contentLength);
                gridViewItem.progressBar.setValue(progress);
            };

            // Each bind builds its own client. Its network interceptor wraps every response body
            // in a ProgressResponseBody, so reading that body reports bytes to this holder's
            // progressListener.
            OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                })
                .build();
            // Registers the client above as the loader Glide uses for URL models, so Glide's
            // network fetches go through the progress interceptor.
            Glide.get(activity).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));

            gridViewItem.tvUploaderName.setText(image.getUserName());
            // A null, empty or literal "#null" colour falls back to defaultColor. Any other string
            // must be in a form Color.parseColor accepts, or that call throws
            // IllegalArgumentException.
            String color = image.getUserColor();
            if (color == null || color.equals("#null") || color.equals(""))
                color = defaultColor;
            gridViewItem.tvUploaderName.setTextColor(Color.parseColor(color));

            gridViewItem.tvLikes.setText(Utils.formatToLetterSuffix(image.getLikes()));
            gridViewItem.tvDate.setText(image.getDate());
            gridViewItem.ivLikes.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up)
                    .colorRes(R.color.accent));

            gridViewItem.ivComments.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_comment)
                    .colorRes(R.color.accent));

            // An OS code of 2 shows the Android icon, and every other value shows the Apple icon.
            if (image.getOS() == 2) {
                gridViewItem.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_android)
                        .colorRes(R.color.secondary_text));
            } else {
                gridViewItem.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_apple)
                        .colorRes(R.color.secondary_text));
            }

            // The avatar ring is hidden only in onResourceReady, so if the avatar fails to load,
            // the ring keeps spinning over the transparent placeholder.
            gridViewItem.progressViewUser.setTextColor(activity.getResources().getColor(R.color.transparentColor));
            gridViewItem.progressViewUser.setShowUnit(false);
            gridViewItem.progressViewUser.setVisibility(View.VISIBLE);
            gridViewItem.progressViewUser.bringToFront();
            gridViewItem.progressViewUser.spin();

            // Both callbacks return false, which lets Glide go on to deliver the resource or the
            // failure to the target itself.
            RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    gridViewItem.progressViewUser.setVisibility(View.GONE);
                    gridViewItem.ivUserPic.setVisibility(View.VISIBLE);
                    return false;
                }
            };
            // dontAnimate drops Glide's fade-in for the avatar. DiskCacheStrategy.ALL keeps both
            // the source and the resized result on disk.
            Glide.with(activity)
                    .load(image.getUserImage())
                    .listener(requestListener)
                    .placeholder(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(gridViewItem.ivUserPic);

            // Raises the title above the thumbnail in drawing order, so the loaded image does not
            // cover it.
            gridViewItem.imageTitle.bringToFront();

            // A tap on the card reaches the activity only when the activity implements
            // ImageOnClick. Otherwise the tap does nothing.
            gridViewItem.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (activity instanceof ImageOnClick)
                        ((ImageOnClick) activity).onClickImageItem(view);
                }
            });

            // The thumbnail path inserts "_thumb" before every dot in the path, so pics/cat.jpg
            // becomes pics/cat_thumb.jpg. The full image path is the unchanged path on the same
            // host.
            final String fullImagePath = "http://images.example/" + imagePath;
            String thumbPath = imagePath.replace(".", "_thumb.");
            final String thumbImagePath = "http://images.example/" + thumbPath;

            // Used when the thumbnail fails and the full image is loaded instead
            RequestListener<String, GlideDrawable> transparentRequestListener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    // The ring is hidden and the title written only once the full image has
                    // arrived.
                    gridViewItem.progressBar.setVisibility(View.GONE);
                    gridViewItem.imageTitle.setText(image.getImageTitle());

                    if (resource instanceof GlideBitmapDrawable)
                        ((GlideBitmapDrawable) resource).getBitmap();
                    return false;
                }
            };

            // Listener for the thumbnail request. If the thumbnail fails, it starts a second load
            // of the full image into the same view, with no disk caching and with
            // transparentRequestListener attached. It still returns false, so Glide handles the
            // first failure as usual.
            RequestListener<String, GlideDrawable> imageRequestListener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    Glide.with(activity)
                            .load(fullImagePath)
                            .listener(transparentRequestListener)
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(gridViewItem.gridImageView);

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    // The title is written only when an image arrives, not at bind time, so it
                    // appears together with the picture.
                    gridViewItem.progressBar.setVisibility(View.GONE);
                    gridViewItem.imageTitle.setText(image.getImageTitle());

                    if (resource instanceof GlideBitmapDrawable)
                        ((GlideBitmapDrawable) resource).getBitmap();
                    return false;
                }
            };

            // The grid always starts with the thumbnail. The full image is requested only from
            // imageRequestListener.onException.
            Glide.with(activity)
                    .load(thumbImagePath)
                    .listener(imageRequestListener)
                    .placeholder(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(gridViewItem.gridImageView);

        } else if (viewHolder.getItemViewType() == VIEW_TYPE_LIST) {
            // List rows use the same position minus 2 mapping as grid rows.
            final Image image = imageList.get(position - 2);
            final ListViewItem listViewItem = (ListViewItem) viewHolder;

            // Unlike the grid, the list passes the comment count through
            // Utils.formatToLetterSuffix.
            listViewItem.tvComments.setText(Utils.formatToLetterSuffix(image.getCommentsNumber()));
            listViewItem.progressBar.setTextColor(ContextCompat.getColor(activity, R.color.transparentColor));
            listViewItem.progressBar.setShowUnit(false);
            listViewItem.progressBar.setVisibility(View.VISIBLE);
            listViewItem.progressBar.bringToFront();
            listViewItem.ivComments.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_comment)
                    .colorRes(R.color.accent));

            String imagePath = image.getPath().replace("\\", "");

            // The ring spins until the progress listener reports a known length, just as in the
            // grid branch.
            listViewItem.progressBar.spin();
            final ProgressListener progressListener = (bytesRead, contentLength, done) -> {
                // An unknown (-1) or empty (0) length gives no percentage; the ring keeps spinning.
                if (contentLength <= 0) return;
                int progress = (int)((bytesRead * 100) / contentLength);
                listViewItem.progressBar.setValue(progress);
            };

            // Same per-bind progress client as the grid branch, here reporting to this row's ring.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new Interceptor() {
                        @Override public Response intercept(Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();
                        }
                    })
                    .build();
            // As in the grid branch, Glide's URL loads go through this client from here on.
            Glide.get(activity).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));

            // A like is sent unless the signed-in user id equals the uploader's number as a
            // string; an empty user id always sends. For example, user id "42" on an image with
            // userNo 42 shows the like_self_uploads toast and sends nothing.
            listViewItem.llLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String currentUserId = GlobalVariables.getUserId(activity);
                    if (TextUtils.isEmpty(currentUserId) || !currentUserId.equals(String.valueOf(image.getUserNo()))) {
                        sendLike(image, listViewItem.tvLikes, listViewItem.viewFlipper);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.like_self_uploads), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            listViewItem.tvUploaderName.setText(image.getUserName());
            String color = image.getUserColor();
            if (color == null || color.equals("#null") || color.equals(""))
                color = defaultColor;
            listViewItem.tvUploaderName.setTextColor(Color.parseColor(color));
            // The uploader name and the avatar both open ProfileActivity, with userNo passed as a
            // string extra.
            listViewItem.tvUploaderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("userNo", String.valueOf(image.getUserNo()));
                    activity.startActivity(intent);
                }
            });

            listViewItem.tvLikes.setText(Utils.formatToLetterSuffix(image.getLikes()));
            listViewItem.tvDate.setText(image.getDate());
            listViewItem.ivLikes.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up)
                    .colorRes(R.color.accent));

            // The back face gets the same thumbs-up icon, so the flip in sendLike shows a matching
            // face.
            listViewItem.ivLikesBack.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up)
                    .colorRes(R.color.accent));

            listViewItem.ivShare.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_share)
                    .colorRes(R.color.accent));

            // Same transparent-text spinning setup as the main ring, applied to the small ring
            // over the avatar.
            listViewItem.progressViewUser.setTextColor(activity.getResources().getColor(R.color.transparentColor));
            listViewItem.progressViewUser.setShowUnit(false);
            listViewItem.progressViewUser.setVisibility(View.VISIBLE);
            listViewItem.progressViewUser.bringToFront();
            listViewItem.progressViewUser.spin();

            RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    listViewItem.progressViewUser.setVisibility(View.GONE);
                    listViewItem.ivUserPic.setVisibility(View.VISIBLE);
                    return false;
                }
            };
            Glide.with(activity)
                    .load(image.getUserImage())
                    .listener(requestListener)
                    .placeholder(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(listViewItem.ivUserPic);
            listViewItem.ivUserPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("userNo", String.valueOf(image.getUserNo()));
                    activity.startActivity(intent);
                }
            });

            if (image.getOS() == 2) {
                listViewItem.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_android)
                        .colorRes(R.color.secondary_text));
            } else {
                listViewItem.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_apple)
                        .colorRes(R.color.secondary_text));
            }

            // The list loads the full image directly, with no thumbnail step.
            String listImagePath = "http://images.example/" + imagePath;

            // Scale to screen width, capped at 60% of the screen height
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    listViewItem.listImageView.getLayoutParams();
            // The image is scaled to the full screen width, and its height is capped at 60% of the
            // screen height. For example, on a 1080x1920 screen a 540x400 image has ratio 2 and
            // height 800, which is under the 1152 cap, so it is used. A 540x800 image would reach
            // 1600 and is capped at 1152.
            float screenRatio = screen_width / image.getWidth();
            float imageScaleHeight = screen_height * 0.6f;
            float imageHeight = image.getHeight() * screenRatio;
            if (imageHeight < imageScaleHeight) {
                layoutParams.height = (int) imageHeight;
            } else {
                layoutParams.height = (int) imageScaleHeight;
            }
            // FIT_TO_SCREEN display with zoom and double tap turned off makes the view act as a
            // static image in the feed, still reporting single taps.
            listViewItem.listImageView.setLayoutParams(layoutParams);
            listViewItem.listImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            listViewItem.listImageView.setScaleEnabled(false);
            listViewItem.listImageView.setDoubleTapEnabled(false);

            // Tags left from this holder's previous binding are cleared before this image's tags
            // are added.
            listViewItem.listTagView.removeAllTags();

            // getImageTitle must not return null here. An empty title hides the title view
            // entirely.
            if (image.getImageTitle().length() > 0) {
                listViewItem.imageTitle.setText(image.getImageTitle());
                listViewItem.imageTitle.setVisibility(View.VISIBLE);
            } else {
                listViewItem.imageTitle.setVisibility(View.GONE);
            }

            // Tags are added in getImageTags order, and the click listener below relies on that
            // order to map tagPosition back to an ImageTag. The text given to the Tag constructor
            // is replaced by the tag name.
            for (final ImageTag imageTag : image.getImageTags()) {
                Tag tag = new Tag("Tag Text");
                tag.tagTextColor = ContextCompat.getColor(activity, R.color.white);
                tag.layoutColor = ContextCompat.getColor(activity, R.color.tags_in_list);
                tag.radius = 5f;
                tag.tagTextSize = 14f;
                tag.layoutBorderSize = 1f;
                tag.isDeletable = false;
                tag.text = imageTag.getName();

                listViewItem.listTagView.addTag(tag);
            }

            // FLAG_ACTIVITY_NEW_TASK is set on this intent only. The tag id, the tag name and the
            // ONE_TAG mode are passed as extras to ImagesActivity.
            listViewItem.listTagView.setOnTagClickListener((clickedTag, tagPosition) -> {
                Intent intent = new Intent(activity, ImagesActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("tagid", image.getImageTags().get(tagPosition).getTagId());
                intent.putExtra("tagname", image.getImageTags().get(tagPosition).getName());
                intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);

                activity.startActivity(intent);
            });

            // A failed load returns false and does nothing else, so the ring stays visible and the
            // long-press and share actions are not set.
            RequestListener<String, GlideDrawable> imageRequestListener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    // The long-press save and the share button are wired only after the full
                    // bitmap has loaded, since both hand that bitmap to the save/share popup.
                    // An animated image arrives as a GifDrawable; its first frame is what is saved
                    // or shared.
                    Bitmap bitmap = resource instanceof GifDrawable ? ((GifDrawable) resource).getFirstFrame()
                            : ((GlideBitmapDrawable) resource).getBitmap();
                    if (bitmap != null) {
                        // Long press and share follow one flow. Without storage permission they
                        // request it with code 101, which goes to the activity's permission
                        // callback. With permission they open the save/share popup for this
                        // bitmap, title and image id.
                        listViewItem.listImageView.setOnLongClickListener(view -> {
                            if (!CommonImageFunctions.haveStoragePermission(activity)) {
                                CommonImageFunctions.askForStoragePermission(activity, 101);
                            } else {
                                CommonImageFunctions.showSaveSharePopup(activity, bitmap, image.getImageTitle(), String.valueOf(image.getImgId()), false);
                            }
                            // Returning false leaves the long press unconsumed, so other
                            // long-click handling on the view can still run.
                            return false;
                        });

                        listViewItem.llShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!CommonImageFunctions.haveStoragePermission(activity)) {
                                    CommonImageFunctions.askForStoragePermission(activity, 101);
                                } else {
                                    CommonImageFunctions.showSaveSharePopup(activity, bitmap, image.getImageTitle(), String.valueOf(image.getImgId()), false);
                                }
                            }
                        });
                    }
                    // The ring is hidden whether or not a bitmap was obtained.
                    listViewItem.progressBar.setVisibility(View.GONE);
                    return false;
                }
            };

            // Listener order does not matter in the Glide builder; this request caches the full
            // image on disk in both forms.
            Glide.with(activity)
                    .load(listImagePath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.color.transparent)
                    .listener(imageRequestListener)
                    .into(listViewItem.listImageView);
            // A single tap opens the gallery at the image's index in imageList, which is position
            // minus 2. adsLoaded is added only when an ad list has been set.
            listViewItem.listImageView.setOnSingleTapListener(() -> {
                Intent intent = new Intent(activity, MainGalleryActivity.class);
                if (nativeAdList != null)
                    intent.putExtra("adsLoaded", true);
                intent.putExtra("position", position - 2);
                activity.startActivity(intent);
            });

            // The whole Image goes into the intent, so Image must be Serializable or Parcelable.
            // The slide-in-up transition paired with hold keeps this screen still while the
            // comments screen slides over it.
            listViewItem.llComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ImageCommentsActivity.class);
                    intent.putExtra("image", image);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
                }
            });
        } else if (viewHolder.getItemViewType() == VIEW_TYPE_HEADER) {
            // The header is rebuilt from tagList on every bind. removeAllViews first drops the
            // sections from the previous bind so they are not duplicated.
            HeaderItem headerItem = (HeaderItem) viewHolder;
            headerItem.llHeader.removeAllViews();

            for (final TagsGroup tagGroup : tagList) {
                // url starts as the group preview and is replaced by each tag that has its own
                // preview. A tag with an empty preview therefore reuses the url left by the group
                // or by an earlier tag in the loop.
                String url = "http://images.example/" + tagGroup.getPreviewPath();

                if (activity == null) {
                    break;
                }

                // A group with featured "1" becomes a horizontal strip of cards. Otherwise a group
                // with hot "1" becomes a titled section. Any other group adds nothing, and
                // featured wins when both flags are set.
                if (tagGroup.getFeatured().equals("1")) {
                    HorizontalScrollView horizontalScrollView = new HorizontalScrollView(activity);
                    LinearLayout container = new LinearLayout(activity);
                    container.setOrientation(LinearLayout.HORIZONTAL);

                    for (final com.selnebex.SMSAddict.entities.Tag tag : tagGroup.getTags()) {
                        // Inflated with a null parent, so the layout params from the item's root
                        // tag are not applied when the item is added to the container.
                        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_horizontal, null, false);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CardView cardView = (CardView) itemView.findViewById(R.id.cardView);
                            cardView.setUseCompatPadding(true);
                        }

                        if (tag.getPreviewImage().length() > 0)
                            url = "http://images.example/" + tag.getPreviewImage();

                        ImageView background = (ImageView) itemView.findViewById(R.id.background);
                        Glide.with(activity)
                                .load(url)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.color.transparent)
                                .into(background);

                        TextView title = (TextView) itemView.findViewById(R.id.text);
                        Typeface typeface = GlobalVariables.getSignikaTypeface(activity);
                        title.setTypeface(typeface);
                        title.setText(tag.getName());

                        itemView.setOnClickListener(view -> {
                            Intent intent = new Intent(activity, ImagesActivity.class);
                            // The tag is found again through indexOf, which matches by equals and
                            // returns the first match in the group.
                            intent.putExtra("tagname", tagGroup.getTags().get(tagGroup.getTags().indexOf(tag)).getName());
                            intent.putExtra("tagid", tagGroup.getTags().get(tagGroup.getTags().indexOf(tag)).getTagid());
                            intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                            activity.startActivity(intent);
                        });

                        container.addView(itemView);
                    }

                    horizontalScrollView.addView(container);
                    headerItem.llHeader.addView(horizontalScrollView);
                } else if (tagGroup.getHot().equals("1")) {
                    // Hot groups use a section layout with a title and an inner container. Its
                    // title button opens the whole parent group.
                    View sectionView = LayoutInflater.from(activity).inflate(R.layout.lp_secondary_section, null, false);
                    LinearLayout container = (LinearLayout) sectionView.findViewById(R.id.container);
                    TextView title = (TextView) sectionView.findViewById(R.id.title);
                    Typeface typeface = GlobalVariables.getSignikaTypeface(activity);
                    title.setTypeface(typeface);
                    title.setText(tagGroup.getParent());

                    // The title button passes the parent name and parentID rather than a single
                    // tag id.
                    sectionView.findViewById(R.id.titleButton).setOnClickListener(
                            view -> {
                                Intent intent = new Intent(activity, ImagesActivity.class);

                                intent.putExtra("tagname", tagGroup.getParent());
                                intent.putExtra("parentID",tagGroup.getParentID());
                                intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                                activity.startActivity(intent);
                            });

                    // Same url fallback as in the featured branch: a tag without its own preview
                    // keeps the url set before it.
                    for (final com.selnebex.SMSAddict.entities.Tag tag : tagGroup.getTags()) {
                        View itemView = LayoutInflater.from(activity).inflate(R.layout.secondary_lp_item, null, false);
                        ImageView background = (ImageView) itemView.findViewById(R.id.background);
                        if (tag.getPreviewImage().length() > 0)
                            url = "http://images.example/" + tag.getPreviewImage();

                        Glide.with(activity)
                                .load(url)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.color.transparent)
                                .into(background);

                        TextView textView = (TextView) itemView.findViewById(R.id.text);
                        textView.setTypeface(GlobalVariables.getSignikaTypeface(activity));
                        textView.setText(tag.getName());

                        itemView.setOnClickListener(view -> {
                            Intent intent = new Intent(activity, ImagesActivity.class);

                            intent.putExtra("tagname", tagGroup.getTags().get(tagGroup.getTags().indexOf(tag)).getName());
                            intent.putExtra("tagid", tagGroup.getTags().get(tagGroup.getTags().indexOf(tag)).getTagid());
                            intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                            activity.startActivity(intent);
                        });

                        container.addView(itemView);
                    }

                    headerItem.llHeader.addView(sectionView);
                }
            }

        } else if (viewHolder.getItemViewType() == VIEW_TYPE_AD_GRID) {
            // Ad slots bind the same way in both layouts. The grid branch uses AdGridViewHolder,
            // and the list branch below uses AdListViewHolder.
            AdGridViewHolder adHolder = (AdGridViewHolder) viewHolder;

            // Until setNativeAdList supplies a list, the slot hides its content and spins. Once a
            // list is set, the slot shows an ad on its next bind.
            if (nativeAdList != null) {
                // load ad in current position
                Integer index = adsPositionMap.get(position);
                NativeAd ad;
                // The first bind of a position draws a random index and stores it, and later binds
                // reuse that index. nextInt needs a non-empty list. For example, with 3 ads,
                // position 7 might draw 2 and then always show ad 2.
                if (index == null) {
                    Random r = new Random();
                    int i = r.nextInt(nativeAdList.size());
                    ad = nativeAdList.get(i);
                    fillAdView(ad, adHolder);
                    adsPositionMap.put(position, i);
                } else {
                    ad = nativeAdList.get(index);
                    fillAdView(ad, adHolder);
                }

                adHolder.llAd.setVisibility(View.VISIBLE);
                adHolder.progressBar.setVisibility(View.GONE);
            } else {
                adHolder.llAd.setVisibility(View.GONE);
                // The spinner shows only the arc with no text, and bringToFront keeps it above the
                // hidden ad content.
                adHolder.progressBar.setTextColor(ContextCompat.getColor(activity, R.color.transparentColor));
                adHolder.progressBar.setShowUnit(false);
                adHolder.progressBar.bringToFront();
                adHolder.progressBar.spin();
                adHolder.progressBar.setVisibility(View.VISIBLE);
            }
        } else if (viewHolder.getItemViewType() == VIEW_TYPE_AD_LIST) {
            // Same selection as the grid ad branch. adsPositionMap is shared by both ad types and
            // keyed only by position.
            AdListViewHolder adHolder = (AdListViewHolder) viewHolder;

            if (nativeAdList != null) {
                // load ad in current position
                Integer index = adsPositionMap.get(position);
                NativeAd ad;
                if (index == null) {
                    Random r = new Random();
                    int i = r.nextInt(nativeAdList.size());
                    ad = nativeAdList.get(i);
                    fillAdView(ad, adHolder);
                    adsPositionMap.put(position, i);
                } else {
                    ad = nativeAdList.get(index);
                    fillAdView(ad, adHolder);
                }

                adHolder.llAd.setVisibility(View.VISIBLE);
                adHolder.progressBar.setVisibility(View.GONE);
            } else {
                adHolder.llAd.setVisibility(View.GONE);
                adHolder.progressBar.setTextColor(ContextCompat.getColor(activity, R.color.transparentColor));
                adHolder.progressBar.setShowUnit(false);
                adHolder.progressBar.bringToFront();
                adHolder.progressBar.spin();
                adHolder.progressBar.setVisibility(View.VISIBLE);
            }
        } else if (viewHolder.getItemViewType() == VIEW_TYPE_ALL_TAGS) {
            AllTagsViewHolder allTagsViewHolder = (AllTagsViewHolder) viewHolder;
            // Each button opens ImagesActivity with a position extra from 0 to 3 in button order:
            // trending, recent, liked, random.
            allTagsViewHolder.btnTrending.setOnClickListener(view -> {
                Intent intent = new Intent(activity, ImagesActivity.class);
                intent.putExtra("position", 0);
                activity.startActivity(intent);
            });

            allTagsViewHolder.btnRecent.setOnClickListener(view -> {
                Intent intent = new Intent(activity, ImagesActivity.class);
                intent.putExtra("position", 1);
                activity.startActivity(intent);
            });

            allTagsViewHolder.btnLiked.setOnClickListener(view -> {
                Intent intent = new Intent(activity, ImagesActivity.class);
                intent.putExtra("position", 2);
                activity.startActivity(intent);
            });

            allTagsViewHolder.btnRandom.setOnClickListener(view -> {
                Intent intent = new Intent(activity, ImagesActivity.class);
                intent.putExtra("position", 3);
                activity.startActivity(intent);
            });
        } else {
            // The loading row hides its spinner once end is set, and otherwise shows it spinning
            // indeterminately.
            if (end) {
                ProgressViewHolder holder = (ProgressViewHolder) viewHolder;
                holder.progressBar.setVisibility(View.GONE);
            } else {
                ProgressViewHolder holder = (ProgressViewHolder) viewHolder;
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setIndeterminate(true);
            }
        }
    }

    /**
     * Positions 0 and 1 are fixed. Later, a null Image marks an ad slot, except at the last
     * position, where it marks the loading row. For example, imageList [A, null, B, null] gives 6
     * items: 2 is A, 3 is an ad, 4 is B, 5 is progress. A non-null last entry is a normal image,
     * so no loading row appears.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_ALL_TAGS;
        } else if (position == 1) {
            return VIEW_TYPE_HEADER;
        } else if (imageList.get(position - 2) == null && position != getItemCount() - 1) {
            return isGrid ? VIEW_TYPE_AD_GRID : VIEW_TYPE_AD_LIST;
        } else if (imageList.get(position - 2) == null) {
            return VIEW_TYPE_PROGRESS;
        } else {
            return isGrid ? VIEW_TYPE_GRID : VIEW_TYPE_LIST;
        }
    }

    /**
     * Two extra rows are added for the buttons and the header, even when imageList is empty.
     */
    @Override
    public int getItemCount() {
        return imageList.size() + 2;
    }

    /**
     * getItemViewType reads the flag on every call, so rows switch between grid and list as they
     * are bound again.
     */
    public void setIsGrid(boolean isGrid) {
        this.isGrid = isGrid;
    }

    /**
     * Replaces the list reference. The header draws from it on its next bind.
     */
    public void setTagList(List<TagsGroup> tagList) {
        this.tagList = tagList;
    }

    /**
     * Posts a like for image through the Volley queue from API. On success it flips viewAnimator
     * and, 400 ms later, raises the local like count by one and redraws tvLike. A refusal from the
     * server shows the server's alert title and message, and a network error logs and shows a
     * toast.
     */
    private void sendLike(final Image image, final TextView tvLike, final ViewAnimator viewAnimator) {
        Map<String, String> params = new HashMap<>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(activity);
        // The basic params are copied first, so the two like-specific keys put below override any
        // entries with the same name.
        for (NameValuePair pair : basicParams) {
            params.put(pair.getName(), pair.getValue());
        }
        params.put("imgFeedback", "1");
        params.put("imgID", String.valueOf(image.getImgId()));

        SendLikeImageRequest<DefaultResponse[]> request = new SendLikeImageRequest<>(params, DefaultResponse[].class,
                new com.android.volley.Response.Listener<DefaultResponse[]>() {
                    @Override
                    public void onResponse(DefaultResponse[] response) {
                        // Only the first response element is read, and a null or empty array does
                        // nothing.
                        if (response != null && response.length > 0) {
                            final DefaultResponse result = response[0];

                            if (result != null) {
                                if (result.getSuccess() == 1) {
                                    AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
                                    // The delay lets the flip animation run before the count text
                                    // changes. The Handler posts to the looper of the thread that
                                    // created it.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The Image itself is updated, so later binds of this
                                            // row also show the raised count.
                                            image.setLikes(image.getLikes() + 1);
                                            tvLike.setText(Utils.formatToLetterSuffix(image.getLikes()));
                                        }
                                    }, 400);
                                } else {
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                    alertDialog.setTitle(result.getAlertTitle());
                                    alertDialog.setMessage(result.getAlertMessage());
                                    // The OK listener is empty, so pressing it only dismisses the
                                    // dialog.
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
        // The request runs asynchronously, and sendLike returns right after queuing it.
        API.getInstance(activity).addToRequestQueue(request);
    }

    public boolean isEnd() {
        return end;
    }

    /**
     * Only the loading row reads this flag, on its next bind.
     */
    public void setEnd(boolean end) {
        this.end = end;
    }

    /**
     * The list is stored as given. Ad slots draw from it on bind, and the indices saved in
     * adsPositionMap refer into it.
     */
    public void setNativeAdList(ArrayList<NativeAd> nativeAdList) {
        this.nativeAdList = nativeAdList;
    }

    /**
     * Binds one NativeAd into a grid ad holder. Each text view is filled and then handed to
     * nativeAdView. registerView runs last, after all child views have been set.
     */
    private void fillAdView(NativeAd nativeAd, AdGridViewHolder holder) {
        NativeAdView nativeAdView = holder.nativeAdView;
        holder.tvTitle.setText(nativeAd.getTitle());
        nativeAdView.setTitleView(holder.tvTitle);
        holder.tvDescription.setText(nativeAd.getDescription());
        nativeAdView.setDescriptionView(holder.tvDescription);

        float starRating = nativeAd.getRating();
        // A rating of zero hides the bar as INVISIBLE, which keeps its space in the layout. Other
        // ratings show with a step of 0.1, so fractional values draw.
        if (starRating == 0) {
            holder.rbRating.setVisibility(View.INVISIBLE);
        } else {
            holder.rbRating.setVisibility(View.VISIBLE);
            holder.rbRating.setRating(nativeAd.getRating());
            holder.rbRating.setStepSize(0.1f);
        }
        nativeAdView.setRatingView(holder.rbRating);
        holder.tvAction.setText(nativeAd.getCallToAction());
        nativeAdView.setCallToActionView(holder.tvAction);
        // If the provider view still has a parent, it is removed from it first, because addView
        // throws when a view already belongs to another parent.
        View providerView = nativeAd.getProviderView(holder.itemView.getContext());
        if (providerView != null) {
            // remove parent before adding child
            if (providerView.getParent() != null && providerView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) providerView.getParent();
                parent.removeView(providerView);
            }
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.flAdProvider.addView(providerView, layoutParams);
        }
        // The provider view is passed to nativeAdView even when it is null.
        nativeAdView.setProviderView(providerView);
        nativeAdView.setNativeIconView(holder.nivIcon);
        nativeAdView.setNativeMediaView(holder.nmvMedia);
        nativeAdView.registerView(nativeAd);
    }

    /**
     * Same steps as the grid overload, applied to the views of a list ad holder.
     */
    private void fillAdView(NativeAd nativeAd, AdListViewHolder holder) {
        NativeAdView nativeAdView = holder.nativeAdView;
        holder.tvTitle.setText(nativeAd.getTitle());
        nativeAdView.setTitleView(holder.tvTitle);
        holder.tvDescription.setText(nativeAd.getDescription());
        nativeAdView.setDescriptionView(holder.tvDescription);

        float starRating = nativeAd.getRating();
        // Zero hides the stars while keeping their space; any other rating is shown in steps of
        // 0.1.
        if (starRating == 0) {
            holder.rbRating.setVisibility(View.INVISIBLE);
        } else {
            holder.rbRating.setVisibility(View.VISIBLE);
            holder.rbRating.setRating(nativeAd.getRating());
            holder.rbRating.setStepSize(0.1f);
        }
        nativeAdView.setRatingView(holder.rbRating);
        holder.tvAction.setText(nativeAd.getCallToAction());
        nativeAdView.setCallToActionView(holder.tvAction);
        // A provider view that is still attached elsewhere is detached before being added to
        // flAdProvider, as in the grid overload.
        View providerView = nativeAd.getProviderView(holder.itemView.getContext());
        if (providerView != null) {
            // remove parent before adding child
            if (providerView.getParent() != null && providerView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) providerView.getParent();
                parent.removeView(providerView);
            }
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.flAdProvider.addView(providerView, layoutParams);
        }
        nativeAdView.setProviderView(providerView);
        nativeAdView.setNativeIconView(holder.nivIcon);
        nativeAdView.setNativeMediaView(holder.nmvMedia);
        // Registration comes after every child view has been assigned to nativeAdView.
        nativeAdView.registerView(nativeAd);
    }
}
