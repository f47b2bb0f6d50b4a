/*
 * Drives push handling end to end under Robolectric. A settings screen or a c2dm broadcast makes
 * the app ask for GCMIntentService; the test takes that queued service intent off the shadow
 * application and runs the service itself with deliver. Registration is checked through
 * GCMRegistrar's server flag and a stored preference. Messages are checked through the one
 * notification posted and the intent saved in its content PendingIntent. Every wait goes through
 * ServerRule.waitFor, which pumps the main looper so the server's answers are handled before the
 * asserts.
 */
package com.selnebex.SMSAddict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;


import com.google.android.gcm.GCMRegistrar;
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import com.selnebex.SMSAddict.activities.MainSettingsActivity;
import com.selnebex.SMSAddict.activities.SMSActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Job 22: push registration and messages, through the GCM stand-in and the server stand-in. */
@RunWith(AppTestRunner.class)
public class PushTest {
    /**
     * Starts the server once and puts its data back to the seed before each test, so registrations
     * from one test do not carry into the next.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts GCMIntentService with the intent GCMBroadcastReceiver handed to startService. */
    private void deliver(Intent intent) {
        // Robolectric only records a startService call without creating the service, so the intent
        // is built into a service controller and onStartCommand is called with flags 0 and start
        // id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationReachesTheServerAndSetsTheFlag() {
        // Opening the settings screen alone is enough to queue the registration service start; the
        // wait covers the case where it is queued after setup returns.
        Robolectric.buildActivity(MainSettingsActivity.class).setup();
        ServerRule.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent registration = shadowOf(app).getNextStartedService();
        // The intent must name GCMIntentService inside the app's own package, since deliver runs
        // exactly that class with it.
        assertEquals(app.getPackageName() + ".GCMIntentService", registration.getComponent().getClassName());

        // Both flags are set only after the server's reply has been handled on the main looper, so
        // the check is a wait rather than a direct assert.
        deliver(registration);
        ServerRule.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app)
                && app.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("emailRegisteredOnServer", false));
    }

    /**
     * Builds a full RECEIVE message; comID is "7" followed by the id (id "12" gives "712"). An
     * empty bigImage gives a text message that opens SMSActivity, while a URL gives an image
     * message that opens ImageCommentsActivity.
     */
    private Intent tap(String id, String bigImage) {
        return tap(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("id", id).putExtra("preview", "Bob answered you").putExtra("title", "New comment")
                .putExtra("silent", "0").putExtra("soundType", "2").putExtra("comID", "7" + id)
                .putExtra("userPic", "http://images.example/pp/2.jpg").putExtra("bigImage", bigImage));
    }

    private Intent tap(Intent message) {
        // setPackage makes the broadcast explicit to the app so its own receiver gets it; that
        // receiver then queues the service start that is delivered below.
        app.sendBroadcast(message.setPackage(app.getPackageName()));
        ServerRule.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        deliver(shadowOf(app).getNextStartedService());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification can appear only after later looper work, so the test waits for it
        // before counting.
        ServerRule.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // One message must post exactly one notification; a second post for the same message fails
        // here.
        assertEquals(1, posted.size());
        // Returns the intent inside the content PendingIntent, which is what a tap on the
        // notification would open.
        return shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void textMessageOpensTheText() {
        Intent open = tap("12", "");
        assertEquals(SMSActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12", open.getStringExtra("id"));
        assertTrue(open.getBooleanExtra("openComments", false));
    }

    @Test
    public void aMessageWithoutSilentAndSoundTypeIsShown() {
        // Same message as tap builds, but with silent and soundType left out; it must still be
        // posted and carry its id.
        Intent open = tap(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "12")
                .putExtra("preview", "Bob answered you").putExtra("title", "New comment").putExtra("comID", "712")
                .putExtra("userPic", "http://images.example/pp/2.jpg"));
        assertEquals("12", open.getStringExtra("id"));
    }

    @Test
    public void imageMessageOpensTheImageComments() {
        Intent open = tap("3", "http://images.example/img/3.jpg");
        assertEquals(ImageCommentsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("id"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageMessageExpandsToTheBigImage() {
        // Native graphics mode is needed so the downloaded pictures hold real pixels.
        tap("3", "http://images.example/img/3.jpg");
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Bitmap picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE);
        Bitmap userPic = ((BitmapDrawable) shown.getLargeIcon().loadDrawable(app)).getBitmap();
        // The big picture and the large icon come from different URLs; differing top-left pixels
        // show the expanded picture is not the user picture reused.
        assertNotEquals(userPic.getPixel(0, 0), picture.getPixel(0, 0));
    }
}
