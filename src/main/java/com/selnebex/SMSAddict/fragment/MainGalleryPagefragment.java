/*
 * Shows one gallery image in a zoomable, flickable view and lets the user like, comment on, share,
 * save, copy the id of, report or delete it. onCreateView wires the views and downloads the bitmap
 * through Glide with an OkHttp client whose interceptor reports bytes read to the circular
 * progress view. Single taps toggle the bottom panel, zooming locks the parent pager, and a
 * finished flick closes the page. sendLike, deleteImage and sendReport merge
 * GlobalVariables.getBasicParams with action fields and queue a Volley request on API. deleteImage
 * and sendReport hide the image and panel behind the progress view until a reply or error arrives.
 */
package com.selnebex.SMSAddict.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.CommonImageFunctions;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.ProgressListener;
import com.selnebex.SMSAddict.ProgressResponseBody;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.Utils;
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import com.selnebex.SMSAddict.activities.MainGalleryActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.requests.DeleteImageRequest;
import com.selnebex.SMSAddict.network.requests.ReportRequest;
import com.selnebex.SMSAddict.network.requests.SendLikeImageRequest;
import com.selnebex.SMSAddict.view.flickableimage.FlickableImageView;
import com.selnebex.SMSAddict.view.flickableimage.ImageViewTouchBase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.NameValuePair;

/**
 * One page of the gallery pager: it shows a single Image with a bottom panel for likes, comments,
 * sharing and a "more" menu. newInstance also puts the image and position into the arguments
 * bundle, so a page that the system recreates gets them back in onCreate.
 */
public class MainGalleryPagefragment extends Fragment {

    /**
     * The shown image. onCreate reloads it from the arguments, and sendLike's success path changes
     * its like count in place.
     */
    private Image image;
    private FlickableImageView imageView;
    private CircleProgressView progressBar;
    /**
     * Index of this page in the parent list; deleteImage passes it to deleteItemAt when the server
     * confirms the delete.
     */
    private int position;
    /**
     * Read by the single-tap listener to choose between hiding and showing. It starts false, and
     * showPannel in onCreateView keeps it false, so the first tap hides the panel.
     */
    private boolean isPannelHide;

    private ImageView ivLikes;
    private ImageView ivLikesBack;
    private ImageView ivComments;
    private TextView tvLikes;
    private TextView tvLikesBack;
    private TextView tvComments;
    private LinearLayout llLike;
    private LinearLayout llComments;
    /**
     * Typed as ViewAnimator but filled with a ViewFlipper cast. sendLike flips it between the
     * front and back like views.
     */
    private ViewAnimator viewFlipper;
    private ImageView ivMore;
    private View pannel;


    /**
     * Sets the fields directly and also copies image and position into the arguments bundle.
     * onCreate reads them back from that bundle, so the bundle is what the page really uses.
     */
    public static MainGalleryPagefragment newInstance(Image image, int position) {
        MainGalleryPagefragment galleryPagefragment = new MainGalleryPagefragment();
        galleryPagefragment.setImage(image);
        galleryPagefragment.setPosition(position);
        Bundle args = new Bundle();
        args.putParcelable("image", image);
        args.putInt("position", position);
        galleryPagefragment.setArguments(args);
        return galleryPagefragment;
    }

    /**
     * onCreate overwrites this value from the arguments, so setting it without also changing the
     * arguments does not survive re-creation.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Like setImage, this is replaced by the "position" argument in onCreate.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the page must be built through
        // newInstance or given an equivalent bundle.
        image = getArguments().getParcelable("image");
        position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery_pagefragment, container, false);
        imageView = (FlickableImageView) rootView.findViewById(R.id.imageView);
        // FIT_TO_SCREEN scales the bitmap to fit inside the view when it first appears.
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        progressBar = (CircleProgressView) rootView.findViewById(R.id.progressBar);

        // The ring's text is drawn in a transparent color, so only the arc shows progress. spin()
        // animates it until setValue calls arrive from the listener.
        progressBar.setTextColor(getActivity().getResources().getColor(R.color.transparentColor));
        progressBar.spin();

        ProgressListener progressListener = (bytesRead, contentLength, done) -> {
            // An unknown (-1) or empty (0) length gives no percentage; the ring keeps spinning.
            if (contentLength <= 0) return;
            // Worked example: 512 bytes read of 2048 gives 51200 / 2048 = 25, so the ring shows
            // 25.
            int progress = (int) ((bytesRead * 100) / contentLength);
           progressBar.setValue(progress);
        };

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                })
                .build();

        // Registers an OkHttp-backed loader for GlideUrl to InputStream on the Glide instance for
        // getParentInstance(). Glide loads by URL then go through the client above and its
        // progress interceptor.
        Glide.get(((MainGalleryActivity)getActivity()).getParentInstance()).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(client));

        // Toggles the bottom panel on each single tap, using isPannelHide as the current state.
        imageView.setOnSingleTapListener(() -> {
            if(isPannelHide) {
                showPannel();
            }else {
                hidePannel();
            }
        });

        // Locks the activity's pager while the user zooms, so drags pan the image instead of
        // changing page. It unlocks once the image returns to minimum scale.
        imageView.setOnZoomListener(new FlickableImageView.OnFlickableImageViewZoomListener() {
            @Override
            public void onStartZoom() {
                ((MainGalleryActivity) getActivity()).setViewPagerLocked(true);
            }

            @Override
            public void onBackFromMinScale() {
                ((MainGalleryActivity) getActivity()).setViewPagerLocked(false);
            }
        });

        // The method reference binds the activity instance present at onCreateView time. Double
        // taps call its changeViewPagerSwipe.
        imageView.setOnDoubleTapListener(((MainGalleryActivity) getActivity())::changeViewPagerSwipe);

        imageView.setOnFlickListener(new FlickableImageView.OnFlickableImageViewFlickListener() {
            @Override
            public void onStartFlick() {

            }

            // The root view is hidden first so the flicked image does not flash back before the
            // back navigation. The null check covers a flick that ends after the fragment has left
            // its activity.
            @Override
            public void onFinishFlick() {
                rootView.setVisibility(View.GONE);
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        ImageView shareIcon = (ImageView) rootView.findViewById(R.id.share_icon);
        View profileLayout = rootView.findViewById(R.id.profile_layout);
        View shareLayout = rootView.findViewById(R.id.share_layout);
        TextView nameTv = (TextView) rootView.findViewById(R.id.name_tv);
        TextView dateTv = (TextView) rootView.findViewById(R.id.date_tv);
        TextView titleTv = (TextView) rootView.findViewById(R.id.title);
        TextView shareTv = (TextView) rootView.findViewById(R.id.share_view);
        shareTv.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));

        ivLikes = (ImageView) rootView.findViewById(R.id.ivLikes);
        ivLikesBack = (ImageView) rootView.findViewById(R.id.ivLikesBack);
        ivComments = (ImageView) rootView.findViewById(R.id.ivComments);
        tvLikes = (TextView) rootView.findViewById(R.id.tvLikes);
        tvLikesBack = (TextView) rootView.findViewById(R.id.tvLikesBack);
        tvComments = (TextView) rootView.findViewById(R.id.tvComments);
        llLike = (LinearLayout) rootView.findViewById(R.id.llLike);
        llComments = (LinearLayout) rootView.findViewById(R.id.llComments);
        // Holds the like icon and count on one face and the back copies on the other.
        // AnimationFactory.flipTransition in sendLike switches between them.
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);

        titleTv.setTypeface(GlobalVariables.getLatoBoldTypeface(getActivity()));
        nameTv.setTypeface(GlobalVariables.getLatoBoldTypeface(getActivity()));

        ivLikes.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_thumbs_up)
                .colorRes(R.color.accent));
        ivLikesBack.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_thumbs_up)
                .colorRes(R.color.accent));

        shareIcon.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_share)
                .colorRes(R.color.accent));

        ivMore = (ImageView) rootView.findViewById(R.id.ivMore);
        ivMore.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_ellipsis_v)
                .colorRes(R.color.primary_dark));
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is built again on every tap, so the owner check below always uses the
                // current stored user id.
                PopupMenu popupMenu = new PopupMenu(getActivity(), ivMore);

                String userId = GlobalVariables.getUserId(getActivity());
                // The owner check compares the stored user id string with the image's userNo as
                // text. For example, "42" matches userNo 42 and gets the self menu. A null or
                // empty id always gets the other menu.
                if(!TextUtils.isEmpty(userId) && userId.equals(String.valueOf(image.getUserNo()))) {
                    popupMenu.inflate(R.menu.image_more_self);
                } else {
                    popupMenu.inflate(R.menu.image_more);
                }
                // Both menu resources must contain R.id.copy, because findItem's result is used
                // directly. With image id 17, the title ends in " (!:17)".
                popupMenu.getMenu().findItem(R.id.copy).setTitle(getString(R.string.copy_image_id) + " (!:" + image.getImgId() + ")");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.copy:
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                // Puts the same "!:"-prefixed id text from the menu title on the
                                // clipboard, and a toast confirms it.
                                ClipData clip = ClipData.newPlainText("Copied Image Id", "!:" + image.getImgId());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getActivity(), "!:" + image.getImgId() + " copied", Toast.LENGTH_LONG).show();
                                break;

                            case R.id.delete:
                                AlertDialog deleteDialog = new AlertDialog.Builder(getActivity()).create();
                                deleteDialog.setTitle(getString(R.string.delete_title));
                                deleteDialog.setMessage(getString(R.string.delete_message));
                                // Only the positive button starts deleteImage. The negative
                                // button's empty listener just lets the dialog close.
                                deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteImage(image);
                                    }
                                });
                                deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                deleteDialog.show();
                                break;

                            case R.id.report:
                                AlertDialog reportDialog = new AlertDialog.Builder(getActivity()).create();
                                reportDialog.setTitle(getString(R.string.report_content));
                                reportDialog.setMessage(getString(R.string.report_message));
                                reportDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.report), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reports the image's owner (userNo as text) together with
                                        // the image id. sendReport adds the item type and mode.
                                        sendReport(String.valueOf(image.getUserNo()), image.getImgId());
                                    }
                                });
                                reportDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                reportDialog.show();
                                break;
                        }
                        // Returns false whichever item was chosen, including items this switch
                        // does not handle.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        // Counts go through Utils.formatToLetterSuffix, the same formatting sendLike uses after a
        // successful like.
        tvLikes.setText(Utils.formatToLetterSuffix(image.getLikes()));
        tvLikes.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvLikesBack.setTypeface(GlobalVariables.getSignikaBoldTypeface(getActivity()));

        nameTv.setText(image.getUserName());
        titleTv.setText(image.getImageTitle());
        dateTv.setText(image.getDate());

        ivComments.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_comment)
                .colorRes(R.color.accent));
        tvComments.setText(Utils.formatToLetterSuffix(image.getCommentsNumber()));
        tvComments.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));

        llComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), ImageCommentsActivity.class);
                // Passes the whole Image object, including any like count already raised in place
                // by sendLike, to the comments screen.
                intent.putExtra("image", image);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
            }
        });

        llLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = GlobalVariables.getUserId(getActivity());
                // Uses the same owner test as the more menu. A user's own upload only gets a
                // toast, and no like request is sent.
                if(!TextUtils.isEmpty(userId) && userId.equals(String.valueOf(image.getUserNo()))) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.like_self_uploads), Toast.LENGTH_SHORT).show();
                } else {
                    sendLike(image, tvLikes, viewFlipper);
                }
            }
        });

        // Removes every backslash from the stored path before adding it to the base URL. For
        // example, "abc\/img.jpg" becomes "abc/img.jpg".
        String imageUrl = "http://images.example/" + image.getPath().replace("\\", "");

        // asBitmap makes Glide deliver a decoded Bitmap, which the save and share actions need.
        // DiskCacheStrategy.ALL caches both the source data and the final resource on disk.
        Glide.with(getActivity()).load(imageUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        super.onResourceReady(bitmap, anim);
                        // The progress ring is hidden only when the bitmap arrives. Until then the
                        // ring covers the load and shows the interceptor's percentage.
                        progressBar.setVisibility(View.GONE);
                        // Long-click and share actions are attached only here, because they hand
                        // the loaded bitmap to showSaveSharePopup. Before the image loads, neither
                        // does anything.
                        imageView.setOnLongClickListener(view -> {
                            if (!CommonImageFunctions.haveStoragePermission(getActivity())) {
                                // Without storage permission, the permission request is made and
                                // the popup is skipped. The user has to long-press again after
                                // granting it.
                                CommonImageFunctions.askForStoragePermission(getActivity(), 101);
                                return false;
                            }
                            CommonImageFunctions.showSaveSharePopup(getActivity(), bitmap, image.getImageTitle(), String.valueOf(image.getImgId()), true);
                            // Returning false leaves the long click unconsumed, whether or not the
                            // popup was shown.
                            return false;
                        });

                        shareLayout.setOnClickListener(view -> {
                            if (!CommonImageFunctions.haveStoragePermission(getActivity())) {
                                CommonImageFunctions.askForStoragePermission(getActivity(), 101);
                                return;
                            }
                            CommonImageFunctions.showSaveSharePopup(getActivity(), bitmap, image.getImageTitle(), String.valueOf(image.getImgId()), true);
                        });
                    }
                });

        profileLayout.setOnClickListener(view -> {
            final Intent intent = new Intent(getActivity(), ProfileActivity.class);
            // The profile screen receives userNo as a String extra, not as a number.
            intent.putExtra("userNo", String.valueOf(image.getUserNo()));
            getActivity().startActivity(intent);
        });

        pannel = rootView.findViewById(R.id.pannel);
        pannel.setVisibility(View.INVISIBLE);
        // The panel is set INVISIBLE and then slid in by showPannel, which makes it visible and
        // clears isPannelHide.
        showPannel();

        return rootView;
    }

    private void hidePannel() {
        // Slides the panel down by its own height. setFillAfter keeps it at the end position after
        // the 300 ms animation, and INVISIBLE keeps its layout space.
        Animation a = new TranslateAnimation(0, 0, 0, pannel.getHeight());
        a.setFillAfter(true);
        a.setDuration(300);
        pannel.startAnimation(a);
        pannel.setVisibility(View.INVISIBLE);
        isPannelHide = true;
    }

    private void showPannel() {
        // The reverse of hidePannel: the panel slides up from one panel height below back to its
        // place over 300 ms.
        Animation a = new TranslateAnimation(0, 0, pannel.getHeight(), 0);
        a.setFillAfter(true);
        a.setDuration(300);
        pannel.startAnimation(a);
        pannel.setVisibility(View.VISIBLE);
        isPannelHide = false;
    }

    private void sendLike(final Image image, final TextView tvLikes, final ViewAnimator viewFlipper) {

        // Basic params are copied first, so the action keys put afterwards replace any basic param
        // with the same name.
        Map<String, String> params = new HashMap<>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(getActivity());
        for(NameValuePair param : basicParams) {
            params.put(param.getName(), param.getValue());
        }
        params.put("imgFeedback", "1");
        params.put("imgID", String.valueOf(image.getImgId()));

        SendLikeImageRequest request = new SendLikeImageRequest<DefaultResponse[]>(params, DefaultResponse[].class,
                new com.android.volley.Response.Listener<DefaultResponse[]>() {

                    @Override
                    public void onResponse(DefaultResponse[] result) {
                        // Only the first element of the reply array is read. A null or empty
                        // array, or a null first element, produces no visible feedback.
                        if(result != null && result.length > 0) {
                            final DefaultResponse defaultResponse = result[0];
                            if(defaultResponse != null) {
                                if(defaultResponse.getSuccess() == 1) {
                                    // On success the like view flips to its back face. 400 ms
                                    // later the count on the Image object goes up by one, and the
                                    // front text is refreshed with the new total.
                                    AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            image.setLikes(image.getLikes() + 1);
                                            tvLikes.setText(Utils.formatToLetterSuffix(image.getLikes()));
                                        }
                                    }, 400L);
                                } else {
                                    // A success value other than 1 shows the server's own alert
                                    // title and message with a single button that only closes the
                                    // dialog.
                                    AlertDialog sendLikeDialog = new AlertDialog.Builder(getActivity()).create();
                                    sendLikeDialog.setTitle(defaultResponse.getAlertTitle());
                                    sendLikeDialog.setMessage(defaultResponse.getAlertMessage());
                                    sendLikeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    sendLikeDialog.show();
                                }
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and parse failures are logged under "myLogs" and shown as the generic
                // error toast. The like count is left unchanged.
                Log.d("myLogs", error.toString());
                Toast.makeText(getActivity(), getActivity().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    private void deleteImage(final Image image) {

        // Builds the same basic-plus-action map as sendLike, but carries only the image id.
        Map<String, String> params = new HashMap<>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(getActivity());
        for(NameValuePair param : basicParams) {
            params.put(param.getName(), param.getValue());
        }
        params.put("imgID", String.valueOf(image.getImgId()));

        DeleteImageRequest request = new DeleteImageRequest<DefaultResponse>(params, DefaultResponse.class,
                new com.android.volley.Response.Listener<DefaultResponse>() {
                    @Override
                    public void onResponse(DefaultResponse result) {
                        // A successful delete removes the item at this page's position from the
                        // parent, and the page goes back; a refusal shows the server's alert.
                        if (result != null && result.getSuccess() == 1) {
                            ((MainGalleryActivity) getActivity()).getParentInstance().deleteItemAt(position);
                            getActivity().onBackPressed();
                        }else if (result != null) {
                            AlertDialog deleteDialog = new AlertDialog.Builder(getActivity()).create();
                            if(!TextUtils.isEmpty(result.getAlertTitle())) {
                                deleteDialog.setTitle(result.getAlertTitle());
                            }
                            if(!TextUtils.isEmpty(result.getAlertMessage())) {
                                deleteDialog.setMessage(result.getAlertMessage());
                            }
                            deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            deleteDialog.show();
                        }

                        // Whatever the outcome, the image, panel and progress state hidden before
                        // queueing are restored here.
                        pannel.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();

                pannel.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

        // The view swap runs before the request is queued, so it is always in place before a reply
        // arrives. Volley delivers replies on the main thread afterwards.
        pannel.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    private void sendReport(String repuser, long imgID) {
        Map<String, String> params = new HashMap<String, String>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(getActivity());
        for(NameValuePair param : basicParams) {
            params.put(param.getName(), param.getValue());
        }
        // The report key values are sent as text. itemTp comes from ReportRequest.Type.IMAGE, so
        // the server treats this report as an image report.
        params.put("mode", String.valueOf(0));
        params.put("repuser", repuser);
        params.put("itemTp", String.valueOf(ReportRequest.Type.IMAGE.getValue()));
        params.put("itemID", String.valueOf(imgID));

        // ReportRequest delivers the raw reply as a String rather than a parsed response object.
        ReportRequest request = new ReportRequest(params, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                Log.d("myLogs", result + " res");
                if(result != null) {
                    // The reply is plain text split on "---". Element 1 is the dialog title and
                    // element 2 is the message, so "x---Title---Msg" shows Title and Msg; a reply
                    // without both separators is shown whole as the message.
                    String[] resultArray = result.split("---");
                    AlertDialog reportDialog = new AlertDialog.Builder(getActivity()).create();
                    reportDialog.setTitle(resultArray.length > 2 ? resultArray[1] : "");
                    reportDialog.setMessage(resultArray.length > 2 ? resultArray[2] : result);
                    reportDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    reportDialog.show();
                }

                // Restores the views hidden before queueing. A null reply shows no dialog but
                // still restores them.
                pannel.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();

                pannel.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

        // As in deleteImage, the image and panel give way to the progress view until the reply or
        // error listener puts them back.
        pannel.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        API.getInstance(getActivity()).addToRequestQueue(request);
    }

}
