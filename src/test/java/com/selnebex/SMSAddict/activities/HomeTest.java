/*
 * Exercises MainActivity's pager and its tab fragments against the seeded server. It covers the
 * start tab and back handling, the tab 1 switch between text feed and tags, the notifications,
 * queue and news badges, and the images tab with its grid, list and gallery. Fragments are reached
 * through the pager adapter's getItem, views through find by exact text, and a badge is detected
 * by drawing a view and looking for one red colour. Stored values in GlobalVariables, such as a
 * signed-in user or a queue count, are set before the activity is built because the screen reads
 * them while starting.
 */
package com.selnebex.SMSAddict.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.ServerRule;
import com.selnebex.SMSAddict.adapters.MainPagerAdapter;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.fragment.ImagesLandingFragment;
import com.selnebex.SMSAddict.fragment.MainTagsFragment;
import com.selnebex.SMSAddict.fragment.MainTextsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (job 1), tab 1's feed/tags switch (job 4), the notifications tab (job 3) and the images
 * tab (job 9).
 */
@RunWith(AppTestRunner.class)
public class HomeTest {
    /**
     * Resets the server data before each test, so counts such as the queue badge start from the
     * seed.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Depth-first search for the first TextView whose whole text equals text. A null view gives
     * null, which lets waitFor poll before a fragment has a view.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Asked again after the tab 1 switch, getItem returns the new fragment in slot 1, so callers
     * look it up afresh instead of keeping an old reference.
     */
    private static Fragment page(MainActivity activity, int position) {
        return ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(position);
    }

    @Test
    public void startsOnTheDefaultTabWithTheServersTextsAndLeavesOnTheSecondBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Position 1 is the start tab.
        assertEquals(1, pager.getCurrentItem());
        Fragment texts = page(activity, 1);
        assertTrue(texts instanceof MainTextsFragment);
        // The feed fills only after the server answers, so the test waits for a known seed text.
        ServerRule.waitFor(() -> find(texts.getView(), "Text 5: a star a day keeps the star near") != null);
        // the global params of onResume: the server's ads flag stored, the update time set
        assertTrue(activity.getSharedPreferences("myPref", Context.MODE_PRIVATE).contains("tempPur"));
        // A small value shows the update time was set just now.
        assertTrue(GlobalVariables.getTimeFromParamsUpdate(activity) < 60);

        pager.setCurrentItem(3);
        // On tab 3 the first back press only shows the double-tap toast and keeps the activity;
        // the second one finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.double_tap_message), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSwitchSwapsTab1BetweenTheFeedAndTheTags() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // llChangeState is the switch inside tab 1's view; wait until that view exists.
        ServerRule.waitFor(() -> page(activity, 1).getView().findViewById(R.id.llChangeState) != null);
        page(activity, 1).getView().findViewById(R.id.llChangeState).performClick();
        // After the click, slot 1 holds a new fragment whose view is built later, so both the view
        // and a seed tag name are polled.
        ServerRule.waitFor(() -> page(activity, 1).getView() != null && find(page(activity, 1).getView(), "Good Night") != null);
        Fragment tags = page(activity, 1);
        assertTrue(tags instanceof MainTagsFragment);
        assertTrue(tags.getView().isShown());
        // The choice is stored, not only shown.
        assertFalse(GlobalVariables.isShowTextFeed(activity));

        find(tags.getView(), "Good Night").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextsActivity.class.getName(), open.getComponent().getClassName());
        // The seed's Good Night tag has id 6 and reaches TextsActivity as the Parcelable extra
        // "tag".
        assertEquals(6, ((Tag) open.getParcelableExtra("tag")).getId());

        tags.getView().findViewById(R.id.llChangeState).performClick();
        // Switching back must bring the feed fragment and its texts back into slot 1 and store the
        // feed choice again.
        ServerRule.waitFor(() -> page(activity, 1) instanceof MainTextsFragment && page(activity, 1).getView() != null
                && find(page(activity, 1).getView(), "Text 5: a star a day keeps the star near") != null);
        assertTrue(GlobalVariables.isShowTextFeed(activity));
    }

    @Test
    public void aNotificationOpensItsTextAndTheSettingsEntryThePushSettings() {
        // The notifications tab is filled only for a signed-in user.
        GlobalVariables.setUserData(1L, "ana@mail.example", "tok-ana", RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        ServerRule.waitFor(() -> find(page(activity, 0).getView(), "\"replied to your comment\"") != null);
        // The matched text has no listener of its own, so the loop below climbs to the enclosing
        // cardView, which opens the notified text with id 2.
        View row = find(page(activity, 0).getView(), "\"replied to your comment\"");
        while (row.getId() != R.id.cardView) row = (View) row.getParent();
        row.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMSActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("id"));

        // The settings icon on the same tab opens the push settings screen.
        page(activity, 0).getView().findViewById(R.id.ivSettings).performClick();
        assertEquals(NotificationsSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServersQueueBadgeIsAddedAndTheQueueEntryOpensTheQueue() {
        GlobalVariables.setUserData(1L, "ana@mail.example", "tok-ana", RuntimeEnvironment.getApplication());
        GlobalVariables.setShowQueue(true, RuntimeEnvironment.getApplication());
        // The queue flag and a stored badge of 1 must be in place before the screen starts,
        // because it reads them at start.
        GlobalVariables.setQueueBadgeNum(1, RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // three texts wait in the seed's queue, added to the stored one
        ServerRule.waitFor(() -> GlobalVariables.getQueueBadgeNum(activity) == 4);
        View queue = page(activity, 1).getView().findViewById(R.id.rlQueue);
        assertTrue(queue.isShown());
        queue.performClick();
        assertEquals(QueueActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the queue resets the badge to 0.
        assertEquals(0, GlobalVariables.getQueueBadgeNum(activity));
    }

    /** Whether the badge stand-in's red disc is drawn over the view. */
    static boolean badgeOn(View target) {
        // Draws the view off screen into a bitmap of its own size; it needs native graphics, and a
        // view with zero width or height makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        target.draw(new Canvas(shot));
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        for (int pixel : pixels) {
            // One exact match anywhere is enough, so anti-aliased edges of the disc do not matter.
            if (pixel == Color.rgb(0xE8, 0x3E, 0x3E)) return true;
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFeaturedTagShowsTheServersNewTextsUntilTapped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the seed's News text is 20 hours old: the tag list counts it new
        ServerRule.waitFor(() -> find(page(activity, 1).getView(), "News") != null
                && badgeOn((View) find(page(activity, 1).getView(), "News").getParent()));
        // The card is the News label's parent; drawing it shows whether the badge sits over it.
        View card = (View) find(page(activity, 1).getView(), "News").getParent();
        card.performClick();
        // Tapping opens the tag's texts (id 23) and marks its new texts as seen, so the badge is
        // gone on the next draw.
        assertEquals(23, ((Tag) shadowOf(activity).getNextStartedActivity().getParcelableExtra("tag")).getId());
        assertFalse(badgeOn(card));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewsCountThatComesBeforeTab0IsBuiltShowsOnItsTitle() {
        // Stops short of visible(): the activity is resumed, but tab 0 has no view yet when the
        // news count arrives from the server.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ServerRule.waitFor(() -> GlobalVariables.getNewsBadgeNum(controller.get()) == 1);
        assertNull(page(controller.get(), 0).getView());
        // Only now is tab 0 built; its title must pick up the count stored earlier.
        controller.visible();
        ServerRule.waitFor(() -> page(controller.get(), 0).getView() != null);
        assertTrue(badgeOn(page(controller.get(), 0).getView().findViewById(R.id.tvTitle)));
    }

    @Test
    public void theImagesTabLoadsTheServersImagesOpensTheListAndTheGallery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Tab 2 is the images tab.
        pager.setCurrentItem(2);
        ImagesLandingFragment images = (ImagesLandingFragment) page(activity, 2);
        // At least 20 images, one page from the server.
        ServerRule.waitFor(() -> activity.getImages().size() >= 20);
        RecyclerView rvImages = (RecyclerView) images.getView().findViewById(R.id.rvImages);
        ServerRule.waitFor(() -> rvImages.getLayoutManager().findViewByPosition(2) != null);
        // a tap in the grid opens the list at that image
        activity.onClickImageItem(rvImages.getLayoutManager().findViewByPosition(2));
        // Opening an item turns the two-column grid into a one-column list; back returns it to two
        // columns instead of leaving the screen.
        assertEquals(1, ((GridLayoutManager) rvImages.getLayoutManager()).getSpanCount());
        activity.onBackPressed();
        assertEquals(2, ((GridLayoutManager) rvImages.getLayoutManager()).getSpanCount());

        Intent open = new Intent(activity, MainGalleryActivity.class).putExtra("position", 0);
        MainGalleryActivity gallery = Robolectric.buildActivity(MainGalleryActivity.class, open).setup().get();
        // The gallery pages through the same image list the main screen holds, so the counts must
        // match.
        assertEquals(activity.getImages().size(), ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
