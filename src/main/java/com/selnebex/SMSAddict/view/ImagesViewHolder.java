package com.selnebex.SMSAddict.view;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.selnebex.SMSAddict.view.flickableimage.FlickableImageView;

import at.grabner.circleprogress.CircleProgressView;
import me.kaede.tagview.TagView;

/**
 * Holds an image row of RecyclerImagesAdapter, in grid or list layout. The adapter finds the
 * views; the fields marked "list" stay null in a grid row, gridImageView in a list row.
 */
public class ImagesViewHolder extends RecyclerView.ViewHolder {

    public CircleProgressView progressBar;
    public TextView imageTitle;
    public CardView cardListView;
    public ImageView ivComments;
    public TextView tvComments;
    public TextView tvUploaderName;
    public TextView tvLikes;
    public TextView tvDate;
    public ImageView ivUserPic;
    public ImageView ivLikes;
    public ImageView ivOS;
    public CircleProgressView progressViewUser;

    // grid
    public ImageView gridImageView;

    // list
    public ImageView ivShare;
    public TextView tvShare;
    public LinearLayout llShare;
    public LinearLayout llLike;
    public ViewAnimator viewFlipper;
    public ImageView ivLikesBack;
    public TextView tvLikesBack;
    public View listTitleLayout;
    public FlickableImageView listImageView;
    public TagView listTagView;
    public LinearLayout llComments;

    public ImagesViewHolder(View itemView) {
        super(itemView);
    }
}
