/*
 * Feeds a one-section RecyclerView of images. Each ImageEntity in the list is drawn either as a
 * full card or as a compact grid tile, depending on the isGrid flag. A full card has likes,
 * comments, share, uploader and tags. The host ImagesActivity supplies liked-image memory, the
 * like request and the toolbar. FragmentImageList supplies the sort key, date filter and tag id
 * for the footer, and takes over when a grid tile is tapped. Images load through Glide over an
 * OkHttp client whose network interceptor reports download progress to a ring on the holder, and
 * setIsGrid, addList and setLikedItem change state and then redraw every row.
 */
package com.selnebex.SMSAddict.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appodeal.ads.NativeAd;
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
import com.selnebex.SMSAddict.activities.GalleryActivity;
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import com.selnebex.SMSAddict.activities.ImagesActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.entities.ImageEntity;
import com.selnebex.SMSAddict.entities.ImageTag;
import com.selnebex.SMSAddict.fragment.FragmentImageList;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;
import com.selnebex.SMSAddict.view.FooterViewHolder;
import com.selnebex.SMSAddict.view.HeadeViewHolder;
import com.selnebex.SMSAddict.view.ImagesViewHolder;
import com.selnebex.SMSAddict.view.linkabletextView.Link;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.kaede.tagview.Tag;

import okhttp3.OkHttpClient;

/**
 * Uses one section whose header is always hidden and whose footer carries the end-of-list message.
 * Item holders are inflated from one of two layouts, chosen by isGrid at creation time.
 */
public class RecyclerImagesAdapter extends SectionedRecyclerViewAdapter<HeadeViewHolder, ImagesViewHolder, FooterViewHolder> {

    /**
     * Set by the owner through setShowFooter. While false the footer row still exists, but its
     * layout is GONE.
     */
    private boolean showFooter = false;
    /**
     * Read both when holders are created and when they are bound. setIsGrid therefore follows a
     * change with notifyDataSetChanged, and the grid tile click clears it before handing over to
     * the fragment.
     */
    private boolean isGrid = false;
    private ImagesActivity context;
    /**
     * Backing data held by reference to the caller's list. addList appends to it, and like updates
     * write counts into its entries.
     */
    private ArrayList<ImageEntity> list;
    /**
     * Display size in pixels, read once in the constructor. The list branch uses it to scale each
     * image to screen width and cap its height.
     */
    private float screen_height;
    private float screen_width;
    private LayoutInflater inflater;
    private FragmentImageList fragmentImageList;
    private Typeface latoTypeface, signikaTypeface, latoBoldTypeface;

    @Override
    protected int getSectionCount() {
        return 1;
    }

    @Override
    protected int getItemCountForSection(int section) {
        // A null list gives an empty section here instead of an exception.
        return list != null ? list.size() : 0;
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        // Always true, so the footer row exists even with zero images, which is when it shows the
        // "no images" message.
        return true;
    }

    @Override
    protected HeadeViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        // Inflates the footer layout for the header too. onBindSectionHeaderViewHolder hides its
        // bottom layout on every bind, so the header takes no visible space.
        View view = inflater.inflate(R.layout.footer_images_view, parent, false);
        HeadeViewHolder headeViewHolder = new HeadeViewHolder(view);
        headeViewHolder.bottomLayout = view.findViewById(R.id.bottom_layout);
        headeViewHolder.bottomTextView = view.findViewById(R.id.bottom_text);
        return headeViewHolder;
    }

    private List<NativeAd> nativeAdList;

    public void setNativeAdList(List<NativeAd> nativeAdList) {
        this.nativeAdList = nativeAdList;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    /**
     * The cast to ImagesActivity is unchecked, and its liked-images list, likeImage, showToolbar
     * and other methods are used later, so the caller must pass that activity. The screen size
     * comes from the default display at this moment.
     */
    public RecyclerImagesAdapter(Activity context, ArrayList<ImageEntity> list, FragmentImageList fragmentImageList) {
        this.context = (ImagesActivity) context;
        this.list = list;
        Point size = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(size);
        screen_height = size.y;
        screen_width = size.x;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        this.fragmentImageList = fragmentImageList;

        // Typefaces are fetched once here and kept in fields, so each holder can reuse them.
        latoTypeface = GlobalVariables.getLatoTypeface(context);
        signikaTypeface = GlobalVariables.getSignikaTypeface(context);
        latoBoldTypeface = GlobalVariables.getLatoBoldTypeface(context);
    }

    @Override
    protected FooterViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.footer_images_view, parent, false);
        FooterViewHolder footerViewHolder = new FooterViewHolder(view);
        footerViewHolder.bottomLayout = view.findViewById(R.id.bottom_layout);
        footerViewHolder.bottomTextView = view.findViewById(R.id.bottom_text);
        return footerViewHolder;
    }

    @Override
    protected ImagesViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

        // Grid and list holders come from different layouts. The grid holder has no share, like,
        // flipper, tag or comments-row views, and only the list branch of onBindItemViewHolder
        // uses them.
        int layoutId = isGrid ? R.layout.image_gridview_item : R.layout.image_listview_item;
        View view = inflater.inflate(layoutId, parent, false);

        Typeface.createFromAsset(context.getAssets(), "fonts/chalkboard.ttf");
        Typeface latoBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf");
        Typeface signikaTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Signika-Regular.ttf");
        ImagesViewHolder imagesViewHolder = new ImagesViewHolder(view);
        imagesViewHolder.progressBar = view.findViewById(R.id.progressBar);
        imagesViewHolder.imageTitle = view.findViewById(R.id.title);
        imagesViewHolder.imageTitle.setTypeface(this.latoBoldTypeface);
        imagesViewHolder.cardListView = view.findViewById(R.id.cardView);

        imagesViewHolder.ivComments = view.findViewById(R.id.ivComments);
        imagesViewHolder.tvComments = view.findViewById(R.id.tvComments);
        imagesViewHolder.tvUploaderName = view.findViewById(R.id.tvUploaderName);
        imagesViewHolder.tvUploaderName.setTypeface(latoBoldTypeface);
        imagesViewHolder.tvLikes = view.findViewById(R.id.tvLikes);
        imagesViewHolder.tvLikes.setTypeface(signikaTypeface);
        imagesViewHolder.tvDate = view.findViewById(R.id.tvDate);
        imagesViewHolder.tvDate.setTypeface(signikaTypeface);
        imagesViewHolder.ivUserPic = view.findViewById(R.id.ivUserPic);
        imagesViewHolder.ivLikes = view.findViewById(R.id.ivLikes);
        imagesViewHolder.ivOS = view.findViewById(R.id.ivOS);
        imagesViewHolder.progressViewUser = view.findViewById(R.id.progressBarUser);

        // Only the thumbnail is looked up for grid tiles. The else branch finds the list-only
        // controls that the list binding dereferences without null checks.
        if (isGrid) {
            imagesViewHolder.gridImageView = view.findViewById(R.id.thumbnail);

        } else {

            imagesViewHolder.ivShare = view.findViewById(R.id.ivShare);
            imagesViewHolder.tvShare = view.findViewById(R.id.tvShare);
            // List cards show the action counts in bold Signika, which overrides the regular
            // weight set just above for tvLikes.
            imagesViewHolder.tvShare.setTypeface(signikaTypeface, Typeface.BOLD);
            imagesViewHolder.tvLikes.setTypeface(signikaTypeface, Typeface.BOLD);
            imagesViewHolder.tvComments.setTypeface(signikaTypeface, Typeface.BOLD);
            imagesViewHolder.llShare = view.findViewById(R.id.llShare);
            imagesViewHolder.llLike = view.findViewById(R.id.llLike);

            imagesViewHolder.viewFlipper = view.findViewById(R.id.viewFlipper);
            imagesViewHolder.ivLikesBack = view.findViewById(R.id.ivLikesBack);
            imagesViewHolder.tvLikesBack = view.findViewById(R.id.tvLikesBack);
            imagesViewHolder.tvLikesBack.setTypeface(signikaTypeface, Typeface.BOLD);

            imagesViewHolder.listTitleLayout = view.findViewById(R.id.title_layout);
            imagesViewHolder.listImageView = view.findViewById(R.id.imgDisplay);
            imagesViewHolder.listTagView = view.findViewById(R.id.tagview);
            imagesViewHolder.llComments = view.findViewById(R.id.llComments);

        }

        // From API 21 CardView draws its shadow outside its bounds unless compat padding is on.
        // Turning it on makes the card reserve that room inside its bounds, as on older versions.
        if (Build.VERSION.SDK_INT >= 21) {
            CardView cardView = view.findViewById(R.id.cardView);
            cardView.setUseCompatPadding(true);
        }
        return imagesViewHolder;
    }

    @Override
    protected void onBindSectionHeaderViewHolder(HeadeViewHolder holder, int section) {
        holder.bottomLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onBindSectionFooterViewHolder(FooterViewHolder holder, int section) {
        // The footer is bound again on every redraw, so its text always reflects the current list
        // size and the fragment's current sort key.
        if (showFooter) {
            holder.bottomLayout.setVisibility(View.VISIBLE);

            // An empty list gets extra padding (10, 30, 10, 16 dp for left, top, right, bottom),
            // so the message sits lower than when it follows images.
            if (list.size() == 0) {
                holder.bottomLayout.setPadding(GlobalVariables.getValueDP(10, context),
                        GlobalVariables.getValueDP(30, context),
                        GlobalVariables.getValueDP(10, context),
                        GlobalVariables.getValueDP(16, context));
            }

            // Maps the fragment's sort key string to a message case: "4" to 0, "3" to 1, "1" to 2
            // and "2" to 3. Any other key leaves -1, no case matches, and the recycled text view
            // keeps whatever it last showed.
            int dtSort = -1;

            switch (fragmentImageList.getSortBy()) {

                case "4":
                    dtSort = 0;
                    break;

                case "3":
                    dtSort = 1;
                    break;

                case "1":
                    dtSort = 2;
                    break;

                case "2":
                    dtSort = 3;
                    break;

            }

            switch (dtSort) {

                case 0:

                    // Case 0 makes the whole footer an action. Both the matched phrase in the text
                    // and a tap anywhere on the layout reload the page for the fragment's current
                    // tag id and bring the toolbar back.
                    Link randomLink = new Link(java.util.regex.Pattern.compile("Tap to fetch new set of randomly sorted images for this tag"))
                            .setUnderlined(false)
                            .setClickListener(text -> {

                                fragmentImageList.refreshPage(fragmentImageList.getTagId());
                                context.showToolbar();

                            })
                            .setTextColor(context.getResources().getColor(R.color.primary_text));

                    // The ripple style gives the tappable footer touch feedback. No other case
                    // applies it or sets a click listener.
                    holder.bottomLayout.applyStyle(R.style.LayoutRippleStyle);
                    holder.bottomTextView.setText("Tap to fetch new set of randomly sorted images for this tag")
                            .addLink(randomLink)
                            .build();

                    holder.bottomLayout.setOnClickListener(view -> {
                        fragmentImageList.refreshPage(fragmentImageList.getTagId());
                        context.showToolbar();
                    });


                    break;

                case 1:

                    // getDateSort is a 1-based index into spinnerSections, so "1" selects element
                    // 0.
                    Link recentLink = new Link(java.util.regex.Pattern.compile("Most Liked in " + ImagesActivity.spinnerSections[Integer.parseInt(fragmentImageList.getDateSort()) - 1]))
                            .setUnderlined(false)
                            .setTextColor(context.getResources().getColor(R.color.primary_text))
                            .setTextStyle(Link.TextStyle.BOLD);

                    // Example: 37 images with date sort "2" read "All 37 images displayed sorted
                    // by Most Liked in " followed by spinnerSections[1]. The pattern above matches
                    // that same phrase and bolds it.
                    holder.bottomTextView.setText("All " + list.size() + " images displayed sorted by Most Liked in " + ImagesActivity.spinnerSections[Integer.parseInt(fragmentImageList.getDateSort()) - 1] + ". Please try changing sorting order or date filter to see more images for this tag.")
                            .addLink(recentLink)
                            .build();

                    break;

                case 2:

                    Link popularLink = new Link(java.util.regex.Pattern.compile("Please change sorting order to Recent"))
                            .setUnderlined(false)
                            .setTextColor(context.getResources().getColor(R.color.primary_text))
                            .setTextStyle(Link.TextStyle.BOLD);

                    // An empty list gets a "no images" sentence instead of "All 0 images". Both
                    // texts contain the phrase the pattern matches, so it is bolded either way.
                    if (list.size() == 0) {

                        holder.bottomTextView.setText("No images in Popular sorting order. Please change sorting order to Recent to see more images for this tag.")
                                .addLink(popularLink)
                                .build();
                    } else {

                        holder.bottomTextView.setText("All " + list.size() + " images displayed sorted by Popular. Please change sorting order to Recent to see more images for this tag.")
                                .addLink(popularLink)
                                .build();
                    }

                    break;

                case 3:

                    // The pattern is case-sensitive and matches "Have no more images" with its
                    // capital H, exactly as it appears mid-sentence in the text below.
                    Link allRandomLink = new Link(java.util.regex.Pattern.compile("Have no more images"))
                            .setUnderlined(false)
                            .setTextColor(context.getResources().getColor(R.color.primary_text))
                            .setTextStyle(Link.TextStyle.BOLD);

                    holder.bottomTextView.setText("All " + list.size() + " images for this tag displayed above, Have no more images.")
                            .addLink(allRandomLink)
                            .build();

                    break;

            }

        } else {
            holder.bottomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBindItemViewHolder(ImagesViewHolder holder, int section, final int position) {

        final ImagesViewHolder imagesViewHolder = holder;
        // The ring's percentage text is made transparent and its unit hidden, so only the arc
        // shows. Holders are recycled, so it is made visible, raised above the image and restarted
        // on every bind.
        imagesViewHolder.progressBar.setTextColor(context.getResources().getColor(R.color.transparentColor));
        imagesViewHolder.progressBar.setShowUnit(false);
        imagesViewHolder.progressBar.setVisibility(View.VISIBLE);
        imagesViewHolder.progressBar.bringToFront();

        // Parsed as position == 0 || (isGrid && position == 1). Position 0, and in the grid also
        // position 1, get a 55dp top margin. Every other position has its margins reset, because a
        // recycled holder may still carry that margin.
        if (position == 0 || isGrid && position == 1) {
            ((RecyclerView.LayoutParams) imagesViewHolder.itemView.getLayoutParams()).setMargins(0, GlobalVariables.getValueDP(55, context), 0, 0);
        } else {
            ((RecyclerView.LayoutParams) imagesViewHolder.itemView.getLayoutParams()).setMargins(0, 0, 0, 0);
        }

        String path = list.get(position).getPath();
        // Removes every backslash, for example "uploads\/a.jpg" becomes "uploads/a.jpg". The
        // cleaned path is then appended to the image host for the full-size and thumbnail URLs.
        path = path.replace("\\", "");

        imagesViewHolder.progressBar.spin();

        // Called by ProgressResponseBody as bytes are read. For example, 512 of 2048 bytes gives
        // (512 * 100) / 2048 = 25 percent on the ring.
        ProgressListener progressListener = (bytesRead, contentLength, done) -> {
            // An unknown (-1) or empty (0) length gives no percentage; the ring keeps spinning.
            if (contentLength <= 0) return;
            int progress = (int) ((bytesRead * 100) / contentLength);
            imagesViewHolder.progressBar.setValue(progress);

        };

        // Built on every bind so that its interceptor carries this holder's progress listener. The
        // interceptor wraps each network response body in a ProgressResponseBody that reports
        // reads to that listener.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    okhttp3.Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                }).build();

        // Registers this client as Glide's loader for GlideUrl models, in place of the one from
        // the previous bind. Fetches that Glide starts afterwards go through this client's
        // interceptor.
        com.bumptech.glide.Glide.get(context).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));

        // List branch: binds the full card, including the like, share, comments and tag controls
        // that only the list layout has.
        if (!isGrid) {

            //Select image model object on the global 'list'
            ImageEntity imageEntity = list.get(position);

            imagesViewHolder.tvComments.setText(Utils.formatToLetterSuffix(imageEntity.getComments()));

            // Liking is optimistic. The card flips and, after 400 ms, shows one more like while a
            // worker thread sends the request. The stored count in the list changes only after the
            // request succeeds.
            imagesViewHolder.llLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Stops self-likes by comparing the stored user id with the string form of
                    // getUserNo. When no user id is stored, this check is skipped.
                    String myUserId = GlobalVariables.getUserId(context);
                    //If user belongs to imager, then don't let like the image
                    if (!TextUtils.isEmpty(myUserId) && myUserId.equals(String.valueOf(imageEntity.getUserNo()))) {
                        Toast.makeText(context, context.getString(R.string.like_self_uploads), Toast.LENGTH_SHORT).show();
                    } else {

                        //Check whether image clicked already in LIKES LOCAL MEMORY. if so then don't let him like
                        for (String likedImageId : context.getLikedImages()) {
                            // The activity keeps the ids of recently liked images. A match shows a
                            // popup and returns, so a repeated tap sends no second request.
                            if (list.get(position).getId().equals(likedImageId)) {
                                GlobalVariables.showErrorPopup("Done already!", "You have just recently already given your feedback for this image", context);
                                return;
                            }
                        }

                        //Set you liked now! and update Likes count textview and publish to server
                        final int previousImageLikeCount = list.get(position).getLikes();
                        // Example: with a stored count of 41, the flip starts at once and tvLikes
                        // shows formatToLetterSuffix(42) 400 ms later, both on the UI thread.
                        AnimationFactory.flipTransition(imagesViewHolder.viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);

                        //Show the increased count right away, before the server responds
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                //Yeah!!!looks like it will be a success!
                                imagesViewHolder.tvLikes.setText(Utils.formatToLetterSuffix(previousImageLikeCount + 1));

                            }
                        }, 400);

                        //Publish your Like to server
                        new Thread() {
                            @Override
                            public void run() {

                                // likeImage is called on the worker thread, so it may block. Its
                                // boolean picks the branch, and both branches return to the UI
                                // thread before touching the list or views. On failure the text
                                // goes back to the unchanged stored count.
                                if (context.likeImage(list.get(position).getId(), context, false, false)) {

                                    context.runOnUiThread(() -> {
                                        //Increase likes count by 1
                                        list.get(position).setLikes(list.get(position).getLikes() + 1);
                                        // Copies the incremented count into the fragment's image
                                        // list at the same position, so both lists agree.
                                        fragmentImageList.getImage_list().get(position).setLikes(list.get(position).getLikes());

                                    });
                                } else {

                                    //Oops! man its not working try liking again
                                    context.runOnUiThread(() -> {

                                        //revert the images like count number
                                        imagesViewHolder.tvLikes.setText("" + list.get(position).getLikes());

                                    });
                                }
                            }
                        }.start();
                    }
                }
            });

            imagesViewHolder.tvUploaderName.setText(imageEntity.getUserName());
            String userColor = imageEntity.getUserColor();
            // A null colour, the literal "#null" or an empty string falls back to a fixed default.
            // Color.parseColor throws IllegalArgumentException for all three.
            if (userColor == null || userColor.equals("#null") || userColor.equals("")) {
                userColor = "#F62DAE";
            }
            imagesViewHolder.tvUploaderName.setTextColor(Color.parseColor(userColor));

            // Both the uploader name and the avatar open the uploader's profile. The user number
            // is read from the list at click time, using the position captured at bind.
            imagesViewHolder.tvUploaderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(context,
                            ProfileActivity.class);
                    myIntent.putExtra("userNo", list.get(position).getUserNo());
                    context.startActivity(myIntent);
                }
            });

            imagesViewHolder.tvLikes.setText(Utils.formatToLetterSuffix(imageEntity.getLikes()));
            imagesViewHolder.tvDate.setText(imageEntity.getDate());
            imagesViewHolder.ivLikes.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_thumbs_up)
                    .colorRes(R.color.accent));
            imagesViewHolder.ivLikesBack.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_thumbs_up)
                    .colorRes(R.color.accent));
            imagesViewHolder.ivComments.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_comment)
                    .colorRes(R.color.accent));
            imagesViewHolder.ivShare.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_share)
                    .colorRes(R.color.accent));

            // A second ring covers the avatar while it loads. The listener below hides the ring
            // and shows the avatar once Glide delivers it.
            imagesViewHolder.progressViewUser.setTextColor(context.getResources().getColor(R.color.transparentColor));
            imagesViewHolder.progressViewUser.setShowUnit(false);
            imagesViewHolder.progressViewUser.setVisibility(View.VISIBLE);
            imagesViewHolder.progressViewUser.bringToFront();

            imagesViewHolder.progressViewUser.spin();

            // Both callbacks return false, so Glide still places the result in the view itself.
            // This listener only swaps the ring for the picture.
            RequestListener userPicListener = new RequestListener<String, GlideDrawable>() {

                @Override
                public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                    imagesViewHolder.progressViewUser.setVisibility(View.GONE);
                    imagesViewHolder.ivUserPic.setVisibility(View.VISIBLE);
                    return false;
                }
            };

            Glide.with(context).load(imageEntity.getUserImage())
                    .listener(userPicListener)
                    .placeholder(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(imagesViewHolder.ivUserPic);

            imagesViewHolder.ivUserPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(context,
                            ProfileActivity.class);
                    myIntent.putExtra("userNo", list.get(position).getUserNo());
                    context.startActivity(myIntent);
                }
            });

            // OS code "2" shows the Android icon; any other value shows the Apple icon.
            if (imageEntity.getOs().equals("2")) {
                imagesViewHolder.ivOS.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_android)
                        .colorRes(R.color.secondary_text));
            } else {
                imagesViewHolder.ivOS.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_apple)
                        .colorRes(R.color.secondary_text));
            }

            String imageUrl = "http://images.example/" + path;

            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imagesViewHolder.listImageView.getLayoutParams();

            // Scales the image to screen width, then caps its height at 60% of the screen height.
            // Example: on a 1080x1920 screen, a 540x800 image gives ratio 2 and 1600px, which
            // exceeds 1152px, so the view is 1152px tall. A 1080x600 image keeps 600px.
            float s_w = screen_width;
            float i_w = list.get(position).getWidth();
            float ratio_w = s_w / i_w;

            float s_h = screen_height * 0.6f;
            float i_h = list.get(position).getHeight();
            float i_h_adjusted = i_h * ratio_w;
            Log.d("SIZE", "POSITION " + position + " \t s_h = " + s_h + "  \t i_h = " + i_h_adjusted);

            if (i_h_adjusted < s_h) {
                //show image in fit to screen width and height
                imageParams.height = (int) i_h_adjusted;
            } else {
                //show image in snapping width and given max height
                imageParams.height = (int) (s_h);
            }

            imagesViewHolder.listImageView.setLayoutParams(imageParams);
            // The view is fixed to fit-to-screen with zoom and double-tap off, so in the list it
            // only displays the image. A single tap goes to the gallery instead.
            imagesViewHolder.listImageView.setDisplayType(com.selnebex.SMSAddict.view.flickableimage.ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            imagesViewHolder.listImageView.setScaleEnabled(false);
            imagesViewHolder.listImageView.setDoubleTapEnabled(false);
            // Clears the tags first, because the recycled tag view still holds the previous
            // image's tags.
            imagesViewHolder.listTagView.removeAllTags();

            imagesViewHolder.llComments.setOnClickListener(view -> {

                Intent myIntent = new Intent(context,
                        ImageCommentsActivity.class);
                // Passes the whole entity to the comments screen as an extra, which the putExtra
                // overloads allow only for Parcelable or Serializable types.
                myIntent.putExtra("imageEntity", imageEntity);
                context.startActivity(myIntent);
                context.overridePendingTransition(R.anim.slide_in_up, R.anim.hold);

            });

            // An empty title hides the title view so it leaves no gap. getImgtitle must be
            // non-null here because length() is called on it.
            if (list.get(position).getImgtitle().length() > 0) {
                imagesViewHolder.imageTitle.setText(list.get(position).getImgtitle());
                imagesViewHolder.imageTitle.setVisibility(View.VISIBLE);
            } else
                imagesViewHolder.imageTitle.setVisibility(View.GONE);

            for (ImageTag tagName : list.get(position).getTags()) {

                // The placeholder text is overwritten by tag.text a few lines down. Each tag gets
                // fixed colours, radius 5 and text size 14, and cannot be deleted.
                Tag tag = new Tag("Tag Text");
                tag.tagTextColor = context.getResources().getColor(R.color.white);
                tag.layoutColor = context.getResources().getColor(R.color.tags_in_list);

                tag.radius = 5.0f;
                tag.tagTextSize = 14.0f;
                tag.isDeletable = false;
                tag.text = tagName.name;

                imagesViewHolder.listTagView.addTag(tag);

            }

            // tagPosition indexes getTags() in the order the tags were added, so it maps back to
            // the ImageTag whose id and name open ImagesActivity in single-tag mode. NEW_TASK is
            // set on the intent.
            imagesViewHolder.listTagView.setOnTagClickListener((tag, tagPosition) -> {
                Intent i = new Intent(context, ImagesActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("tagid", list.get(position).getTags().get(tagPosition).id);
                i.putExtra("tagname", list.get(position).getTags().get(tagPosition).name);
                i.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                context.startActivity(i);

            });

            // loading image from server
            RequestListener imageListener = new RequestListener<String, GlideDrawable>() {

                @Override
                public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                    // The share and long-press actions need the decoded bitmap, so they are
                    // attached only once it has loaded. Until then, the holder keeps whatever
                    // listeners it had before. Returning false lets Glide still set the drawable
                    // on the view. An animated GIF shares its first frame.
                    final Bitmap bitmap = resource instanceof GifDrawable ? ((GifDrawable) resource).getFirstFrame()
                            : ((GlideBitmapDrawable) resource).getBitmap();

                    // With a null bitmap, no save or share listener is attached in this bind, but
                    // the progress ring is still hidden below.
                    if (bitmap != null) {

                        imagesViewHolder.listImageView.setOnLongClickListener(view -> {

                            // Without storage permission, only the permission request (code 101)
                            // is made and the popup is not shown. The user has to press again
                            // after granting.
                            if (!CommonImageFunctions.haveStoragePermission(context)) {
                                CommonImageFunctions.askForStoragePermission(context, 101);
                            } else {
                                CommonImageFunctions.showSaveSharePopup(context, bitmap, list.get(position).getImgtitle(), list.get(position).getId(), false);
                            }

                            // Returning false leaves the long press unconsumed, so the view's
                            // other long-click handling can still run.
                            return false;

                        });

                        imagesViewHolder.llShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (!CommonImageFunctions.haveStoragePermission(context)) {
                                    CommonImageFunctions.askForStoragePermission(context, 101);
                                } else {
                                    CommonImageFunctions.showSaveSharePopup(context, bitmap, list.get(position).getImgtitle(), list.get(position).getId(), false);
                                }

                            }
                        });

                    }
                    imagesViewHolder.progressBar.setVisibility(View.GONE);
                    return false;
                }
            };

            // DiskCacheStrategy.ALL keeps both the source and the resized result on disk, so
            // rebinding after a scroll can skip the network.
            Glide.with(context).load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.color.transparent)
                    .listener(imageListener)
                    .into(imagesViewHolder.listImageView);

            // The gallery receives only the adapter position, not the list or the entity.
            imagesViewHolder.listImageView.setOnSingleTapListener(() -> {
                Intent gallery = new Intent(context, GalleryActivity.class);
                gallery.putExtra("position", position);
                context.startActivity(gallery);

            });
        } else {

            // Grid branch: a smaller tile with counts, avatar and OS icon, but no like, share or
            // tag handling. Tapping it switches the screen to the list.
            ImageEntity imageEntity = list.get(position);

            imagesViewHolder.tvComments.setText(Utils.formatToLetterSuffix(imageEntity.getComments()));
            imagesViewHolder.tvUploaderName.setText(imageEntity.getUserName());
            String userColor = imageEntity.getUserColor();
            if (userColor == null || userColor.equals("#null") || userColor.equals("")) {
                userColor = "#F62DAE";
            }
            imagesViewHolder.tvUploaderName.setTextColor(Color.parseColor(userColor));
            imagesViewHolder.tvLikes.setText(Utils.formatToLetterSuffix(imageEntity.getLikes()));
            imagesViewHolder.tvDate.setText(imageEntity.getDate());
            imagesViewHolder.ivLikes.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_thumbs_up)
                    .colorRes(R.color.accent));

            if (imageEntity.getOs().equals("2")) {
                imagesViewHolder.ivOS.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_android)
                        .colorRes(R.color.secondary_text));
            } else {
                imagesViewHolder.ivOS.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_apple)
                        .colorRes(R.color.secondary_text));
            }

            imagesViewHolder.ivComments.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_comment)
                    .colorRes(R.color.accent));

            imagesViewHolder.progressViewUser.setTextColor(context.getResources().getColor(R.color.transparentColor));
            imagesViewHolder.progressViewUser.setShowUnit(false);
            imagesViewHolder.progressViewUser.setVisibility(View.VISIBLE);
            imagesViewHolder.progressViewUser.bringToFront();

            imagesViewHolder.progressViewUser.spin();

            RequestListener userPicListener = new RequestListener<String, GlideDrawable>() {

                @Override
                public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                    imagesViewHolder.progressViewUser.setVisibility(View.GONE);
                    imagesViewHolder.ivUserPic.setVisibility(View.VISIBLE);
                    return false;
                }
            };

            Glide.with(context).load(imageEntity.getUserImage())
                    .listener(userPicListener)
                    .placeholder(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(imagesViewHolder.ivUserPic);

            // Raises the title above its siblings in the tile, so it is drawn over the thumbnail.
            imagesViewHolder.imageTitle.bringToFront();

            imagesViewHolder.itemView.setOnClickListener(view -> {

                if (isGrid) {
                    // Clears isGrid before asking the fragment to show the list at this position,
                    // so holders created or bound from then on take the list layout and branch.
                    // The surrounding check stops a second tap from toggling it back.
                    isGrid = !isGrid;
                    fragmentImageList.goToList(position);
                }
            });

            String mainImageUrl = "http://images.example/" + path;
            // Inserts "_thumb" before every dot in the path, so "x/pic.jpg" becomes
            // "x/pic_thumb.jpg".
            String thumbUrl = "http://images.example/" + path.replace(".", "_thumb.");

            // loading the thumbnail, falling back to the full image on failure
            RequestListener thumbnailListener = new RequestListener<String, GlideDrawable>() {

                @Override
                public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {

                    // When the thumbnail fails, the full image is loaded into the same tile with
                    // disk caching off. Its success callback does the same work as the
                    // thumbnail's.
                    RequestListener imageListener = new RequestListener<String, GlideDrawable>() {

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            imagesViewHolder.progressBar.setVisibility(View.GONE);
                            imagesViewHolder.imageTitle.setText(list.get(position).getImgtitle());
                            if (resource instanceof GlideBitmapDrawable) ((GlideBitmapDrawable) resource).getBitmap();

                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {

                            return false;
                        }
                    };
                    Glide.with(context).load(mainImageUrl)
                            .listener(imageListener)
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(imagesViewHolder.gridImageView);

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                    // The title text is set here, on success, so it appears together with the
                    // picture rather than before it.
                    imagesViewHolder.progressBar.setVisibility(View.GONE);
                    imagesViewHolder.imageTitle.setText(list.get(position).getImgtitle());
                    if (resource instanceof GlideBitmapDrawable) ((GlideBitmapDrawable) resource).getBitmap();

                    return false;
                }
            };

            // The thumbnail request is cached on disk, unlike the full-image fallback started from
            // onException.
            Glide.with(context).load(thumbUrl)
                    .listener(thumbnailListener)
                    .placeholder(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imagesViewHolder.gridImageView);
        }
    }

    /**
     * Appends a loaded page to the backing list and redraws every row, including the footer, whose
     * message counts list.size().
     */
    public void addList(ArrayList<ImageEntity> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * position indexes the backing list. The full redraw rebinds the card, so tvLikes shows the
     * new count.
     */
    public void setLikedItem(int position, int likeCount) {
        list.get(position).setLikes(likeCount);
        notifyDataSetChanged();
    }


    /**
     * Stores the layout choice and redraws every row, so binding follows the new flag.
     */
    public void setIsGrid(boolean isGrid) {
        this.isGrid = isGrid;
        notifyDataSetChanged();
    }

}
