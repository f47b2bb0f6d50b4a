/*
 * Drives the More tab of MainActivity and the screens its rows start, under Robolectric with a
 * ServerRule in place. Server answers arrive asynchronously, so checks wait on ServerRule.waitFor
 * before asserting. A row click is checked through the next intent the activity shadow recorded,
 * and some started screens are then built from those intents to check their content. Other tests
 * cover the users sections, the main settings switch and language list, and the push switches. The
 * push switches are saved by one activity instance and read back by a second.
 */
package com.selnebex.SMSAddict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnebex.SMSAddict.activities.About;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.MainSettingsActivity;
import com.selnebex.SMSAddict.activities.NotificationsSettingsActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.activities.UsersActivity;
import com.selnebex.SMSAddict.activities.WebViewActivity;
import com.selnebex.SMSAddict.fragment.UsersListFragment;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.requests.GetProfileRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

/** The More tab's rows and the screens they open: users, settings, push settings, web pages, about. */
@RunWith(AppTestRunner.class)
public class MoreTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Clicks the view with the given id and returns the intent that click started, as recorded by
     * the activity shadow. It serves rows that start one activity directly.
     */
    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void moreRowsOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until three user icons are stored, so that data from the server is in before any
        // row is clicked.
        ServerRule.waitFor(() -> GlobalVariables.getUsersIcons(main).size() == 3);
        assertEquals(ProfileActivity.class.getName(), click(main, R.id.llProfile).getComponent().getClassName());
        assertEquals(UsersActivity.class.getName(), click(main, R.id.llUsers).getComponent().getClassName());
        assertEquals(MainSettingsActivity.class.getName(), click(main, R.id.llSettings).getComponent().getClassName());
        Intent privacy = click(main, R.id.llPrivacyAndPolicy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy row gives an ACTION_VIEW intent, so the page is fetched from its URL
        // directly. The \A delimiter makes Scanner return the whole stream as one token.
        try (Scanner page = new Scanner(new URL(privacy.getDataString()).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>Privacy policy</h1>"));
        }

        Intent stats = click(main, R.id.llStatistics);
        assertEquals("http://stats.example/SMSTube/stats/", stats.getStringExtra("url"));
        // The statistics intent is fed to a real WebViewActivity to check that the WebView loads
        // exactly the url extra.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, stats).setup().get();
        assertEquals(stats.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        main.findViewById(R.id.llShare).performClick();
        // The share row shows a bottom sheet dialog. The child at index 5 of its first child must
        // start an intent that wraps, in EXTRA_INTENT, a share intent whose text holds the
        // expected link.
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.support.design.R.id.design_bottom_sheet)).getChildAt(0);
        sheet.getChildAt(5).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://twitter.com/sampleapp"));

        main.findViewById(R.id.llHelp).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is already true, so this call matters only for what waitFor does before it
        // checks. The started intent must then wrap an ACTION_SEND intent.
        ServerRule.waitFor(() -> true);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());

        Intent about = click(main, R.id.llAbout);
        // About is built from the intent its row started, and its list must get at least one
        // entry.
        About aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
        assertTrue(((ListView) aboutScreen.findViewById(R.id.lvAbout)).getAdapter().getCount() > 0);
    }

    @Test
    public void moreTabLeftBeforeItsProfileAnswer() {
        // User 1 is stored before MainActivity starts, so a stored user picture can appear; the
        // first wait depends on that.
        GlobalVariables.setUserData("1", "ana@mail.example", "tok-ana", RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServerRule.waitFor(() -> !GlobalVariables.getUserPic(main.get()).isEmpty());
        // with no stored picture, coming back asks for the profile again; the screen closes before the answer
        GlobalVariables.setUserPic("", main.get());
        // The listener flags when any GetProfileRequest finishes on the API queue. The test passes
        // only if that request still completes, without an exception, after the activity is
        // paused, resumed, stopped and destroyed.
        AtomicBoolean profileAnswered = new AtomicBoolean();
        API.getInstance(main.get()).getRequestQueue().addRequestFinishedListener(
                request -> { if (request instanceof GetProfileRequest) profileAnswered.set(true); });
        main.pause().resume().pause().stop().destroy();
        ServerRule.waitFor(profileAnswered::get);
    }

    @Test
    public void usersSectionsLoad() {
        // Two sections are expected, top uploaders first and new users second.
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        ViewGroup sections = (ViewGroup) users.findViewById(R.id.llSections);
        ServerRule.waitFor(() -> sections.getChildCount() == 2);
        assertEquals("Top uploaders", ((TextView) sections.getChildAt(0).findViewById(R.id.tvHeader)).getText().toString());
        View newUsers = sections.getChildAt(1);
        assertEquals("New users", ((TextView) newUsers.findViewById(R.id.tvHeader)).getText().toString());
        RecyclerView list = (RecyclerView) newUsers.findViewById(R.id.rvUsers);
        // The RecyclerView is measured and laid out by hand so it creates its row views before the
        // first row is read and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        assertEquals("Dan", ((TextView) list.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString());
        list.getChildAt(0).performClick();
        // Clicking the first new user must start an activity with that user's id, 4, in the userNo
        // extra.
        assertEquals("4", shadowOf(users).getNextStartedActivity().getStringExtra("userNo"));
    }

    @Test
    public void usersReloadKeepsOnlyTheShownPagersFragments() {
        // Pause and resume rebuild the sections. The wait ends only once a new first section view
        // has replaced the old one.
        ActivityController<UsersActivity> controller = Robolectric.buildActivity(UsersActivity.class).setup();
        ViewGroup sections = (ViewGroup) controller.get().findViewById(R.id.llSections);
        ServerRule.waitFor(() -> sections.getChildCount() == 2);
        View first = sections.getChildAt(0);
        controller.pause().resume();
        ServerRule.waitFor(() -> sections.getChildCount() == 2 && sections.getChildAt(0) != first);
        // Exactly two UsersListFragment instances may remain afterwards, one per shown section, so
        // those of the first load must be gone.
        assertEquals(2, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UsersListFragment).count());
    }

    @Test
    public void settingsStoreMatureFlagAndLanguages() {
        // Clicking the mature content switch must store the hide flag at once, with no wait for
        // the server.
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.sMatureContent)).performClick();
        assertTrue(GlobalVariables.isHideMatureContent(settings));

        ViewGroup languages = (ViewGroup) settings.findViewById(R.id.llLanguages);
        // Four language rows are expected. Clicking the row at index 1 must leave the stored
        // language list holding only id 31.
        ServerRule.waitFor(() -> languages.getChildCount() == 4);
        languages.getChildAt(1).findViewById(R.id.llRoot).performClick();
        assertEquals(Arrays.asList(31L), GlobalVariables.getLanguages(settings));
    }

    @Test
    public void pushSwitchesSave() {
        // The screen counts as loaded when its scroll view is shown and the morning switch is
        // checked from the server's settings.
        NotificationsSettingsActivity push = Robolectric.buildActivity(NotificationsSettingsActivity.class).setup().get();
        SwitchCompat morning = (SwitchCompat) push.findViewById(R.id.scMorning);
        ServerRule.waitFor(() -> push.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE && morning.isChecked());
        morning.setChecked(false);
        // onClickSave is called directly with a null view. An alert titled Saved marks that the
        // save got its answer.
        push.onClickSave(null);
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Saved", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A second activity instance loads the settings afresh, and the night switch being checked
        // marks that loading has finished. The morning switch staying off then shows the earlier
        // save was kept.
        NotificationsSettingsActivity again = Robolectric.buildActivity(NotificationsSettingsActivity.class).setup().get();
        ServerRule.waitFor(() -> again.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE
                && ((SwitchCompat) again.findViewById(R.id.scNight)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.scMorning)).isChecked());
    }
}
