/*
 * Shows the comments on an image in a RecyclerView, plus a spinner row for each null entry in the
 * list. onCreateViewHolder picks one of two layouts by view type, and onBindViewHolder fills a
 * comment row: it turns references into links, colours the author name, wires the profile, like,
 * reply and menu actions, and loads the avatar with Glide. Likes and reports go out as Volley
 * requests through API's queue, and their callbacks update the row or show a dialog. The caller
 * owns the list and must set totalCount, because each comment's number is totalCount minus its
 * position.
 */
package com.selnebex.SMSAddict.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.entities.json.CommentJson;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.ReportRequest;
import com.selnebex.SMSAddict.network.requests.SendLikeImgCommentRequest;
import com.selnebex.SMSAddict.view.ExpandableLinkableTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class ImageCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType: a null list entry is a progress row and any other
     * entry is a comment row.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_PROGRESS = 1;

    /**
     * Shared by all rows and passed, with each row's position, to
     * ExpandableLinkableTextView.setText when the comment text is bound.
     */
    private SparseBooleanArray mTogglePositions = new SparseBooleanArray();

    /**
     * Returns the count used to number comments in reverse order.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Must be called before rows are bound. With totalCount 10, position 0 shows 10 and position 3
     * shows 7; left at 0, position 3 would show -3.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    private int totalCount;
    /**
     * The caller's list itself, held without copying, so getItemCount and every bind read whatever
     * the caller has put in it since. Null entries stand for progress rows.
     */
    private List<CommentJson> mDataset;
    /**
     * Used for fonts, resources, intents, dialogs and toasts. The reply action casts it to
     * ImageCommentsActivity, so it must be one.
     */
    private Activity activity;

    /**
     * Stores the list and activity as given; totalCount stays 0 until setTotalCount is called.
     */
    public ImageCommentsAdapter(List<CommentJson> myDataset, Activity activity) {
        mDataset = myDataset;
        this.activity = activity;
    }

    /**
     * Holds one comment row's views. The constructor sets nothing; onCreateViewHolder looks up and
     * assigns every field.
     */
    public static class CommentItem extends RecyclerView.ViewHolder {
        public ExpandableLinkableTextView tvText;
        public TextView tvDate;
        public TextView tvUserName;
        public TextView tvLikes;
        public TextView tvLiked;
        public TextView tvLike;
        public TextView tvTextAll;
        public TextView tvExapand;
        public TextView tvNumber;
        public TextView tvReply;
        public CardView cardView;
        public MaterialRippleLayout rippleLayout;
        public ImageView ivLikes;
        public ImageView ivLikesBack;
        public ImageView ivOS;
        public ImageView ivSeparator;
        public ImageView ivMore;
        public CircleImageView ivUserPic;
        public ViewFlipper viewFlipper;
        public CircleProgressView progressView;
        public CircleProgressView pbLike;
        public LinearLayout llLike;

        public CommentItem(View v) {
            super(v);
        }
    }

    /**
     * Holder for the loading row, whose only view is its progress bar.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Loads the three typefaces from assets on every call, then inflates the layout for the
     * requested type and caches its views in a holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v;
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/LatoRegular.ttf");
        Typeface fontBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Bold.ttf");
        Typeface fontSignika = Typeface.createFromAsset(activity.getAssets(), "fonts/Signika-Regular.ttf");
        // Only VIEW_TYPE_ITEM gets the comment layout; any other view type falls through to the
        // progress layout.
        if (viewType == VIEW_TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_image_comment_item, parent, false);
            CommentItem vh = new CommentItem(v);
            vh.tvText = (ExpandableLinkableTextView) v.findViewById(R.id.expand_text_view);
            vh.tvTextAll = (TextView) v.findViewById(R.id.expandable_text);
            vh.tvTextAll.setTypeface(font);
            vh.tvTextAll.setMovementMethod(LinkMovementMethod.getInstance());
            vh.tvExapand = (TextView) v.findViewById(R.id.expand_collapse);
            vh.tvExapand.setTypeface(fontBold);
            vh.tvUserName = (TextView) v.findViewById(R.id.tvUserName);
            vh.tvUserName.setTypeface(font);
            vh.tvLikes = (TextView) v.findViewById(R.id.tvLikes);
            vh.tvLikes.setTypeface(font);
            vh.tvLiked = (TextView) v.findViewById(R.id.tvLiked);
            vh.tvLiked.setTypeface(font);
            vh.tvLike = (TextView) v.findViewById(R.id.tvLike);
            vh.tvLike.setTypeface(font);
            vh.tvNumber = (TextView) v.findViewById(R.id.tvNumber);
            vh.tvNumber.setTypeface(font);
            vh.cardView = (CardView) v.findViewById(R.id.cardView);
            // Elevation is set to zero here, so comment cards draw flat regardless of the layout's
            // setting.
            vh.cardView.setCardElevation(0);
            vh.rippleLayout = (MaterialRippleLayout) v.findViewById(R.id.ripple);
            vh.tvDate = (TextView) v.findViewById(R.id.tvDate);
            vh.tvDate.setTypeface(fontSignika);
            vh.ivLikes = (ImageView) v.findViewById(R.id.ivLikes);
            vh.ivLikesBack = (ImageView) v.findViewById(R.id.ivLikesBack);
            vh.ivOS = (ImageView) v.findViewById(R.id.ivOS);
            vh.viewFlipper = (ViewFlipper) v.findViewById(R.id.viewFlipper);
            vh.ivUserPic = (CircleImageView) v.findViewById(R.id.ivUserPic);
            // The view with id progressBar in the comment layout is the circular spinner shown
            // over the avatar while it loads.
            vh.progressView = (CircleProgressView) v.findViewById(R.id.progressBar);
            vh.pbLike = (CircleProgressView) v.findViewById(R.id.pbLike);
            vh.ivMore = (ImageView) v.findViewById(R.id.ivMore);
            vh.tvReply = (TextView) v.findViewById(R.id.tvReply);
            vh.tvReply.setTypeface(font);
            vh.llLike = (LinearLayout) v.findViewById(R.id.llLike);
            vh.ivSeparator = (ImageView) v.findViewById(R.id.ivSeparator);
            return vh;
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progress_item, parent, false);
            return new ProgressViewHolder(v);
        }
    }

    /**
     * The entry may be null for a progress row; it is only dereferenced inside the comment branch,
     * which getItemViewType reserves for non-null entries.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        final CommentJson comment = mDataset.get(position);
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            final CommentItem commentItem = (CommentItem) holder;
            String message = comment.getText();
            // Turn #:, @: and !: references into in-app links, each match once in a single pass, so
            // repeated references and ids that begin another id (#:1, #:12) keep their own links
            if (message.contains("#:")) {
                Pattern p = Pattern.compile("#:(\\d+)");
                Matcher m = p.matcher(message);
                message = m.replaceAll("<a href=\"com.selnebex.SMSAddict.activities.SMSActivity://$1\">$0</a>");
            }
            if (message.contains("@:")) {
                Pattern p = Pattern.compile("@:(\\d+)");
                Matcher m = p.matcher(message);
                message = m.replaceAll("<a href=\"com.selnebex.SMSAddict.activities.ProfileActivity://$1\">$0</a>");
            }
            if (message.contains("!:")) {
                Pattern p = Pattern.compile("!:(\\d+)");
                Matcher m = p.matcher(message);
                message = m.replaceAll("<a href=\"com.selnebex.SMSAddict.activities.ImageActivity://$1\">$0</a>");
            }
            // Receives the HTML with links, not the raw text; the copy menu item uses the raw text
            // instead.
            commentItem.tvText.setText(message, mTogglePositions, position);
            commentItem.tvUserName.setText(comment.getUserName());
            // A missing colour, "#null" or a lone "#" falls back to a fixed pink. Any other value
            // must still be a valid colour string, since Color.parseColor throws
            // IllegalArgumentException on one it cannot parse.
            String color = comment.getUserColor();
            if (color == null || color.equals("#null") || color.equals("#"))
                color = "#F62DAE";
            commentItem.tvUserName.setTextColor(Color.parseColor(color));
            // Opens the author's profile. The list is read at the position captured when the row
            // was bound, so the list must not shift without a rebind.
            commentItem.tvUserName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(activity, ProfileActivity.class);
                    profileIntent.putExtra("userNo", String.valueOf(mDataset.get(position).getUserNo()));
                    activity.startActivity(profileIntent);
                }

            });
            // Blocks likes only when the stored user id equals the comment's author number. An
            // empty user id still sends the like.
            commentItem.llLike.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String curUserId = GlobalVariables.getUserId(activity);
                    if (TextUtils.isEmpty(curUserId) || !curUserId.equals(String.valueOf(comment.getUserNo())))
                        sendLike(comment, commentItem);
                    else
                        Toast.makeText(activity, activity.getString(R.string.like_self_uploads), Toast.LENGTH_SHORT).show();
                }

            });
            // The count is shortened by Utils.formatToLetterSuffix, and sendLike later refreshes
            // it through the same call.
            commentItem.tvLikes.setText(Utils.formatToLetterSuffix(comment.getLikes()));
            commentItem.tvDate.setText(comment.getDate());
            commentItem.ivLikes.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
            commentItem.ivLikesBack.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
            commentItem.ivSeparator.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_circle).colorRes(R.color.darkgray));
            commentItem.ivMore.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_ellipsis_h).colorRes(R.color.secondary_text));
            // Opens a popup menu with copy and report options, anchored to the more icon.
            commentItem.ivMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, commentItem.ivMore);
                    popup.inflate(R.menu.more_comment);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.copy:
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // Copies the comment's raw text, without the link markup added
                                    // above.
                                    ClipData clip = ClipData.newPlainText("Copied Comment", comment.getText());
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(activity, activity.getString(R.string.comment_copied), Toast.LENGTH_LONG).show();
                                    break;
                                case R.id.report:
                                    AlertDialog reportDialog = new AlertDialog.Builder(activity).create();
                                    reportDialog.setTitle(activity.getString(R.string.report_content));
                                    reportDialog.setMessage(activity.getString(R.string.report_message));
                                    reportDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.report), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reports both the comment's author number and the
                                            // comment id; the request is sent only if the positive
                                            // button is chosen.
                                            sendReport(String.valueOf(comment.getUserNo()), comment.getId());
                                        }
                                    });
                                    reportDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    reportDialog.show();
                                    break;
                                default:
                                    break;
                            }
                            // Returns false for every item, including the two it handles.
                            return false;
                        }
                    });

                    popup.show();
                }

            });
            commentItem.tvReply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((ImageCommentsActivity) activity).appendCommentText("@" + mDataset.get(position).getUserName() + " [" + String.valueOf(totalCount - position) + "]: ");
                }

            });

            commentItem.tvNumber.setText(String.valueOf(totalCount - position));
            // The spinner over the avatar has transparent text and no unit, so only the spinning
            // arc shows. It stays visible until Glide reports the image ready.
            commentItem.progressView.setTextColor(activity.getResources().getColor(R.color.transparentColor));
            commentItem.progressView.setShowUnit(false);
            commentItem.progressView.setVisibility(View.VISIBLE);
            commentItem.progressView.bringToFront();
            commentItem.progressView.spin();
            // Both callbacks return false, so Glide still sets the image itself. On failure,
            // onException leaves the spinner as it is.
            RequestListener listener = new RequestListener<String, GlideDrawable>() {

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean
                        isFirstResource) {
                    commentItem.progressView.setVisibility(View.GONE);
                    commentItem.ivUserPic.setVisibility(View.VISIBLE);
                    return false;
                }
            };
            commentItem.ivUserPic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(activity, ProfileActivity.class);
                    profileIntent.putExtra("userNo", String.valueOf(mDataset.get(position).getUserNo()));
                    activity.startActivity(profileIntent);
                }

            });
            // Loads the avatar with every form cached on disk, a transparent placeholder and no
            // fade. The listener above swaps the spinner for the image.
            Glide.with(activity).load(comment.getUserPic()).listener(listener).placeholder(R.color.transparent).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(commentItem.ivUserPic);
            // Only OS value 2 shows the Android icon; any other value shows the Apple icon.
            if (comment.getOS() == 2)
                commentItem.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_android).colorRes(R.color.secondary_text));
            else
                commentItem.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_apple).colorRes(R.color.secondary_text));
        } else {
            ProgressViewHolder pr = (ProgressViewHolder) holder;
            pr.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * A null entry marks a loading row, so the caller can add null to the list to show a spinner.
     */
    @Override
    public int getItemViewType(int position) {
        if (mDataset.get(position) == null)
            return VIEW_TYPE_PROGRESS;
        else
            return VIEW_TYPE_ITEM;
    }

    /**
     * Builds the like request from the basic parameters plus the comment id and a feedback of 1.
     * It swaps the like label for a spinner, then queues the request; both the response and error
     * callbacks put the label back.
     */
    private void sendLike(final CommentJson comment, final CommentItem commentItem) {
        Map<String, String> params = new HashMap<String, String>();

        // The basic parameters are copied first, so comID or comFeedback would replace any basic
        // parameter with the same name.
        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(activity)) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        params.put("comID", String.valueOf(comment.getId()));
        params.put("comFeedback", String.valueOf(1));

        SendLikeImgCommentRequest<DefaultResponse> req = new SendLikeImgCommentRequest<DefaultResponse>(
                params, DefaultResponse.class,
                new DefaultResponseListener<DefaultResponse>(activity) {

                    @Override
                    public void onResponse(DefaultResponse response) {
                        super.onResponse(response);
                        if (response != null) {
                            if (response.getSuccess() == 1) {
                                // On success, the row's flipper flips. 400 ms later the like count
                                // is raised by one in the shared CommentJson and redrawn, so later
                                // binds of this row also show the new count.
                                AnimationFactory.flipTransition(commentItem.viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
                                (new Handler()).postDelayed(new Runnable() {
                                    public void run() {
                                        comment.setLikes(comment.getLikes() + 1);
                                        commentItem.tvLikes.setText(Utils.formatToLetterSuffix(comment.getLikes()));
                                    }
                                }, 400);
                            } else {
                                // When the reply is not a success, its own alert title and message
                                // are shown.
                                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setTitle(response.getAlertTitle());
                                alertDialog.setMessage(response.getAlertMessage());
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                        // Runs for success, failure and a null response alike, so the spinner
                        // never stays up once a reply arrives.
                        commentItem.pbLike.setVisibility(View.GONE);
                        commentItem.tvLike.setVisibility(View.VISIBLE);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                commentItem.pbLike.setVisibility(View.GONE);
                commentItem.tvLike.setVisibility(View.VISIBLE);
            }

        });
        // The spinner is shown before the request is queued, so it is already visible when either
        // callback hides it.
        commentItem.pbLike.setTextColor(activity.getResources().getColor(R.color.transparentColor));
        commentItem.pbLike.setShowUnit(false);
        commentItem.pbLike.setVisibility(View.VISIBLE);
        commentItem.pbLike.bringToFront();
        commentItem.pbLike.spin();
        commentItem.tvLike.setVisibility(View.GONE);
        // Adding request to request queue
        API.getInstance(activity).addToRequestQueue(req);
    }

    /**
     * Sends a report on an image comment. Mode 0, the reported user, the item type from
     * ReportRequest.Type and the item id are added to the basic parameters, and the reply is shown
     * in a dialog.
     */
    private void sendReport(final String repuser, final long itemId) {
        Map<String, String> params = new HashMap<String, String>();

        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(activity)) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        params.put("mode", String.valueOf(0));
        params.put("repuser", repuser);
        params.put("itemTp", String.valueOf(ReportRequest.Type.IMAGE_COMMENT.getValue()));
        params.put("itemID", String.valueOf(itemId));

        ReportRequest req = new ReportRequest(params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // The reply is read as "---"-separated parts. Part 1 is the dialog title and
                    // part 2 is the message; part 0 is not shown. A reply without them (a plain
                    // error text) is shown whole as the message.
                    String[] output = response.split("---");
                    AlertDialog replyDialog = new AlertDialog.Builder(activity).create();
                    // Example: "a---Title---Text" splits into three parts, giving the title
                    // "Title" and the message "Text". "x---y" has only two parts, so it gets no
                    // title and the whole reply as its message.
                    replyDialog.setTitle(output.length > 2 ? output[1] : null);
                    replyDialog.setMessage(output.length > 2 ? output[2] : response);
                    replyDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    replyDialog.show();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed report is logged under the "myLogs" tag, and the user sees only a
                // generic error toast.
                Log.d("myLogs", error.toString());
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        });
        // Adding request to request queue
        API.getInstance(activity).addToRequestQueue(req);
    }

}
