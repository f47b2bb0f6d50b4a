/*
 * Drives the moderation queue end to end. QueueActivity loads tab 0, a click on a card starts
 * SMSActivity for a result with fromQueue set, approving the text finishes that activity, and a
 * fresh QueueActivity shows the text moved from tab 0 to tab 1. A second test uploads texts until
 * tab 0 holds more than one page, then checks that scrolling loads the rest. The helpers reach
 * each tab's fragment through the ViewPager adapter and read its private resultTexts list by
 * reflection.
 */
package com.selnebex.SMSAddict.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.ServerRule;
import com.selnebex.SMSAddict.activities.QueueActivity;
import com.selnebex.SMSAddict.activities.SMSActivity;
import com.selnebex.SMSAddict.adapters.TabQueueAdapter;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.fragment.QueueFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 21: a moderator opens an awaited text from the queue and approves it. */
@RunWith(AppTestRunner.class)
public class QueueTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theQueueApprovesAText() {
        // Signs in as user 1, so the queue screens load with that user's session.
        GlobalVariables.setUserData("1", "ana@mail.example", "tok-ana", RuntimeEnvironment.getApplication());
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class).setup().get();
        // Tab 0 must first list the three awaited texts 49, 50 and 51, in that order.
        ServerRule.waitFor(() -> ids(queue, 0).equals(Arrays.asList(49L, 50L, 51L)));
        RecyclerView awaited = tab(queue, 0).getView().findViewById(R.id.rvTexts);
        awaited.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        // The card click has to start an activity for a result, and that intent must carry
        // fromQueue set to true.
        Intent open = shadowOf(queue).getNextStartedActivityForResult().intent;
        assertTrue(open.getBooleanExtra("fromQueue", false));

        // SMSActivity is built from the same intent, so its extras, including fromQueue, reach the
        // text screen.
        SMSActivity text = Robolectric.buildActivity(SMSActivity.class, open).setup().get();
        text.findViewById(R.id.llApprovals).performClick();
        // The approvals button opens a dialog, and its approval option sends the request; the wait
        // then holds until the newest dialog is titled Approved.
        ShadowDialog.getLatestDialog().findViewById(R.id.llApproval).performClick();
        ServerRule.waitFor(() -> "Approved".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        TextUploadTest.ok();
        assertTrue(text.isFinishing());

        QueueActivity again = Robolectric.buildActivity(QueueActivity.class).setup().get();
        // After approval, 49 has left tab 0 and is the only id in tab 1.
        ServerRule.waitFor(() -> ids(again, 0).equals(Arrays.asList(50L, 51L)) && ids(again, 1).equals(Arrays.asList(49L)));
    }

    @Test
    public void aFullPageOfTheQueueLoadsTheNextOnScroll() throws Exception {
        // With the 3 texts already waiting, 8 more make 11, so the first page holds 10 and the
        // 11th needs a second request.
        for (int i = 0; i < 8; i++) { // 11 texts await, more than the 10 a page asks for
            TextUploadTest.post("http://sms-host.example/SMSTube/v2/uploadsms.php",
                    "sms=Waiting+text+number+" + i + "&catID=3&language=31&forced=0&userID=2&loginToken=tok-bob");
        }
        GlobalVariables.setUserData("1", "ana@mail.example", "tok-ana", RuntimeEnvironment.getApplication());
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class).setup().get();
        ServerRule.waitFor(() -> ids(queue, 0).size() == 10);
        ((RecyclerView) tab(queue, 0).getView().findViewById(R.id.rvTexts)).scrollBy(0, 100000);
        // Scrolling far past the end of the list triggers the next page load, which brings the
        // list from 10 to 11.
        ServerRule.waitFor(() -> ids(queue, 0).size() == 11);
    }

    private static QueueFragment tab(QueueActivity activity, int i) {
        // Each call returns the fragment the pager adapter holds for tab i.
        return (QueueFragment) ((TabQueueAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(i);
    }

    private static List<Long> ids(QueueActivity activity, int tab) {
        List<Long> ids = new ArrayList<>();
        // Null entries in resultTexts are skipped, so only real texts are compared.
        for (TextJson t : ReflectionHelpers.<List<TextJson>>getField(tab(activity, tab), "resultTexts")) {
            if (t != null) ids.add(t.getId());
        }
        return ids;
    }
}
