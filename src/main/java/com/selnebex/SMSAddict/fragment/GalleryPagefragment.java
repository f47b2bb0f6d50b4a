/*
 * Shows one gallery image as a pager page that can be zoomed and flicked, with a sliding panel
 * that holds the uploader, title, date, like and comment counts, and a menu of actions.
 * onCreateView builds everything. It registers with Glide an OkHttp client that feeds download
 * progress to the circular progress view, loads the image, and forwards zoom, double-tap and flick
 * gestures to the hosting GalleryActivity. Likes go through the parent instance on a background
 * thread, while delete and report go through the Volley queue, with the panel and image hidden
 * behind the progress view until the response arrives. All handlers share the image entity and the
 * pager position, and the host must be a GalleryActivity because it is cast throughout.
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
import com.selnebex.SMSAddict.activities.GalleryActivity;
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.animation.flip.AnimationFactory;
import com.selnebex.SMSAddict.entities.ImageEntity;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.requests.DeleteImageRequest;
import com.selnebex.SMSAddict.network.requests.ReportRequest;
import com.selnebex.SMSAddict.view.flickableimage.FlickableImageView;
import com.selnebex.SMSAddict.view.flickableimage.ImageViewTouchBase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.NameValuePair;

/**
 * One page of the gallery pager; every listener reads the shared image and position fields, and
 * the host activity is cast to GalleryActivity without a type check.
 */
public class GalleryPagefragment extends Fragment {

	/**
	 * The image and its position go into the fields set here and into the arguments Bundle, from
	 * which onCreate takes them back when the system recreates the page.
	 */
	public static GalleryPagefragment newInstance(ImageEntity image, int position) {
		GalleryPagefragment fragment = new GalleryPagefragment();
		fragment.setImage(image);
		fragment.setPosition(position);
		Bundle args = new Bundle();
		args.putParcelable("image", image);
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Zoomable image view; its gesture callbacks lock or unlock the pager and close the page on a
	 * flick.
	 */
	private FlickableImageView imageView;
	/**
	 * Bottom info panel, slid in and out by showPannel and hidePannel and hidden while a delete or
	 * report request is pending.
	 */
	private View pannel;
	private CircleProgressView progressBar;
	/**
	 * Set by setImage, then replaced in onCreate from the arguments; a successful like updates its
	 * like count in place.
	 */
	ImageEntity image;

	public void setImage(ImageEntity image) {
		this.image = image;
	}

	/**
	 * Holds the front and back like faces; the like click flips it, and the object found is cast
	 * to ViewFlipper.
	 */
	private ViewAnimator viewFlipper;
	private ImageView ivMore;
	private ImageView ivLikesBack;
	private ImageView ivLikes;
	private ImageView ivComments;
	/**
	 * Front-face like counter, refreshed from the entity after the flip and after the like thread
	 * finishes.
	 */
	TextView tvLikes;
	private TextView tvLikesBack;
	private TextView tvComments;
	private LinearLayout llLike;
	private LinearLayout llComments;
	/**
	 * Index of this image in the parent's list, used to update its like count and to delete it
	 * there.
	 */
	int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on the Bundle written by newInstance; a page created any other way has no
		// arguments to read here.
		image = getArguments().getParcelable("image");
		position = getArguments().getInt("position");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_gallery_pagefragment, container, false);
		imageView = (FlickableImageView) view.findViewById(R.id.imageView);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		progressBar = (CircleProgressView) view.findViewById(R.id.progressBar);
		progressBar.setTextColor(getActivity().getResources().getColor(R.color.transparentColor));
		// spin() starts the indeterminate animation, which runs until the progress listener
		// receives a known content length.
		progressBar.spin();
		final ProgressListener progressListener = (long bytesRead, long contentLength, boolean done) -> {
			// An unknown (-1) or empty (0) length gives no percentage; the ring keeps spinning.
			if (contentLength <= 0) return;
			// The multiplication is done in long before dividing. For example, 250000 of 1000000
			// bytes gives 100*250000/1000000 = 25.
			int progress = (int) (100 * bytesRead / contentLength);
			progressBar.setValue(progress);
		};
		// Wraps image responses so the download progress is shown in the progress bar
		OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
			// A network interceptor sees the real HTTP response, so the wrapped body reports bytes
			// as Glide reads the stream.
			Response originalResponse = chain.proceed(chain.request());
			return originalResponse.newBuilder()
					.body(new ProgressResponseBody(originalResponse.body(), progressListener))
					.build();
		})
				.build();
		// Registers on the Glide instance obtained from getParentInstance(), for GlideUrl to
		// InputStream loads, so URL loads through that instance then use this progress-reporting
		// client.
		Glide.get(((GalleryActivity) getActivity()).getParentInstance()).register(GlideUrl.class, InputStream.class,
				new OkHttpUrlLoader.Factory(client));
		// Toggles the panel on each single tap, using isPannelHide to decide which way to slide.
		imageView.setOnSingleTapListener(() -> {

			if (isPannelHide) {
				showPannel();
			} else {
				hidePannel();
			}

		});
		// Starting a zoom passes true to setViewPagerLocked, and zooming back to minimum scale
		// passes false.
		imageView.setOnZoomListener(new FlickableImageView.OnFlickableImageViewZoomListener() {
			@Override
			public void onStartZoom() {
				((GalleryActivity) getActivity()).setViewPagerLocked(true);
			}

			@Override
			public void onBackFromMinScale() {
				((GalleryActivity) getActivity()).setViewPagerLocked(false);
			}
		});
		// A double tap is passed straight to the activity's changeViewPagerSwipe.
		imageView.setOnDoubleTapListener(((GalleryActivity) getActivity())::changeViewPagerSwipe);
		imageView.setOnFlickListener(new FlickableImageView.OnFlickableImageViewFlickListener() {
			@Override
			public void onFinishFlick() {
				// The page is hidden first so it does not reappear during the back navigation. The
				// null check covers a flick that ends after the fragment is detached.
				view.setVisibility(View.GONE);
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}

			@Override
			public void onStartFlick() {
			}
		});

		final ImageView shareIcon = (ImageView) view.findViewById(R.id.share_icon);
		final View profileLayout = view.findViewById(R.id.profile_layout);
		final View shareLayout = view.findViewById(R.id.share_layout);
		TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
		TextView date_tv = (TextView) view.findViewById(R.id.date_tv);
		TextView imgTitle = (TextView) view.findViewById(R.id.title);
		TextView tvShare = (TextView) view.findViewById(R.id.share_view);
		tvShare.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
		ivLikes = (ImageView) view.findViewById(R.id.ivLikes);
		ivLikesBack = (ImageView) view.findViewById(R.id.ivLikesBack);
		ivComments = (ImageView) view.findViewById(R.id.ivComments);
		tvLikes = (TextView) view.findViewById(R.id.tvLikes);
		tvLikesBack = (TextView) view.findViewById(R.id.tvLikesBack);
		tvComments = (TextView) view.findViewById(R.id.tvComments);
		llLike = (LinearLayout) view.findViewById(R.id.llLike);
		llComments = (LinearLayout) view.findViewById(R.id.llComments);
		viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
		ivMore = (ImageView) view.findViewById(R.id.ivMore);
		ivMore.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_ellipsis_v)
				.colorRes(R.color.primary_dark));
		ivMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popupMenu = new PopupMenu(getActivity(), ivMore);
				String currentUserId = GlobalVariables.getUserId(getActivity());
				// Only the uploader gets the self menu. An empty stored user id never matches, so
				// it gets the general menu.
				if (!TextUtils.isEmpty(currentUserId) && currentUserId.equals(String.valueOf(image.getUserNo()))) {
					popupMenu.inflate(R.menu.image_more_self);
				} else {
					popupMenu.inflate(R.menu.image_more);
				}
				// Both menu resources must contain the copy item, because the result of findItem
				// is used without a null check.
				popupMenu.getMenu().findItem(R.id.copy).setTitle(getString(R.string.copy_image_id)
						+ " (!:" + image.getId() + ")");

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Delete and report each ask for confirmation first. Their Cancel buttons
						// have empty handlers and rely on the dialog dismissing itself.
						switch (item.getItemId()) {
							case R.id.delete : {
								AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
								alertDialog.setTitle(getString(R.string.delete_title));
								alertDialog.setMessage(getString(R.string.delete_message));
								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
										getString(R.string.delete), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												deleteImage(image);
											}
										});
								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
										getString(R.string.cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										});
								alertDialog.show();
								break;
							}
							case R.id.report : {
								AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
								alertDialog.setTitle(getString(R.string.report_content));
								alertDialog.setMessage(getString(R.string.report_message));
								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
										getString(R.string.report), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// The id is held as a String and parsed here, so an
												// id that is not numeric throws
												// NumberFormatException before the request is built.
												sendReport(image.getUserNo(), Long.valueOf(image.getId()));
											}
										});
								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
										getString(R.string.cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										});
								alertDialog.show();
								break;
							}
							case R.id.copy :
								ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
										Context.CLIPBOARD_SERVICE);
								// The clipboard and the toast both use the same "!:" plus id form
								// that the menu title shows.
								ClipData clip = ClipData.newPlainText("Copied Image Id", "!:" + image.getId());
								clipboard.setPrimaryClip(clip);
								Toast.makeText(getActivity(), "!:" + image.getId() + " copied",
										Toast.LENGTH_LONG).show();
								break;
						}
						// Returns false for every item, so the click is reported to the PopupMenu
						// as not consumed.
						return false;
					}
				});
				popupMenu.show();
			}
		});

		imgTitle.setTypeface(GlobalVariables.getLatoBoldTypeface(getActivity()));
		nameTv.setTypeface(GlobalVariables.getLatoBoldTypeface(getActivity()));
		ivLikes.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_thumbs_up).colorRes(
				R.color.accent));
		ivLikesBack.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_thumbs_up).colorRes(
				R.color.accent));
		shareIcon.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_share).colorRes(
				R.color.accent));
		// Counts are shown through Utils.formatToLetterSuffix, both here and wherever the like
		// counter is later refreshed.
		tvLikes.setText(Utils.formatToLetterSuffix(image.getLikes()));
		tvLikes.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
		tvLikesBack.setTypeface(GlobalVariables.getSignikaBoldTypeface(getActivity()));
		nameTv.setText(image.getUserName());
		imgTitle.setText(image.getImgtitle());
		date_tv.setText(image.getDate());
		ivComments.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_comment)
				.colorRes(R.color.accent));
		tvComments.setText(Utils.formatToLetterSuffix(image.getComments()));
		tvComments.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
		// Opens the comments screen with the whole entity as the "imageEntity" extra, using the
		// slide-up transition.
		llComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ImageCommentsActivity.class);
				intent.putExtra("imageEntity", image);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
			}
		});
		llLike.setOnClickListener(view1 -> {
			String currentUserId = GlobalVariables.getUserId(getActivity());
			// Likes are refused only when the stored user id equals the uploader number. Otherwise
			// the parent's recently liked list is checked, and a match shows an error and stops
			// before any flip or request.
			if (TextUtils.isEmpty(currentUserId) || !currentUserId.equals(String.valueOf(image.getUserNo()))) {
				for (String imageId : ((GalleryActivity) getActivity()).getParentInstance().getLikedImages()) {
					if (image.getId().equals(imageId)) {
						((GalleryActivity) getActivity()).showErrorPopup("Done already!",
								"You have just recently already given your feedback for this image");
						return;
					}
				}
				// Flips to the back face, then after 400 ms resets the front counter from the
				// entity, which shows the count from before this like.
				AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
				Handler handler = new Handler();
				// A Handler created without a Looper binds to the current thread's looper; this
				// click runs on the UI thread.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						tvLikes.setText(Utils.formatToLetterSuffix(image.getLikes()));
					}
				}, 400);
				// On success the parent and this page show likes + 1. On
				// failure the front counter is reset from the entity. Both paths check
				// getActivity() because the thread can finish after the fragment is detached.
				new Thread() {
					public void run() {
						// likeImage is called from this worker thread, and its boolean result
						// chooses the branch below.
						if (((GalleryActivity) getActivity()).getParentInstance()
								.likeImage(image.getId(), getActivity(), true, false)) {
							if (getActivity() != null)
								getActivity().runOnUiThread(() -> {
									// The new count is computed on the UI thread from the entity.
									// For example, 41 becomes 42, which is pushed to the parent at
									// position, stored in the entity and shown.
									int likes = image.getLikes() + 1;
									((GalleryActivity) getActivity()).getParentInstance().updateImageLikesFromGallery(position, likes);
									image.setLikes(likes);
									tvLikes.setText(Utils.formatToLetterSuffix(likes));
								});
						} else {
							if (getActivity() != null)
								getActivity().runOnUiThread(() -> tvLikes.setText(Utils.formatToLetterSuffix(image.getLikes())));
						}
					}
				}.start();
			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.like_self_uploads),
						Toast.LENGTH_SHORT).show();
			}
		});

		// Backslashes are stripped from the stored path before it is appended to the base URL. For
		// example, a path of a\/b.jpg becomes a/b.jpg.
		final String imgUrl = "http://images.example/" + image.getPath().replace("\\", "");

		// DiskCacheStrategy.ALL keeps both the downloaded source and the decoded result, so
		// revisiting the page can skip the network.
		Glide.with(getActivity()).load(imgUrl).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(new BitmapImageViewTarget(imageView) {
					@Override
					public void onResourceReady(final Bitmap resource, GlideAnimation anim) {
						// The save and share actions need the decoded bitmap, so they are attached
						// only here; before the load finishes, long press and the share row do
						// nothing.
						super.onResourceReady(resource, anim);
						progressBar.setVisibility(View.GONE);
						imageView.setOnLongClickListener(view -> {
							// Without storage permission, the app asks for it with request code
							// 101 and shows no popup. The listener returns false in both branches,
							// so the long press is never consumed.
							if (!CommonImageFunctions.haveStoragePermission(getActivity())) {
								CommonImageFunctions.askForStoragePermission(getActivity(), 101);
								return false;
							} else {
								CommonImageFunctions.showSaveSharePopup(getActivity(), resource, image.getImgtitle(),
										image.getId(), true);
							}
							return false;
						});
						shareLayout.setOnClickListener(view -> {
							if (!CommonImageFunctions.haveStoragePermission(getActivity())) {
								CommonImageFunctions.askForStoragePermission(getActivity(), 101);
							} else {
								CommonImageFunctions.showSaveSharePopup(getActivity(), resource, image.getImgtitle(),
										image.getId(), true);
							}
						});
					}
				});

		// The profile screen receives the uploader number as a String extra named "userNo".
		profileLayout.setOnClickListener(view1 -> {
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra("userNo", String.valueOf(image.getUserNo()));
			getActivity().startActivity(intent);
		});

		pannel = view.findViewById(R.id.pannel);
		// The panel starts invisible and is then slid in by showPannel. Because this runs before
		// layout, getHeight() is still 0 and this first slide has no travel.
		pannel.setVisibility(View.INVISIBLE);
		showPannel();

		return view;
	}

	/**
	 * True while the panel is slid away; hidePannel and showPannel are the only code that changes
	 * it.
	 */
	private boolean isPannelHide = false;

	private void hidePannel() {
		// Slides the panel down by its own height over 300 ms. setFillAfter keeps it at the end
		// position once the animation finishes.
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, pannel.getHeight());
		animation.setFillAfter(true);
		animation.setDuration(300l);
		pannel.startAnimation(animation);
		pannel.setVisibility(View.INVISIBLE);
		isPannelHide = true;
	}

	private void showPannel() {
		// The reverse of hidePannel: the panel starts one height below its place and slides back
		// to offset 0.
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, pannel.getHeight(), 0.0f);
		animation.setFillAfter(true);
		animation.setDuration(300l);
		pannel.startAnimation(animation);
		pannel.setVisibility(View.VISIBLE);
		isPannelHide = false;
	}

	private void deleteImage(ImageEntity item) {
		// The request parameters are the common basic params plus the image id under "imgID"; a
		// later put with the same key would override a basic one.
		Map<String, String> params = new HashMap<String, String>();
		for (NameValuePair param : GlobalVariables.getBasicParams(getActivity())) {
			params.put(param.getName(), param.getValue());
		}
		params.put("imgID", String.valueOf(item.getId()));
		DeleteImageRequest request = new DeleteImageRequest(params, DefaultResponse.class,
				new com.android.volley.Response.Listener<DefaultResponse>() {
					@Override
					public void onResponse(DefaultResponse response) {
						if (response != null) {
							// Only a success value of 1 removes the item at position from the
							// parent and closes the gallery. Any other value shows the server's
							// title and message, each only if it is not empty.
							if (response.getSuccess() == 1) {
								((GalleryActivity) getActivity()).getParentInstance().deleteItemAt(position);
								getActivity().onBackPressed();
							} else {
								AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
								if (!TextUtils.isEmpty(response.getAlertTitle())) {
									alertDialog.setTitle(response.getAlertTitle());
								}
								if (!TextUtils.isEmpty(response.getAlertMessage())) {
									alertDialog.setMessage(response.getAlertMessage());
								}
								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
										getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
								alertDialog.show();
							}
						}
						// Runs after success, a refusal or a null response alike, undoing the
						// hiding done before the request was queued.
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
		// The panel and image are hidden and the progress view shown before queueing, so the
		// listeners above always find them in this state.
		pannel.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		API.getInstance(getActivity()).addToRequestQueue(request);

	}

	private void sendReport(String userNo, long id) {
		Map<String, String> params = new HashMap<String, String>();
		for (NameValuePair param : GlobalVariables.getBasicParams(getActivity())) {
			params.put(param.getName(), param.getValue());
		}
		// A report is sent as mode 0 with the uploader number, the IMAGE item type value and the
		// numeric image id.
		params.put("mode", String.valueOf(0));
		params.put("repuser", userNo);
		params.put("itemTp", String.valueOf(ReportRequest.Type.IMAGE.getValue()));
		params.put("itemID", String.valueOf(id));
		final ReportRequest request = new ReportRequest(params,
				new com.android.volley.Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("myLogs", response + " res");
						if (response != null) {
							// The response holds fields separated by "---", with the title at
							// index 1 and the message at index 2. For example,
							// "x---Thanks---Reported" gives the title "Thanks" and the message
							// "Reported". A response without both separators is shown whole as
							// the message.
							String[] res = response.split("---");
							AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
							alertDialog.setTitle(res.length > 2 ? res[1] : "");
							alertDialog.setMessage(res.length > 2 ? res[2] : response);
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
									"OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							alertDialog.show();
						}
						// These lines restore the page whether or not a response body arrived,
						// matching the error path below.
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
		// The same hide-then-queue order as in deleteImage, so both listeners can restore the
		// page.
		pannel.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		API.getInstance(getActivity()).addToRequestQueue(request);
	}

	/**
	 * Called by newInstance; onCreate later overwrites the value from the arguments Bundle.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
}
