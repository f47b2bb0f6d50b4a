/*
 * Shows one image with its comments in pages, and lets a logged-in user post a comment or reply to
 * the image owner or to a commenter. The image either comes with the intent, ready-made or rebuilt
 * from an ImageEntity, or is fetched by id through getImage, which then calls updateUI and
 * getComments just as the direct path does. getComments pages through the server list: the scroll
 * listener asks for the next page when the last row is shown, totalItemCount doubles as the
 * offset, a trailing null row marks that more comments remain, and the loading flag holds back
 * further requests until a response arrives. Posting a comment clears the list and reloads it from
 * offset zero.
 */
package com.selnebex.SMSAddict.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.ImageCommentsAdapter;
import com.selnebex.SMSAddict.entities.ImageEntity;
import com.selnebex.SMSAddict.entities.json.CommentJson;
import com.selnebex.SMSAddict.entities.json.CommentListJson;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.entities.json.ImagesResponse;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;
import com.selnebex.SMSAddict.network.requests.GetImgCommentsRequest;
import com.selnebex.SMSAddict.network.requests.SendImgCommentRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;
import com.selnebex.SMSAddict.view.LogInDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ImageCommentsActivity extends BaseActivity {

    /**
     * Null until getImage's response when the activity is opened by id; the reply button, the
     * image tap and the comment requests all read it.
     */
    private Image image;

    private Toolbar toolbar;
    private TextView tvTitle;
    private ImageView ivImage, ivRefreshComments, ivBack, ivSend;
    private LinearLayout llSend;
    private CircleProgressView pbSend;
    private RecyclerView rvComments;
    private EditText etComments;
    private LinearLayout llLoading, llRoot, llTryAgain;
    private TextView tvComments, tvReply;
    private DataLoadingUtils dataLoadingUtils;

    /**
     * Reused by the swipe painter on every frame instead of allocating a paint per draw.
     */
    private Paint bgPaint = new Paint();
    /**
     * Loaded comments in server order, followed by one null row while the server total exceeds the
     * loaded count; the same list is handed to the adapter, so every change here is followed by
     * notifyDataSetChanged.
     */
    private List<CommentJson> commentList;
    private ImageCommentsAdapter commentsAdapter;

    private int visibleItemCount;
    /**
     * Item count last read by the scroll listener; getComments also uses it as the paging offset,
     * so setting it to zero restarts from the first page.
     */
    private int totalItemCount;
    private int pastVisiblesItems;
    /**
     * Guards paging: the scroll listener clears it before asking for a page and only a response
     * with a positive total sets it again, so repeated scroll events at the bottom send a single
     * request.
     */
    private boolean loading = true;

    /**
     * Total comment count reported by the last response; compared with commentList's size to
     * decide whether to page further, and used to number replies.
     */
    private int total;

    /**
     * True when the launching intent was flagged as coming from a notification; onBackPressed then
     * offers a choice instead of just closing.
     */
    private boolean fromNotific;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_comments);

        fromNotific = getIntent().getBooleanExtra("fromNotific", false);

        adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.title_activity_image_comments));
        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Signika-Bold.ttf");
        tvTitle.setTypeface(myTypeface, Typeface.BOLD);

        tvComments = (TextView) findViewById(R.id.tvComments);
        tvComments.setTypeface(GlobalVariables.getLatoTypeface(this));

        tvReply = (TextView) findViewById(R.id.tvAt);

        tvReply.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a reply addressed to the image owner, on a new line if the field already
                // holds text.
                appendCommentText("@" + image.getUserName() + ": ");
            }
        });

        etComments = (EditText) findViewById(R.id.etComment);
        etComments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Without a logged-in user the send button is left alone; afterTextChanged clears
                // the text and asks for login instead.
                if (TextUtils.isEmpty(GlobalVariables.getUserId(ImageCommentsActivity.this))) {
                    return;
                }

                // Send is enabled only for non-empty text, so clearing the field after a post
                // disables it again.
                if (TextUtils.isEmpty(etComments.getText())) {
                    llSend.setBackground(ImageCommentsActivity.this.getResources().getDrawable(R.drawable.btn_send_inactive));
                    llSend.setEnabled(false);
                } else {
                    llSend.setBackground(ImageCommentsActivity.this.getResources().getDrawable(R.drawable.btn_send));
                    llSend.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (TextUtils.isEmpty(GlobalVariables.getUserId(ImageCommentsActivity.this))) {
                    LogInDialog.show(getResources().getString(R.string.comment_alert_title), ImageCommentsActivity.this);
                    // The watcher is detached while clearing, because clear() is itself an edit
                    // and would run this method again and show the login dialog a second time.
                    etComments.removeTextChangedListener(this);
                    s.clear();
                    etComments.addTextChangedListener(this);
                }
            }
        });

        ivImage = (ImageView) findViewById(R.id.ivImage);
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ImageCommentsActivity.this, ImageFullScreenActivity.class);
                intent.putExtra("image", image);
                startActivity(intent);
            }
        });

        ivRefreshComments = (ImageView) findViewById(R.id.ivRefreshComments);
        ivRefreshComments.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_refresh).colorRes(R.color.light_gray));
        ivRefreshComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvComments.setText(getString(R.string.loading));

                // Emptying the list and zeroing the offset makes getComments start again from the
                // first page.
                commentList.clear();
                commentsAdapter.notifyDataSetChanged();
                totalItemCount = 0;
                getComments();
            }
        });

        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_angle_down).color(Color.WHITE).actionBarSize());
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        llTryAgain = (LinearLayout) findViewById(R.id.llTryAgain);

        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(this));

        ivSend = (ImageView) findViewById(R.id.ivSend);
        ivSend.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_check).colorRes(R.color.white));

        llSend = (LinearLayout) findViewById(R.id.llSend);

        // Stays disabled until the text watcher sees non-empty input from a logged-in user.
        llSend.setEnabled(false);

        pbSend = (CircleProgressView) findViewById(R.id.pbSend);

        rvComments = (RecyclerView) findViewById(R.id.rvComments);

        commentList = new ArrayList<>();
        commentsAdapter = new ImageCommentsAdapter(commentList, this);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvComments.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvComments.getContext(),
                layoutManager.getOrientation());
        rvComments.addItemDecoration(dividerItemDecoration);

        rvComments.setAdapter(commentsAdapter);
        rvComments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls can reach a new end of the list, so upward ones are
                // ignored.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // The end is reached when the first visible position plus the visible rows
                        // covers the count: rows 15 to 20 shown (6 rows) with 21 items gives 15 +
                        // 6 >= 21.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            loading = false;
                            Log.d("myLogs", "Last Item Wow ! " + total + " " + commentList.size());

                            // Example: a total of 50 with 21 rows loaded asks for the next page.
                            if (total >= commentList.size()) {
                                getComments();
                            }
                        }
                    }
                }
            }
        });

        llRoot = (LinearLayout) findViewById(R.id.llRoot);

        dataLoadingUtils = new DataLoadingUtils(llRoot, llLoading, llTryAgain);

        // Without an id extra the image travels in the intent, so the comments can load at once;
        // with an id the image is fetched first and getImage starts the comment request
        // afterwards.
        if (TextUtils.isEmpty(getIntent().getStringExtra("id"))) {
            this.image = getIntent().getParcelableExtra("image");

            if (image == null) {
                // Fallback when the caller passed an ImageEntity: its id is parsed into an integer
                // and only title, user name and path are copied along with it.
                ImageEntity imageEntity = getIntent().getParcelableExtra("imageEntity");

                this.image = new Image();
                image.setImgId(Integer.valueOf(imageEntity.getId()));
                image.setImageTitle(imageEntity.getImgtitle());
                image.setUserName(imageEntity.getUserName());
                image.setPath(imageEntity.getPath());
            }

            updateUI();
            getComments();
        } else {
            Log.d("myLogs", getIntent().getStringExtra("id"));
            getImage(getIntent().getStringExtra("id"));
        }
        
        // The requests above are only queued here, so the loading state goes up now and their
        // responses later switch it to result or error.
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);

        initSwipe();
        initBaseViews();
    }

    private void updateUI() {
        // Stored paths are relative, so the media host is prefixed before Glide loads and
        // disk-caches the image.
        String path = "http://media.example/" + image.getPath();

        Glide.with(ImageCommentsActivity.this)
                .load(path)
                .placeholder(R.color.transparent)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivImage);
    }

    /**
     * Asks for confirmation, quoting the current text, before posting; the text is read again when
     * the positive button is pressed.
     */
    public void onClickSend(View view) {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.comment_post_attention) + etComments.getText());
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_post), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendComment(etComments.getText().toString());
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        alertDialog.show();


    }

    private void initSwipe() {
        // No drag directions and right swipe only: a right swipe on a comment starts a reply
        // instead of removing the row.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();

                // The trailing null row (more comments to load) has no user to reply to.
                if (direction == ItemTouchHelper.RIGHT && commentList.get(position) != null) {
                    // Reply numbers count down from the server total: with a total of 30 the first
                    // row is [30] and the row at position 4 is [26].
                    appendCommentText("@" + commentList.get(position).getUserName() + " [" + String.valueOf(total - position) + "]: ");
                }

                // Nothing was removed from the list, so a full refresh rebinds the swiped row and
                // brings it back into place.
                commentsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    if (dX > 0) {

                        bgPaint.setColor(getResources().getColor(R.color.primary_dark));
                        // The strip runs from the row's left edge to the swipe distance, and the
                        // clip keeps the "@" drawn next from showing outside the revealed strip.
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        c.drawRect(background, bgPaint);
                        c.clipRect(background);

                        Paint paint = new Paint();
                        //define text color and size
                        paint.setARGB(255, 255, 255, 255);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setTextSize(50);

                        // The baseline is the row's vertical middle minus half of ascent plus
                        // descent, which centres the glyph: ascent is negative, so with ascent -46
                        // and descent 12 the baseline sits 17px below the middle.
                        c.drawText("@", 150,
                                itemView.getTop() + ((itemView.getBottom() - itemView.getTop()) / 2)
                                        - (int) ((paint.descent() + paint.ascent()) / 2),

                                paint);

                        c.restore();
                    }
                }

                // The default drawing still moves the row itself by dX over the painted strip.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };
        ItemTouchHelper helper = new ItemTouchHelper(simpleCallback);
        helper.attachToRecyclerView(rvComments);
    }

    public void appendCommentText(String message) {

        // A non-empty field gets the new text on its own line; the field is then focused and the
        // soft keyboard requested.
        String text = etComments.getText().toString();

        if (!text.equals("")) {
            text += "\n";
        }

        text += message;

        etComments.setText(text);
        etComments.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(etComments, InputMethodManager.SHOW_IMPLICIT);

        // For a user without login, setText above makes the watcher clear the field, so moving the
        // cursor to the old text length would point past the end.
        if (!TextUtils.isEmpty(GlobalVariables.getUserId(ImageCommentsActivity.this))) {
            etComments.setSelection(text.length());
        }
    }

    private void getComments() {
        Map<String, String> imageParams = new HashMap<>();

        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(this)) {
            imageParams.put(nameValuePair.getName(), nameValuePair.getValue());
        }

        // The count read by the scroll listener includes the trailing null row when the list ends
        // with it, so one is dropped to get the number of real comments: 20 comments plus the null
        // row give 21 and an offset of 20.
        if (totalItemCount > 0) {
            totalItemCount--;
        }

        imageParams.put("offset", String.valueOf(totalItemCount));
        imageParams.put("imgID", String.valueOf(image.getImgId()));

        GetImgCommentsRequest request = new GetImgCommentsRequest<>(
                imageParams,
                CommentListJson.class,
                new DefaultResponseListener<CommentListJson>(this) {
                    @Override
                    public void onResponse(CommentListJson response) {

                        super.onResponse(response);

                        // A null response leaves the list untouched but still switches to the
                        // result state below.
                        if (response != null) {

                            total = response.getTotal();

                            commentsAdapter.setTotalCount(total);

                            if (total > 0) {
                                tvComments.setText(response.getTotal() + getString(R.string.comments_end));

                                // Drops the last row, which during paging is the null marker,
                                // before the new page is appended.
                                if (commentList.size() != 0) {
                                    commentList.remove(commentList.size() - 1);
                                }

                                commentList.addAll(response.getCommentJsonList());

                                // The marker is added back only while more remain: a total of 50
                                // with 40 loaded adds it, a total of 40 with 40 loaded does not.
                                if (total > commentList.size()) {
                                    commentList.add(null);
                                }

                                Log.d("myLogs", "before notifyDataSetChanged");

                                commentsAdapter.notifyDataSetChanged();

                                // Re-arms the scroll listener for the next page.
                                loading = true;
                                Log.d("myLogs", "after");

                            } else {
                                tvComments.setText(getString(R.string.no_comments));
                            }
                        }

                        // Runs for null, empty and filled responses alike, so the loading view is
                        // always replaced.
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, ImageCommentsActivity.this);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("myLogs", error.toString() + " "
                                + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : ""));
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, ImageCommentsActivity.this);
                    }
                }
        );

        API.getInstance(this).addToRequestQueue(request);
    }

    private void sendComment(String comment) {
        Map<String, String> commentParams = new HashMap<>();

        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(this)) {
            commentParams.put(nameValuePair.getName(), nameValuePair.getValue());
        }

        // Parameters are the shared basic set plus the text and image id; a basic parameter with
        // the same key would be overwritten.
        commentParams.put("comment", comment);
        commentParams.put("imgID", String.valueOf(image.getImgId()));

        for(Map.Entry<String, String> entry: commentParams.entrySet()) {
            Log.d("myLogs", entry.getKey() + "/" + entry.getValue());
        }

        SendImgCommentRequest request = new SendImgCommentRequest<>(
                commentParams,
                DefaultResponse.class,
                new DefaultResponseListener<DefaultResponse>(this) {
                    @Override
                    public void onResponse(DefaultResponse response) {

                        super.onResponse(response);

                        // Clearing the text also makes the watcher disable send; the list is then
                        // reloaded from offset zero so the new comment arrives with a fresh total.
                        etComments.setText("");
                        tvComments.setText(getString(R.string.loading));
                        hideKeyboard();

                        totalItemCount = 0;

                        commentList.clear();
                        commentsAdapter.notifyDataSetChanged();

                        getComments();

                        // Both callbacks put the send button back in place of the spinner.
                        llSend.setVisibility(View.VISIBLE);
                        pbSend.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        llSend.setVisibility(View.VISIBLE);
                        pbSend.setVisibility(View.GONE);
                    }
                }
        );

        // The spinner replaces the send button, which stays hidden until either callback restores
        // it.
        pbSend.setTextColor(getResources().getColor(R.color.transparentColor));
        pbSend.setShowUnit(false);
        pbSend.setVisibility(View.VISIBLE);
        pbSend.bringToFront();
        pbSend.spin();

        llSend.setVisibility(View.GONE);

        API.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fetches a single image by id, then its comments. The first entry of the returned list is
     * used; an empty list shows the error state.
     */
    public void getImage(String imgId) {
        Map<String, String> imageParams = new HashMap<>();
        imageParams.put("mode", String.valueOf(5));
        imageParams.put("imgID", imgId);

        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(this)) {
            imageParams.put(nameValuePair.getName(), nameValuePair.getValue());
        }

        GetImagesRequest request = new GetImagesRequest<>(
                imageParams,
                ImagesResponse.class,
                new DefaultResponseListener<ImagesResponse>(this) {
                    @Override
                    public void onResponse(ImagesResponse response) {

                        super.onResponse(response);

                        // An empty list means the id matched no image: there is nothing to show.
                        if (response != null && response.getImageList().isEmpty()) {
                            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, ImageCommentsActivity.this);
                            return;
                        }

                        // A null response skips both branches and still shows the result state.
                        if (response != null) {
                            // The comment request needs this image's id, so getComments runs only
                            // after it is stored.
                            ImageCommentsActivity.this.image = response.getImageList().get(0);

                            updateUI();
                            getComments();
                        }

                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, ImageCommentsActivity.this);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("myLogs", "IMG ERROR" + error.toString());
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, ImageCommentsActivity.this);
                    }
                }

        );

        // Loading is shown while the image request is pending; the comment request started on
        // success updates the same state views.
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);
        API.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {

        // Opened from a notification, the user chooses between starting the home screen and a
        // plain back press.
        if (fromNotific) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.please_select_action));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.go_to_home), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ImageCommentsActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK discards the current task, this activity included,
                    // before the home screen starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ImageCommentsActivity.this.startActivity(intent);
                    overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit_app), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ImageCommentsActivity.super.onBackPressed();
                    overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
                }
            });
            alertDialog.show();
        } else {

            super.onBackPressed();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_down);

        }

    }
}
