/*
 * Shows one uploaded image full screen, looked up by an id taken from the opening link or from an
 * "id" extra, and offers actions on it. onCreate wires the views and listeners, then getImage
 * fetches the record through Volley; its reply fills the image field, which updateUI and the like,
 * comment, profile and menu handlers read. updateUI has Glide fetch the bitmap through an OkHttp
 * client whose network interceptor feeds byte counts to the circular progress bar, and the save
 * and share handlers are attached once the bitmap is ready. A single tap slides the bottom panel
 * in or out, and a flick closes the screen. The like button and the overflow menu send like,
 * delete and report requests. DataLoadingUtils switches the screen between its loading, error and
 * result views around the fetch and the delete.
 */
package com.selnebex.SMSAddict.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.widget.MessageDialog;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.CommonImageFunctions;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.ProgressListener;
import com.selnebex.SMSAddict.ProgressResponseBody;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.Utils;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.entities.json.ImagesResponse;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.requests.DeleteImageRequest;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;
import com.selnebex.SMSAddict.network.requests.ReportRequest;
import com.selnebex.SMSAddict.network.requests.SendLikeImageRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;
import com.selnebex.SMSAddict.view.flickableimage.FlickableImageView;
import com.selnebex.SMSAddict.view.flickableimage.ImageViewTouchBase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.NameValuePair;

/**
 * adsLayout and initBaseViews are not declared here; they come from BaseActivity, and adsLayout is
 * assigned in onCreate before initBaseViews runs.
 */
public class ImageActivity extends BaseActivity {

    private FlickableImageView imageView;

    private FrameLayout flRoot;

    private ImageView ivLikesBack;

    private ImageView ivComments;

    private ImageView ivMore;

    private ImageView ivLikes;

    TextView tvLikes;

    private TextView tvComments;

    private TextView tvLikesBack;

    private TextView titleView;

    private TextView nameView;

    private TextView dateView;

    private View shareLayout;

    private View pannel;

    /**
     * True while the panel is slid out. hidePannel and showPannel set it, and the single-tap
     * listener reads it to choose which of the two to call.
     */
    private boolean isPannelHide;

    private LinearLayout llLike;

    private LinearLayout llComments;

    private LinearLayout llLoading;

    private LinearLayout llTryAgain;

    /**
     * Declared as a ViewAnimator but bound to a ViewFlipper. AnimationFactory.flipTransition turns
     * it after the server accepts a like.
     */
    ViewAnimator viewFlipper;

    /**
     * Assigned in one place only, the getImage reply when its list is non-empty. The like,
     * comment, profile and menu handlers and updateUI all dereference it.
     */
    Image image;

    /**
     * Built over flRoot, llLoading and llTryAgain. It switches which of them is shown for the
     * loading, error and result states.
     */
    private     DataLoadingUtils dataLoadingUtils;

    /**
     * Receives the results that onActivityResult forwards, so the MessageDialog callback
     * registered in onCreate can fire.
     */
    private CallbackManager callbackManager;

    /**
     * Spins without a value until the first byte count arrives, then shows a percentage. It is
     * hidden when the bitmap is ready.
     */
    private CircleProgressView progressBar;

    private MessageDialog messageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);
        // The SDK is initialised before the CallbackManager and MessageDialog below are created
        // from it.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        messageDialog = new MessageDialog(this);

        // Only a failed send gives feedback, as a toast; a success or a cancel does nothing.
        messageDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(ImageActivity.this, getResources().getString(R.string.fb_not_found), Toast.LENGTH_SHORT).show();
                    }
                });

        adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        imageView = (FlickableImageView) findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        flRoot = (FrameLayout) findViewById(R.id.flRoot);

        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        llTryAgain = (LinearLayout) findViewById(R.id.llTryAgain);
        progressBar = (CircleProgressView) findViewById(R.id.progressBar);
        progressBar.setTextColor(getResources().getColor(R.color.transparentColor));
        // Indeterminate spinning lasts until progressListener passes a first value with a known
        // content length.
        progressBar.spin();

        ProgressListener progressListener = (bytesRead, contentLength, done) -> {
            // An unknown (-1) or empty (0) length gives no percentage; the bar keeps spinning.
            if (contentLength <= 0) return;
            // Multiplying before dividing keeps the integer percentage from truncating to zero.
            // For example, 30000 of 120000 bytes gives 3000000 / 120000 = 25.
            int value = (int) ((100 * bytesRead) / contentLength);
            progressBar.setValue(value);
        };

        // Reports image download progress to the progress bar
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    // Wrapping the response body at the network level counts bytes as Glide's
                    // decoder reads them, not when the headers arrive.
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder()
                            .body(new ProgressResponseBody(response.body(), progressListener))
                            .build();
                })
                .build();

        // Glide.get returns the process-wide Glide instance, so from here on every GlideUrl load
        // through it uses okHttpClient and its progress interceptor.
        Glide.get(this).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(okHttpClient));

        imageView.setOnSingleTapListener(() -> {
            if (isPannelHide)
                showPannel();
            else
                hidePannel();
        });


        ImageView share = (ImageView) findViewById(R.id.share_icon);

        View profileLayout = findViewById(R.id.profile_layout);
        shareLayout = findViewById(R.id.share_layout);
        nameView = (TextView) findViewById(R.id.name_tv);
        dateView = (TextView) findViewById(R.id.date_tv);
        titleView = (TextView) findViewById(R.id.title);
        ((TextView) findViewById(R.id.share_view)).setTypeface(GlobalVariables.getSignikaTypeface(this));

        ivLikes = (ImageView) findViewById(R.id.ivLikes);
        ivLikesBack = (ImageView) findViewById(R.id.ivLikesBack);
        ivComments = (ImageView) findViewById(R.id.ivComments);

        tvLikes = (TextView) findViewById(R.id.tvLikes);
        tvLikesBack = (TextView) findViewById(R.id.tvLikesBack);
        tvComments = (TextView) findViewById(R.id.tvComments);

        llLike = (LinearLayout) findViewById(R.id.llLike);
        llComments = (LinearLayout) findViewById(R.id.llComments);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        ivMore = (ImageView) findViewById(R.id.ivMore);
        ivMore.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_ellipsis_v)
                .colorRes(R.color.primary_dark));
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the ellipsis icon and rebuilt on each click, so the
                // menu choice reflects the current image and login.
                PopupMenu popup = new PopupMenu(ImageActivity.this, ivMore);
                //inflating menu from xml resource
                String userId = GlobalVariables.getUserId(ImageActivity.this);
                // The viewer's stored user id is compared as a string with the image's user
                // number. An empty id never matches, so a viewer without a stored id gets the
                // general menu.
                if (!TextUtils.isEmpty(userId) && userId.equals(String.valueOf(image.getUserNo()))) {
                    popup.inflate(R.menu.image_more_self);
                } else {
                    popup.inflate(R.menu.image_more);
                }
                // Both menu resources must contain R.id.copy, because the result of findItem is
                // used without a null check. For an image id of 42, the title ends in " (!:42)".
                popup.getMenu().findItem(R.id.copy).setTitle(getString(R.string.copy_image_id) + " (!:" + image.getImgId() + ")");

                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Copy acts at once. Delete and report each open a confirmation dialog,
                        // and the request is sent only from its positive button.
                        switch (item.getItemId()) {
                            case R.id.copy:
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                // The clipboard text "!:42" matches the suffix shown in the menu
                                // title for image 42.
                                ClipData clip = ClipData.newPlainText("Copied Image Id", "!:" + image.getImgId());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(ImageActivity.this, "!:" + image.getImgId() + " copied", Toast.LENGTH_LONG).show();
                                break;
                            case R.id.delete:
                                AlertDialog deleteDialog = new AlertDialog.Builder(ImageActivity.this).create();
                                deleteDialog.setTitle(getString(R.string.delete_title));
                                deleteDialog.setMessage(getString(R.string.delete_message));
                                deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                        getString(R.string.delete),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The click passes the image field's value at the
                                                // moment of the click, not a copy taken when the
                                                // menu opened.
                                                deleteImage(image);
                                            }
                                        });
                                deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                        getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                deleteDialog.show();
                                break;
                            case R.id.report:
                                AlertDialog noteDialog = new AlertDialog.Builder(ImageActivity.this).create();
                                noteDialog.setTitle(getString(R.string.report_content));
                                noteDialog.setMessage(getString(R.string.report_message));
                                noteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.report),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The report names the uploader's user number along
                                                // with the image id.
                                                sendReport(String.valueOf(image.getUserNo()), image.getImgId());
                                            }
                                        });
                                noteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                noteDialog.show();
                                break;
                        }
                        return false;
                    }
                });
//displaying the popup
                popup.show();
            }
        });

        titleView.setTypeface(GlobalVariables.getLatoBoldTypeface(this));
        nameView.setTypeface(GlobalVariables.getLatoBoldTypeface(this));

        ivLikes.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_thumbs_up)
                .colorRes(R.color.accent));
        ivLikesBack.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_thumbs_up)
                .colorRes(R.color.accent));

        share.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_share)
                .colorRes(R.color.accent));

        tvLikes.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvLikesBack.setTypeface(GlobalVariables.getSignikaBoldTypeface(this));

        ivComments.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_comment)
                .colorRes(R.color.accent));
        tvComments.setTypeface(GlobalVariables.getSignikaTypeface(this));

        llComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ImageActivity.this, ImageCommentsActivity.class);
                // The whole Image object goes to the comments screen under the key "image". The
                // slide_in_up and hold animations slide it up over this screen.
                intent.putExtra("image", image);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
            }
        });

        imageView.setOnFlickListener(new FlickableImageView.OnFlickableImageViewFlickListener() {

            @Override
            public void onStartFlick() {
                //do nothing
            }

            @Override
            public void onFinishFlick() {
                // A finished flick hides the whole root view and then leaves as the back button
                // would.
                flRoot.setVisibility(View.GONE);
                onBackPressed();
            }
        });

        llLike.setOnClickListener(v -> {
            String userId = GlobalVariables.getUserId(ImageActivity.this);
            // Users are not allowed to like their own uploads. That case shows a toast and sends
            // nothing.
            if (!TextUtils.isEmpty(userId) && userId.equals(String.valueOf(image.getUserNo())))
                Toast.makeText(ImageActivity.this, getString(R.string.like_self_uploads), Toast.LENGTH_SHORT).show();
            else {
                // The basic params are copied first, so the imgFeedback and imgID keys put
                // afterwards replace any basic param of the same name.
                Map<String, String> postParams = new HashMap<>();
                for (NameValuePair param : GlobalVariables.getBasicParams(ImageActivity.this)) {
                    postParams.put(param.getName(), param.getValue());
                }
                postParams.put("imgFeedback", "1");
                postParams.put("imgID", String.valueOf(image.getImgId()));

                SendLikeImageRequest likeRequest = new SendLikeImageRequest<DefaultResponse[]>(postParams,
                        DefaultResponse[].class,
                        new com.android.volley.Response.Listener<DefaultResponse[]>() {
                            @Override
                            public void onResponse(DefaultResponse[] response) {

                                // The reply is an array, and only its first element is read. A
                                // null or empty array, or a null first element, gives no feedback
                                // at all.
                                if (response == null || response.length <= 0)
                                    return;
                                else {
                                    DefaultResponse defaultResponse = response[0];
                                    if (defaultResponse != null) {

                                        if (defaultResponse.getSuccess() == 1) {
                                            // On success the flipper turns at once. The local like
                                            // count rises by one 400 ms later on the main thread
                                            // and is not re-read from the server, so 999 becomes
                                            // 1000 before formatting.
                                            AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    image.setLikes(image.getLikes() + 1);
                                                    tvLikes.setText(Utils.formatToLetterSuffix(image.getLikes()));
                                                }
                                            }, 400);

                                        } else {
                                            // A rejected like shows the title and message the
                                            // server returned in its reply.
                                            AlertDialog alertDialog = new AlertDialog.Builder(ImageActivity.this).create();
                                            alertDialog.setTitle(defaultResponse.getAlertTitle());
                                            alertDialog.setMessage(defaultResponse.getAlertMessage());
                                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            alertDialog.show();
                                        }
                                    }
                                }
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("myLogs", error.toString());
                                Toast.makeText(ImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        });

                API.getInstance(ImageActivity.this).addToRequestQueue(likeRequest);
            }
        });

        profileLayout.setOnClickListener(v -> {
            Intent intent = new Intent(ImageActivity.this, ProfileActivity.class);
            // The uploader's number is passed to ProfileActivity as a string extra under "userNo".
            intent.putExtra("userNo", String.valueOf(image.getUserNo()));
            startActivity(intent);
        });

        pannel = findViewById(R.id.pannel);
        // Before the first layout pass getHeight() returns 0, so the first slide in showPannel
        // covers no distance and the panel simply appears.
        pannel.setVisibility(View.INVISIBLE);
        showPannel();

        // This must be built before getImage runs, because getImage calls updateState on it
        // straight away.
        dataLoadingUtils = new DataLoadingUtils(flRoot, llLoading, llTryAgain);

        Intent intent = getIntent();
        Uri data = intent.getData();
        String imgId = null;
        if (data != null) {
            // the image id follows the "//" of the opened link
            imgId = data.toString().split("//")[1];
        } else {
            imgId = intent.getStringExtra("id");
        }
        getImage(imgId);

        // Runs after adsLayout has been assigned above.
        initBaseViews();
    }

    /**
     * Gives callers the MessageDialog that was registered with callbackManager, so a failed send
     * through it shows the fb_not_found toast.
     */
    public MessageDialog getMessageDialog() {
        return messageDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Forwarding every activity result lets callbackManager deliver the MessageDialog outcome
        // to the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }


    /**
     * Asks the server for one image with mode 5 and the given id. The basic params are added after
     * these keys, so a basic param named mode or imgID would replace them. A null reply or a null
     * list shows the error view. A non-empty list takes its first entry, fills the UI and shows
     * the result view. An empty list shows a toast and closes the screen.
     */
    public void getImage(String id) {

        Map<String, String> params = new HashMap<>();
        params.put("mode", String.valueOf(5));
        params.put("imgID", id);
        for (NameValuePair param : GlobalVariables.getBasicParams(this)) {
            params.put(param.getName(), param.getValue());
        }

        GetImagesRequest imageRequest = new GetImagesRequest<ImagesResponse>(params,
                ImagesResponse.class,
                new com.android.volley.Response.Listener<ImagesResponse>() {
                    @Override
                    public void onResponse(ImagesResponse response) {

                        if (response == null || response.getImageList() == null)
                            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, ImageActivity.this);
                        else if (response.getImageList().size() > 0) {
                            image = response.getImageList().get(0);
                            updateUI();
                            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, ImageActivity.this);
                        } else {
                            Toast.makeText(ImageActivity.this, getString(R.string.image_not_found), Toast.LENGTH_LONG).show();
                            finish();
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("myLogs", "IMG ERROR" + error.toString());
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, ImageActivity.this);
                    }
                });
        // The loading view is shown before the request is queued, so a fast reply replaces it
        // rather than being covered by it.
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);

        API.getInstance(ImageActivity.this).addToRequestQueue(imageRequest);
    }


    /**
     * Fills the text fields from the image field and loads its bitmap. Likes are shown as the raw
     * number here, while comments go through formatToLetterSuffix. The bitmap URL is a fixed base
     * joined with image.getPath(), and DiskCacheStrategy.ALL keeps both the downloaded source and
     * the decoded result on disk.
     */
    private void updateUI() {

        tvLikes.setText(String.valueOf(image.getLikes()));
        tvComments.setText(Utils.formatToLetterSuffix(image.getCommentsNumber()));
        nameView.setText(image.getUserName());
        titleView.setText(image.getImageTitle());
        dateView.setText(image.getDate());

        Glide.with(ImageActivity.this)
                .load("http://app.example/" + image.getPath())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        // The loaded bitmap is captured by both listeners below. Save and share
                        // therefore stay unavailable until the first load succeeds, and they use
                        // this exact bitmap.
                        final Bitmap bitmap = resource;
                        progressBar.setVisibility(View.GONE);

                        imageView.setOnLongClickListener(v -> {
                            // Without storage permission, the request is made with code 101 and no
                            // popup appears on this press; the user has to long-press again.
                            if (!CommonImageFunctions.haveStoragePermission(ImageActivity.this)) {
                                CommonImageFunctions.askForStoragePermission(ImageActivity.this, 101);
                                return false;
                            }

                            CommonImageFunctions.showSaveSharePopup(ImageActivity.this, bitmap, image.getImageTitle(), String.valueOf(image.getImgId()), false);
                            // Returning false leaves the long press unconsumed.
                            return false;
                        });

                        shareLayout.setOnClickListener(view -> {
                            if (!CommonImageFunctions.haveStoragePermission(ImageActivity.this)) {
                                CommonImageFunctions.askForStoragePermission(ImageActivity.this, 101);
                                return;
                            }

                            CommonImageFunctions.showSaveSharePopup(ImageActivity.this, bitmap, image.getImageTitle(), String.valueOf(image.getImgId()), false);
                        });
                    }
                })
        ;
    }

    private void hidePannel() {
        // Slides the panel down by its own height over 300 ms. For example, a 120 px panel moves
        // from 0 to 120 px below its place. setFillAfter keeps it drawn at the end position, and
        // it is then marked INVISIBLE.
        Animation anim = new TranslateAnimation(0, 0, 0, pannel.getHeight());
        anim.setFillAfter(true);
        anim.setDuration(300);
        pannel.startAnimation(anim);
        pannel.setVisibility(View.INVISIBLE);
        isPannelHide = true;
    }

    private void showPannel() {
        // The reverse of hidePannel: the panel starts one height below its place and slides up to
        // it over 300 ms.
        Animation anim = new TranslateAnimation(0, 0, pannel.getHeight(), 0);
        anim.setFillAfter(true);
        anim.setDuration(300);
        pannel.startAnimation(anim);
        pannel.setVisibility(View.VISIBLE);
        isPannelHide = false;
    }

    /**
     * The parameter shadows the image field; the click handler passes that field in.
     */
    private void deleteImage(final Image image) {

        Map<String, String> postParams = new HashMap<>();
        for (NameValuePair param : GlobalVariables.getBasicParams(ImageActivity.this)) {
            postParams.put(param.getName(), param.getValue());
        }

        postParams.put("imgID", String.valueOf(image.getImgId()));


        DeleteImageRequest deleteRequest = new DeleteImageRequest<DefaultResponse>(postParams,
                DefaultResponse.class,
                new com.android.volley.Response.Listener<DefaultResponse>() {
                    @Override
                    public void onResponse(DefaultResponse response) {

                        // A non-null failure shows a dialog, setting the title and message only
                        // when the server sent them non-empty. A non-null success leaves the
                        // screen. A null reply does neither. In every case the result view is
                        // restored afterwards.
                        if (response != null && response.getSuccess() != 1) {
                            AlertDialog alertDialog = new AlertDialog.Builder(ImageActivity.this).create();
                            if (!TextUtils.isEmpty(response.getAlertTitle()))
                                alertDialog.setTitle(response.getAlertTitle());
                            if (!TextUtils.isEmpty(response.getAlertMessage()))
                                alertDialog.setMessage(response.getAlertMessage());
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alertDialog.show();
                        } else if (response != null) {
                            // A successful delete leaves the screen.
                            onBackPressed();
                        }
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, ImageActivity.this);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("myLogs", error.toString());
                        Toast.makeText(ImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        // A network error shows a toast and also returns from the loading view, so
                        // the screen does not stay stuck on it.
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, ImageActivity.this);
                    }
                });
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);
        API.getInstance(ImageActivity.this).addToRequestQueue(deleteRequest);
    }

    /**
     * Files an image report with mode 0. It sends the uploader's number as repuser, the numeric
     * code of ReportRequest.Type.IMAGE as itemTp and the image id as itemID. The reply arrives as
     * plain text, not parsed JSON.
     */
    private void sendReport(String userNo, long imgId) {

        Map<String, String> postParams = new HashMap<>();
        for (NameValuePair param : GlobalVariables.getBasicParams(ImageActivity.this)) {
            postParams.put(param.getName(), param.getValue());
        }

        postParams.put("mode", String.valueOf(0));
        postParams.put("repuser", userNo);
        postParams.put("itemTp", String.valueOf(ReportRequest.Type.IMAGE.getValue()));
        postParams.put("itemID", String.valueOf(imgId));

        ReportRequest reportRequest = new ReportRequest(postParams,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("myLogs", response + " res");
                        if (response != null) {
                            // The reply is split on "---". Index 1 is the title and index 2 the
                            // message, so "a---Title---Text" shows "Title" and "Text". A reply
                            // without them (a plain error text) is shown whole as the message.
                            String[] split = response.split("---");
                            AlertDialog noteDialog = new AlertDialog.Builder(ImageActivity.this).create();
                            // A reply of "a---Title" splits into only two parts, so it gets no
                            // title and the whole reply becomes the message.
                            noteDialog.setTitle(split.length > 2 ? split[1] : null);
                            noteDialog.setMessage(split.length > 2 ? split[2] : response);
                            noteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            noteDialog.show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("myLogs", error.toString());
                        // Report failures give only a short toast. No dialog is shown and nothing
                        // is retried.
                        Toast.makeText(ImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });

        API.getInstance(ImageActivity.this).addToRequestQueue(reportRequest);
    }
}
