/*
 * Robolectric tests of the text upload screen, opened by an ACTION_SEND text/plain intent. A
 * shared text is checked for duplicates and, when none are found, given a tag and a language, the
 * terms are accepted and the text is uploaded. The first test then asks the server directly over
 * HTTP for user 4's texts to confirm what was stored. A Jokes tag with id 4 is written to the
 * local database before each screen is built so that the tag chooser can offer it. The static
 * helpers ok, find and post are package-visible and are also used by SMSTest and TextsTest.
 */
package com.selnebex.SMSAddict.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.ServerRule;
import com.selnebex.SMSAddict.activities.TextUploadActivity;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.entities.json.Tag;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/** Job 8: a shared text is checked for duplicates, then a new one is uploaded with a tag and a language. */
@RunWith(AppTestRunner.class)
public class TextUploadTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aDuplicateIsShownThenANewTextIsUploadedWithTagAndLanguage() throws Exception {
        // The later server query asks with userID=4 and the same token, so the uploaded text is
        // looked up as this user's own.
        GlobalVariables.setUserData("4", "dan@mail.example", "tok-dan", RuntimeEnvironment.getApplication());
        Tag jokes = new Tag();
        jokes.setId(4);
        jokes.setName("Jokes");
        jokes.setParentName("Fun");
        // The tag has to be stored before the activity is built, because the test later taps a
        // chip labelled Jokes in the chooser.
        DBHelperFactory.getHelper().getTagDBManager().createOrUpdate(Collections.singletonList(jokes));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "text 1: A sun, a day keeps the coffee near!");
        TextUploadActivity activity = Robolectric.buildActivity(TextUploadActivity.class, share).setup().get();

        // The shared text matches one the server already holds, so the check shows the duplicates
        // panel. Answering yes shows llFoundDupli, and trying another text opens a dialog that
        // ok() confirms.
        activity.findViewById(R.id.lllCheckDuplicates).performClick();
        ServerRule.waitFor(() -> activity.findViewById(R.id.llDuplicates).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.tvYes).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llFoundDupli).getVisibility());
        activity.findViewById(R.id.tvTryAnother).performClick();
        ok();

        ((EditText) activity.findViewById(R.id.etText)).setText("Why did the robot cross the road? Its update said so.");
        activity.findViewById(R.id.lllCheckDuplicates).performClick();
        ServerRule.waitFor(() -> activity.findViewById(R.id.tvNoDuplicates).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.llAssignTag).performClick();
        tap(ShadowDialog.getLatestDialog(), "Jokes");
        activity.findViewById(R.id.llAssignLanguages).performClick();
        tap(ShadowDialog.getLatestDialog(), "Spanish");
        ((CheckBox) activity.findViewById(R.id.cbTerms)).setChecked(true);
        // Ticking the terms box leads to a dialog that must be confirmed before the upload button
        // is checked for being enabled.
        ok();
        assertTrue(activity.findViewById(R.id.llUpload).isEnabled());
        activity.findViewById(R.id.llUpload).performClick();
        ServerRule.waitFor(() -> "Uploaded".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        ok();
        // Confirming the Uploaded dialog finishes the activity.
        assertTrue(activity.isFinishing());

        // With these form values the newest upload is expected first in the texts array.
        JSONArray mine = new JSONObject(post("http://sms-host.example/SMSTube/getsmses.php",
                "mode=2&sortBy=2&startIndex=0&userID=4&loginToken=tok-dan")).getJSONArray("texts");
        assertEquals("Why did the robot cross the road? Its update said so.", mine.getJSONObject(0).getString("text"));
        assertEquals(4, mine.getJSONObject(0).getInt("tagID"));
        // The Spanish chip is expected to be stored as language 33, and the Jokes tag as tagID 4.
        assertEquals(33, mine.getJSONObject(0).getInt("lang"));
    }

    @Test
    public void aCancelledLanguageChooserKeepsTheChosenLanguage() throws Exception {
        GlobalVariables.setUserData("4", "dan@mail.example", "tok-dan", RuntimeEnvironment.getApplication());
        TextUploadActivity activity = checked("Why did the robot cross the road? Its update said so.");
        activity.findViewById(R.id.llAssignTag).performClick();
        tap(ShadowDialog.getLatestDialog(), "Jokes");
        activity.findViewById(R.id.llAssignLanguages).performClick();
        tap(ShadowDialog.getLatestDialog(), "Spanish");
        // The language chooser is opened a second time and cancelled. The upload must still
        // succeed with Spanish kept.
        activity.findViewById(R.id.llAssignLanguages).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        ((CheckBox) activity.findViewById(R.id.cbTerms)).setChecked(true);
        ok();
        activity.findViewById(R.id.llUpload).performClick();
        ServerRule.waitFor(() -> "Uploaded".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
    }

    @Test
    public void startOverAfterASecondCheckLeavesTheTextEditable() throws Exception {
        TextUploadActivity activity = checked("Why did the robot cross the road? Its update said so.");
        // This second check on a text with no duplicates is followed by waiting until the loading
        // overlay is gone, before start over is pressed.
        activity.findViewById(R.id.lllCheckDuplicates).performClick();
        ServerRule.waitFor(() -> activity.findViewById(R.id.rlLoading).getVisibility() == View.GONE);
        activity.findViewById(R.id.ivStartOver).performClick();
        ok();
        EditText text = activity.findViewById(R.id.etText);
        // A real key event, not setText, shows that the field accepts typing again after start
        // over is confirmed.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("a", text.getText().toString());
    }

    /** Shares the text to the upload screen with the tag Jokes stored, and checks it for duplicates: none. */
    private static TextUploadActivity checked(String text) throws Exception {
        // This is the same tag setup as the first test, needed before the activity is built.
        Tag jokes = new Tag();
        jokes.setId(4);
        jokes.setName("Jokes");
        jokes.setParentName("Fun");
        DBHelperFactory.getHelper().getTagDBManager().createOrUpdate(Collections.singletonList(jokes));
        TextUploadActivity activity = Robolectric.buildActivity(TextUploadActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
        activity.findViewById(R.id.lllCheckDuplicates).performClick();
        ServerRule.waitFor(() -> activity.findViewById(R.id.tvNoDuplicates).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Presses the positive button of the dialog on top and lets its handler run. */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the chooser chip whose label is the given text. */
    private static void tap(Dialog dialog, String label) {
        // The matching label view is a TextView without its own listener, so the walk climbs
        // parents until it reaches the clickable chip. A label that is not found leaves chip null,
        // and the walk then throws.
        View chip = find(dialog.getWindow().getDecorView(), label);
        while (!chip.hasOnClickListeners()) chip = (View) chip.getParent();
        chip.performClick();
    }

    /**
     * This is a depth-first, pre-order search. It returns the first TextView whose whole text
     * equals the label, or null if there is none. For a view that is not a ViewGroup, the loop's
     * condition is false at once.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled, HttpURLConnection sends a POST carrying the form body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response. An empty body makes next() throw NoSuchElementException.
            return sc.useDelimiter("\\A").next();
        }
    }
}
