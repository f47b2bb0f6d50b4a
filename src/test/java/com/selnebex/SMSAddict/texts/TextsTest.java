/*
 * Robolectric tests of the texts list screen, a ViewPager of TextsFragment tabs. They cover
 * loading one tag's texts page by page as the list scrolls, a second sort tab with its own order,
 * the "My uploads" mode narrowed by the tag chooser, searching from the main screen's search icon
 * on each of four tabs, and a refused refresh. The helper list() gets a tab's fragment from the
 * pager adapter. The helper ids() reads the fragment's private resultTexts and drops null entries,
 * so counts and orders compare only real texts.
 */
package com.selnebex.SMSAddict.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;
import com.selnebex.SMSAddict.ServerRule;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.TextsActivity;
import com.selnebex.SMSAddict.adapters.MainPagerAdapter;
import com.selnebex.SMSAddict.adapters.TabTextPagerAdapter;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.fragment.TextsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 5: the texts of one tag, their sort tabs and paging. */
@RunWith(AppTestRunner.class)
public class TextsTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aTagsTextsLoadPageAndASortTabChangesTheOrder() {
        Tag tag = new Tag();
        tag.setId(3L);
        tag.setName("Funny");
        // The tag arrives as an intent extra; only its id and name are set.
        TextsActivity activity = Robolectric.buildActivity(TextsActivity.class, new Intent().putExtra("tag", tag)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        TextsFragment popular = list(activity, 0);
        ServerRule.waitFor(() -> ids(popular).size() == 10); // the rows each page asks for
        assertEquals(4L, (long) ids(popular).get(0)); // 48 likes
        ((RecyclerView) popular.getView().findViewById(R.id.rvTexts)).scrollBy(0, 100000);
        ServerRule.waitFor(() -> ids(popular).size() == 20); // a full page is not the last
        ((RecyclerView) popular.getView().findViewById(R.id.rvTexts)).scrollBy(0, 100000);
        ServerRule.waitFor(() -> ids(popular).size() == 25);

        // Selecting tab 1 loads that tab's own list, which is expected to start with text 5 rather
        // than text 4.
        pager.setCurrentItem(1);
        TextsFragment recent = list(activity, 1);
        ServerRule.waitFor(() -> ids(recent).size() == 10);
        assertEquals(5L, (long) ids(recent).get(0)); // 7 hours old
    }

    @Test
    public void myUploadsNarrowToTheTagChosenInTheChooser() throws Exception {
        GlobalVariables.setUserData("1", "ana@mail.example", "tok-ana", RuntimeEnvironment.getApplication());
        Tag jokes = new Tag();
        jokes.setId(4L);
        jokes.setName("Jokes");
        jokes.setParentName("Fun");
        DBHelperFactory.getHelper().getTagDBManager().createOrUpdate(Collections.singletonList(jokes));
        // A tag with only a name, together with the MY_UPLOADS mode and showTagChooser, lists user
        // 1's uploads with a chooser shown on tvAll.
        Tag all = new Tag();
        all.setName("My uploads");
        TextsActivity activity = Robolectric.buildActivity(TextsActivity.class, new Intent().putExtra("tag", all)
                .putExtra("showTagChooser", true).putExtra("mode", GetSmsesRequest.Mode.MY_UPLOADS)).setup().get();
        TextsFragment uploads = list(activity, 0);
        ServerRule.waitFor(() -> ids(uploads).size() == 10);
        ((RecyclerView) uploads.getView().findViewById(R.id.rvTexts)).scrollBy(0, 100000);
        // The 13 rows are a full page of 10 followed by a page of 3.
        ServerRule.waitFor(() -> ids(uploads).size() == 13);
        activity.findViewById(R.id.tvAll).performClick();
        View chip = TextUploadTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Jokes");
        ((View) chip.getParent()).performClick();
        ServerRule.waitFor(() -> ids(uploads).equals(Collections.singletonList(32L)));
        assertEquals("Jokes", ((TextView) activity.findViewById(R.id.tvAll)).getText().toString());
    }

    @Test
    public void tab1sSearchIconSearchesTheTextsOnEachSortTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager tabs = main.findViewById(R.id.pager);
        ((MainPagerAdapter) tabs.getAdapter()).getItem(1).getView().findViewById(R.id.ivSearch).performClick();
        TextsActivity search = Robolectric.buildActivity(TextsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(search.findViewById(R.id.llSearch).isShown());
        EditText field = search.findViewById(R.id.etSearch);
        // Each of the four sort tabs is searched in turn. Every non-null result on that tab must
        // contain the phrase.
        for (int tab = 0; tab < 4; tab++) {
            ((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(tab);
            field.setText("coffee near");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            TextsFragment list = list(search, tab);
            ServerRule.waitFor(() -> !ids(list).isEmpty());
            for (TextJson text : ReflectionHelpers.<List<TextJson>>getField(list, "resultTexts")) {
                assertTrue(text == null || text.getText().contains("coffee near"));
            }
        }
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty keyword is refused with a dialog showing the empty_keywords string.
        assertNotNull(TextUploadTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), search.getString(R.string.empty_keywords)));
    }

    @Test
    public void aRefreshTheServerRefusesStopsItsSpinner() {
        Tag all = new Tag();
        all.setName("All");
        TextsActivity search = Robolectric.buildActivity(TextsActivity.class, new Intent().putExtra("tag", all)
                .putExtra("mode", GetSmsesRequest.Mode.SEARCH).putExtra("showTags", true)).setup().get();
        EditText field = search.findViewById(R.id.etSearch);
        TextsFragment list = list(search, ((ViewPager) search.findViewById(R.id.pager)).getCurrentItem());
        field.setText("coffee near");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ServerRule.waitFor(() -> !ids(list).isEmpty());
        field.setText("c"); // too short: the server answers with an alert
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && "Search".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        // The first alert is kept so that the refresh can be shown to raise a different one.
        Dialog first = ShadowDialog.getLatestDialog();

        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipeRefreshLayout);
        // setRefreshing does not call the listener, so onRefresh is called through
        // SwipeRefreshLayout's private mListener. After the server refuses again, the spinner must
        // be off.
        swipe.setRefreshing(true); // a pull
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != first);
        assertFalse(swipe.isRefreshing());
    }

    /**
     * The fragment for a tab is taken from the adapter's getItem, and the tests rely on this being
     * the instance that the pager shows.
     */
    private static TextsFragment list(TextsActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return (TextsFragment) ((TabTextPagerAdapter) pager.getAdapter()).getItem(tab);
    }

    /** The ids of the texts the fragment's list holds, in order (ads and footer left out). */
    static List<Long> ids(TextsFragment f) {
        List<Long> ids = new ArrayList<>();
        for (TextJson t : ReflectionHelpers.<List<TextJson>>getField(f, "resultTexts")) {
            if (t != null) ids.add(t.getId());
        }
        return ids;
    }
}
