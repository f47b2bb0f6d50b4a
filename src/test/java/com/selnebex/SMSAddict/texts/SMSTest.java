/*
 * Robolectric tests of the single-text screen, run against the requests served under ServerRule:
 * opening a text by link or by id, liking it, posting a comment, reporting and deleting through
 * the overflow menu, liking a comment twice, swiping the list's footer row and typing while signed
 * out. Each test first goes through open(), which signs a user in through GlobalVariables, builds
 * the activity and waits until both the text and its comments have loaded. Private state such as
 * commentList is read through ReflectionHelpers. choose() is package-visible so that other tests
 * can pick overflow menu items the same way.
 */
package com.selnebex.SMSAddict.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.ServerRule;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.activities.SMSActivity;
import com.selnebex.SMSAddict.entities.xml.Comment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs 6 and 7: one text, its like, its overflow menu and its comments. */
@RunWith(AppTestRunner.class)
public class SMSTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Sets the signed-in user before the activity is built, so the loads started during setup
     * already carry this number and token. An empty number and token stand for a signed-out user.
     * The method returns only after the like count has text and the comments header shows either a
     * server total or the no_comments string.
     */
    private static SMSActivity open(String userNo, String token, Intent intent) {
        GlobalVariables.setUserData(userNo, userNo + "@mail.example", token, RuntimeEnvironment.getApplication());
        SMSActivity activity = Robolectric.buildActivity(SMSActivity.class, intent).setup().get();
        TextView likes = activity.findViewById(R.id.tvLikes);
        TextView header = activity.findViewById(R.id.tvTotalComments);
        // The header the comments' load sets from the server's total, not the layout's own text.
        ServerRule.waitFor(() -> likes.getText().length() > 0 && (header.getText().toString().startsWith("Comments (")
                || header.getText().toString().equals(activity.getString(R.string.no_comments))));
        return activity;
    }

    @Test
    public void aTextOpensByLinkIsLikedAndItsCommentPostsAndShows() {
        // Here the text id comes from the host of the data URI, whose scheme is the activity's
        // class name, so this is text 1; the other tests pass an "id" extra instead.
        SMSActivity activity = open("3", "tok-cleo", new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.selnebex.SMSAddict.activities.SMSActivity://1")));
        TextView likes = activity.findViewById(R.id.tvLikes);
        assertEquals("37", likes.getText().toString());
        ((View) activity.findViewById(R.id.viewFlipper).getParent()).performClick();
        ServerRule.waitFor(() -> likes.getText().toString().equals("38"));

        // Only one of the two comment boxes is visible at a time, so the test uses whichever one
        // is shown.
        View box = activity.llCommentLong.getVisibility() == View.VISIBLE ? activity.llCommentLong : activity.llCommentShort;
        ((EditText) box.findViewById(R.id.etComment)).setText("Cleo was here");
        box.findViewById(R.id.llSend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> {
            // The new comment is expected at index 0. A null footer entry there fails the check
            // rather than throwing.
            List<Comment> comments = ReflectionHelpers.getField(activity, "commentList");
            return !comments.isEmpty() && comments.get(0) != null && comments.get(0).getText().equals("Cleo was here");
        });
        // Text 1 starts with 23 comments, so one post makes the header total 24.
        assertEquals("Comments (24)", ((TextView) activity.findViewById(R.id.tvTotalComments)).getText().toString());
    }

    @Test
    public void reportAndDeleteOwnAnswerAsTheServerSays() {
        // User 1 reports text 1, then deletes text 4; the report is done once a dialog titled
        // Reported appears.
        SMSActivity other = open("1", "tok-ana", new Intent().putExtra("id", "1"));
        choose(other, R.id.report);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> "Reported".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));

        // The position extra is handed back in the result intent when deleting finishes the
        // activity, so here 7 goes in and 7 comes out.
        SMSActivity own = open("1", "tok-ana", new Intent().putExtra("id", "4").putExtra("position", 7));
        choose(own, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(own::isFinishing);
        assertEquals(7, shadowOf(own).getResultIntent().getIntExtra("position", -1));

        // After the deletion, opening text 4 again makes the activity finish by itself.
        SMSActivity gone = Robolectric.buildActivity(SMSActivity.class, new Intent().putExtra("id", "4")).setup().get();
        ServerRule.waitFor(gone::isFinishing);
    }

    @Test
    public void aCommentLikeCountsOnceThenTheServersRefusalShows() {
        SMSActivity activity = open("3", "tok-cleo", new Intent().putExtra("id", "1"));
        RecyclerView comments = activity.findViewById(R.id.rvComments);
        // Rows exist only after the comments load and the list lays them out, so the test waits
        // for the holder at position 0.
        ServerRule.waitFor(() -> comments.findViewHolderForAdapterPosition(0) != null);
        View row = comments.findViewHolderForAdapterPosition(0).itemView;
        TextView likes = row.findViewById(R.id.tvLikes);
        assertEquals("2", likes.getText().toString()); // comment 23, by Dan
        row.findViewById(R.id.llLike).performClick();
        // The first like raises the row's count from 2 to 3. The second like is refused by the
        // server with a "Liked already" dialog, and the count stays at 3.
        ServerRule.waitFor(() -> likes.getText().toString().equals("3"));
        row.findViewById(R.id.llLike).performClick();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && "Liked already".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals("3", likes.getText().toString());
    }

    @Test
    public void aSwipeOnTheFooterRowWhileMoreCommentsRemainMentionsNobody() {
        SMSActivity activity = open("3", "tok-cleo", new Intent().putExtra("id", "1"));
        RecyclerView comments = activity.findViewById(R.id.rvComments);
        List<Comment> list = ReflectionHelpers.getField(activity, "commentList");
        // The first page holds 20 comments plus one null footer entry, which makes 21.
        ServerRule.waitFor(() -> list.size() == 21);
        assertEquals(null, list.get(20)); // 20 of 23 comments, then the footer
        // Scrolling to the footer makes the list bind a holder for position 20, so that a swipe
        // can be sent to it.
        comments.scrollToPosition(20);
        ServerRule.waitFor(() -> comments.findViewHolderForAdapterPosition(20) != null);
        ItemTouchHelper helper = null;
        // attachToRecyclerView adds an ItemTouchHelper as an item decoration, which is how it is
        // found here. If several match, the last one wins.
        for (int i = 0; i < comments.getItemDecorationCount(); i++) {
            if (comments.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) comments.getItemDecorationAt(i);
        }
        // mCallback is a private field of ItemTouchHelper. Calling onSwiped directly sends a
        // finished right swipe without any touch events.
        ReflectionHelpers.<ItemTouchHelper.Callback>getField(helper, "mCallback")
                .onSwiped(comments.findViewHolderForAdapterPosition(20), ItemTouchHelper.RIGHT); // as a swipe ends
        View box = activity.llCommentLong.getVisibility() == View.VISIBLE ? activity.llCommentLong : activity.llCommentShort;
        // Swiping the null footer row must leave the comment box empty.
        assertEquals("", ((EditText) box.findViewById(R.id.etComment)).getText().toString());
    }

    @Test
    public void typingACommentSignedOutLeadsToSignIn() {
        SMSActivity activity = open("", "", new Intent().putExtra("id", "1"));
        View box = activity.llCommentLong.getVisibility() == View.VISIBLE ? activity.llCommentLong : activity.llCommentShort;
        EditText comment = box.findViewById(R.id.etComment);
        // While signed out, the typed text is removed at once, and confirming the dialog that
        // follows starts ProfileActivity.
        comment.setText("x");
        assertEquals("", comment.getText().toString());
        TextUploadTest.ok();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the overflow menu (a support PopupMenu) and picks an item from its list. */
    static void choose(Activity activity, int itemId) {
        activity.findViewById(R.id.ivMore).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric records the latest popup window. Its content is either the ListView itself
        // or a container whose first child is that ListView.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The row's position and its id are both passed as i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached only when no row of the menu has the given item id.
        throw new AssertionError("no such menu item");
    }
}
