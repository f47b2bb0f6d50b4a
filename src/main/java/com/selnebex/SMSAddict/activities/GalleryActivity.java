/*
 * Shows the parent ImagesActivity's images one per page in a swipeable pager, starting at the
 * position passed in the intent. The parent is reached through its static instance, and this
 * activity registers itself there. When the user swipes past the last page, it shows a progress
 * dialog and asks the parent to load more; the parent is expected to answer through addItems or
 * showErrorPopup, which both cancel that dialog. On back, the page the user ended on is reported
 * to the parent's grid. A Facebook MessageDialog is prepared as well, with share results routed
 * through the callback manager.
 */
package com.selnebex.SMSAddict.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.widget.MessageDialog;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.entities.ImageEntity;
import com.selnebex.SMSAddict.fragment.GalleryPagefragment;
import com.selnebex.SMSAddict.view.CustomViewPager;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity {

	/**
	 * The page at launch; onBackPressed compares it with currentPosition to decide whether the
	 * parent's grid must move.
	 */
	private int startPosition;
	private int currentPosition;

	/**
	 * A copy of the parent's list taken in onCreate; after that it grows only through addItems.
	 */
	private ArrayList<ImageEntity> imageList;
	/**
	 * Read once in onCreate, so later changes to the parent's flag are not seen here.
	 */
	private boolean loadMore;
	private CustomViewPager viewPager;

	private MyFragmentPagerAdapter adapter;

	private ImagesActivity parentInstance;
	private ProgressDialog progressDialog;

	public ImagesActivity getParentInstance() {
		return parentInstance;
	}

	public void addItems(ArrayList<ImageEntity> newImages) {
		if (progressDialog.isShowing())
			progressDialog.cancel();
		// Appending and then notifying lets getCount grow, so the pager can swipe onto the new
		// pages.
		imageList.addAll(newImages);
		adapter.notifyDataSetChanged();
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	@Override
	public void onBackPressed() {

		// The parent is told only when the user actually moved away from the starting page.
		if (currentPosition != startPosition)
			parentInstance.setCurrentGridPosition(currentPosition, true);
		GlobalVariables.checkFsTrigger(this);
		super.onBackPressed();
	}

	public void showErrorPopup(String title, String message) {
		if (progressDialog.isShowing())
			progressDialog.cancel();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("ok", (dialog, which) -> dialog.cancel());
		AlertDialog alertDialog = builder.create();
		alertDialog.setOnDismissListener(dialog -> dialog.cancel());
		alertDialog.show();
	}

	public void setViewPagerLocked(boolean locked) {
		viewPager.setPagingLocked(locked);
	}

	public void changeViewPagerSwipe() {
		viewPager.changePagingLocked();
	}


	private CallbackManager callbackManager;
	private MessageDialog messageDialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result is what lets the Facebook callback registered in onCreate fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	public MessageDialog getMessageDialog() {
		return messageDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The SDK is initialized before the callback manager and MessageDialog are created, which
		// depend on it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		messageDialog = new MessageDialog(this);

		messageDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {

			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {
				// Only a share error gives feedback; success and cancel are ignored.
				Toast.makeText(GalleryActivity.this, getResources().getString(R.string.fb_not_found), Toast.LENGTH_SHORT).show();
			}
		});

		setContentView(R.layout.activity_gallery);

		// adsLayout is assigned before initBaseViews() runs at the end of onCreate.
		adsLayout = (FrameLayout)findViewById(R.id.adsLayout);
		progressDialog = new ProgressDialog(this);
		// Needs ImagesActivity to have a live instance, since the image list and loadMore flag
		// both come from it.
		parentInstance = ImagesActivity.getInstance();
		imageList = new ArrayList<>(parentInstance.getImages());
		parentInstance.setGalleryActivity(this);

		// The page defaults to 0 when the intent carries no position.
		currentPosition = getIntent().getIntExtra("position", 0);
		startPosition = currentPosition;
		loadMore = parentInstance.isLoadMore();

		viewPager = (CustomViewPager) findViewById(R.id.pager);

		// ViewPager Listener
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Log.d("myLogs", position + "position " + imageList.size());
				currentPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		viewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {

			@Override
			public void onSwipeOutAtEnd() {
				Log.d("myLogs", "onSwipeOutAtEnd ");
				// Nothing happens when the parent reported no more images at launch.
				if (loadMore) {
					progressDialog.show();
					parentInstance.loadMore(true);
				}
			}

			@Override
			public void onSwipeOutAtStart() {

			}
		});

		FragmentManager fm = getSupportFragmentManager();

		adapter = new MyFragmentPagerAdapter(fm);
		viewPager.setAdapter(adapter);
		// The current item is set after the adapter, so the requested position already exists.
		viewPager.setCurrentItem(currentPosition);

		initBaseViews();
	}

	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is built fresh from its image and index; FragmentStatePagerAdapter drops
			// fragments that move off screen and rebuilds them here on return.
			return GalleryPagefragment.newInstance(imageList.get(position), position);
		}

		@Override
		public int getCount() {
			if (imageList == null)
				return 0;
			return imageList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return imageList.get(position).getUserName();
		}

	}
}
