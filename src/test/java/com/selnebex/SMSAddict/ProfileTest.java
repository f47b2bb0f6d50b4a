/*
 * Runs the sign-in and profile flows of ProfileActivity against the ServerRule server under
 * Robolectric. The container frgmCont holds a LoginFragment while no user is stored and a
 * ProfileFragment once one is, and the tests check that swap through shown. Started activities are
 * read from the shadow, then either built from their intent or answered with receiveResult, so the
 * result path back into ProfileActivity runs. Helpers sign in as user 1 with a stored password,
 * reach the profile's popup menu by reflection, and post raw form bodies to the server to check
 * its state.
 */
package com.selnebex.SMSAddict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnebex.SMSAddict.activities.EmailLoginActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.fragment.LoginFragment;
import com.selnebex.SMSAddict.fragment.ProfileFragment;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/** Sign-in and the profile screen (ProfileActivity, LoginFragment, EmailLoginActivity, ProfileFragment). */
@RunWith(AppTestRunner.class)
public class ProfileTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Returns whatever fragment sits in the frgmCont container, which the tests compare by type.
     */
    static Object shown(ProfileActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frgmCont);
    }

    static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void signInByEmail() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(shown(profile) instanceof LoginFragment);
        // The email row starts EmailLoginActivity for a result. Its intent is used both to build
        // that activity and to deliver the result back later.
        profile.findViewById(R.id.rlLogInEmail).performClick();
        Intent started = shadowOf(profile).getNextStartedActivityForResult().intent;
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class, started).setup().get();

        ((EditText) email.findViewById(R.id.email)).setText("ana@mail.example");
        ((EditText) email.findViewById(R.id.password)).setText("wrong1");
        // A wrong password must end in an alert dialog and leave no stored user id.
        email.findViewById(R.id.sign_in_button).performClick();
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("", GlobalVariables.getUserId(email));

        ((EditText) email.findViewById(R.id.password)).setText("secret1");
        email.findViewById(R.id.sign_in_button).performClick();
        // With the right password, the email screen finishes with RESULT_OK and stores user id 1
        // and its token.
        ServerRule.waitFor(email::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        assertEquals("1", GlobalVariables.getUserId(email));
        assertEquals("tok-ana", GlobalVariables.getToken(email));

        // The result goes back to ProfileActivity under the original intent. The profile must then
        // swap in ProfileFragment and fill it with the user's name and status.
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, null);
        ServerRule.waitFor(() -> shown(profile) instanceof ProfileFragment
                && "Ana".equals(text(profile, R.id.tvUserName).getText().toString()));
        assertEquals("Texts all day", text(profile, R.id.tvStatus).getText().toString());
    }

    @Test
    public void signInByFacebook() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The test answers no started activity: the click alone must end with ProfileFragment
        // shown and a non-empty stored user id.
        profile.findViewById(R.id.rlLogInFB).performClick();
        ServerRule.waitFor(() -> shown(profile) instanceof ProfileFragment
                && "Local User".equals(text(profile, R.id.tvUserName).getText().toString()));
        assertTrue(!GlobalVariables.getUserId(profile).isEmpty());
    }

    @Test
    public void otherUsersProfile() {
        // A userNo extra asks for another user's profile. The menu icon must then be hidden, and
        // tvUserNo shows the id after an @: prefix.
        Intent intent = new Intent().putExtra("userNo", "2");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        ServerRule.waitFor(() -> "Bob".equals(text(profile, R.id.tvUserName).getText().toString()));
        assertEquals("Short and sweet", text(profile, R.id.tvStatus).getText().toString());
        assertEquals("Pune", text(profile, R.id.tvLocation).getText().toString());
        assertEquals("@:2", text(profile, R.id.tvUserNo).getText().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.ivMenu).getVisibility());
        ViewPager tabs = (ViewPager) profile.findViewById(R.id.pager);
        View texts = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        // The first tab's uploads row must start an activity whose forUserNo extra names the
        // viewed user.
        texts.findViewById(R.id.llUploads).performClick();
        assertEquals("2", shadowOf(profile).getNextStartedActivity().getStringExtra("forUserNo"));
    }

    /** The view of the profile's texts (0) or images (1) tab. */
    static View tab(ProfileActivity profile, int index) {
        // Finds the tab fragment in ProfileFragment's child fragment manager by the tag
        // FragmentPagerAdapter gives its fragments, android:switcher:<pager id>:<position>. This
        // returns the instance attached to the pager.
        FragmentManager tabs = ((ProfileFragment) shown(profile)).getChildFragmentManager();
        return tabs.findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
    }

    @Test
    public void otherUsersProfileAfterRotation() {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userNo", "2")).setup();
        ServerRule.waitFor(() -> "Bob".equals(text(controller.get(), R.id.tvUserName).getText().toString()));
        // Both tabs' upload counts are kept from before recreate, so the rebuilt tabs can be
        // compared with them.
        String[] uploads = {((TextView) tab(controller.get(), 0).findViewById(R.id.tvUploads)).getText().toString(),
                ((TextView) tab(controller.get(), 1).findViewById(R.id.tvUploads)).getText().toString()};
        // After recreate, exactly one ProfileFragment must remain. Both tabs must show the same
        // counts and still open uploads for user 2.
        controller.recreate();
        ProfileActivity profile = controller.get();
        ServerRule.waitFor(() -> "Bob".equals(text(profile, R.id.tvUserName).getText().toString()));
        assertEquals(1, profile.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProfileFragment).count());
        for (int i = 0; i < 2; i++) {
            assertEquals(uploads[i], ((TextView) tab(profile, i).findViewById(R.id.tvUploads)).getText().toString());
            tab(profile, i).findViewById(R.id.llUploads).performClick();
            assertEquals("2", shadowOf(profile).getNextStartedActivity().getStringExtra("forUserNo"));
        }
    }

    @Test
    public void profileByLinkWithHiddenAgeAndLastSeen() {
        // A VIEW intent whose data URI ends in user id 3 opens that profile, whose last seen text
        // must stay empty.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.selnebex.SMSAddict.activities.ProfileActivity://3"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, link).setup().get();
        ServerRule.waitFor(() -> "Cleo".equals(text(profile, R.id.tvUserName).getText().toString()));
        assertEquals("", text(profile, R.id.tvLastSeen).getText().toString());
    }

    /**
     * Stores user 1, its token and its password before ProfileActivity starts, so the own profile
     * is shown. It returns only once the user name has arrived.
     */
    static ProfileActivity ownProfile() {
        GlobalVariables.setUserData("1", "ana@mail.example", "tok-ana", RuntimeEnvironment.getApplication());
        GlobalVariables.setPassword("secret1", RuntimeEnvironment.getApplication());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ServerRule.waitFor(() -> "Ana".equals(text(profile, R.id.tvUserName).getText().toString()));
        return profile;
    }

    /** Opens the profile's menu (a support PopupMenu) and clicks its item at the index. */
    @SuppressWarnings("unchecked")
    static void menuItem(ProfileActivity profile, int index) throws Exception {
        // The popup menu lives in its own window, outside the activity's view tree. Its ListView
        // is found through the private mViews root list of WindowManagerGlobal, taking the last
        // root added.
        profile.findViewById(R.id.ivMenu).performClick();
        ServerRule.waitFor(() -> true);
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global);
        ListView list = findList(roots.get(roots.size() - 1));
        // A null view is passed to performItemClick; the position and the adapter's item id are
        // what select the menu item.
        list.performItemClick(null, index, list.getAdapter().getItemId(index));
        ServerRule.waitFor(() -> true);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, the view itself included, or
     * null if there is none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void editStatusAndPassword() throws Exception {
        ProfileActivity profile = ownProfile();
        // Menu item 0 is clicked before the status, password and photo rows are used in these
        // tests.
        menuItem(profile, 0);
        profile.findViewById(R.id.llStatus).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("Busy writing");
        // The status dialog's view is the EditText itself. Confirming must update tvStatus while
        // user 1 stays signed in.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> "Busy writing".equals(text(profile, R.id.tvStatus).getText().toString())
                && GlobalVariables.getUserId(profile).equals("1"));

        profile.findViewById(R.id.llEditPassword).performClick();
        AlertDialog dialog = dialog();
        // The password dialog's view holds three fields, filled as the current password, the new
        // one and its repeat.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("secret1");
        ((EditText) fields.getChildAt(1)).setText("newpass7");
        ((EditText) fields.getChildAt(2)).setText("newpass7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> "newpass7".equals(GlobalVariables.getPassword(profile)));
        // Signing in against the server with the new password shows the change reached the server,
        // not only local storage.
        assertTrue(post("https://api.example/SMSTube/auth.php",
                "loginID=ana%40mail.example&password=newpass7&emailAuthMode=1").contains("\"success\":1"));
    }

    /**
     * Writes body as the request body; setDoOutput makes HttpURLConnection send it as a POST. The
     * whole response comes back as one string.
     */
    static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void signOutShowsLogin() throws Exception {
        ProfileActivity profile = ownProfile();
        // Menu item 1 asks to sign out. Confirming its dialog must bring back LoginFragment and
        // clear the stored user id.
        menuItem(profile, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> shown(profile) instanceof LoginFragment);
        assertEquals("", GlobalVariables.getUserId(profile));
    }

    @Test
    public void cameraGetsAFolderToWriteTo() throws Exception {
        ProfileActivity profile = ownProfile();
        menuItem(profile, 0);
        profile.findViewById(R.id.rlPhoto).performClick();
        // The camera option in the photo dialog must start ACTION_IMAGE_CAPTURE and leave an
        // images folder in the app's files directory.
        shadowOf(dialog()).getView().findViewById(R.id.camera_image).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(profile).getNextStartedActivityForResult().intent.getAction());
        assertTrue(new File(profile.getFilesDir(), "images").isDirectory());
    }

    /**
     * Native graphics mode makes Bitmap encode a real JPEG, so the picked file holds real image
     * data for the cropper.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureIsCroppedAndUploaded() throws Exception {
        ProfileActivity profile = ownProfile();
        // Write access to external storage is granted before the file option, which must start an
        // ACTION_PICK intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menuItem(profile, 0);
        profile.findViewById(R.id.rlPhoto).performClick();
        shadowOf(dialog()).getView().findViewById(R.id.file_image).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 300 by 200 JPEG written to the cache directory is returned as the picked image.
        // ProfileActivity must then start the cropper for a result.
        File picture = new File(profile.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the second child of the cropper's layout ends the crop, and its result code and
        // intent are passed back to ProfileActivity.
        layout.getChildAt(1).performClick();
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The upload counts as done once the stored picture URL contains /pp/1_.
        ServerRule.waitFor(() -> GlobalVariables.getUserPic(profile).contains("/pp/1_"));
    }
}
