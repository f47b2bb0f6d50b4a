/*
 * Feeds a RecyclerView from a list of TextJson entries in which null entries stand for ad slots or
 * a loading row, and can turn the final row into a footer. getItemViewType picks each row's kind
 * from the entry at that position plus the isGrid and showFooter flags. onCreateViewHolder then
 * inflates the matching layout, and onBindViewHolder fills it in. List rows also send like, share
 * and approve/decline requests through the shared Volley queue from API and update their counters
 * when the reply comes back. Ad rows draw from a native ad list given later, and footer text is
 * built from the row count minus adsCounter.
 */
package com.selnebex.SMSAddict.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeIconView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.Utils;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.activities.TextsActivity;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.fragment.QueueFragment;
import com.selnebex.SMSAddict.fragment.TextsFragment;
import com.selnebex.SMSAddict.interfaces.TextOnClick;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.SendApproveRequest;
import com.selnebex.SMSAddict.network.requests.SendLikeSMSRequest;
import com.selnebex.SMSAddict.view.RippleLayout;
import com.selnebex.SMSAddict.view.linkabletextView.Link;
import com.selnebex.SMSAddict.view.linkabletextView.LinkableTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

/**
 * The holder type is the generic RecyclerView.ViewHolder because one adapter serves six row kinds;
 * each branch of onBindViewHolder casts the holder to the concrete class that onCreateViewHolder
 * built for the same view type.
 */
public class TextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder; any value outside the first five falls through to the footer branch in
     * both methods.
     */
    protected static final int VIEW_TYPE_GRID = 0;
    protected static final int VIEW_TYPE_LIST = 1;
    protected static final int VIEW_TYPE_PROGRESS = 2;
    protected static final int VIEW_TYPE_FOOTER = 3;
    protected static final int VIEW_TYPE_AD_GRID = 4;
    protected static final int VIEW_TYPE_AD_LIST = 5;

    /**
     * Chooses between grid and list layouts for both text rows and ad rows, and is read each time
     * getItemViewType runs.
     */
    protected boolean isGrid = true;
    /**
     * When true, the last position is always reported as VIEW_TYPE_FOOTER, whatever entry it
     * holds.
     */
    protected boolean showFooter = false;
    /**
     * Holds the rows in display order. A null entry in any position but the last is an ad slot,
     * and a null in the last position is a loading row unless showFooter turns that row into the
     * footer.
     */
    protected List<TextJson> mDataset;
    protected Activity activity;

    /**
     * Stays null until setNativeAdList is called; ad rows bound while it is null show a spinner in
     * place of an ad.
     */
    private List<NativeAd> nativeAdList;
    private Fragment fragment;
    /**
     * Number of ad rows in mDataset, subtracted together with the footer row when the footer
     * reports how many texts are shown.
     */
    private int adsCounter;

    /**
     * Maps an adapter position to the index of the native ad picked for it, so rebinding the same
     * position shows the same ad instead of a new random one.
     */
    private Map<Integer, Integer> adsPositionMap = new HashMap<>();
    private boolean showTag = false;
    private boolean isQueue = false;
    /**
     * Position of a row to highlight once with a fading background; -1 means no row is selected.
     */
    private int selectedPosition = -1;
    private SparseBooleanArray mTogglePositions = new SparseBooleanArray();

    /**
     * showTag controls whether the category label is shown, and isQueue switches list rows into
     * approve/decline mode. fragment is only checked for QueueFragment or TextsFragment to read
     * their sort order.
     */
    public TextAdapter(List<TextJson> mDataset, boolean showTag, boolean isQueue, Activity activity, Fragment fragment) {
        this.mDataset = mDataset;
        this.showTag = showTag;
        this.isQueue = isQueue;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Only the reference is stored. Ad rows pick up the list the next time they are bound, and any
     * that were already bound keep their spinner until then.
     */
    public void setNativeAdList(List<NativeAd> nativeAdList) {
        this.nativeAdList = nativeAdList;
    }

    /**
     * Builds a holder for the given view type and finds all its child views once, so binding never
     * has to look them up. Click listeners that only need the row's root view are attached here
     * rather than in onBindViewHolder, because they do not depend on the bound data.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        Typeface chalkboard = Typeface.createFromAsset(activity.getAssets(), "fonts/chalkboard.ttf");
        // Three typefaces are loaded from assets on every call and shared by the text-row and
        // ad-row branches below; the footer and progress branches do not use them.
        Typeface latoBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Bold.ttf");
        Typeface signika = Typeface.createFromAsset(activity.getAssets(), "fonts/Signika-Regular.ttf");
        // Grid text row: a compact card whose whole surface is one ripple target.
        if (viewType == VIEW_TYPE_GRID) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_text_main, parent, false);
            GridViewItem vh = new GridViewItem(v);
            vh.tvText = (TextView) v.findViewById(R.id.tvTextMain);
            vh.tvText.setTypeface(chalkboard, Typeface.BOLD);

            vh.tvCategory = (TextView) v.findViewById(R.id.tvCategory);
            vh.tvCategory.setTypeface(signika);
            vh.tvUploaderName = (TextView) v.findViewById(R.id.tvUploaderName);
            vh.tvUploaderName.setTypeface(latoBold);

            vh.tvLikes = (TextView) v.findViewById(R.id.tvLikes);
            vh.tvLikes.setTypeface(signika);

            vh.cardView = (CardView) v.findViewById(R.id.cardView);
            vh.rippleLayout = (MaterialRippleLayout) v.findViewById(R.id.ripple);

            vh.tvDate = (TextView) v.findViewById(R.id.tvDate);
            vh.tvDate.setTypeface(signika);

            vh.ivUserPic = (CircleImageView) v.findViewById(R.id.ivUserPic);

            vh.ivLikes = (ImageView) v.findViewById(R.id.ivLikes);
            vh.ivComments = (ImageView) v.findViewById(R.id.ivComments);

            vh.tvComments = (TextView) v.findViewById(R.id.tvComments);
            vh.tvComments.setTypeface(signika);

            vh.ivOS = (ImageView) v.findViewById(R.id.ivOS);

            // Forwards the tap to the hosting activity only if it implements TextOnClick, passing
            // the inflated root view v rather than the ripple v1; in any other activity the tap
            // does nothing.
            vh.rippleLayout.setOnClickListener(v1 -> {
                if (activity instanceof TextOnClick) {
                    ((TextOnClick) activity).onClickItem(v);
                }
            });

            // This spinner covers the avatar while Glide loads it; onBindViewHolder hides it once
            // the image is ready.
            vh.progressView = (CircleProgressView) v.findViewById(R.id.progressBar);

            return vh;
        } else if (viewType == VIEW_TYPE_LIST) {
            // List text row: adds likes on a flip view, a share button, a comment button and queue
            // approval counters to the grid row's fields.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_text_main_list, parent, false);
            ListViewItem vh = new ListViewItem(v);

            vh.tvTextMain = (TextView) v.findViewById(R.id.tvTextMain);
            vh.tvTextMain.setTypeface(chalkboard, Typeface.BOLD);

            vh.tvCategory = (TextView) v.findViewById(R.id.tvCategory);
            vh.tvCategory.setTypeface(signika);

            vh.tvId = (TextView) v.findViewById(R.id.tvId);
            vh.tvId.setTypeface(signika);

            vh.tvUploaderName = (TextView) v.findViewById(R.id.tvUploaderName);
            vh.tvUploaderName.setTypeface(latoBold);
            vh.tvLikes = (TextView) v.findViewById(R.id.tvLikes);
            vh.tvLikes.setTypeface(signika, Typeface.BOLD);

            vh.tvLikesBack = (TextView) v.findViewById(R.id.tvLikesBack);
            vh.tvLikesBack.setTypeface(signika, Typeface.BOLD);
            vh.tvApprovals = (TextView) v.findViewById(R.id.tvApprovals);
            vh.tvApprovals.setTypeface(signika, Typeface.BOLD);
            vh.tvDisapprovals = (TextView) v.findViewById(R.id.tvDisapprovals);
            vh.tvDisapprovals.setTypeface(signika, Typeface.BOLD);

            vh.pbApprove = (CircleProgressView) v.findViewById(R.id.pbApprove);
            vh.llApprovesValues = (LinearLayout) v.findViewById(R.id.llApprovalsValues);

            vh.cardView = (CardView) v.findViewById(R.id.cardView);

            vh.tvDate = (TextView) v.findViewById(R.id.tvDate);
            vh.tvDate.setTypeface(signika);

            vh.ivLikes = (ImageView) v.findViewById(R.id.ivLikes);
            vh.ivLikesBack = (ImageView) v.findViewById(R.id.ivLikesBack);
            vh.ivComments = (ImageView) v.findViewById(R.id.ivComments);

            vh.tvComments = (TextView) v.findViewById(R.id.tvComments);
            vh.tvComments.setTypeface(signika, Typeface.BOLD);

            vh.ivOS = (ImageView) v.findViewById(R.id.ivOS);

            vh.ivShare = (ImageView) v.findViewById(R.id.ivShare);
            vh.ivForced = (ImageView) v.findViewById(R.id.ivForced);


            vh.tvShare = (TextView) v.findViewById(R.id.tvShare);
            vh.tvShare.setTypeface(signika, Typeface.BOLD);


            vh.llShare = (LinearLayout) v.findViewById(R.id.llShare);
            vh.llLike = (LinearLayout) v.findViewById(R.id.llLike);
            vh.llComments = (LinearLayout) v.findViewById(R.id.llComments);

            // The comments area calls the two-argument onClickItem with true, while a tap on the
            // card itself uses the one-argument form; both pass the row root v.
            vh.llComments.setOnClickListener(view -> {
                if (activity instanceof TextOnClick) {
                    ((TextOnClick) activity).onClickItem(v, true);
                }
            });
            vh.llApprovals = (LinearLayout) v.findViewById(R.id.llApprovals);

            // The card listener handles taps anywhere on the card that no child click listener
            // takes, such as the comments, like or share areas.
            vh.cardView.setOnClickListener(view -> {
                if (activity instanceof TextOnClick) {
                    ((TextOnClick) activity).onClickItem(v);
                }
            });
            vh.ivUserPic = (CircleImageView) v.findViewById(R.id.ivUserPic);
            vh.progressView = (CircleProgressView) v.findViewById(R.id.progressBar);
            vh.viewFlipper = (ViewAnimator) v.findViewById(R.id.viewFlipper);
            return vh;
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            // Loading row; its indeterminate mode is set in onBindViewHolder.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progress_item, parent, false);
            return new ProgressViewHolder(v);
        } else if (viewType == VIEW_TYPE_AD_GRID) {
            // The grid and list ad branches differ only in the inflated layout and the holder
            // class; both load the same views and fonts.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads_grid, parent, false);
            AdGridViewHolder vh = new AdGridViewHolder(v);
            vh.nativeAdView = (NativeAdView) v.findViewById(R.id.nativeAdView);
            vh.llAd = (LinearLayout) v.findViewById(R.id.llAd);
            vh.flAdProvider = (FrameLayout) v.findViewById(R.id.flAdProvider);
            vh.tvAd = (TextView) v.findViewById(R.id.tvAd);
            vh.tvAd.setTypeface(GlobalVariables.getLatoTypeface(activity));

            vh.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            vh.tvTitle.setTypeface(chalkboard, Typeface.BOLD);

            vh.tvDescription = (TextView) v.findViewById(R.id.tvDescription);
            vh.tvDescription.setTypeface(chalkboard, Typeface.BOLD);

            vh.tvAction = (TextView) v.findViewById(R.id.tvAction);
            vh.tvAction.setTypeface(GlobalVariables.getLatoBoldTypeface(activity));

            vh.nivIcon = (NativeIconView) v.findViewById(R.id.nivIcon);
            vh.rbRating = (RatingBar) v.findViewById(R.id.rbRating);

            vh.progressBar = (CircleProgressView) v.findViewById(R.id.progressBar);

            return vh;
        } else if (viewType == VIEW_TYPE_AD_LIST) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads_list, parent, false);
            AdListViewHolder vh = new AdListViewHolder(v);
            vh.nativeAdView = (NativeAdView) v.findViewById(R.id.nativeAdView);
            vh.llAd = (LinearLayout) v.findViewById(R.id.llAd);
            vh.flAdProvider = (FrameLayout) v.findViewById(R.id.flAdProvider);
            vh.tvAd = (TextView) v.findViewById(R.id.tvAd);
            vh.tvAd.setTypeface(GlobalVariables.getLatoTypeface(activity));

            vh.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            vh.tvTitle.setTypeface(chalkboard, Typeface.BOLD);

            vh.tvDescription = (TextView) v.findViewById(R.id.tvDescription);
            vh.tvDescription.setTypeface(chalkboard, Typeface.BOLD);

            vh.tvAction = (TextView) v.findViewById(R.id.tvAction);
            vh.tvAction.setTypeface(GlobalVariables.getLatoBoldTypeface(activity));

            vh.nivIcon = (NativeIconView) v.findViewById(R.id.nivIcon);
            vh.rbRating = (RatingBar) v.findViewById(R.id.rbRating);

            vh.progressBar = (CircleProgressView) v.findViewById(R.id.progressBar);

            return vh;
        } else {
            // Footer row; its text is built in onBindViewHolder from the current sort order and
            // row count.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_images_view, parent, false);
            FooterViewHolder vh = new FooterViewHolder(v);
            vh.bottomLayout = (RippleLayout) v.findViewById(R.id.bottom_layout);
            vh.bottomTextView = (LinkableTextView) v.findViewById(R.id.bottom_text);
            return vh;
        }
    }

    /**
     * Reads the entry first even for ad, progress and footer rows, where it is null. Those
     * branches never touch it, so it is only dereferenced in the two text branches, which
     * getItemViewType only returns for non-null entries.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final TextJson text = mDataset.get(position);
        if (holder.getItemViewType() == VIEW_TYPE_GRID) {
            final GridViewItem vh = (GridViewItem) holder;

            // The grid card shows the text on one line of flow: each CRLF, lone CR or lone LF
            // becomes a single space, so "a\r\nb" becomes "a b" rather than "a  b", because the
            // CRLF alternative is tried first.
            String tempText = text.getText().replaceAll("\\r\\n|\\r|\\n", " ");
            vh.tvText.setText(tempText);
            if (showTag) {
                vh.tvCategory.setText(text.getTagName());
                vh.tvCategory.setVisibility(View.VISIBLE);
            }
            vh.tvUploaderName.setText(text.getUserName());

            String userColor = text.getUserColor();
            // A missing color, the literal "#null" or an empty string falls back to a fixed color.
            // Color.parseColor throws IllegalArgumentException on any other string it cannot
            // parse.
            if (userColor == null || userColor.equals("#null") || userColor.equals("")) {
                userColor = "#F62DAE";
            }
            vh.tvUploaderName.setTextColor(Color.parseColor(userColor));

            vh.tvLikes.setText(Utils.formatToLetterSuffix(text.getLikes()));
            vh.tvDate.setText(text.getDate());

            vh.tvComments.setText(Utils.formatToLetterSuffix(text.getComments()));

            vh.ivLikes.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
            vh.ivComments.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_comment).colorRes(R.color.accent));

            // An OS value of exactly 2 shows the Android icon; every other value, including 0,
            // shows the Apple icon.
            if (text.getOS() == 2) {
                vh.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_android).colorRes(R.color.secondary_text));
            } else {
                vh.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_apple).colorRes(R.color.secondary_text));
            }
            // Making the spinner's text transparent and dropping the unit hides the number, so
            // only the spinning ring shows while the avatar loads.
            vh.progressView.setTextColor(ContextCompat.getColor(activity, R.color.transparentColor));
            vh.progressView.setShowUnit(false);

            vh.progressView.setVisibility(View.VISIBLE);
            vh.progressView.bringToFront();
            vh.progressView.spin();

            // Both callbacks return false so Glide still sets the drawable itself. On failure the
            // spinner is left running and the avatar view is not made visible.
            RequestListener requestListener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    vh.progressView.setVisibility(View.GONE);
                    vh.ivUserPic.setVisibility(View.VISIBLE);
                    return false;
                }
            };

            // Caches both the source and the transformed image on disk, and uses a transparent
            // placeholder so the recycled row does not flash the previous user's picture.
            Glide.with(activity)
                    .load(text.getUserPicPath())
                    .listener(requestListener)
                    .placeholder(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(vh.ivUserPic);
        } else if (holder.getItemViewType() == VIEW_TYPE_LIST) {
            final ListViewItem vh = (ListViewItem) holder;
            // A highlighted row fades from the light primary color to white over 2000 ms. Every
            // other list row is reset to white, which clears any color left by a recycled holder.
            if (selectedPosition == position) {
                final int colorFrom = ContextCompat.getColor(activity, R.color.primary_light);
                final int colorTo = ContextCompat.getColor(activity, R.color.white);
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(2000);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        vh.cardView.setCardBackgroundColor((int) animator.getAnimatedValue());
                        // Runs on every animation frame, so selectedPosition returns to -1 at the
                        // first frame; a later rebind of this position paints plain white instead
                        // of starting the fade again.
                        selectedPosition = -1;
                    }
                });
                colorAnimation.start();
            } else {
                vh.cardView.setCardBackgroundColor(Color.WHITE);
            }
            // Unlike the grid branch, the list branch keeps line breaks in the text.
            vh.tvTextMain.setText(text.getText());
            if (showTag) {
                vh.tvCategory.setText(text.getTagName());
                vh.tvCategory.setVisibility(View.VISIBLE);
            }
            // In queue mode the row shows the id and approval counts in place of the like flip
            // view, and hides the uploader's identity behind a placeholder name and a fixed icon.
            if (isQueue) {
                vh.tvId.setText(String.valueOf(text.getId()));
                vh.tvId.setVisibility(View.VISIBLE);
                vh.tvApprovals.setText(String.valueOf(text.getApprovals()));
                vh.tvDisapprovals.setText(String.valueOf(text.getDisapprovals()));
                vh.viewFlipper.setVisibility(View.GONE);
                vh.llApprovals.setVisibility(View.VISIBLE);

                // Opens a title-less dialog on a transparent window background, so only the dialog
                // layout's own shape is drawn. Each option sends its decision code through
                // sendDecision and then dismisses the dialog.
                vh.llApprovals.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        final View dialogView = inflater.inflate(R.layout.dialog_approvals, null);
                        dialog.setContentView(dialogView);
                        // getWindow is non-null here because the Dialog has already been built
                        // with a content view.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        ImageView ivApprove = (ImageView) dialogView.findViewById(R.id.ivApprove);
                        ivApprove.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_check_square)
                                .color(Color.GREEN));
                        ImageView ivDecline = (ImageView) dialogView.findViewById(R.id.ivDecline);
                        ivDecline.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_times)
                                .color(Color.RED));

                        TextView tvApprove = (TextView) dialogView.findViewById(R.id.tvApprove);
                        tvApprove.setTypeface(GlobalVariables.getSignikaTypeface(activity), Typeface.BOLD);

                        TextView tvDecline = (TextView) dialogView.findViewById(R.id.tvDecline);
                        tvDecline.setTypeface(GlobalVariables.getSignikaTypeface(activity), Typeface.BOLD);

                        TextView tvTextId = (TextView) dialogView.findViewById(R.id.tvTextId);
                        tvTextId.setTypeface(GlobalVariables.getSignikaTypeface(activity), Typeface.BOLD);
                        tvTextId.setText(String.valueOf(text.getId()));
                        tvTextId.setVisibility(View.VISIBLE);

                        // 11 approves the text, 12 declines it
                        LinearLayout llApprove = (LinearLayout) dialogView.findViewById(R.id.llApproval);
                        llApprove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendDecision(text, vh, 11);
                                dialog.dismiss();
                            }
                        });

                        LinearLayout llDecline = (LinearLayout) dialogView.findViewById(R.id.llDecline);
                        llDecline.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendDecision(text, vh, 12);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
                // When a QueueFragment reports sort order 2, the approval area is colored by the
                // stored qFeedback (11 green, anything else red) and disabled, so the approval
                // dialog cannot be opened from this row.
                if (fragment != null && fragment instanceof QueueFragment && ((QueueFragment) fragment).getSortBy() == 2) {
                    if (text.getqFeedback() == 11) {
                        vh.llApprovals.setBackgroundColor(Color.GREEN);
                    } else {
                        vh.llApprovals.setBackgroundColor(Color.RED);
                    }
                    vh.llApprovals.setEnabled(false);
                }
                // Queue rows skip the Glide load, so the spinner is hidden and the avatar shown at
                // once with the fixed drawable.
                vh.tvUploaderName.setText("___");
                vh.progressView.setVisibility(View.GONE);
                vh.ivUserPic.setVisibility(View.VISIBLE);
                vh.ivUserPic.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_smile));
            } else {
                // Normal mode restores the like flip view and hides the approval area, undoing the
                // queue settings a recycled holder may carry.
                vh.viewFlipper.setVisibility(View.VISIBLE);
                vh.llApprovals.setVisibility(View.GONE);
                vh.tvUploaderName.setText(text.getUserName());
                String userColor = text.getUserColor();
                if (userColor == null || userColor.equals("#null") || userColor.equals("")) {
                    userColor = "#F62DAE";
                }
                vh.tvUploaderName.setTextColor(Color.parseColor(userColor));
                // Tapping the name or the avatar opens ProfileActivity with the uploader's number
                // as a String extra under the key "userNo".
                vh.tvUploaderName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("userNo", String.valueOf(text.getUserNo()));
                        activity.startActivity(intent);
                    }
                });

                vh.progressView.setTextColor(ContextCompat.getColor(activity, R.color.transparentColor));
                vh.progressView.setShowUnit(false);
                vh.progressView.setVisibility(View.VISIBLE);
                vh.progressView.bringToFront();
                vh.progressView.spin();

                RequestListener requestListener = new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        vh.progressView.setVisibility(View.GONE);
                        vh.ivUserPic.setVisibility(View.VISIBLE);
                        return false;
                    }
                };

                Glide.with(activity)
                        .load(text.getUserPicPath())
                        .listener(requestListener)
                        .placeholder(R.color.transparent)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .into(vh.ivUserPic);
                vh.ivUserPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("userNo", String.valueOf(text.getUserNo()));
                        activity.startActivity(intent);
                    }
                });
            }

            // Share and like listeners are attached in both queue and normal mode, and each
            // captures this row's entry and holder.
            vh.llShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSharingOptions(text);
                }
            });
            vh.llLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A like on the user's own upload is refused locally with a toast, and no
                    // request is sent. The check is skipped when no user id is stored.
                    String userId = GlobalVariables.getUserId(activity);
                    if (!TextUtils.isEmpty(userId) && userId.equals(String.valueOf(text.getUserNo()))) {
                        Toast.makeText(activity, activity.getString(R.string.like_self_uploads), Toast.LENGTH_SHORT).show();
                    } else {
                        // Passes the row's own counter and flip view so the reply can update them
                        // without looking up the position again.
                        sendLike(text, vh.tvLikes, vh.viewFlipper);
                    }
                }
            });

            vh.tvLikes.setText(Utils.formatToLetterSuffix(text.getLikes()));
            vh.tvDate.setText(text.getDate());

            vh.tvComments.setText(Utils.formatToLetterSuffix(text.getComments()));

            vh.ivLikes.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
            vh.ivLikesBack.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
            vh.ivComments.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_comment).colorRes(R.color.accent));
            vh.ivShare.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_share).colorRes(R.color.accent));

            if (text.getOS() == 2) {
                vh.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_android).colorRes(R.color.secondary_text));
            } else {
                vh.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_apple).colorRes(R.color.secondary_text));
            }
            // The forced marker shows when the entry has a non-zero duplicate id or a non-empty
            // duplicate message, and is hidden otherwise so a recycled holder does not keep it.
            // This icon comes from the newer Iconify package, unlike the other icons.
            if (text.getDupliId() != 0 || !TextUtils.isEmpty(text.getDupliMsg())) {
                vh.ivForced.setImageDrawable(new com.joanzapata.iconify.IconDrawable(activity, com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_hand_paper_o).colorRes(R.color.secondary_text));
                vh.ivForced.setVisibility(View.VISIBLE);
            } else {
                vh.ivForced.setVisibility(View.GONE);
            }
        } else if (holder.getItemViewType() == VIEW_TYPE_PROGRESS) {
            ProgressViewHolder pvh = (ProgressViewHolder) holder;
            // The bar spins without a known value, because this row only marks that more rows are
            // being fetched.
            pvh.progressBar.setIndeterminate(true);
        } else if (holder.getItemViewType() == VIEW_TYPE_AD_GRID) {
            // An ad row shows a random ad from nativeAdList the first time its position is bound,
            // then the same ad on every later bind. The list must not be empty, because
            // Random.nextInt(0) throws IllegalArgumentException.
            AdGridViewHolder adViewHolder = (AdGridViewHolder) holder;
            if (nativeAdList != null) {
                // The key is the adapter position, so inserting or removing rows before this one
                // shifts which ad each position shows.
                Integer positionInList = adsPositionMap.get(position);
                if (positionInList == null) {
                    int i = new Random().nextInt(nativeAdList.size());
                    fillAdView(nativeAdList.get(i), adViewHolder);
                    adsPositionMap.put(position, i);
                } else {
                    fillAdView(nativeAdList.get(positionInList), adViewHolder);
                }
                adViewHolder.llAd.setVisibility(View.VISIBLE);
                adViewHolder.progressBar.setVisibility(View.GONE);
            } else {
                // With no ads yet, the ad content is hidden and a spinner with no visible number
                // takes its place.
                adViewHolder.llAd.setVisibility(View.GONE);
                adViewHolder.progressBar.setTextColor(ContextCompat.getColor(activity, R.color.transparentColor));
                adViewHolder.progressBar.setShowUnit(false);
                adViewHolder.progressBar.bringToFront();
                adViewHolder.progressBar.spin();
                adViewHolder.progressBar.setVisibility(View.VISIBLE);
            }
        } else if (holder.getItemViewType() == VIEW_TYPE_AD_LIST) {
            // Same selection and caching as the grid ad branch, using the list holder and its own
            // fillAdView overload.
            AdListViewHolder adViewHolder = (AdListViewHolder) holder;
            if (nativeAdList != null) {
                Integer positionInList = adsPositionMap.get(position);
                if (positionInList == null) {
                    int i = new Random().nextInt(nativeAdList.size());
                    fillAdView(nativeAdList.get(i), adViewHolder);
                    adsPositionMap.put(position, i);
                } else {
                    fillAdView(nativeAdList.get(positionInList), adViewHolder);
                }
                adViewHolder.llAd.setVisibility(View.VISIBLE);
                adViewHolder.progressBar.setVisibility(View.GONE);
            } else {
                adViewHolder.llAd.setVisibility(View.GONE);
                adViewHolder.progressBar.setTextColor(ContextCompat.getColor(activity, R.color.transparentColor));
                adViewHolder.progressBar.setShowUnit(false);
                adViewHolder.progressBar.bringToFront();
                adViewHolder.progressBar.spin();
                adViewHolder.progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // The footer text depends on the hosting fragment. A TextsFragment gets a message for
            // each sort order; any other fragment, or none, gets a generic count. The count leaves
            // out the footer row and the ad rows: 25 rows with 4 ads give "All 20 texts".
            FooterViewHolder fVh = (FooterViewHolder) holder;
            fVh.bottomLayout.setVisibility(View.VISIBLE);
            if (fragment != null && fragment instanceof TextsFragment) {
                TextsFragment textFrag = (TextsFragment) fragment;
                // Each case builds a Link from a regular expression that matches part of the
                // footer sentence, so the LinkableTextView shows that part in bold with the
                // primary text color and no underline.
                switch (textFrag.getSortBy()) {
                    case RANDOM:
                        Link link = new Link(Pattern.compile("Have no more texts"))
                                .setUnderlined(false)
                                .setTextColor(activity.getResources().getColor(R.color.primary_text))
                                .setTextStyle(Link.TextStyle.BOLD);
                        fVh.bottomTextView.setText("Have no more texts.")
                                .addLink(link)
                                .build();
                        break;
                    case RECENT:
                        Log.d("myLogs",getItemCount() + " " + adsCounter);
                        // The local link declared in the RANDOM case is reused here and in the
                        // later cases, because switch cases share one scope.
                        link = new Link(Pattern.compile("Have no more texts"))
                                .setUnderlined(false)
                                .setTextColor(activity.getResources().getColor(R.color.primary_text))
                                .setTextStyle(Link.TextStyle.BOLD);
                        fVh.bottomTextView.setText("All " + (getItemCount() - 1 - adsCounter)
                                + " texts for this tag displayed above, Have no more texts.")
                                .addLink(link)
                                .build();
                        break;
                    case POPULAR:
                        link = new Link(Pattern.compile("Please change sorting order to Recent"))
                                .setUnderlined(false)
                                .setTextColor(activity.getResources().getColor(R.color.primary_text))
                                .setTextStyle(Link.TextStyle.BOLD);
                        // With no texts left after removing the footer and ad rows, Popular gets a
                        // separate message without a count.
                        if (getItemCount() - 1 - adsCounter == 0) {
                            fVh.bottomTextView.setText("No texts in Popular sorting order. Please change sorting order to Recent to see more texts for this tag.")
                                    .addLink(link)
                                    .build();
                        } else {
                            fVh.bottomTextView.setText("All " + (getItemCount() - 1 - adsCounter) + " texts displayed sorted by Popular. Please change sorting order to Recent to see more texts for this tag.")
                                    .addLink(link)
                                    .build();
                        }
                        break;
                    case LIKED:
                        // The date filter value is 1-based and spinnerSections is 0-based, so a
                        // filter value of 1 reads spinnerSections[0]. The same label is used in
                        // both the link pattern and the sentence so that the pattern matches.
                        link = new Link(Pattern.compile("Most Liked in " + TextsActivity.spinnerSections[textFrag.getDateFilter().getValue() - 1]))
                                .setUnderlined(false)
                                .setTextColor(activity.getResources().getColor(R.color.primary_text))
                                .setTextStyle(Link.TextStyle.BOLD);
                        fVh.bottomTextView.setText("All " + (getItemCount() - 1 - adsCounter) + " texts displayed sorted by Most Liked in " + TextsActivity.spinnerSections[textFrag.getDateFilter().getValue() - 1] + ". Please try changing sorting order or date filter to see more texts for this tag.")
                                .addLink(link)
                                .build();
                        break;
                    default:
                        break;
                }
            } else {
                // Any sort value without a case leaves the footer text unchanged, but this branch
                // always writes the generic count.
                Link link = new Link(Pattern.compile("Have no more texts"))
                        .setUnderlined(false)
                        .setTextColor(activity.getResources().getColor(R.color.primary_text))
                        .setTextStyle(Link.TextStyle.BOLD);
                fVh.bottomTextView.setText("All " + (getItemCount() - 1 - adsCounter) + " texts displayed above, Have no more texts.")
                        .addLink(link)
                        .build();
            }
        }
    }

    /**
     * Returns true only for list text rows; grid rows, ads, loading and footer rows all return
     * false.
     */
    public boolean isListItem(int position) {
        return getItemViewType(position) == VIEW_TYPE_LIST;
    }

    /**
     * Counts every entry, including null ad and loading entries; the footer is not an extra row
     * but the last entry.
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setIsGrid(boolean isGrid) {
        this.isGrid = isGrid;
    }

    /**
     * Footer wins first for the last position, then nulls split into ads or a loading row, and
     * non-null entries become grid or list rows. For [t, t, null, t, null] with showFooter false,
     * positions 0, 1 and 3 are text, 2 is an ad and 4 is loading. With showFooter true, position 4
     * becomes the footer.
     */
    @Override
    public int getItemViewType(int position) {
        // null entries mark ad slots, except a trailing null which marks the loading row
        if (position == getItemCount() - 1 && showFooter) {
            return VIEW_TYPE_FOOTER;
        } else if (mDataset.get(position) == null && position != getItemCount() - 1) {
            if (isGrid)
                return VIEW_TYPE_AD_GRID;
            else
                return VIEW_TYPE_AD_LIST;
        } else {
            // The last position is the only one that reaches here with a null entry, so a null
            // here is the loading row.
            if (mDataset.get(position) == null) {
                return VIEW_TYPE_PROGRESS;
            } else {
                // isGrid is read at each call, so the adapter must be told to redraw after
                // setIsGrid for rows to change layout.
                if (isGrid) {
                    return VIEW_TYPE_GRID;
                } else {
                    return VIEW_TYPE_LIST;
                }
            }
        }
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given {@link NativeAd}.
     *
     * @param ad         the object containing the ad's assets
     * @param holder     the view to be populated
     */
    private void fillAdView(NativeAd ad, AdGridViewHolder holder) {
        // Sets each text or rating on the holder's own view and registers that view with the
        // NativeAdView, then attaches the provider view and icon and finally registers the ad
        // itself.
        NativeAdView adView = holder.nativeAdView;
        holder.tvTitle.setText(ad.getTitle());
        adView.setTitleView(holder.tvTitle);

        holder.tvDescription.setText(ad.getDescription());
        adView.setDescriptionView(holder.tvDescription);

        // A rating of 0 hides the bar with INVISIBLE, not GONE, so the layout keeps its space.
        // Other ratings are shown in steps of 0.1.
        if (ad.getRating() == 0) {
            holder.rbRating.setVisibility(View.INVISIBLE);
        } else {
            holder.rbRating.setVisibility(View.VISIBLE);
            holder.rbRating.setRating(ad.getRating());
            holder.rbRating.setStepSize(0.1f);
        }
        adView.setRatingView(holder.rbRating);

        holder.tvAction.setText(ad.getCallToAction());
        adView.setCallToActionView(holder.tvAction);

        // A recycled holder still holds the provider view of the ad it showed before.
        holder.flAdProvider.removeAllViews();
        // A View can have only one parent, so a provider view still attached elsewhere, such as in
        // the holder that showed this ad before, is detached before being added here. A null
        // provider view adds nothing but is still passed to setProviderView.
        View providerView = ad.getProviderView(holder.itemView.getContext());
        if (providerView != null) {
            if (providerView.getParent() != null
                    && providerView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) providerView.getParent();
                parent.removeView(providerView);
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.flAdProvider.addView(providerView, layoutParams);
        }
        adView.setProviderView(providerView);

        adView.setNativeIconView(holder.nivIcon);

        // Called after all asset views and the provider view are set, so the ad is registered
        // against the finished layout.
        adView.registerView(ad);
    }

    /**
     * Same steps as the grid overload, applied to the list ad holder's views.
     */
    private void fillAdView(NativeAd ad, AdListViewHolder holder) {
        NativeAdView adView = holder.nativeAdView;
        holder.tvTitle.setText(ad.getTitle());
        adView.setTitleView(holder.tvTitle);

        holder.tvDescription.setText(ad.getDescription());
        adView.setDescriptionView(holder.tvDescription);

        // Zero hides the bar but keeps its space; any other rating is shown with 0.1 steps.
        if (ad.getRating() == 0) {
            holder.rbRating.setVisibility(View.INVISIBLE);
        } else {
            holder.rbRating.setVisibility(View.VISIBLE);
            holder.rbRating.setRating(ad.getRating());
            holder.rbRating.setStepSize(0.1f);
        }
        adView.setRatingView(holder.rbRating);

        holder.tvAction.setText(ad.getCallToAction());
        adView.setCallToActionView(holder.tvAction);

        // A recycled holder still holds the provider view of the ad it showed before.
        holder.flAdProvider.removeAllViews();
        View providerView = ad.getProviderView(holder.itemView.getContext());
        if (providerView != null) {
            // Detaching first avoids the IllegalStateException addView throws for a child that
            // already has a parent.
            if (providerView.getParent() != null
                    && providerView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) providerView.getParent();
                parent.removeView(providerView);
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.flAdProvider.addView(providerView, layoutParams);
        }
        adView.setProviderView(providerView);

        adView.setNativeIconView(holder.nivIcon);

        // Registers the ad once the list holder's asset and provider views are wired.
        adView.registerView(ad);
    }

    /**
     * Plain field holder for grid text rows; onCreateViewHolder fills the fields right after
     * construction, so they are null until then.
     */
    public static class GridViewItem extends RecyclerView.ViewHolder {
        public TextView tvText;
        public TextView tvCategory;
        public TextView tvUploaderName;
        public TextView tvLikes;
        public TextView tvDate;
        public TextView tvComments;
        public CircleImageView ivUserPic;
        public ImageView ivLikes;
        public ImageView ivComments;
        public ImageView ivOS;
        public CircleProgressView progressView;
        public MaterialRippleLayout rippleLayout;
        public CardView cardView;

        public GridViewItem(View v) {
            super(v);
        }

    }

    /**
     * Field holder for list text rows, filled by onCreateViewHolder. sendDecision and sendLike
     * keep this holder or its views and update them when a reply arrives.
     */
    public static class ListViewItem extends RecyclerView.ViewHolder {
        public TextView tvTextMain;
        public TextView tvCategory;
        public TextView tvId;
        public TextView tvUploaderName;
        public TextView tvLikes;
        public TextView tvLikesBack;
        public TextView tvApprovals;
        public TextView tvDisapprovals;
        public TextView tvDate;
        public TextView tvComments;
        public TextView tvShare;
        public CircleImageView ivUserPic;
        public LinearLayout llComments;
        public LinearLayout llLike;
        public LinearLayout llShare;
        public LinearLayout llApprovals;
        public LinearLayout llApprovesValues;
        public ImageView ivLikes;
        public ImageView ivLikesBack;
        public ImageView ivComments;
        public ImageView ivOS;
        public ImageView ivShare;
        public ImageView ivForced;
        public CardView cardView;
        public CircleProgressView progressView;
        public CircleProgressView pbApprove;
        public ViewAnimator viewFlipper;

        public ListViewItem(View v) {
            super(v);
        }
    }

    /**
     * Holder for list ad rows. It has the same fields as AdGridViewHolder but is a separate type,
     * so fillAdView has one overload for each.
     */
    public static class AdListViewHolder extends RecyclerView.ViewHolder {
        public NativeAdView nativeAdView;
        public LinearLayout llAd;
        public FrameLayout flAdProvider;
        public TextView tvAd;
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvAction;
        public NativeIconView nivIcon;
        public RatingBar rbRating;
        public CircleProgressView progressBar;


        public AdListViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holder for grid ad rows, filled by onCreateViewHolder and then by fillAdView.
     */
    public static class AdGridViewHolder extends RecyclerView.ViewHolder {
        public NativeAdView nativeAdView;
        public LinearLayout llAd;
        public FrameLayout flAdProvider;
        public TextView tvAd;
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvAction;
        public NativeIconView nivIcon;
        public RatingBar rbRating;
        public CircleProgressView progressBar;

        public AdGridViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Unlike the other holders, this one finds its single view in its own constructor.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holder for the footer; both fields are set by onCreateViewHolder.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public RippleLayout bottomLayout;
        public LinkableTextView bottomTextView;

        public FooterViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Opens the system chooser flow with a plain-text ACTION_SEND intent, applies a bottom-to-top
     * entry animation, and then reports the share to the server. The report is sent as soon as the
     * intent is started, whether or not the user completes the share.
     */
    private void showSharingOptions(TextJson sms) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "A message for you from FunOn App!");
        // The shared body comes from messageToSend, so the download line is added only when the
        // user's setting allows it.
        sendIntent.putExtra(Intent.EXTRA_TEXT, messageToSend(sms));
        activity.startActivity(sendIntent);
        // Must follow startActivity to apply to that transition.
        activity.overridePendingTransition(R.anim.b_to_u_in,
                R.anim.no_anim);
        sendShare(sms);
    }

    /**
     * Returns the raw text, with a separator and a download line added after two newlines when
     * GlobalVariables.isAddLink is true.
     */
    private String messageToSend(TextJson txt) {
        String message = txt.getText();
        if (GlobalVariables.isAddLink(activity)) {
            String appLink = "\n" + "\n" + "----------" + "\n" +
                    "Sent via sharedtexts.example/download" + "\n";
            message = message + appLink;
        }
        return message;
    }

    /**
     * Sends the same request type as a like, with feedback value 100 in place of 1. The reply goes
     * to the default listener and errors are ignored, so the row shows no change.
     */
    private void sendShare(TextJson sms) {
        Map<String, String> map = new HashMap<>();
        // Copies the common request fields from GlobalVariables first, so the smsID and
        // smsFeedback keys written after them win if any key overlaps.
        for (NameValuePair basicParam : GlobalVariables.getBasicParams(activity)) {
            map.put(basicParam.getName(), basicParam.getValue());
        }
        map.put("smsID", String.valueOf(sms.getId()));
        map.put("smsFeedback", String.valueOf(100));

        SendLikeSMSRequest<DefaultResponse> req = new SendLikeSMSRequest<>(map,
                DefaultResponse.class,
                new DefaultResponseListener<DefaultResponse>(activity) {
                    @Override
                    public void onResponse(DefaultResponse response) {
                        super.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        // Requests go through the single API queue and run asynchronously; the listeners are
        // called back later, after this method returns.
        API.getInstance(activity).addToRequestQueue(req);
    }

    /**
     * Sends an approve (11) or decline (12) for a queue entry along with the login token. It swaps
     * the counters for a spinner until the reply arrives, then restores them in both the success
     * and the error listener.
     */
    private void sendDecision(final TextJson sms, final ListViewItem vh, final int decision) {
        Map<String, String> map = new HashMap<>();
        for (NameValuePair basicParam : GlobalVariables.getBasicParams(activity)) {
            map.put(basicParam.getName(), basicParam.getValue());
        }
        // Only the approval request adds the login token; likes and shares send the basic fields
        // alone.
        map.put("loginToken", GlobalVariables.getToken(activity));
        map.put("smsID", String.valueOf(sms.getId()));
        map.put("smsFeedback", String.valueOf(decision));

        SendApproveRequest<DefaultResponse> req = new SendApproveRequest<>(map,
                DefaultResponse.class,
                new DefaultResponseListener<DefaultResponse>(activity) {
                    @Override
                    public void onResponse(DefaultResponse response) {
                        // The spinner is hidden before the response is checked, so even a null
                        // response restores the counters.
                        vh.pbApprove.setVisibility(View.GONE);
                        vh.llApprovesValues.setVisibility(View.VISIBLE);
                        // Counters change only on success 1, but the server's alert title and
                        // message are shown for any non-null reply, including failures.
                        if (response != null) {
                            if (response.getSuccess() == 1) {
                                // Any decision other than 11 counts as a disapproval, so only 11
                                // and 12 should be passed in.
                                if (decision == 11) {
                                    sms.setApprovals(sms.getApprovals() + 1);
                                    vh.tvApprovals.setText(String.valueOf(sms.getApprovals()));
                                } else {
                                    sms.setDisapprovals(sms.getDisapprovals() + 1);
                                    vh.tvDisapprovals.setText(String.valueOf(sms.getDisapprovals()));
                                }
                            }
                            // The OK button does nothing beyond the dismiss that AlertDialog
                            // performs on a button press.
                            AlertDialog alert = new AlertDialog.Builder(activity).create();
                            alert.setTitle(response.getAlertTitle());
                            alert.setMessage(response.getAlertMessage());
                            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error restores the counters without a message to the user.
                        Log.d("myLogs", error.toString());
                        vh.pbApprove.setVisibility(View.GONE);
                        vh.llApprovesValues.setVisibility(View.VISIBLE);
                    }
                });
        // The spinner is set up and shown before the request is queued, so a fast reply cannot be
        // overwritten by these lines.
        vh.pbApprove.setTextColor(activity.getResources().getColor(R.color.transparentColor));
        vh.pbApprove.setShowUnit(false);
        vh.pbApprove.setVisibility(View.VISIBLE);
        vh.llApprovesValues.setVisibility(View.GONE);
        vh.pbApprove.bringToFront();
        vh.pbApprove.spin();
        API.getInstance(activity).addToRequestQueue(req);
    }

    /**
     * Sends a like (feedback 1). On success it flips the row's like view and raises the count 400
     * ms later. On failure it shows the server's alert, and on a network error a toast.
     */
    private void sendLike(final TextJson json, final TextView tvLikes, final ViewAnimator viewFlipper) {
        Map<String, String> map = new HashMap<>();
        String smsID = String.valueOf(json.getId());
        for (NameValuePair basicParam : GlobalVariables.getBasicParams(activity)) {
            map.put(basicParam.getName(), basicParam.getValue());
        }
        map.put("smsID", smsID);
        map.put("smsFeedback", String.valueOf(1));

        SendLikeSMSRequest<DefaultResponse> req = new SendLikeSMSRequest<>(map,
                DefaultResponse.class,
                new DefaultResponseListener<DefaultResponse>(activity) {
                    @Override
                    public void onResponse(DefaultResponse response) {
                        super.onResponse(response);
                        if (response != null) {
                            if (response.getSuccess() == 1) {
                                // Increments the entry itself as well as the label, so a later
                                // rebind of this row keeps the higher count.
                                AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
                                final Handler handler = new Handler();
                                // The Handler is created on the thread Volley delivers responses
                                // on, its main thread, so the delayed label update runs there too.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        json.setLikes(json.getLikes() + 1);
                                        tvLikes.setText(Utils.formatToLetterSuffix(json.getLikes()));
                                    }
                                }, 400);
                            } else {
                                // A non-null reply with a success value other than 1 leaves the
                                // count alone and shows the server's alert. A null reply shows
                                // nothing.
                                AlertDialog alert = new AlertDialog.Builder(activity).create();
                                alert.setTitle(response.getAlertTitle());
                                alert.setMessage(response.getAlertMessage());
                                alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alert.show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a transport or server error reaches here; it is logged and reported
                        // with the generic error string.
                        Log.d("myLogs", error.toString());
                        Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });
        API.getInstance(activity).addToRequestQueue(req);
    }

    /**
     * Changes only the flag. The caller must notify the adapter for the last row to switch between
     * footer and loading row.
     */
    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    /**
     * Must match the number of null ad entries for the footer counts to be right: 30 rows with 5
     * ads and a footer show 24.
     */
    public void setAdsCounter(int adsCounter) {
        this.adsCounter = adsCounter;
    }

    /**
     * The highlight runs only when this position is next bound, so the caller must trigger that
     * bind; the first animation frame resets the value to -1.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Scales by the screen's physical horizontal dpi over the 160 dpi baseline and rounds to the
     * nearest pixel, so 10 dp at 320 xdpi gives 20 px, and at 240 xdpi gives 15 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
