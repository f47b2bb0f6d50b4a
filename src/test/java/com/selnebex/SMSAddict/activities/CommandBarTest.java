/*
 * Drives BaseActivity's command bar on the main screen through its spinner, its text field and its
 * search icon. run picks a command by position, types the data and taps search. Positions 0 to 2
 * open a screen with the data as an extra, and position 3 sends a free command whose answer from
 * the server shows as an alert. The second test checks that each command keeps its own history in
 * the text field's dropdown: newest first, with no repeats, and at most five entries.
 */
package com.selnebex.SMSAddict.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The command bar of BaseActivity (job 2), here on the main screen. */
@RunWith(AppTestRunner.class)
public class CommandBarTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Idles the looper after a new selection so the spinner's listener has run before text is
     * typed; reselecting the current position is skipped.
     */
    private static void run(BaseActivity activity, int command, String data) {
        if (activity.spCommand.getSelectedItemPosition() != command) {
            activity.spCommand.setSelection(command);
            shadowOf(activity.getMainLooper()).idle();
        }
        activity.etIdCommand.setText(data);
        activity.ivSearchCommand.performClick();
    }

    @Test
    public void eachPrefixOpensItsScreenAndAFreeCommandShowsTheServersAlert() {
        // Signs in as user 1; the server's answer to the free command "me" names that user.
        GlobalVariables.setUserData(1L, "ana@mail.example", "tok-ana", org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Class<?>[] screens = {ProfileActivity.class, ImageActivity.class, SMSActivity.class};
        String[] extras = {"userNo", "id", "id"};
        for (int i = 0; i < 3; i++) {
            // The data is "20", "21" and "22" for positions 0 to 2, so each screen's extra can be
            // matched to its command.
            run(activity, i, "2" + i);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), open.getComponent().getClassName());
            assertEquals("2" + i, open.getStringExtra(extras[i]));
        }
        run(activity, 3, "me");
        // The alert appears only after the server replies.
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Ana, user no. 1", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theHistoryKeepsTheNewestFivePerCommand() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 1; i <= 6; i++) {
            run(activity, 0, String.valueOf(i));
        }
        run(activity, 2, "77");
        // "3" is entered again, so it moves to the front instead of showing twice. With five kept,
        // the history 6, 5, 4, 3, 2 (1 already dropped) becomes 3, 6, 5, 4, 2; the "77" under
        // command 2 stays apart.
        run(activity, 0, "3");
        // choosing a command lists its history (the dropdown filters off the main thread)
        activity.spCommand.setSelection(2);
        ServerRule.waitFor(() -> history(activity).equals(Arrays.asList("77")));
        activity.spCommand.setSelection(0);
        ServerRule.waitFor(() -> history(activity).equals(Arrays.asList("3", "6", "5", "4", "2")));
    }

    private static List<String> history(BaseActivity activity) {
        // Reads what the text field's dropdown adapter holds now, which reflects the last filter
        // that finished.
        ListAdapter adapter = activity.etIdCommand.getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i).toString());
        }
        return entries;
    }
}
