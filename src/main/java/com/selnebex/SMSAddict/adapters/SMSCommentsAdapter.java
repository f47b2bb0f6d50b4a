/*
 * Shows a list of comments in a RecyclerView, where a null entry in the list becomes a
 * loading-spinner row instead of a comment. Each comment row turns "#:", "@:" and "!:" number
 * tokens into tappable links, numbers the comment by counting down from totalCount, loads the
 * avatar with Glide, and wires taps for profile, reply, like, copy and report. Likes and reports
 * are posted through the shared API request queue. The like reply flips the row's ViewFlipper and
 * raises the shown count. totalCount is set from outside through setTotalCount and is read each
 * time a row is bound and each time a reply is tapped.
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
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.activities.SMSActivity;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.entities.xml.Comment;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.ReportRequest;
import com.selnebex.SMSAddict.network.requests.SendLikeCommentRequest;
import com.selnebex.SMSAddict.view.ExpandableLinkableTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class SMSCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types chosen by getItemViewType: a non-null Comment gets a comment row, and a null
     * entry gets the progress row.
     */
    private static final int VIEW_TYPE_ITEM     = 0;
    private static final int VIEW_TYPE_PROGRESS = 1;

    /**
     * Kept as passed in, not copied, so whatever the caller puts in this list is what getItemCount
     * and binding read, nulls included.
     */
    private List<Comment> mDataset;
    /**
     * One map for all rows, passed with the row position to every tvText.setText call, so it lives
     * as long as the adapter rather than any recycled holder.
     */
    private SparseBooleanArray mTogglePositions = new SparseBooleanArray();
    private TextJson textJson;
    private Activity activity;
    /**
     * Used for the countdown numbering: with totalCount 50, position 0 shows 50 and position 3
     * shows 47. Until it is set it is 0, so rows would show 0, -1, -2 and so on.
     */
    private int totalCount;

    public SMSCommentsAdapter(List<Comment> mDataset, TextJson textJson, Activity activity) {
        this.mDataset       = mDataset;
        this.textJson       = textJson;
        this.activity       = activity;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Holder for the null-entry row; only its indeterminate ProgressBar is touched when binding.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * The constructor only wraps the view; every field is looked up and styled in
     * onCreateViewHolder, so a CommentItem built any other way has null fields.
     */
    public static class CommentItem extends RecyclerView.ViewHolder {
        public ExpandableLinkableTextView tvText;
        public TextView tvUserName;
        public TextView tvLikes;
        public TextView tvDate;
        public TextView tvExpand;
        public TextView tvTextAll;
        public TextView tvLike;
        public TextView tvReply;
        public TextView tvNumber;
        public CardView cardView;
        public MaterialRippleLayout rippleLayout;
        public ImageView ivLikes;
        public ImageView ivLikesBack;
        public ImageView ivOS;
        public ImageView ivSeparator;
        public ImageView ivMore;
        public CircleImageView ivUserPic;
        public CircleProgressView progressView;
        public CircleProgressView pbLike;
        public ViewFlipper viewFlipper;
        public LinearLayout llLike;

        public CommentItem(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Fonts are read from the app's assets each time a holder is created. The Lato, Lato Bold
        // and Signika faces are applied to the comment row below.
        Typeface typeface           = Typeface.createFromAsset(activity.getAssets(), "fonts/chalkboard.ttf");
        final Typeface typefaceLato = Typeface.createFromAsset(activity.getAssets(), "fonts/LatoRegular.ttf");
        final Typeface typefaceBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Bold.ttf");
        Typeface typefaceSignika    = Typeface.createFromAsset(activity.getAssets(), "fonts/Signika-Regular.ttf");

        if (viewType == VIEW_TYPE_ITEM) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_comment_item, parent, false);

            final CommentItem item      = new CommentItem(view);

            // tvText is the expandable widget, and tvTextAll and tvExpand are its inner text and
            // toggle views. LinkMovementMethod lets the anchor tags built during binding respond
            // to taps.
            item.tvText                 = (ExpandableLinkableTextView) view.findViewById(R.id.expand_text_view);
            item.tvTextAll              = (TextView) view.findViewById(R.id.expandable_text);
            item.tvTextAll.setTypeface(typefaceLato);
            item.tvTextAll.setMovementMethod(LinkMovementMethod.getInstance());
            item.tvExpand               = (TextView) view.findViewById(R.id.expand_collapse);
            item.tvExpand.setTypeface(typefaceBold);
            item.tvUserName             = (TextView) view.findViewById(R.id.tvUserName);
            item.tvUserName.setTypeface(typefaceLato);
            item.tvLikes                = (TextView) view.findViewById(R.id.tvLikes);
            item.tvLikes.setTypeface(typefaceLato);
            item.tvLike                 = (TextView) view.findViewById(R.id.tvLike);
            item.tvLike.setTypeface(typefaceLato);
            item.tvNumber               = (TextView) view.findViewById(R.id.tvNumber);
            item.tvNumber.setTypeface(typefaceLato);
            item.cardView               = (CardView) view.findViewById(R.id.cardView);
            item.cardView.setCardElevation(0);
            item.rippleLayout           = (MaterialRippleLayout) view.findViewById(R.id.ripple);
            item.tvDate                 = (TextView) view.findViewById(R.id.tvDate);
            item.tvDate.setTypeface(typefaceSignika);
            item.ivLikes                = (ImageView) view.findViewById(R.id.ivLikes);
            item.ivLikesBack            = (ImageView) view.findViewById(R.id.ivLikesBack);
            item.ivOS                   = (ImageView) view.findViewById(R.id.ivOS);
            item.viewFlipper            = (ViewFlipper) view.findViewById(R.id.viewFlipper);
            item.ivUserPic              = (CircleImageView) view.findViewById(R.id.ivUserPic);
            // Two separate circular spinners: progressView covers the avatar while Glide loads it,
            // and pbLike replaces the like label while a like request runs.
            item.progressView           = (CircleProgressView) view.findViewById(R.id.progressBar);
            item.pbLike                 = (CircleProgressView) view.findViewById(R.id.pbLike);
            item.ivMore                 = (ImageView) view.findViewById(R.id.ivMore);
            item.tvReply                = (TextView) view.findViewById(R.id.tvReply);
            item.tvReply.setTypeface(typefaceLato);
            item.ivSeparator            = (ImageView) view.findViewById(R.id.ivSeparator);
            item.llLike                 = (LinearLayout) view.findViewById(R.id.llLike);

            return item;
        }

        else {
            // Any view type other than VIEW_TYPE_ITEM gets the progress layout.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progress_item, parent, false);

            return new ProgressViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Read before the type check; for a progress row this is null and is not used further.
        final Comment comment = mDataset.get(position);

        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {

            final CommentItem commentItem = (CommentItem) holder;

            // The text is used without a null check, so a comment with null text throws at the
            // first contains call.
            String text = comment.getText();

            Log.d("myLogs", position + " " + comment.getId());

            if (text.contains("#:")) {
                Pattern pattern = Pattern.compile("(#:\\d+)");
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    text = text.replace(matcher.group(), "<a href=\"com.selnebex.SMSAddict.activities.SMSActivity://" +
                            matcher.group().substring(2, matcher.group().length()) + "\">" + matcher.group() + "</a>");
                }
            }
            // Same rewrite for "@:" tokens, using the ProfileActivity scheme, and run on the text
            // as already changed by the step above.
            if (text.contains("@:")) {
                Pattern pattern = Pattern.compile("(@:\\d+)");
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    text = text.replace(matcher.group(), "<a href=\"com.selnebex.SMSAddict.activities.ProfileActivity://" +
                            matcher.group().substring(2, matcher.group().length()) + "\">" + matcher.group() + "</a>");
                }
            }
            // Same rewrite for "!:" tokens, using the ImageActivity scheme.
            if (text.contains("!:")) {
                Pattern pattern = Pattern.compile("(!:\\d+)");
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    text = text.replace(matcher.group(), "<a href=\"com.selnebex.SMSAddict.activities.ImageActivity://" +
                            matcher.group().substring(2, matcher.group().length()) + "\">" + matcher.group() + "</a>");
                }
            }

            commentItem.tvText.setText(text, mTogglePositions, position);
            commentItem.tvUserName.setText(comment.getUserName());

            // The user colour has no leading hash, so one is added. "FF0000" becomes "#FF0000". A
            // null colour turns into "#null" through string concatenation, and that, like an empty
            // colour, falls back to the default pink. Any other value goes to Color.parseColor as
            // is, which throws IllegalArgumentException on a string it cannot parse.
            String color = "#" + comment.getUserColor();
            if (color == null || color.equals("#null") || color.equals("#")) {
                color = "#F62DAE";
            }
            commentItem.tvUserName.setTextColor(Color.parseColor(color));

            // Looks up the comment by the bound position when the tap happens, so it reads
            // whatever entry sits at that index in mDataset at that time.
            commentItem.tvUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, ProfileActivity.class);
                    i.putExtra("userNo", mDataset.get(position).getUserNo());
                    activity.startActivity(i);
                }
            });

            // Blocks liking your own comment: the stored user id is compared as a string with the
            // comment's userNo. When no user id is stored, the check is skipped and the like is
            // sent.
            commentItem.llLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String userId = GlobalVariables.getUserId(activity);

                    if (!TextUtils.isEmpty(userId) &&
                            userId.equals(String.valueOf(comment.getUserNo()))) {

                        Toast.makeText(activity, activity.getString(R.string.like_self_uploads), Toast.LENGTH_SHORT).show();
                    }

                    else {
                        sendLike(comment, commentItem);
                    }
                }
            });

            commentItem.tvLikes.setText(Utils.formatToLetterSuffix(comment.getLikes()));
            commentItem.tvDate.setText(comment.getDate());
            // Both faces of the ViewFlipper carry the same thumbs-up icon, so the flip after a
            // successful like shows no change of icon.
            commentItem.ivLikes.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
            commentItem.ivLikesBack.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
            commentItem.ivSeparator.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_circle).colorRes(R.color.darkgray));
            commentItem.ivMore.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_ellipsis_h).colorRes(R.color.secondary_text));
            // The overflow menu offers copy and report, both acting on the comment captured at
            // bind time.
            commentItem.ivMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popup = new PopupMenu(activity, commentItem.ivMore);
                    popup.inflate(R.menu.more_comment);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.copy:
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // Copies the raw comment text from the model, not the
                                    // anchor-tagged text shown in the row.
                                    ClipData clip              = ClipData.newPlainText("Copied Comment", comment.getText());
                                    clipboard.setPrimaryClip(clip);

                                    Toast.makeText(activity, activity.getString(R.string.comment_copied), Toast.LENGTH_LONG).show();
                                    break;

                                case R.id.report:
                                    // The report is sent only from the positive button; the
                                    // negative button just closes the dialog.
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

                                    alertDialog.setTitle(activity.getString(R.string.report_content));
                                    alertDialog.setMessage(activity.getString(R.string.report_message));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.report),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // The reported user is identified by getUserId,
                                                    // while the profile taps use getUserNo.
                                                    sendReport(comment.getUserId(), comment.getId());

                                                }
                                            });
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                    alertDialog.show();
                                    break;
                            }

                            return false;
                        }
                    });

                    popup.show(); //showing popup menu
                }
            });

            // Appends a mention such as "@ann [18]: " for user ann with totalCount 20 at position
            // 2, matching the number shown on that row. The activity is cast to SMSActivity, so
            // this adapter's host activity has to be an SMSActivity, or the tap throws
            // ClassCastException.
            commentItem.tvReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SMSActivity) activity).appendCommentText("@" + mDataset.get(position).getUserName() + " [" +
                            String.valueOf(totalCount - position) + "]: ");
                }
            });

            commentItem.tvNumber.setText(String.valueOf(totalCount - position));

            // The avatar spinner is shown and started on every bind, and is hidden only when Glide
            // reports the image ready.
            commentItem.progressView.setTextColor(activity.getResources().getColor(R.color.transparentColor));
            commentItem.progressView.setShowUnit(false);
            commentItem.progressView.setVisibility(View.VISIBLE);
            commentItem.progressView.bringToFront();
            commentItem.progressView.spin();

            // On a load failure nothing is changed here, so the spinner stays visible. Returning
            // false leaves Glide's own failure handling in place.
            RequestListener<String, GlideDrawable> listener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    // Returning false after hiding the spinner lets Glide still set the drawable
                    // into ivUserPic.
                    commentItem.progressView.setVisibility(View.GONE);
                    commentItem.ivUserPic.setVisibility(View.VISIBLE);
                    return false;
                }
            };

            commentItem.ivUserPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, ProfileActivity.class);
                    i.putExtra("userNo", mDataset.get(position).getUserNo());
                    activity.startActivity(i);
                }
            });

            // Uses a transparent placeholder so a recycled row does not keep the previous user's
            // picture while loading. DiskCacheStrategy.ALL caches both the source and the resized
            // image, and dontAnimate skips the crossfade.
            Glide.with(activity)
                    .load(comment.getPppath())
                    .listener(listener)
                    .placeholder(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(commentItem.ivUserPic);

            // An OS code of 2 shows the Android icon; every other value, including unknown ones,
            // shows the Apple icon.
            if (comment.getOS() == 2) {
                commentItem.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_android)
                        .colorRes(R.color.secondary_text));
            } else {
                commentItem.ivOS.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_apple)
                        .colorRes(R.color.secondary_text));
            }
        }

        else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Counts null progress entries as rows too.
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mDataset.get(position) == null ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
    }

    /**
     * Posts a like for one comment. The params are the shared basic params plus comID and
     * comFeedback set to 1. The like label is swapped for a spinner before the request is queued,
     * and both listeners swap them back.
     */
    private void sendLike(final Comment comment, final CommentItem commentItem) {

        Map params = new HashMap();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(activity);
        for (NameValuePair pair : basicParams) {
            params.put(pair.getName(), pair.getValue());
        }
        params.put("comID", String.valueOf(comment.getId()));
        params.put("comFeedback", String.valueOf(1));

        SendLikeCommentRequest<DefaultResponse> request = new SendLikeCommentRequest<>(params, DefaultResponse.class,
                new DefaultResponseListener<DefaultResponse>(activity) {

                    @Override
                    public void onResponse(DefaultResponse response) {

                        super.onResponse(response);

                        // Success flips the card; a refusal carries an alert title and message to
                        // show; a null response does neither.
                        if (response != null && response.getSuccess() == 1) {

                            // Flips the row, then 400 ms later raises the local count by one, so
                            // 999 becomes 1000. The count comes from the model plus one, not from
                            // the server response.
                            AnimationFactory.flipTransition(commentItem.viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    comment.setLikes(comment.getLikes() + 1);
                                    commentItem.tvLikes.setText(Utils.formatToLetterSuffix(comment.getLikes()));
                                }
                            }, 400);
                        }

                        else if (response != null) {
                            // A refusal is shown with the server's own title and message; the OK
                            // button only closes the dialog.
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

                            alertDialog.setTitle(response.getAlertTitle());
                            alertDialog.setMessage(response.getAlertMessage());
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            alertDialog.show();
                        }

                        // Runs for success, refusal and null responses alike, so the spinner never
                        // stays up after a reply.
                        commentItem.pbLike.setVisibility(View.GONE);
                        commentItem.tvLike.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or parse error shows a generic toast and restores the like
                        // label the same way as a reply does.
                        Log.d("myLogs", error.toString());
                        Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        commentItem.pbLike.setVisibility(View.GONE);
                        commentItem.tvLike.setVisibility(View.VISIBLE);
                    }
                }
        );

        commentItem.pbLike.setTextColor(activity.getResources().getColor(R.color.transparentColor));
        commentItem.pbLike.setShowUnit(false);
        commentItem.pbLike.setVisibility(View.VISIBLE);
        commentItem.pbLike.bringToFront();
        commentItem.pbLike.spin();
        commentItem.tvLike.setVisibility(View.GONE);
        API.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * Posts a report with mode 0, the reported user, the SMS_COMMENT item type and the comment id,
     * on top of the shared basic params.
     */
    private void sendReport(String userId, long id) {

        Map<String, String> params = new HashMap<>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(activity);
        for (NameValuePair pair : basicParams) {
            params.put(pair.getName(), pair.getValue());
        }
        params.put("mode", String.valueOf(0));
        params.put("repuser", userId);
        params.put("itemTp", String.valueOf(ReportRequest.Type.SMS_COMMENT.getValue()));
        params.put("itemID", String.valueOf(id));

        ReportRequest request = new ReportRequest(params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null response shows nothing.
                        if (response != null) {
                            // A response with three "---"-separated parts gives the title at index
                            // 1 and the message at index 2. For example, "x---Thanks---Report sent"
                            // gives the title "Thanks". Part 0 is not used. A reply without them (a
                            // plain error text) is shown whole as the message.
                            String[] split = response.split("---");
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setTitle(split.length > 2 ? split[1] : null);
                            alertDialog.setMessage(split.length > 2 ? split[2] : response);
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures only log and show a generic toast; no dialog is opened.
                        Log.d("myLogs", error.toString());
                        Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
        );

        API.getInstance(activity).addToRequestQueue(request);
    }

}
