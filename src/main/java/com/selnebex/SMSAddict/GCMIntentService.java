/*
 * Handles push events delivered by the GCM library: registration, unregistration, incoming
 * messages, deleted-message notices and errors. Each event is echoed to the UI through
 * CommonUtilities.displayMessage. On registration the id is sent both to ServerUtilities and to
 * AsyncRegisterOnServer. generateNotification turns the extras of an incoming message into a
 * notification. It loads the sender picture and an optional large image with Glide, chooses which
 * activity opens on tap and which sound plays, and uses the comment id as the notification id.
 */
package com.selnebex.SMSAddict;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Patterns;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import com.selnebex.SMSAddict.activities.SMSActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.util.TextUtils;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	private static final String TAG = "GCMIntentService";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
		ServerUtilities.register(context, registrationId);
		System.out.println("URL Device Registered: "+registrationId);

		// A second registration path that posts the token with device details through
		// AsyncRegisterOnServer, separate from the ServerUtilities call above.
		saveAccount(context, registrationId);

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		CommonUtilities.displayMessage(context, getString(
				R.string.gcm_unregistered));
		// The server is only told to unregister if the library still marks the device as
		// registered there; otherwise the callback is just logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// notifies user
		Log.i(TAG, "Received message");
		Log.i(TAG, intent.getExtras().toString());


		String id = intent.getStringExtra("id");
		String msg = intent.getStringExtra("preview");
		String silent = intent.getStringExtra("silent");
		String contentTitle = intent.getStringExtra("title");
		String soundType = intent.getStringExtra("soundType");
		String userPic = intent.getStringExtra("userPic");
		String commentId = intent.getStringExtra("comID");
		String bigImage = intent.getStringExtra("bigImage");

		Log.d("myLogs", id + " " + msg + " " + silent + " " + contentTitle + " " + soundType + " " + userPic + " " + commentId + " " + bigImage);



		CommonUtilities.displayMessage(context, msg);
		// Stores the latest message id globally before the notification is built; each new message
		// overwrites it.
		GlobalVariables.MSG_ID        = id;
				// The soundType extra is passed on as the soundFile parameter.
				generateNotification(context, msg, id, commentId, silent, contentTitle, soundType, userPic, bigImage,intent);
	}

	private void saveAccount(Context context, String deviceToken) {

	    new AsyncRegisterOnServer(context, deviceToken).execute();

}

	/**
	 * Returns false for null or empty input; otherwise returns whether the whole text matches
	 * Android's EMAIL_ADDRESS pattern.
	 */
	public static boolean isValidEmail(CharSequence target) {
		return target != null && !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS
				.matcher(target)
				.matches();
		
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		CommonUtilities.displayMessage(context, getString(
				R.string.gcm_recoverable_error, errorId));
		// The base class result tells the library whether to retry the operation.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * It will issue a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(final Context context, final String message, final String id, final String commentId, final String silent,
			final String contentTitle, final String soundFile, final String userPic, final String bigImage, final Intent notificIntent) {
		Log.i("in", "notification");

		// A when of 0 sets the notification's timestamp to zero rather than to the current time.
		long when = 0;

		Bitmap btmp = null;
		try {
			// get() blocks the calling thread until Glide has loaded a 100x100 bitmap. If loading
			// fails, btmp stays null and the notification has no large icon.
			btmp = Glide.with(context).load(userPic).asBitmap().into(100, 100).get();

        } catch (final ExecutionException e) {
            e.printStackTrace();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

		int notificIdInt = 0;
		try {
			// The comment id serves as both the PendingIntent request code and the notification
			// id, so a second push with the same comID, for example "42", replaces the earlier
			// notification and its intent extras. A missing or non-numeric comID makes valueOf
			// throw; the error is reported to Flurry and no notification is shown.
			notificIdInt = Integer.valueOf(commentId);
		} catch (final Exception e) {
			// report the bad notification data to Flurry
			new FlurryAgent.Builder()
					.withLogEnabled(true)
					.withListener(new FlurryAgentListener() {
						@Override
						public void onSessionStarted() {
							// The event parameters are collected only when the Flurry session
							// starts, from the final arguments the listener captured.
							Map<String, String> params = new HashMap<>();
							if (notificIntent != null && notificIntent.getExtras() != null)
								params.put("intent", notificIntent.getExtras().toString());
							params.put("message", message);
							params.put("id", id);
							params.put("commentId", commentId);
							params.put("silent", silent);
							params.put("contentTitle", contentTitle);
							params.put("soundFile", soundFile);
							params.put("userPic", userPic);
							params.put("bigImage", bigImage);
							FlurryAgent.logEvent("notification_error", params);
						}
					})
            .build(context, "YOUR_FLURRY_API_KEY");
			// return cuz no usable commentId
			return;
		}
		NotificationManager notificationManager =
				(NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

		final Intent notificationIntent;
		// Without a big image, a tap opens SMSActivity with its comments open; with one, it opens
		// ImageCommentsActivity. Both receive fromNotific and the message id.
		if (TextUtils.isEmpty(bigImage)) {
			notificationIntent =
					new Intent(context, SMSActivity.class);
			notificationIntent.putExtra("check", true);
			notificationIntent.putExtra("openComments", true);
			notificationIntent.putExtra("contentTitle", contentTitle);
		} else {
			notificationIntent = new Intent(context, ImageCommentsActivity.class);
		}
		notificationIntent.putExtra("fromNotific", true);
		notificationIntent.putExtra("id", id);
		// With CLEAR_TOP and SINGLE_TOP, an existing instance of the target activity in the task
		// is brought forward and receives the intent in onNewIntent, instead of a new instance
		// being created.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT keeps an existing pending intent with the same request code but
		// replaces its extras with these.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(context, notificIdInt, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d("myLogs", btmp + " btmp " + userPic);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.ic_stat_notify)
					.setLargeIcon(btmp)
					.setTicker(message)
					.setWhen(when)
					.setAutoCancel(true)
					.setContentTitle(contentTitle);

			if (TextUtils.isEmpty(bigImage)) {
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setContentText(message);
			} else {
				Bitmap bigPicture = null;
				try {
					// Loads the big image at full size and blocks until done; if loading fails,
					// bigPicture is null and the style is set without a picture.
					bigPicture = Glide.with(context).load(bigImage).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
				} catch (final ExecutionException | InterruptedException e) {
					e.printStackTrace();
				}
				builder.setStyle( new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
			}
			Notification notification = builder.build();

			// Silent "1" leaves the notification without a custom sound. Otherwise soundType "2"
			// picks R.raw.fun, and every other value, including null, picks R.raw.funny.
			if (!"1".equals(silent)) {
				if ("2".equals(soundFile)) {
					// The URI points to a raw resource by its numeric id inside this package.
					notification.sound = Uri.parse("android.resource://com.selnebex.SMSAddict/" + R.raw.fun);
				} else {
					notification.sound =  Uri.parse("android.resource://com.selnebex.SMSAddict/" + R.raw.funny);
				}

			}


				// for MIUI systems
				try {
					// Where android.app.MiuiNotification exists, this reflection attaches an
					// instance of it with customizedIcon set to true. On other systems
					// Class.forName throws, and the empty catch leaves the notification unchanged.
					Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
					Field   customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
					customizedIcon.setAccessible(true);
					customizedIcon.set(miuiNotification, true);
					Field extraNotification = notification.getClass().getField("extraNotification");
					extraNotification.setAccessible(true);
					extraNotification.set(notification, miuiNotification);
				} catch (Exception e) {

			}
			notificationManager.notify(notificIdInt, notification);



	}

	public static void test(Context context, final String message, final String id, final String commentId, final String silent,
			final String contentTitle, final String soundFile, final String userPic, final String bigImage) {

	}
}
