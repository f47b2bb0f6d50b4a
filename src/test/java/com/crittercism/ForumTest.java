/*
 * Drives the feedback forum screens under Robolectric against the server that ServerRule resets
 * before each test, so the expected titles and counts come from that server's data. Each test
 * builds an activity, waits with ServerRule.waitFor until the ListView or WebView shows the
 * server's answer, then acts through list rows, the WebViews' JavaScript interfaces or key events.
 * When a screen starts another for a result, the test reads the started intent, builds that
 * activity itself and feeds its result back with receiveResult. The helpers read the rows of the
 * ListView with id 41 and search view trees by class.
 */
package com.crittercism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

import crittercism.android.ActionItem;
import crittercism.android.FeedbackItem;
import crittercism.android.StringResources;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.ServerRule;

/** The feedback forum (job 23): the screens on the Crittercism stand-in, against the forum endpoints. */
@RunWith(AppTestRunner.class)
public class ForumTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void springboardOpensTheIssueListWhichFiltersTheServersIssuesByType() throws Exception {
        // as the README's example opens the forum
        Intent forum = new Intent(RuntimeEnvironment.getApplication(), NewFeedbackSpringboardActivity.class);
        // setup takes the activity through create, start and resume, so its WebView has already
        // been told which URL to load.
        NewFeedbackSpringboardActivity board = Robolectric.buildActivity(NewFeedbackSpringboardActivity.class, forum).setup().get();
        // The test expects the springboard's content to be a single WebView, the first child of
        // the content frame.
        WebView page = (WebView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        // Robolectric's WebView runs no page, so the page is fetched over HTTP from the server.
        // The regex takes the first single-quoted href whose path contains /mobile/issues/.
        Matcher link = Pattern.compile("href='([^']*/mobile/issues/[^']*)'").matcher(fetch(pageUrl));
        assertTrue(link.find());
        // The href is resolved against the page URL as a browser would. The WebViewClient must
        // claim it (return true) rather than load it, and the activity it starts is read next.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new URL(new URL(pageUrl), link.group(1)).toString()));
        Intent open = shadowOf(board).getNextStartedActivityForResult().intent;

        Activity list = Robolectric.buildActivity(NewFeedbackIssueListActivity.class, open).setup().get();
        // Before filtering, the list holds issues of every type, and waiting for one known title
        // shows the first answer arrived.
        ServerRule.waitFor(() -> titles(list).contains("Images load slowly on mobile data"));
        // find searches the whole view with id 1, so the Spinner may sit anywhere inside it.
        Spinner types = find(list.findViewById(1), Spinner.class);
        // Index 1 selects the second type. The check that follows needs exactly two titles, so
        // every other issue has to drop out.
        types.setSelection(1);
        ServerRule.waitFor(() -> titles(list).equals(new TreeSet<>(Arrays.asList("App closes when I open a tag", "Crash when uploading a big image"))));
    }

    @Test
    public void questionsAreSearched() throws Exception {
        Activity list = Robolectric.buildActivity(NewFeedbackQuestionListActivity.class,
                new Intent().putExtra("feedbackCategory", "question")).setup().get();
        // The search is checked only after the unfiltered list shows its three questions.
        ServerRule.waitFor(() -> titles(list).size() == 3);
        // Only text is typed and no button is pressed, so the list has to search as the text
        // changes.
        find(list.findViewById(1), EditText.class).setText("profile picture");
        ServerRule.waitFor(() -> titles(list).equals(new TreeSet<>(Arrays.asList("How do I change my profile picture?"))));
    }

    @Test
    public void aSearchOnPageTwoShowsPageOneWithTheLatestIdeas() throws Exception {
        // Twenty extra ideas are sent through the same request call, so the idea list gets a
        // further page, reached through the "Show Final 3 Ideas" row.
        for (int i = 1; i <= 20; i++) {
            Crittercism.getInstance().sendRequest(new JSONObject().put("requestUrl", StringResources.EndpointNames.feedbackUrl)
                    .put("requestData", new JSONObject().put("title", "Idea no. " + i).put("category", "idea")));
        }
        Activity list = Robolectric.buildActivity(NewFeedbackQuestionListActivity.class,
                new Intent().putExtra("feedbackCategory", "idea")).setup().get();
        ServerRule.waitFor(() -> titles(list).contains("Dark theme"));
        // This moves to the next page. The search typed there must bring back page one, which the
        // header "Latest Ideas" confirms.
        row(list, "Show Final 3 Ideas").performClick();
        find(list.findViewById(1), EditText.class).setText("Dark theme");
        ServerRule.waitFor(() -> titles(list).equals(new TreeSet<>(Arrays.asList("Dark theme"))));
        assertEquals("Latest Ideas", header(list));
    }

    @Test
    public void aReportedIssueIsListed() throws Exception {
        Intent bugs = new Intent().putExtra("feedbackCategory", "bug");
        Activity list = Robolectric.buildActivity(NewFeedbackIssueListActivity.class, bugs).setup().get();
        // At least five bugs must be listed before the report row is used.
        ServerRule.waitFor(() -> titles(list).size() >= 5);
        row(list, "Report a New Issue").performClick();
        // This intent builds the create screen and later identifies the result given back to the
        // list.
        Intent report = shadowOf(list).getNextStartedActivityForResult().intent;

        NewFeedbackCreateActivity create = Robolectric.buildActivity(NewFeedbackCreateActivity.class, report).setup().get();
        WebView form = (WebView) ((ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0);
        // The form page is the one under /mobile/issue_add/.
        assertTrue(shadowOf(form).getLastLoadedUrl().contains("/mobile/issue_add/"));
        ((NewFeedbackCreateJavascriptInterface) shadowOf(form).getJavascriptInterface("feedbackCreateInterface"))
                .sendFeedback("{\"feedback\":\"Texts vanish after rotating\",\"description\":\"Turn the phone.\",\"email\":\"\",\"sub_category\":\"freezing\"}");
        // sendFeedback is called as the form's JavaScript would call it, with an empty email. The
        // screen finishes once the report has been handled.
        ServerRule.waitFor(create::isFinishing);
        ShadowActivity done = shadowOf(create);
        // The create screen's result reaches the list only when passed by hand here. The new title
        // must show at once, from that result alone.
        shadowOf(list).receiveResult(report, done.getResultCode(), done.getResultIntent());
        assertTrue(titles(list).contains("Texts vanish after rotating"));

        // A fresh list built with the same intent loads from the server again, so the title must
        // now come from the server.
        Activity again = Robolectric.buildActivity(NewFeedbackIssueListActivity.class, bugs).setup().get();
        ServerRule.waitFor(() -> titles(again).contains("Texts vanish after rotating"));
    }

    @Test
    public void voteFlagAndCommentReachTheServerAndComeBackInUserChanges() throws Exception {
        Activity list = Robolectric.buildActivity(NewFeedbackQuestionListActivity.class,
                new Intent().putExtra("feedbackCategory", "idea")).setup().get();
        Intent open = tapIdea(list, "Let me follow a tag");

        NewFeedbackItemDetailsActivity details = Robolectric.buildActivity(NewFeedbackItemDetailsActivity.class, open).setup().get();
        WebView thread = (WebView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        // The details page arrives through loadDataWithBaseURL. Until then there is no page data
        // to check, so the test waits.
        ServerRule.waitFor(() -> shadowOf(thread).getLastLoadDataWithBaseURL() != null);
        NewFeedbackItemDetailsJavascriptInterface bridge =
                (NewFeedbackItemDetailsJavascriptInterface) shadowOf(thread).getJavascriptInterface("feedbackInterface");
        // The calls follow a user's order: vote, flag, open the reply page, send a comment. The
        // comment then has to show up in the page data loaded afterwards.
        bridge.toggleVote("{\"toggle\":true}");
        bridge.flagItem();
        bridge.goToReplyPage();
        bridge.sendComment("Tags I follow on the home tab");
        ServerRule.waitFor(() -> shadowOf(thread).getLastLoadDataWithBaseURL().data.contains("Tags I follow on the home tab"));
        // Back ends the details screen, which returns what the user changed as its result.
        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        ShadowActivity done = shadowOf(details);
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        JSONObject changes = new JSONObject(done.getResultIntent().getStringExtra("userChanges"));
        assertEquals(1, changes.getInt("votedUp"));
        assertEquals(1, changes.getInt("itemFlagged"));
        assertEquals("Tags I follow on the home tab", changes.getJSONArray("userComments").getJSONObject(0).getString("comment"));
        // These are the idea's counts as returned inside userChanges after this vote and this
        // comment.
        assertEquals(3, changes.getJSONObject("feedback").getInt("votes"));
        assertEquals(1, changes.getJSONObject("feedback").getInt("comments"));

        shadowOf(list).receiveResult(open, done.getResultCode(), done.getResultIntent());
        // Idling lets the list apply the result to its row. Tapping the idea again must pass the
        // vote and flag on in userInfo, so the list keeps them per item.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject userInfo = new JSONObject(tapIdea(list, "Let me follow a tag").getStringExtra("userInfo"));
        assertEquals(1, userInfo.getInt("votedUp"));
        assertEquals(1, userInfo.getInt("itemFlagged"));
    }

    @Test
    public void backWhileTheVisitIsSlowStillReturnsTheFlag() throws Exception {
        Activity list = Robolectric.buildActivity(NewFeedbackQuestionListActivity.class,
                new Intent().putExtra("feedbackCategory", "idea")).setup().get();
        NewFeedbackItemDetailsActivity details = Robolectric.buildActivity(NewFeedbackItemDetailsActivity.class,
                tapIdea(list, "Save favourite texts offline")).setup().get();
        WebView thread = (WebView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        ServerRule.waitFor(() -> shadowOf(thread).getLastLoadDataWithBaseURL() != null);
        ((NewFeedbackItemDetailsJavascriptInterface) shadowOf(thread).getJavascriptInterface("feedbackInterface")).flagItem();
        // Waiting until the flag's submission is done means it is not the request held up below.
        ServerRule.waitFor(() -> details.getSubmissionTask() == null);

        // the visit request is answered after more than two seconds: it waits behind another task
        CountDownLatch slow = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one after another, so any AsyncTask queued on it after
        // this one cannot start until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the executor thread instead of dropping it.
                Thread.currentThread().interrupt();
            }
        });
        try {
            // Back is pressed while that executor is blocked, so the result checked below has to
            // be set without waiting for the visit answer.
            details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } finally {
            // Opened in finally so the executor thread is freed even if onKeyDown throws.
            // Otherwise it would stay blocked for later tests.
            slow.countDown();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(1, new JSONObject(shadowOf(details).getResultIntent().getStringExtra("userChanges")).getInt("itemFlagged"));
    }

    /** Waits for the idea in the list, taps its row and gives the intent that opens its details. */
    private static Intent tapIdea(Activity list, String title) {
        ServerRule.waitFor(() -> titles(list).contains(title));
        // 41 is the ListView id every list check here uses.
        ListView rows = list.findViewById(41);
        int position = position(rows.getAdapter(), title);
        // getView builds a fresh row view for the click, and the position also serves as the item
        // id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    private static String header(Activity list) {
        ListView rows = list.findViewById(41);
        // Row 0 is read as the header and must be a TextView.
        return ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The delimiter "\\A" matches only at the start of input, so next returns the whole
            // body as one token. An empty body throws NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static TreeSet<String> titles(Activity list) {
        TreeSet<String> titles = new TreeSet<>();
        ListAdapter adapter = ((ListView) list.findViewById(41)).getAdapter();
        // A null adapter counts as no rows, so waitFor keeps polling until the list has one.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only FeedbackItems with a non-empty id count. This keeps other rows out of checks
            // such as size() == 3.
            if (adapter.getItem(i) instanceof FeedbackItem && !((FeedbackItem) adapter.getItem(i)).getId().isEmpty()) {
                titles.add(((FeedbackItem) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static int position(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof FeedbackItem && ((FeedbackItem) adapter.getItem(i)).getTitle().equals(title)) {
                return i;
            }
        }
        // The test fails with the missing title rather than clicking the wrong row.
        throw new AssertionError("no row " + title);
    }

    private static View row(Activity list, String action) {
        ListView rows = list.findViewById(41);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object entry = rows.getAdapter().getItem(i);
            // Action rows are matched by their exact label, for example "Report a New Issue".
            if (entry instanceof ActionItem && ((ActionItem) entry).label.equals(action)) {
                return rows.getAdapter().getView(i, null, rows);
            }
        }
        throw new AssertionError("no action " + action);
    }

    /**
     * Searches depth-first and includes the view itself. It returns the first match in child
     * order, or null when there is none or the view is null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
