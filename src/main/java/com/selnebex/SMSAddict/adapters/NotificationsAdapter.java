/*
 * Shows a list of comment notifications as cards. Each card has a message line, a quoted preview,
 * an optional quoted comment, a date, the poster's avatar and an optional attached image.
 * onBindViewHolder picks one of three HTML phrasings, depending on whether the stored user email
 * matches the poster and whether a poster name exists. Both images are loaded through Glide with
 * one shared listener, and a spinning progress view stays shown until a load succeeds. Tapping a
 * card opens the comments for the linked SMS, the linked image, or both.
 */
package com.selnebex.SMSAddict.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import com.selnebex.SMSAddict.activities.SMSActivity;
import com.selnebex.SMSAddict.entities.json.Notification;
import com.selnebex.SMSAddict.view.RoundedCornersTransformation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private List<Notification> mDataset;
    /**
     * Read once in the constructor and compared with each poster email in onBindViewHolder, so it
     * must be non-null before any row is bound.
     */
    private String userEmail;

    public NotificationsAdapter(List<Notification> mDataset, Activity context) {
        this.mDataset = mDataset;
        activity = context;
        userEmail = GlobalVariables.getEmail(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_notificaion, parent, false);

        ListViewItem item = new ListViewItem(view);

        // Both typefaces are loaded from assets again for every holder created, not shared between
        // holders.
        Typeface lato_regular = Typeface.createFromAsset(activity.getAssets(), "fonts/LatoRegular.ttf");
        Typeface signika_regular = Typeface.createFromAsset(activity.getAssets(), "fonts/Signika-Regular.ttf");
        item.tvPreview = (TextView) view.findViewById(R.id.tvPreview);
        item.tvPreview.setTypeface(signika_regular);
        item.tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        item.tvMessage.setTypeface(lato_regular);
        item.tvCommentPosted = (TextView) view.findViewById(R.id.tvCommentPosted);
        item.tvCommentPosted.setTypeface(signika_regular);
        item.tvDate = (TextView) view.findViewById(R.id.tvDate);
        item.tvDate.setTypeface(lato_regular);
        item.cardView = (CardView) view.findViewById(R.id.cardView);
        item.cardView.setCardElevation(0);
        item.ivUserPic = (CircleImageView) view.findViewById(R.id.ivUserPic);
        item.progressView = (CircleProgressView) view.findViewById(R.id.progressBar);
        item.ivImage = (ImageView) view.findViewById(R.id.ivImage);

        return item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ListViewItem listViewItem = (ListViewItem) holder;

        final Notification notification = mDataset.get(position);

        // The server value may be the literal string "null", which is treated the same as an empty
        // name.
        if (TextUtils.isEmpty(notification.getPosterName()) || notification.getPosterName().equals("null")) {
            listViewItem.tvCommentPosted.setVisibility(View.GONE);
        } else {
            listViewItem.tvCommentPosted.setVisibility(View.VISIBLE);
        }

        // A color field such as "1E88E5" becomes "#1E88E5"; when the field is missing or the
        // literal "null", the fixed default is used instead.
        String color = "#" + notification.getUserColor();
        if (color == null || color.equals("#null") || color.equals("#")) {
            color = "#F62DAE";
        }

        listViewItem.tvPreview.setText("\"" + notification.getPreview() + "\"");
        listViewItem.tvCommentPosted.setText("\"" + notification.getCommentPosted() + "\"");

        // The mask drops the alpha byte before hex formatting, so a color like 0xDE212121 becomes
        // "#212121" for use in the HTML font tag.
        String textColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.primary_text) & 0xffffff);
        // When the current user is the poster, "You" is shown; with no poster name an anonymous
        // phrasing is used; otherwise the poster's name is shown in their own color.
        if (userEmail.equals(notification.getPosterEmail())) {
            listViewItem.tvMessage.setText(Html.fromHtml("<font color=\"" + textColor + "\"><i>You</i></font>  commented on <font color=\"" + textColor + "\"><b>" + notification.getUserName() + "'s </b></font> post"));
        } else if (TextUtils.isEmpty(notification.getPosterName()) || notification.getPosterName().equals("null"))
            //noinspection deprecation
            listViewItem.tvMessage.setText(Html.fromHtml("A comment was made on <font color=\"" + textColor + "\"><b>" + notification.getUserName() + "'s </b></font> post"));
        else {
            listViewItem.tvMessage.setText(Html.fromHtml("<font color=\"" + color + "\"><b>" + notification.getPosterName() + "</b></font>  commented on <font color=\"" + textColor + "\"><b>" + notification.getUserName() + "'s </b></font> post"));
        }

        listViewItem.tvDate.setText(notification.getDate());

        // The spinner is restarted on every bind because the holder may be recycled from a row
        // whose image had already loaded.
        listViewItem.progressView.setShowUnit(false);
        listViewItem.progressView.setVisibility(View.VISIBLE);
        listViewItem.progressView.bringToFront();
        listViewItem.progressView.spin();

        // Both Glide loads share this listener, so whichever image finishes first hides the
        // spinner. Returning false lets Glide still set the drawable into the target. On failure
        // the spinner is left running.
        RequestListener listener = new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                listViewItem.progressView.setVisibility(View.GONE);
                listViewItem.ivUserPic.setVisibility(View.VISIBLE);
                return false;
            }
        };

        // Each non-zero id opens its own screen, so a notification carrying both an SMS id and an
        // image id starts both activities; both ids are passed as strings.
        listViewItem.cardView.setOnClickListener(v -> {

            Log.d("myLogs", notification.getSmsId() + " " + notification.getImageId() + " " + notification.getImgPath());
            if (notification.getSmsId() != 0) {
                Intent i = new Intent(activity, SMSActivity.class);
                i.putExtra("id", String.valueOf(notification.getSmsId()));
                i.putExtra("openComments", true);
                activity.startActivity(i);
            }
            if (notification.getImageId() != 0) {
                Intent i = new Intent(activity, ImageCommentsActivity.class);
                i.putExtra("id", String.valueOf(notification.getImageId()));
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
            }
        });

        Glide.with(activity).load(notification.getUserPicPath())
                .listener(listener)
                .placeholder(R.color.transparent)
                .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate()
                .into(listViewItem.ivUserPic);

        // The attached image view is hidden when there is no image path, so a recycled holder
        // doesn't keep an earlier row's picture.
        if (!TextUtils.isEmpty(notification.getImgPath())) {
            listViewItem.ivImage.setVisibility(View.VISIBLE);
            Glide.with(activity).load(notification.getImgPath())
                    .listener(listener)
                    .placeholder(R.color.transparent)
                    .bitmapTransform(new RoundedCornersTransformation(activity, 25, 0))
                    .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate()
                    .into(listViewItem.ivImage);
        } else {
            listViewItem.ivImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ListViewItem extends RecyclerView.ViewHolder {
        public TextView tvPreview, tvMessage, tvCommentPosted, tvDate;
        public ImageView ivImage;
        public CardView cardView;
        public CircleImageView ivUserPic;
        public CircleProgressView progressView;

        public ListViewItem(View v) {
            super(v);
        }
    }
}
