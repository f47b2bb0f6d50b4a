/*
 * Shows one text with its author, counters and action icons above a paged, swipeable comment list
 * with a comment box. onCreate binds the views and either takes the text from the launching intent
 * or fetches it by id through getSMS; both paths end in updateUI, which wires the menus and posts
 * calculateViews half a second later. calculateViews measures the laid-out card, picks the long or
 * short comment box, sizes the nested scroll views and the list, and then loads the first page
 * through getComments. Likes, shares, comments, reports, queue decisions, category suggestions and
 * deletion are Volley requests queued through API, and their callbacks update the shared fields
 * sms, commentList, total and loading.
 */
package com.selnebex.SMSAddict.activities;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialCommunityIcons;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.Utils;
import com.selnebex.SMSAddict.adapters.SMSCommentsAdapter;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.SMSListResultJson;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.entities.xml.Comment;
import com.selnebex.SMSAddict.entities.xml.CommentList;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.DeleteSMSRequest;
import com.selnebex.SMSAddict.network.requests.GetCommentsRequest;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;
import com.selnebex.SMSAddict.network.requests.ReportRequest;
import com.selnebex.SMSAddict.network.requests.SendApproveRequest;
import com.selnebex.SMSAddict.network.requests.SendCommentRequest;
import com.selnebex.SMSAddict.network.requests.SendLikeSMSRequest;
import com.selnebex.SMSAddict.view.LogInDialog;
import com.selnebex.SMSAddict.view.NoInterceptScrollView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.apache.http.NameValuePair;

/**
 * Reads the intent extras position, fromQueue, fromNotific, text (a parcelled TextJson),
 * openComments and id, or a data URI when no text is parcelled; a successful delete ends it with
 * result code 10.
 */
public class SMSActivity extends BaseActivity {

  /**
   * Tag id checked in onClickReply; when it matches and the uploader id equals a fixed team
   * string, the reply prefix uses a fixed handle instead of the uploader's name.
   */
  private static final int Q_CHAT_ID = 79;
  /**
   * The long and short boxes are two copies of one comment layout; calculateViews shows exactly
   * one, and every send, append and watcher path checks llCommentLong's visibility to pick which
   * box's views to use.
   */
  public View llCommentLong;
  public View llCommentShort;
  private TextView tvUploaderName;
  private TextView tvText;
  private TextView tvDate;
  private TextView tvComments;
  private TextView tvId;
  private TextJson sms;
  private ImageView ivLikes;
  private ImageView ivLikesBack;
  private CircleImageView ivUserPic;
  private CircleProgressView progressView;
  private CircleProgressView pbSendLong;
  private CircleProgressView pbSendShort;
  private TextView tvReplyLong;
  private TextView tvReplyShort;
  private ImageView ivComments;
  private TextView tvLikes;
  private TextView tvLikesBack;
  public RecyclerView rvComments;
  public CardView cardView;
  private ImageView ivShare;
  private TextView tvShare;
  /**
   * When set, every successful comments response scrolls the outer scroll view down to the end of
   * its content.
   */
  private boolean openComments;
  private ImageView ivArrow;
  private TextView tvTotalComments;
  public View placeholder;
  private RelativeLayout rlLoading;
  /**
   * Moderation mode: the id and the approve/decline bar replace the like flipper, the reply labels
   * hide, the uploader is shown as a placeholder and the profile link is off.
   */
  private boolean fromQueue;
  private ViewAnimator viewFlipper;
  private TextView tvApprovals;
  private TextView tvDisapprovals;
  private LinearLayout llApprovals;
  private RelativeLayout rlRoot;
  /**
   * When set, back opens a dialog offering to go home or leave, instead of plain back navigation.
   */
  private boolean fromNotific;
  /**
   * Row index in the caller's list, handed back with result code 10 after a successful delete; -1
   * when the extra is missing.
   */
  private int position;
  private LinearLayout llLoading;
  /**
   * Root view height minus the visible window frame, refreshed on every global layout pass.
   */
  private int heightDifference;
  private ImageView ivRefresh;
  private ImageView ivBackArrow;
  private LinearLayout llSendLong;
  private LinearLayout llSendShort;
  /**
   * The 60dp comment-box height in pixels, e.g. 180 at a density of 3.0.
   */
  private int llCommentHeight;
  private LinearLayout llTotalComments;
  private TextView tvCategory;
  /**
   * Text id taken from the data URI or the id extra when no parcelled text was passed; getSMS
   * sends it as smsID.
   */
  private String id;
  public ScrollView scrollViewChild;
  private NoInterceptScrollView scrollView;
  private LinearLayout llHeader;
  private EditText etCommentLong;
  private EditText etCommentShort;
  private ImageView ivForced;
  private ImageView ivOS;
  private ImageView ivSendLong;
  private ImageView ivSendShort;
  private ImageView ivMore;
  private ImageView ivDraggable;

  private DisplayMetrics displayMetrics;

  /**
   * Keyboard bookkeeping for the long-box layout: after is set by the first open event and cleared
   * on close, and savedScrollY holds the scroll position to restore once the keyboard hides.
   */
  boolean after = false;
  int savedScrollY = 0;

  /**
   * Shared with the adapter by reference. A trailing null entry stands for more comments on the
   * server; getComments removes the last entry before appending a page and re-adds the null if
   * more remain.
   */
  private List<Comment> commentList = new ArrayList<>();

  /**
   * Paging state from the scroll listener; totalItemCount also serves as the request offset in
   * getComments, and total holds the server's full comment count.
   */
  private int visibleItemCount;
  private int totalItemCount;
  private int pastVisiblesItems;
  private int total;
  /**
   * Stops overlapping page requests: the scroll listener clears it when it asks for a page, and it
   * is set again after a page arrives or the request fails.
   */
  private boolean loading = true;
  private SMSCommentsAdapter commentsAdapter;
  private Paint highlightPaint = new Paint();
  private Toolbar mActionBarToolbar;
  int fontSize = 20;
  boolean arrowUp = true;
  /**
   * Height of the scroll area above the comments header, stored by calculateViews; the arrow gives
   * the placeholder this height when scrolling down to the list.
   */
  public int topHeight = 0;

  private Unregistrar mUnregistrar;

  /**
   * Hit rect of the outer scroll view, reused as the out-parameter of getLocalVisibleRect in the
   * list's touch listener.
   */
  public Rect scrollBounds;


  /**
   * Views are bound first because the branch at the end (updateUI or getSMS) and the posted
   * calculateViews write into them. The order of the final block matters: queue mode toggles
   * visibility before updateUI reads fromQueue again.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sms);
    adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

    position = getIntent().getIntExtra("position", -1);

    fromQueue = getIntent().getBooleanExtra("fromQueue", false);
    fromNotific = getIntent().getBooleanExtra("fromNotific", false);


    // Four asset fonts: chalkboard for the text body, Lato bold for the uploader, Signika for
    // counters and labels, Lato regular for the comments header.
    Typeface typeFaceMain = Typeface.createFromAsset(getAssets(), "fonts/chalkboard.ttf");
    Typeface typeFaceBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
    Typeface typeFaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Signika-Regular.ttf");
    Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/LatoRegular.ttf");

    viewFlipper = (ViewAnimator) findViewById(R.id.viewFlipper);

    rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
    llLoading = (LinearLayout) findViewById(R.id.llLoading);
    llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(this));

    llCommentLong = findViewById(R.id.textLong);
    llCommentShort = findViewById(R.id.textShort);

    llApprovals = (LinearLayout) findViewById(R.id.llApprovals);
    // Opens a title-less dialog on a transparent window with approve and decline rows; approve
    // sends decision 11, decline sends 12, and each dismisses the dialog right after queuing the
    // request.
    llApprovals.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final Dialog dialog = new Dialog(SMSActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentV = getLayoutInflater().inflate(R.layout.dialog_approvals, null);
        dialog.setContentView(contentV);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView ivApprove = (ImageView) contentV.findViewById(R.id.ivApprove);
        ivApprove.setImageDrawable(
            new IconDrawable(SMSActivity.this, Iconify.IconValue.fa_check_square)
                .color(Color.GREEN));
        ImageView ivDecline = (ImageView) contentV.findViewById(R.id.ivDecline);
        ivDecline.setImageDrawable(
            new IconDrawable(SMSActivity.this, Iconify.IconValue.fa_times).color(Color.RED));

        TextView tvApprove = (TextView) contentV.findViewById(R.id.tvApprove);
        tvApprove.setTypeface(GlobalVariables.getSignikaTypeface(SMSActivity.this), Typeface.BOLD);
        TextView tvDecline = (TextView) contentV.findViewById(R.id.tvDecline);
        tvDecline.setTypeface(GlobalVariables.getSignikaTypeface(SMSActivity.this), Typeface.BOLD);

        LinearLayout llApprove = (LinearLayout) contentV.findViewById(R.id.llApproval);
        llApprove.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            sendDecision(11);
            dialog.dismiss();
          }
        });
        LinearLayout llDecline = (LinearLayout) contentV.findViewById(R.id.llDecline);
        llDecline.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            sendDecision(12);
            dialog.dismiss();
          }
        });

        dialog.show();
      }
    });

    etCommentLong = (EditText) llCommentLong.findViewById(R.id.etComment);
    etCommentLong.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (v.getId() == etCommentLong.getId()) etCommentLong.setCursorVisible(true);
      }
    });
    // Both boxes share one watcher, which toggles the send button and, with no signed-in user,
    // wipes what was typed and opens the login dialog.
    etCommentLong.addTextChangedListener(filterTextWatcher);

    etCommentShort = (EditText) llCommentShort.findViewById(R.id.etComment);
    etCommentShort.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (v.getId() == etCommentShort.getId()) etCommentShort.setCursorVisible(true);
      }
    });
    etCommentShort.addTextChangedListener(filterTextWatcher);

    pbSendShort = (CircleProgressView) llCommentShort.findViewById(R.id.pbSend);
    pbSendLong = (CircleProgressView) llCommentLong.findViewById(R.id.pbSend);

    tvReplyShort = (TextView) llCommentShort.findViewById(R.id.tvAt);
    tvReplyShort.setTypeface(GlobalVariables.getSignikaTypeface(this));
    tvReplyLong = (TextView) llCommentLong.findViewById(R.id.tvAt);
    tvReplyLong.setTypeface(GlobalVariables.getSignikaTypeface(this));

    tvText = (TextView) findViewById(R.id.tvTextMain);
    tvText.setTypeface(typeFaceMain, Typeface.BOLD);

    tvUploaderName = (TextView) findViewById(R.id.tvUploaderName);
    tvUploaderName.setTypeface(typeFaceBold);
    tvApprovals = (TextView) findViewById(R.id.tvApprovals);
    tvApprovals.setTypeface(typeFaceRegular, Typeface.BOLD);
    tvDisapprovals = (TextView) findViewById(R.id.tvDisapprovals);
    tvDisapprovals.setTypeface(typeFaceRegular, Typeface.BOLD);

    rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

    tvLikes = (TextView) findViewById(R.id.tvLikes);
    tvLikes.setTypeface(typeFaceRegular, Typeface.BOLD);
    tvLikesBack = (TextView) findViewById(R.id.tvLikesBack);
    tvLikesBack.setTypeface(typeFaceRegular, Typeface.BOLD);
    tvDate = (TextView) findViewById(R.id.tvDate);
    tvDate.setTypeface(typeFaceRegular);
    ivLikes = (ImageView) findViewById(R.id.ivLikes);
    ivLikesBack = (ImageView) findViewById(R.id.ivLikesBack);

    ivComments = (ImageView) findViewById(R.id.ivComments);
    tvComments = (TextView) findViewById(R.id.tvComments);
    tvComments.setTypeface(typeFaceRegular, Typeface.BOLD);

    tvCategory = (TextView) findViewById(R.id.tvCategory);
    tvCategory.setTypeface(typeFaceRegular, Typeface.BOLD);

    tvId = (TextView) findViewById(R.id.tvId);
    tvId.setTypeface(typeFaceRegular, Typeface.BOLD);

    // Same 60dp conversion that calculateViews uses when the long box has not been measured yet.
    llCommentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
    ivDraggable = (ImageView) findViewById(R.id.ivDraggable);
    ivArrow = (ImageView) findViewById(R.id.ivArrow);
    ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
    // Reloads from scratch: clearing the list and zeroing totalItemCount makes getComments ask for
    // offset 0, and the header shows the loading text until the response sets the count.
    ivRefresh.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        tvTotalComments.setText(getString(R.string.loading));
        commentList.clear();
        totalItemCount = 0;
        getComments();
      }
    });
    llSendLong = (LinearLayout) llCommentLong.findViewById(R.id.llSend);
    // Both send buttons start disabled; the text watcher enables one only while its box holds
    // text.
    llSendLong.setEnabled(false);
    llSendShort = (LinearLayout) llCommentShort.findViewById(R.id.llSend);
    llSendShort.setEnabled(false);

    ivUserPic = (CircleImageView) findViewById(R.id.ivUserPic);
    progressView = (CircleProgressView) findViewById(R.id.progressBar);
    // A transparent text colour and no unit leave only the spinning ring visible; the Glide
    // listener hides it once the avatar is ready.
    progressView.setTextColor(getResources().getColor(R.color.transparentColor));
    progressView.setShowUnit(false);
    progressView.setVisibility(View.VISIBLE);
    progressView.bringToFront();
    progressView.spin();

    placeholder = findViewById(R.id.placeholder);

    ivOS = (ImageView) findViewById(R.id.ivOS);

    ivForced = (ImageView) findViewById(R.id.ivForced);

    ivShare = (ImageView) findViewById(R.id.ivShare);

    tvShare = (TextView) findViewById(R.id.tvShare);
    tvShare.setTypeface(typeFaceRegular, Typeface.BOLD);

    ivMore = (ImageView) findViewById(R.id.ivMore);

    tvTotalComments = (TextView) findViewById(R.id.tvTotalComments);
    tvTotalComments.setTypeface(typeFace);

    rvComments = (RecyclerView) findViewById(R.id.rvComments);
    // The list's own scrolling is kept out of nested-scroll dispatch; the touch listener below
    // decides whether the outer scroll view may take a gesture.
    rvComments.setNestedScrollingEnabled(false);

    final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    rvComments.setLayoutManager(layoutManager);
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvComments.getContext(),
        layoutManager.getOrientation());
    rvComments.addItemDecoration(dividerItemDecoration);

    ivSendLong = (ImageView) llCommentLong.findViewById(R.id.ivSend);
    ivSendLong.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_check).colorRes(R.color.white));
    ivSendShort = (ImageView) llCommentShort.findViewById(R.id.ivSend);
    ivSendShort.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_check).colorRes(R.color.white));

    // Null when the activity was opened from a link or with only an id; the sms != null branch
    // below then takes the getSMS path.
    sms = getIntent().getParcelableExtra("text");

    openComments = getIntent().getBooleanExtra("openComments", false);

    cardView = (CardView) findViewById(R.id.cardView);

    scrollView = (NoInterceptScrollView) findViewById(R.id.scrollView);
    scrollView.setActivity(this);

    scrollViewChild = (ScrollView) findViewById(R.id.scrollViewChild);

    scrollBounds = new Rect();
    scrollView.getHitRect(scrollBounds);

    // The adapter holds the same commentList instance, so every change to the list here must be
    // followed by a notify call.
    commentsAdapter = new SMSCommentsAdapter(commentList, sms, this);

    rvComments.setAdapter(commentsAdapter);
    // On a down event the outer scroll view is barred from intercepting while any part of the text
    // card is visible, and allowed to intercept once the card is scrolled fully off. Every other
    // event bars interception. The method always returns false, so the list still handles the
    // touches itself.
    rvComments.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
      @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
          if (cardView.getLocalVisibleRect(scrollBounds)) {
            scrollView.requestDisallowInterceptTouchEvent(true);
          } else {
            scrollView.requestDisallowInterceptTouchEvent(false);
            return false;
          }
        } else scrollView.requestDisallowInterceptTouchEvent(true);
        return false;
      }

      @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {

      }

      @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

      }
    });
    // Only downward scrolls are checked. The end is reached when the first visible position plus
    // the visible child count reaches the item count, e.g. 5 rows from position 15 with 20 items
    // gives 20 >= 20. loading is cleared first so later scroll events do not repeat the request.
    rvComments.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
          visibleItemCount = layoutManager.getChildCount();
          totalItemCount = layoutManager.getItemCount();
          pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

          if (loading) {
            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
              loading = false;
              if (total >= commentList.size()) getComments();
            }
          }
        }
      }
    });
    ivArrow = (ImageView) findViewById(R.id.ivArrow);
    // Toggles between two positions. With the arrow up, the outer view scrolls to the list's
    // bottom over 800 ms and the placeholder grows to topHeight; with it down, the view scrolls
    // back to the inner scroll view's top over 500 ms and the placeholder collapses to 0.
    ivArrow.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (arrowUp) {
          ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY",
              rvComments.getBottom());
          animator.setDuration(800).start();
          arrowUp = false;
          ivArrow.setImageDrawable(
              new IconDrawable(SMSActivity.this, Iconify.IconValue.fa_chevron_down).colorRes(
                  R.color.light_gray));

          LinearLayout.LayoutParams lp =
            (LinearLayout.LayoutParams) placeholder.getLayoutParams();
          lp.height = topHeight;
          placeholder.setLayoutParams(lp);
        } else {
          ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY",
              scrollViewChild.getTop());
          animator.setDuration(500).start();
          arrowUp = true;
          ivArrow.setImageDrawable(
              new IconDrawable(SMSActivity.this, Iconify.IconValue.fa_chevron_up).colorRes(
                  R.color.light_gray));

          LinearLayout.LayoutParams lp =
            (LinearLayout.LayoutParams) placeholder.getLayoutParams();
          lp.height = 0;
          placeholder.setLayoutParams(lp);
        }
      }
    });

    ivBackArrow = (ImageView) findViewById(R.id.ivBackArrow);
    ivBackArrow.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    llHeader = (LinearLayout) findViewById(R.id.llHeader);

    ivDraggable = (ImageView) findViewById(R.id.ivDraggable);

    llTotalComments = (LinearLayout) findViewById(R.id.llTotalComments);

    displayMetrics = getResources().getDisplayMetrics();

    // Runs on every layout pass. Example: root view 1920 px with a visible frame from 0 to 1100
    // gives heightDifference 820.
    rlRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        Rect r = new Rect();
        rlRoot.getWindowVisibleDisplayFrame(r);
        int screenHeight = rlRoot.getRootView().getHeight();
        heightDifference = screenHeight - (r.bottom - r.top);
      }
    });

    // Queue mode shows the id and the approval counts from the parcelled text, which this branch
    // reads without a null check.
    if (fromQueue) {
      tvId.setVisibility(View.VISIBLE);
      tvApprovals.setText(String.valueOf(sms.getApprovals()));
      tvDisapprovals.setText(String.valueOf(sms.getDisapprovals()));
      viewFlipper.setVisibility(View.GONE);
      llApprovals.setVisibility(View.VISIBLE);
      tvReplyLong.setVisibility(View.GONE);
      tvReplyShort.setVisibility(View.GONE);
    } else {
      tvId.setVisibility(View.GONE);
      viewFlipper.setVisibility(View.VISIBLE);
      llApprovals.setVisibility(View.GONE);
    }

    if (sms != null) {
      initSwipe();
      updateUI(sms);
    } else {
      Uri data = getIntent().getData();
      if (data != null) {
        id = data.toString().split("//")[1];
      } else {
        id = getIntent().getStringExtra("id");
      }
      getSMS();
    }

    initBaseViews();
  }

  /**
   * Keeps arrowUp and the chevron in step with the scroll position the caller reports, so the next
   * arrow click moves the opposite way.
   */
  public void updateArrowState(boolean topScrolledOff) {
    if (topScrolledOff) {
      arrowUp = false;
      ivArrow.setImageDrawable(
          new IconDrawable(SMSActivity.this, Iconify.IconValue.fa_chevron_down).colorRes(
              R.color.light_gray));
    } else {
      arrowUp = true;
      ivArrow.setImageDrawable(
          new IconDrawable(SMSActivity.this, Iconify.IconValue.fa_chevron_up).colorRes(
              R.color.light_gray));
    }
  }

  /**
   * Attaches a right-swipe-only handler to the comments list; it runs once per loaded text, from
   * onCreate or from the getSMS response.
   */
  private void initSwipe() {
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
        new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

          @Override
          public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
              RecyclerView.ViewHolder target) {
            // Rows cannot be dragged to reorder; only swiping is handled.
            return false;
          }

          @Override
          public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            int position = viewHolder.getAdapterPosition();
            // The null footer row, shown while more comments remain, has no user to mention.
            if (swipeDir == ItemTouchHelper.RIGHT && commentList.get(position) != null) {
              // Builds a reply prefix in the comment box. The bracketed number is total minus the
              // adapter position: with total 42 and user ann, position 0 gives "@ann [42]: " and
              // position 5 gives "@ann [37]: ".
              appendCommentText("@"
                  + commentList.get(position).getUserName()
                  + " ["
                  + String.valueOf(total - position)
                  + "]: ");
            }
            // Nothing is removed, so rebinding every row brings the swiped row back into place.
            commentsAdapter.notifyDataSetChanged();
          }

          @Override
          public void onChildDraw(Canvas c, RecyclerView recyclerView,
              RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
              boolean isCurrentlyActive) {
            // While a row is swiped right, paints a primary-dark strip from the row's left edge to
            // dX and draws a white 50 px "@" at x 150, then lets the base class move the row.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
              View itemView = viewHolder.itemView;
              if (dX > 0) {
                highlightPaint.setColor(getResources().getColor(R.color.primary_dark));
                RectF rectF = new RectF(itemView.getLeft(),
                    itemView.getTop(), dX,
                    itemView.getBottom());
                c.drawRect(rectF, highlightPaint);
                c.clipRect(rectF);
                Paint textPaint = new Paint();
                textPaint.setARGB(255, 255, 255, 255);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(50);
                // Subtracting half of descent plus ascent centres the glyph vertically. Example:
                // top 100, bottom 300, ascent -46, descent 12 gives a baseline of 100 + 100 -
                // (-17) = 217.
                c.drawText("@", 150, itemView.getTop() + (itemView.getBottom() - itemView.getTop()) /
                    2 - (int) ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
                c.restore();
              }
            }

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
          }
        };

    new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(rvComments);
  }

  /**
   * Fills every view from the given text and wires the long-press copy and the overflow menu. It
   * ends by posting calculateViews 500 ms later, because that step measures views that must first
   * be laid out with the new content.
   */
  private void updateUI(final TextJson text) {
    tvCategory.setText(text.getTagName().toUpperCase());
    tvText.setText(text.getText());
    tvText.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        ClipboardManager clipboard =
            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the same string that sharing sends, including the optional download line from
        // messageToSend.
        ClipData clip = ClipData.newPlainText("Text from FunOn", messageToSend());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(SMSActivity.this, "Text copied", Toast.LENGTH_LONG).show();
        return true;
      }
    });

    // Queue mode hides the uploader behind a placeholder name and a fixed icon. The approvals bar
    // turns green when the feedback is 11 and red when it is 12, the same codes the approve and
    // decline rows send.
    if (fromQueue) {
      tvUploaderName.setText("___");
      progressView.setVisibility(View.GONE);
      ivUserPic.setVisibility(View.VISIBLE);
      ivUserPic.setImageDrawable(
          ContextCompat.getDrawable(this, R.drawable.ic_smile));
      if (sms.getqFeedback() == 11) llApprovals.setBackgroundColor(Color.GREEN);
      if (sms.getqFeedback() == 12) llApprovals.setBackgroundColor(Color.RED);
    } else {
      tvUploaderName.setText(text.getUserName());

      String color = text.getUserColor();
      // Color.parseColor throws on an unknown string, so a null, empty or "#null" colour falls
      // back to a fixed pink.
      if (color == null || color.equals("#null") || color.equals("")) color = "#F62DAE";
      tvUploaderName.setTextColor(Color.parseColor(color));

      // Returning false in both callbacks lets Glide set the drawable itself; onResourceReady also
      // swaps the spinner for the loaded avatar.
      RequestListener<String, GlideDrawable> requestListener =
          new RequestListener<String, GlideDrawable>() {

            @Override
            public boolean onException(Exception e, String model,
                Target<GlideDrawable> target,
                boolean isFirstResource) {
              return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model,
                Target<GlideDrawable> target,
                boolean isFromMemoryCache, boolean isFirstResource) {
              progressView.setVisibility(View.GONE);
              ivUserPic.setVisibility(View.VISIBLE);
              return false;
            }
          };

      Glide.with(this)
          .load(text.getUserPicPath())
          .listener(requestListener)
          .placeholder(R.color.transparent)
          .diskCacheStrategy(DiskCacheStrategy.ALL)
          .dontAnimate()
          .into(ivUserPic);
    }
    tvLikes.setText(Utils.formatToLetterSuffix(text.getLikes()));
    tvId.setText(String.valueOf(text.getId()));
    tvDate.setText(text.getDate());
    ivDraggable.setImageDrawable(new com.joanzapata.iconify.IconDrawable(this,
        MaterialCommunityIcons.mdi_drag_horizontal).colorRes(R.color.light_gray));
    ivArrow.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_chevron_up).colorRes(R.color.light_gray));
    ivRefresh.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_refresh).colorRes(R.color.light_gray));
    tvComments.setText(Utils.formatToLetterSuffix(text.getComments()));
    ivLikes.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
    ivLikesBack.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_thumbs_up).colorRes(R.color.accent));
    ivComments.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_comment).colorRes(R.color.accent));
    ivShare.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_share).colorRes(R.color.accent));
    ivBackArrow.setImageDrawable(
        new IconDrawable(this, Iconify.IconValue.fa_chevron_left).colorRes(R.color.primary_dark));
    // An OS value of 2 selects the Android icon, and any other value selects the Apple icon.
    if (text.getOS() == 2) {
      ivOS.setImageDrawable(
          new IconDrawable(this, Iconify.IconValue.fa_android).colorRes(R.color.secondary_text));
    } else {
      ivOS.setImageDrawable(
          new IconDrawable(this, Iconify.IconValue.fa_apple).colorRes(R.color.secondary_text));
    }

    // The flag icon shows when the text has a duplicate id or a non-empty duplicate message; the
    // menu below uses the same test.
    if ((text.getDupliId() != 0) || (!TextUtils.isEmpty(text.getDupliMsg()))) {
      ivForced.setImageDrawable(
          new com.joanzapata.iconify.IconDrawable(this, com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_hand_paper_o).colorRes(R.color.secondary_text));
      ivForced.setVisibility(View.VISIBLE);
    } else {
      ivForced.setVisibility(View.GONE);
    }
    ivMore.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_ellipsis_v).colorRes(
        R.color.primary_dark));
    // Picks one of four menus: the uploader's own menus add delete, and the longer variant adds
    // the duplicate entries when the text has duplicate data. The stored user id is compared as a
    // string with the uploader number.
    ivMore.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PopupMenu popup = new PopupMenu(SMSActivity.this, ivMore);
        // own uploads get the menus with the delete entry
        String userId = GlobalVariables.getUserId(SMSActivity.this);
        if (!TextUtils.isEmpty(userId) && userId.equals(String.valueOf(text.getUserNo()))) {
          if ((text.getDupliId() != 0) || (!TextUtils.isEmpty(text.getDupliMsg()))) {
            popup.inflate(R.menu.more_self);
          } else {
            popup.inflate(R.menu.more_self_short);
          }
        } else {
          if ((text.getDupliId() != 0) || (!TextUtils.isEmpty(text.getDupliMsg()))) {
            popup.inflate(R.menu.more);
          } else {
            popup.inflate(R.menu.more_short);
          }
        }

        // Every menu variant is expected to contain the copy item, whose title gets the text id
        // appended, e.g. "(#:1234)".
        popup.getMenu()
            .findItem(R.id.copy)
            .setTitle(getString(R.string.copy_text_id) + " (#:" + text.getId() + ")");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
              // Shares a plain-text link built from the text id through the system share sheet.
              case R.id.shareLink:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "jokebox.example/" + text.getId());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
              case R.id.copy:
                ClipboardManager myClipboard =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("Copied Text", "#:" + text.getId());
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(SMSActivity.this, "#:" + text.getId() + " copied",
                    Toast.LENGTH_LONG).show();
                break;
              // Opens an in-app web view on the server's duplicate search page for this id.
              case R.id.duplicates:
                Intent intent = new Intent(SMSActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://jokebox.example/duplitext?id=" + text.getId());
                intent.putExtra("title", getResources().getString(R.string.search_duplicates));
                startActivity(intent);
                break;
              // With a duplicate id, a new instance of this activity is opened with only the id
              // extra, so it takes the getSMS path; without one, the duplicate message is shown in
              // a dialog.
              case R.id.uploadedAgainst:
                if (text.getDupliId() != 0) {
                  Intent intent1 = new Intent(SMSActivity.this, SMSActivity.class);
                  intent1.putExtra("id", String.valueOf(text.getDupliId()));
                  startActivity(intent1);
                } else {
                  AlertDialog alertDialog = new AlertDialog.Builder(SMSActivity.this).create();
                  alertDialog.setTitle(getString(R.string.no_dupli_title));
                  alertDialog.setMessage(text.getDupliMsg());

                  alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                      });
                  alertDialog.show();
                }
                break;
              case R.id.wrongCategory:
                showTagChooseDialog();
                break;
              // Asks for confirmation, then reports the uploader's user id together with the text
              // id.
              case R.id.report:
                AlertDialog alertDialog = new AlertDialog.Builder(SMSActivity.this).create();
                alertDialog.setTitle(getString(R.string.report_content));
                alertDialog.setMessage(getString(R.string.report_message));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.report),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        sendReport(text.getUserId(), text.getId());
                      }
                    });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    });
                alertDialog.show();
                break;
              // Asks for confirmation before deleteSMS; Cancel does nothing.
              case R.id.delete:
                AlertDialog deleteDialog = new AlertDialog.Builder(SMSActivity.this).create();
                deleteDialog.setTitle(getString(R.string.delete_title));
                deleteDialog.setMessage(getString(R.string.delete_message));
                deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        deleteSMS(text);
                      }
                    });
                deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    });
                deleteDialog.show();
                break;
            }
            return false;
          }
        });
        popup.show();
      }
    });

    Handler handler = new Handler();
    handler.postDelayed(calculateViews, 500);
  }

  /**
   * Chooses the layout once the card is measured. If card, both margins, header and comments
   * header together exceed calculateHeight, the text is too tall: the long box is used, outer
   * scrolling is enabled and keyboard events are handled. Otherwise the short box is used, outer
   * scrolling is disabled and the inner view is sized to the card.
   */
  private Runnable calculateViews = new Runnable() {
    @Override public void run() {
      int commentListHeight = calculateHeightWithET();
      // An unmeasured long box reports height 0, so its 60dp is subtracted instead. Example: root
      // 1800, comments header 120, box 0 at density 3 gives 1800 - 120 - 180 = 1500.
      if (llCommentLong.getHeight() == 0) {
        commentListHeight = (int) (commentListHeight -
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics()));
      }
      int cardMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
          getResources().getDisplayMetrics());

      // Example: card 1500, margins 2 x 24, header 150 and comments header 120 make 1818, which is
      // more than 1800 - 120 = 1680, so the long path is taken.
      if (cardView.getHeight()
          + cardMargin * 2
          + llHeader.getHeight()
          + llTotalComments.getHeight() > calculateHeight()) {

        Log.d("myLogs", "IF");
        scrollView.setEnabled(true);

        llCommentLong.setVisibility(View.VISIBLE);
        llCommentShort.setVisibility(View.GONE);

        ViewGroup.LayoutParams lp = rvComments.getLayoutParams();
        lp.height = commentListHeight;
        rvComments.setLayoutParams(lp);

        RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) scrollViewChild.getLayoutParams();
        layoutParams.height = calculateHeight();
        scrollViewChild.setLayoutParams(layoutParams);
        scrollView.setHeight(calculateHeight());

        // The listener is registered inside the long path only; the returned handle is kept in
        // mUnregistrar.
        mUnregistrar =
          KeyboardVisibilityEvent.registerEventListener(SMSActivity.this, new KeyboardVisibilityEventListener() {
            @Override public void onVisibilityChanged(boolean isOpen) {
              // On opening, the list and scroll heights are recomputed for the shrunken root, and
              // the first open event stores the scroll position plus the gap between the root view
              // and the scroll view.
              if (isOpen) {
                int rootViewHeight = scrollView.getRootView().getHeight();
                int scrollViewHeight = scrollView.getHeight();
                int scrollOffset = rootViewHeight - scrollViewHeight;

                int commentListHeight = calculateHeightWithET();
                if (llCommentLong.getHeight() == 0) {
                  commentListHeight = (int) (commentListHeight -
                      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                          getResources().getDisplayMetrics()));
                }

                ViewGroup.LayoutParams lp = rvComments.getLayoutParams();
                lp.height = commentListHeight;
                rvComments.setLayoutParams(lp);

                RelativeLayout.LayoutParams layoutParams =
                  (RelativeLayout.LayoutParams) scrollViewChild.getLayoutParams();
                layoutParams.height = calculateHeight();
                scrollViewChild.setLayoutParams(layoutParams);
                scrollView.setHeight(calculateHeight());

                // after lets only the first open event of a show/hide cycle record the position,
                // so repeated open events do not overwrite it.
                if (!after) {
                  after = true;
                  savedScrollY = scrollView.getScrollY() + scrollOffset;
                }
              } else {
                int rootViewHeight = scrollView.getRootView().getHeight();
                int scrollViewHeight = scrollView.getHeight();
                int scrollOffset = rootViewHeight - scrollViewHeight;

                int commentListHeight = calculateHeightWithET();
                if (llCommentLong.getHeight() == 0) {
                  commentListHeight = (int) (commentListHeight -
                      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                          getResources().getDisplayMetrics()));
                }

                scrollView.setHeight(calculateHeight());

                RelativeLayout.LayoutParams layoutParams =
                  (RelativeLayout.LayoutParams) scrollViewChild.getLayoutParams();
                layoutParams.height = calculateHeight();
                scrollViewChild.setLayoutParams(layoutParams);

                ViewGroup.LayoutParams lp = rvComments.getLayoutParams();
                lp.height = commentListHeight;
                rvComments.setLayoutParams(lp);

                // The restore is posted so it runs after the layout pass caused by the new
                // heights; scrolling before that pass would be undone.
                if (after) {
                  scrollView.post(new Runnable() {
                    @Override public void run() {
                      scrollView.scrollTo(0, savedScrollY);
                    }
                  });
                  after = false;
                }
              }
            }
          });
      } else {
        // The short layout is fixed: the inner view is exactly the card with its margins and
        // header, and the comment list gets the remaining height.
        scrollView.setEnabled(false);

        llCommentLong.setVisibility(View.GONE);
        llCommentShort.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams lp = rvComments.getLayoutParams();
        lp.height = commentListHeight;
        rvComments.setLayoutParams(lp);

        RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) scrollViewChild.getLayoutParams();
        layoutParams.height = cardView.getHeight() + cardMargin * 2 + llHeader.getHeight();
        scrollViewChild.setLayoutParams(layoutParams);
        scrollView.setHeight(
            cardView.getHeight() + cardMargin * 2 + llHeader.getHeight());
      }

      // Stored after both branches; the arrow handler uses it as the placeholder height.
      topHeight = calculateHeight();

      tvTotalComments.setText(getString(R.string.loading));

      // The loading overlay hides only now, after the layout is settled, and the first comments
      // page follows.
      llLoading.setVisibility(View.GONE);
      rlLoading.setVisibility(View.GONE);

      getComments();
    }
  };

  /**
   * Confirms before posting and shows the text of whichever box is visible; OK calls sendComment.
   */
  public void onClickSend(View v) {
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    if (llCommentLong.getVisibility() == View.VISIBLE) {
      alertDialog.setMessage(getString(R.string.comment_post_attention) + etCommentLong.getText());
    } else {
      alertDialog.setMessage(
          getString(R.string.comment_post_attention) + etCommentShort.getText());
    }
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_post),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            sendComment();
          }
        });
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        });
    alertDialog.show();
  }

  public void onClickReply(View v) {
    // Compares the uploader id with a fixed team string; otherwise the prefix is the uploader's
    // name, e.g. "@ann: ".
    if (sms.getTagId() == Q_CHAT_ID && sms.getUserId().equals("SMS Addict Team")) {
      appendCommentText("@^Q^: ");
    } else {
      appendCommentText("@" + sms.getUserName() + ": ");
    }
  }

  public void onClickLike(View v) {
    String userId = GlobalVariables.getUserId(SMSActivity.this);
    // A signed-in user whose id equals the uploader number gets a toast instead of a like request.
    if (!TextUtils.isEmpty(userId) && userId.equals(String.valueOf(sms.getUserNo()))) {
      Toast.makeText(SMSActivity.this, getString(R.string.like_self_uploads),
          Toast.LENGTH_SHORT).show();
    } else {
      sendLike();
    }
  }

  public void onClickShare(View v) {
    showSharingOptions();
  }

  public void onClickOpenUser(View v) {
    // Disabled in queue mode, where the uploader is shown only as a placeholder.
    if (!fromQueue) {
      Intent i = new Intent(SMSActivity.this, ProfileActivity.class);
      i.putExtra("userNo", String.valueOf(sms.getUserNo()));
      startActivity(i);
    }
  }

  /**
   * Requests one page of COMMENTS_ROWS comments sorted by date, starting at an offset derived from
   * totalItemCount.
   */
  private void getComments() {
    Log.d("myLogs", "getComments");
    Map<String, String> params = new HashMap<>();
    params.put("OS", "2");
    params.put("version", GlobalVariables.VersionName(this));
    params.put("build", GlobalVariables.BuildCode(this) + "");
    params.put("OSver", GlobalVariables.OSversion);
    params.put("rows", GlobalVariables.COMMENTS_ROWS + "");

    // The adapter count includes the null footer when more comments remain, so one is subtracted
    // to get the number of real comments: 20 comments plus the footer give offset 20. A fresh load
    // keeps 0.
    if (totalItemCount > 0) totalItemCount--;
    params.put("offset", String.valueOf(totalItemCount));
    params.put("sort", "date");
    params.put("smsID", sms.getId() + "");

    GetCommentsRequest<CommentList> req =
        new GetCommentsRequest<>(params, CommentList.class,
            new DefaultResponseListener<CommentList>(this) {
              @Override public void onResponse(CommentList result) {
                super.onResponse(result);
                if (result != null) {
                  // total also goes to the adapter; when it is zero the list is left unchanged and
                  // the header shows the no-comments text.
                  total = result.getTotal();
                  commentsAdapter.setTotalCount(total);
                  if (total > 0) {
                    tvTotalComments.setText("Comments (" + total + ")");
                    if (commentList.size() != 0) {
                      // Drops the last entry, which is the null footer added by the previous page,
                      // before appending the new page.
                      commentList.remove(commentList.size() - 1);
                    }
                    commentList.addAll(result.getList());
                    // Re-adds the footer while the server has more, e.g. total 45 with 40 loaded
                    // adds one null row.
                    if (total > commentList.size()) commentList.add(null);
                    commentsAdapter.notifyDataSetChanged();
                    loading = true;
                  } else {
                    tvTotalComments.setText(getString(R.string.no_comments));
                  }
                  if (openComments) {
                    scrollView.post(new Runnable() {
                      @Override public void run() {
                        // Distance from the bottom of the visible area to the end of the last
                        // child plus bottom padding, e.g. content end 3000, padding 0, scrollY 800
                        // and height 1600 scroll by 600.
                        int end = scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom();
                        int scrollYLocation = end
                            + scrollView.getPaddingBottom()
                            - (scrollView.getScrollY() + scrollView.getHeight());
                        scrollView.smoothScrollBy(0, scrollYLocation);
                      }
                    });
                  }
                }
              }
            }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            // Re-enables paging so a later scroll can try again.
            loading = true;
          }
        });

    API.getInstance(this).addToRequestQueue(req);
  }

  /**
   * Posts the moderation decision with the basic params and login token, showing the loading
   * overlay until either callback hides it. The server's alert is shown in every non-null case,
   * and its OK button closes the activity only after a success.
   */
  private void sendDecision(final int decision) {
    Map<String, String> params = new HashMap<>();
    List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
    for (NameValuePair nameValuePair : basicParams) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }
    params.put("loginToken", GlobalVariables.getToken(SMSActivity.this));
    params.put("smsID", String.valueOf(sms.getId()));
    params.put("smsFeedback", String.valueOf(decision));

    final SendApproveRequest<DefaultResponse> req =
        new SendApproveRequest<>(params, DefaultResponse.class, new DefaultResponseListener<DefaultResponse>(this) {
          @Override public void onResponse(final DefaultResponse result) {
            llLoading.setVisibility(View.GONE);
            rlLoading.setVisibility(View.GONE);
            if (result != null) {
              if (result.getSuccess() == 1) {
                // 11 comes from the approve row and raises approvals; any other value raises
                // disapprovals.
                if (decision == 11) {
                  sms.setApprovals(sms.getApprovals() + 1);
                  tvApprovals.setText(String.valueOf(sms.getApprovals()));
                } else {
                  sms.setDisapprovals(sms.getDisapprovals() + 1);
                  tvDisapprovals.setText(String.valueOf(sms.getDisapprovals()));
                }
              }
              AlertDialog alertDialog = new AlertDialog.Builder(SMSActivity.this).create();
              alertDialog.setTitle(result.getAlertTitle());
              alertDialog.setMessage(result.getAlertMessage());
              alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      if (result.getSuccess() == 1) {
                        finish();
                      }
                    }
                  });
              alertDialog.show();
            }
          }
        }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            llLoading.setVisibility(View.GONE);
            rlLoading.setVisibility(View.GONE);
          }
        });
    llLoading.setVisibility(View.VISIBLE);
    rlLoading.setVisibility(View.VISIBLE);
    API.getInstance(this).addToRequestQueue(req);
  }

  /**
   * Sends the visible box's text with the login token. The box's send button is replaced by a
   * spinner until either callback restores it. On success the box is cleared, both counters rise,
   * the keyboard hides and the list reloads from offset 0.
   */
  private void sendComment() {
    Map<String, String> params = new HashMap<>();
    List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
    for (NameValuePair nameValuePair : basicParams) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }
    params.put("smsID", String.valueOf(sms.getId()));
    params.put("loginToken", GlobalVariables.getToken(SMSActivity.this));
    if (llCommentLong.getVisibility() == View.VISIBLE) {
      params.put("comment", etCommentLong.getText().toString());
    } else {
      params.put("comment", etCommentShort.getText().toString());
    }

    final SendCommentRequest req =
        new SendCommentRequest(params, new DefaultResponseListener<String>(this) {
          @Override public void onResponse(final String result) {
            super.onResponse(result);
            if (result != null) {
              if (llCommentLong.getVisibility() == View.VISIBLE) {
                etCommentLong.setText("");
              } else {
                etCommentShort.setText("");
              }
              sms.setComments(sms.getComments() + 1);
              // With no earlier comments the header is made visible before the new count is
              // written.
              if (total == 0) {
                tvTotalComments.setVisibility(View.VISIBLE);
              }
              total++;
              tvTotalComments.setText("Comments (" + total + ")");
              tvComments.setText(Utils.formatToLetterSuffix(sms.getComments()));
              hideKeyboard();
              // The count just written is replaced by the loading text at once; getComments writes
              // the server's count back when the reload arrives.
              tvTotalComments.setText(getString(R.string.loading));
              commentList.clear();
              totalItemCount = 0;
              getComments();
              if (llCommentLong.getVisibility() == View.VISIBLE) {
                llSendLong.setVisibility(View.VISIBLE);
                pbSendLong.setVisibility(View.GONE);
              } else {
                llSendShort.setVisibility(View.VISIBLE);
                pbSendShort.setVisibility(View.GONE);
              }
            }
          }
        }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            Log.d("myLogs", error + " " + error.getMessage());
            loading = true;
            if (llCommentLong.getVisibility() == View.VISIBLE) {
              llSendLong.setVisibility(View.VISIBLE);
              pbSendLong.setVisibility(View.GONE);
            } else {
              llSendShort.setVisibility(View.VISIBLE);
              pbSendShort.setVisibility(View.GONE);
            }
          }
        });

    if (llCommentLong.getVisibility() == View.VISIBLE) {
      llSendLong.setVisibility(View.GONE);
      // Same spinner setup as the avatar progress view: transparent value text and no unit.
      pbSendLong.setTextColor(getResources().getColor(R.color.transparentColor));
      pbSendLong.setShowUnit(false);
      pbSendLong.setVisibility(View.VISIBLE);
      pbSendLong.bringToFront();
      pbSendLong.spin();
    } else {
      llSendShort.setVisibility(View.GONE);
      pbSendShort.setTextColor(getResources().getColor(R.color.transparentColor));
      pbSendShort.setShowUnit(false);
      pbSendShort.setVisibility(View.VISIBLE);
      pbSendShort.bringToFront();
      pbSendShort.spin();
    }

    API.getInstance(this).addToRequestQueue(req);
  }

  /**
   * Sends feedback value 1 for this text. On success the like flipper turns over, and the counter
   * rises 400 ms after the flip starts; otherwise the server's alert is shown.
   */
  private void sendLike() {
    Map<String, String> params = new HashMap<>();

    List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
    for (NameValuePair nameValuePair : basicParams) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }
    params.put("smsID", String.valueOf(sms.getId()));
    params.put("smsFeedback", String.valueOf(1));

    final SendLikeSMSRequest<DefaultResponse> req =
        new SendLikeSMSRequest<>(params, DefaultResponse.class,
            new DefaultResponseListener<DefaultResponse>(this) {
              @Override public void onResponse(final DefaultResponse result) {
                if (result != null) {
                  if (result.getSuccess() == 1) {
                    AnimationFactory.flipTransition(viewFlipper,
                        AnimationFactory.FlipDirection.LEFT_RIGHT);
                    new Handler().postDelayed(new Runnable() {
                      @Override public void run() {
                        sms.setLikes(sms.getLikes() + 1);
                        tvLikes.setText(Utils.formatToLetterSuffix(sms.getLikes()));
                      }
                    }, 400);
                  } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(SMSActivity.this).create();
                    alertDialog.setTitle(result.getAlertTitle());
                    alertDialog.setMessage(result.getAlertMessage());
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                          }
                        });
                    alertDialog.show();
                  }
                }
              }
            }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            Log.d("myLogs", error.toString());
            Toast.makeText(SMSActivity.this, getString(R.string.error),
                Toast.LENGTH_SHORT).show();
          }
        });

    API.getInstance(this).addToRequestQueue(req);
  }

  /**
   * Records a share with feedback value 100 through the same request type as likes. Only the base
   * listener sees the response, and errors are ignored.
   */
  private void sendShare() {
    Map<String, String> params = new HashMap<>();

    List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
    for (NameValuePair nameValuePair : basicParams) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }
    params.put("smsID", String.valueOf(sms.getId()));
    params.put("smsFeedback", String.valueOf(100));

    final SendLikeSMSRequest<DefaultResponse> req =
        new SendLikeSMSRequest<>(params, DefaultResponse.class,
            new DefaultResponseListener<DefaultResponse>(this) {
              @Override public void onResponse(final DefaultResponse result) {
                super.onResponse(result);
              }
            }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {

          }
        });

    API.getInstance(this).addToRequestQueue(req);
  }

  public void appendCommentText(String message) {
    if (llCommentLong.getVisibility() == View.VISIBLE) {
      String text = etCommentLong.getText().toString();
      if (!text.equals("")) {
        text += "\n";
      }
      text += message;
      etCommentLong.setText(text);
      etCommentLong.requestFocus();
      InputMethodManager inputMethodManager =
          (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      inputMethodManager.showSoftInput(etCommentLong, InputMethodManager.SHOW_IMPLICIT);
      // Without a signed-in user, setText has already triggered the watcher, which cleared the box
      // and opened the login dialog. Selecting at the message length would then be past the end,
      // so the cursor move and the scroll are skipped.
      if (!TextUtils.isEmpty(GlobalVariables.getUserId(SMSActivity.this))) {
        etCommentLong.setSelection(text.length());
        ObjectAnimator animator =
            ObjectAnimator.ofInt(scrollView, "scrollY", rvComments.getBottom());
        animator.setDuration(500).start();
      }
    } else {
      String text = etCommentShort.getText().toString();
      if (!text.equals("")) {
        text += "\n";
      }
      text += message;
      etCommentShort.setText(text);
      etCommentShort.requestFocus();
      InputMethodManager inputMethodManager =
          (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      inputMethodManager.showSoftInput(etCommentShort, InputMethodManager.SHOW_IMPLICIT);
      if (!TextUtils.isEmpty(GlobalVariables.getUserId(SMSActivity.this))) {
        etCommentShort.setSelection(text.length());
      }
    }
  }

  private TextWatcher filterTextWatcher = new TextWatcher() {
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      Log.d("myLogs", s + " " + start + " " + before + " " + count);
      String userId = GlobalVariables.getUserId(SMSActivity.this);
      // Without a user the button is left alone; afterTextChanged handles that case.
      if (TextUtils.isEmpty(userId)) return;
      // Only the visible box is checked; its send button is enabled and gets the active background
      // while the box holds text.
      if (llCommentLong.getVisibility() == View.VISIBLE) {
        if (TextUtils.isEmpty(etCommentLong.getText())) {
          llSendLong.setBackground(
              getResources().getDrawable(R.drawable.btn_send_inactive));
          llSendLong.setEnabled(false);
        } else {
          llSendLong.setBackground(getResources().getDrawable(R.drawable.btn_send));
          llSendLong.setEnabled(true);
        }
      } else {
        if (TextUtils.isEmpty(etCommentShort.getText())) {
          llSendShort.setBackground(
              getResources().getDrawable(R.drawable.btn_send_inactive));
          llSendShort.setEnabled(false);
        } else {
          llSendShort.setBackground(getResources().getDrawable(R.drawable.btn_send));
          llSendShort.setEnabled(true);
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    // Without a signed-in user, every edit opens the login dialog and wipes the box. The watcher
    // is removed around s.clear() because clearing is itself an edit and would call this method
    // again and show the dialog twice.
    @Override public void afterTextChanged(Editable s) {
      String userId = GlobalVariables.getUserId(SMSActivity.this);
      if (TextUtils.isEmpty(userId)) {
        if (llCommentLong.getVisibility() == View.VISIBLE) {
          LogInDialog.show(
              getResources().getString(R.string.comment_alert_title),
              SMSActivity.this);
          etCommentLong.removeTextChangedListener(this);
          s.clear();
          etCommentLong.addTextChangedListener(this);
        } else {
          LogInDialog.show(
              getResources().getString(R.string.comment_alert_title),
              SMSActivity.this);
          etCommentShort.removeTextChangedListener(this);
          s.clear();
          etCommentShort.addTextChangedListener(this);
        }
      }
    }
  };

  /**
   * Opens the system share sheet with a bottom-to-top transition and records the share on the
   * server as soon as the sheet is launched.
   */
  private void showSharingOptions() {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "A message for you from FunOn App!");
    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageToSend());
    startActivity(sendIntent);
    overridePendingTransition(R.anim.b_to_u_in, R.anim.no_anim);

    sendShare();
  }

  private String messageToSend() {

    // Reads the displayed text rather than the model, and appends a fixed download line when the
    // user setting for links is on.
    String textForSend = tvText.getText().toString();

    if (GlobalVariables.isAddLink(this)) {
      textForSend += "\n\n----------\nSent via jokebox.example/download\n";
    }

    return textForSend;
  }

  /**
   * Room for the comment list: root height minus the comments header and the long box, e.g. 1800 -
   * 120 - 180 = 1500.
   */
  public int calculateHeightWithET() {
    return (rlRoot.getHeight()
        - llTotalComments.getHeight()
        - llCommentLong.getHeight());
  }

  /**
   * Room for the scroll area: root height minus the comments header, e.g. 1800 - 120 = 1680.
   */
  public int calculateHeight() {
    return (rlRoot.getHeight()
        - llTotalComments.getHeight());
  }

  /**
   * Sends a report with mode 0, the reported user, the item type of a text and its id, and shows
   * the plain-text reply in a dialog.
   */
  private void sendReport(String repUser, final long smsID) {
    Map<String, String> params = new HashMap<>();
    List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
    for (NameValuePair nameValuePair : basicParams) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }

    params.put("mode", String.valueOf(0));
    params.put("repuser", repUser);
    params.put("itemTp", String.valueOf(ReportRequest.Type.SMS.getValue()));
    params.put("itemID", String.valueOf(smsID));

    ReportRequest req = new ReportRequest(params, new DefaultResponseListener<String>(this) {
      @Override public void onResponse(String result) {
        super.onResponse(result);
        Log.d("myLogs", result + " res");
        if (result != null) {
          // The report response is split on "---"; its second and third parts become the title and
          // the message. A reply without them (a plain error text) is shown whole as the message.
          String[] res = result.split("---");
          final AlertDialog alertDialog = new AlertDialog.Builder(SMSActivity.this).create();
          // Example: "ok---Thanks---We will check" splits into three parts, so the title is
          // "Thanks" and the message "We will check".
          alertDialog.setTitle(res.length > 2 ? res[1] : null);
          alertDialog.setMessage(res.length > 2 ? res[2] : result);
          alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              });
          alertDialog.show();
        }
      }
    }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        Log.d("myLogs", error.toString());
        Toast.makeText(SMSActivity.this, getString(R.string.error),
            Toast.LENGTH_SHORT).show();
      }
    });

    API.getInstance(this).addToRequestQueue(req);
  }

  /**
   * Pairs a tag's chip view with whether it has been picked; the chooser keeps one per tag so a
   * chip's click handler can find its own view.
   */
  private class TagState {
    private boolean checked;
    private View view;

    public TagState(boolean isChecked, View view) {
      super();
      this.checked = isChecked;
      this.view = view;
    }

    public boolean isChecked() {
      return checked;
    }

    public void setChecked(boolean checked) {
      this.checked = checked;
    }

    public View getView() {
      return view;
    }

    public void setView(View view) {
      this.view = view;
    }
  }

  /**
   * Reads all tags from the local database, groups them by parent name and builds the chooser. A
   * SQLException only prints its stack trace, and no dialog appears.
   */
  private void showTagChooseDialog() {
    try {
      List<Tag> tags = DBHelperFactory.getHelper().getTagDBManager().getAll();
      Map<String, List<Tag>> map = new HashMap<>();
      for (Tag tag : tags) {
        List<Tag> list = map.get(tag.getParentName());
        if (list == null) {
          list = new ArrayList<>();
        }
        list.add(tag);
        // The list is stored only the first time a parent appears; later tags are added to the
        // same list object. Example: tags a and b under parent P give one entry P mapped to [a,
        // b].
        if (!map.containsKey(tag.getParentName())) {
          map.put(tag.getParentName(), list);
        }
      }

      createOneTagsChooser(map);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the category dialog: each parent gets a bold label followed by a wrapping row of child
   * chips. HashMap iteration leaves the order of parents unspecified, while children are sorted by
   * Tag's natural ordering. Tapping a chip marks it, sends that category and closes the dialog.
   */
  private void createOneTagsChooser(Map<String, List<Tag>> tagsMap) {
    AlertDialog.Builder builder = new AlertDialog.Builder(SMSActivity.this);
    View v = getLayoutInflater().inflate(R.layout.dialog_tags_chooser, null);
    builder.setView(v);
    final TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
    TextView tvCancel = (TextView) v.findViewById(R.id.tvCancel);
    TextView tvUpdate = (TextView) v.findViewById(R.id.tvUpdate);
    // The update button is hidden because a single tap already submits the choice.
    tvUpdate.setVisibility(View.GONE);

    tvTitle.setText(getString(R.string.suggest_category));

    final Typeface typeFaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Signika-Regular.ttf");
    tvTitle.setTypeface(typeFaceRegular, Typeface.BOLD);

    tvCancel.setTypeface(typeFaceRegular);

    LinearLayout llContent = (LinearLayout) v.findViewById(R.id.llContent);

    // Parent tag
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    int margins = dpToPx(10);
    lp.setMargins(margins, margins, margins, 0);

    // Child tags
    final Map<Tag, TagState> tagsStatesMap = new HashMap<>();

    // The dialog is created before the loop so each chip's click handler can dismiss it.
    final AlertDialog dialog = builder.create();

    for (final Map.Entry<String, List<Tag>> parent : tagsMap.entrySet()) {

      LayoutInflater inflater =
          (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View parentView = inflater.inflate(R.layout.checkbox_tags_parent, null);
      TextView tvParentText = (TextView) parentView.findViewById(R.id.tvText);
      tvParentText.setTypeface(typeFaceRegular, Typeface.BOLD);
      tvParentText.setText(parent.getKey());

      parentView.setLayoutParams(lp);
      llContent.addView(parentView);

      FlexboxLayout flexLayout = new FlexboxLayout(SMSActivity.this);
      flexLayout.setFlexDirection(FlexDirection.ROW);
      flexLayout.setFlexWrap(FlexWrap.WRAP);
      LinearLayout.LayoutParams layoutParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(margins, dpToPx(5), margins, margins);
      flexLayout.setLayoutParams(layoutParams);
      // Sorts the list stored in the map in place.
      Collections.sort(parent.getValue());
      for (final Tag category : parent.getValue()) {
        LayoutInflater childInflater =
            (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View child = childInflater.inflate(R.layout.checkbox_tags, null);
        tagsStatesMap.put(category, new TagState(false, child));
        TextView tvText = (TextView) child.findViewById(R.id.tvText);
        tvText.setTypeface(typeFaceRegular);
        tvText.setText(category.getName());
        LinearLayout llRoot = (LinearLayout) child.findViewById(R.id.llRoot);
        llRoot.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            TagState state = tagsStatesMap.get(category);
            View view = state.getView();
            TextView tvText = (TextView) view.findViewById(R.id.tvText);
            tvText.setTypeface(typeFaceRegular);
            tvText.setText(category.getName());
            LinearLayout llRoot = (LinearLayout) view.findViewById(R.id.llRoot);
            // setBackground needs API 16, so older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
              llRoot.setBackgroundDrawable(ContextCompat.getDrawable(SMSActivity.this, R.drawable
                  .cb_tags_child_checked_background));
            } else {
              llRoot.setBackground(ContextCompat.getDrawable(SMSActivity.this, R.drawable
                  .cb_tags_child_checked_background));
            }

            state.setChecked(true);

            sendNewCategory(category.getId());
            dialog.dismiss();
          }
        });

        flexLayout.addView(child);
      }
      llContent.addView(flexLayout);
    }

    tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * Scales by the physical horizontal density xdpi over 160, not by the logical density; e.g. xdpi
   * 480 turns 10dp into 30 px.
   */
  public int dpToPx(int dp) {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  /**
   * Suggests the chosen category with feedback value 8 and shows the server's alert whatever the
   * outcome; errors show a toast.
   */
  private void sendNewCategory(long catId) {
    Map<String, String> params = new HashMap<>();

    List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
    for (NameValuePair nameValuePair : basicParams) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }
    params.put("smsID", String.valueOf(sms.getId()));
    params.put("catID", String.valueOf(catId));
    params.put("smsFeedback", String.valueOf(8));

    SendLikeSMSRequest<DefaultResponse> req = new SendLikeSMSRequest<>(params,
        DefaultResponse.class, new DefaultResponseListener<DefaultResponse>(this) {
      @Override public void onResponse(final DefaultResponse result) {
        if (result != null) {
          AlertDialog alertDialog = new AlertDialog.Builder(SMSActivity.this).create();
          alertDialog.setTitle(result.getAlertTitle());
          alertDialog.setMessage(result.getAlertMessage());
          alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              });
          alertDialog.show();
        }
      }
    }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        Log.d("myLogs", error.toString());
        Toast.makeText(SMSActivity.this, getString(R.string.error),
            Toast.LENGTH_SHORT).show();
      }
    });

    API.getInstance(this).addToRequestQueue(req);
  }

  /**
   * Deletes the text by id. On success it returns result code 10 with the caller's list position
   * and closes; otherwise it shows the server's title and message, each only when not empty.
   */
  private void deleteSMS(TextJson text) {
    Map<String, String> params = new HashMap<>();

    List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
    for (NameValuePair nameValuePair : basicParams) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }

    params.put("smsID", String.valueOf(text.getId()));

    DeleteSMSRequest<DefaultResponse> req =
        new DeleteSMSRequest<>(params, DefaultResponse.class, new DefaultResponseListener<DefaultResponse>(this) {
          @Override public void onResponse(DefaultResponse response) {
            if (response != null) {
              if (response.getSuccess() == 1) {
                super.onResponse(response);
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setResult(10, intent);
                finish();
              } else {
                final AlertDialog alertDialog = new AlertDialog.Builder(SMSActivity.this).create();
                if (!TextUtils.isEmpty(response.getAlertTitle())) {
                  alertDialog.setTitle(response.getAlertTitle());
                }
                if (!TextUtils.isEmpty(response.getAlertMessage())) {
                  alertDialog.setMessage(response.getAlertMessage());
                }
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    });
                alertDialog.show();
              }
            }
          }
        }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            Log.d("myLogs", error.toString());
            Toast.makeText(SMSActivity.this, getString(R.string.error),
                Toast.LENGTH_SHORT).show();
          }
        });

    API.getInstance(this).addToRequestQueue(req);
  }

  /**
   * Fetches a single text by id in SINGLE mode, filtered by the user's languages joined with
   * commas, e.g. "en,de".
   */
  private void getSMS() {
    final Map<String, String> params = new HashMap<>();
    params.put("mode", String.valueOf(GetSmsesRequest.Mode.SINGLE.getValue()));
    params.put("smsID", id);
    params.put("selectLang", TextUtils.join(",", GlobalVariables.getLanguages(this)));

    List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
    for (NameValuePair nameValuePair : basicParams) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }

    GetSmsesRequest<SMSListResultJson> req =
        new GetSmsesRequest<SMSListResultJson>(params, SMSListResultJson.class, new DefaultResponseListener<SMSListResultJson>(this) {
          @Override public void onResponse(SMSListResultJson result) {
            super.onResponse(result);
            initSwipe();
            // The first item of a non-empty list becomes sms and fills the UI; an empty list shows
            // a not-found toast and closes the activity. A null result or list changes nothing.
            if (result != null && result.getSmsJsonList() != null) {
              if (result.getSmsJsonList().size() > 0) {
                sms = result.getSmsJsonList().get(0);

                updateUI(sms);
              } else {
                Toast.makeText(SMSActivity.this, getString(R.string.text_not_found), Toast.LENGTH_LONG)
                    .show();
                finish();
              }
            }
          }
        }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            Log.d("myLogs", error.toString());
          }
        });

    API.getInstance(this).addToRequestQueue(req);
  }

  @Override public void onBackPressed() {
    // Opened from a notification, back asks where to go: home starts the main screen in a new,
    // cleared task, and exit falls through to the default back behaviour.
    if (fromNotific) {
      AlertDialog alertDialog = new AlertDialog.Builder(SMSActivity.this).create();
      alertDialog.setTitle(getString(R.string.please_select_action));
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.go_to_home),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(SMSActivity.this, MainActivity.class);
              // Clearing the task drops this activity and anything under it, so the main screen
              // starts a fresh back stack.
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                  Intent.FLAG_ACTIVITY_CLEAR_TASK);
              startActivity(intent);
            }
          });
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
          getString(R.string.exit_app), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              SMSActivity.super.onBackPressed();
            }
          });
      alertDialog.show();
    } else {
      super.onBackPressed();
    }
  }
}
