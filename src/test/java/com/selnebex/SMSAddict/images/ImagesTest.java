/*
 * Runs the app's image screens against the seeded server, signed in as user 1 before each test.
 * Tests open activities with Robolectric, wait with waitFor until the server's answers have been
 * applied, then click through views found by text or id. textView, clickText, find, shows and
 * count walk view trees, while clickMenuItem and ShadowDialog reach popups and dialogs. To check
 * what the server really holds, image and post send form POSTs straight to it over
 * HttpURLConnection, and uploadGifToLife uploads as another user with a multipart body. The upload
 * tests write a JPEG into the cache directory and share it into ImageUploadActivity.
 */
package com.selnebex.SMSAddict.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.MainGalleryActivity;
import com.selnebex.SMSAddict.view.ImagesViewHolder;
import android.support.v7.widget.GridLayoutManager;
import org.robolectric.android.controller.ActivityController;
import com.selnebex.SMSAddict.activities.ImageUploadActivity;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;
import java.io.FileOutputStream;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import com.selnebex.SMSAddict.activities.ImageActivity;
import com.selnebex.SMSAddict.activities.ImagesTagsActivity;
import com.selnebex.SMSAddict.activities.ImageCommentsActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.selnebex.SMSAddict.activities.GalleryActivity;
import org.robolectric.shadows.ShadowDialog;
import android.support.v7.widget.RecyclerView;

import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.ServerRule;
import com.selnebex.SMSAddict.activities.ImagesActivity;
import com.selnebex.SMSAddict.adapters.TabFragmentPagerAdapter;
import com.selnebex.SMSAddict.fragment.FragmentImageList;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import java.io.InputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The image screens (jobs 10-15) against the server stand-in, signed in as Ana (user 1). */
@RunWith(AppTestRunner.class)
public class ImagesTest {
    /**
     * Server data goes back to the seed before each test, so uploads, likes and deletes do not
     * carry over.
     */
    @Rule
    public ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // Tests that delete or look for their own images rely on this user id 1.
        GlobalVariables.setUserData("1", "ana@mail.example", "tok-ana", app);
    }

    /** The image as the server holds it now (getImages.php, mode 5). */
    static JSONObject image(String id) throws Exception {
        // A form-encoded POST; mode 5 together with imgID asks for one image.
        String body = post("http://images-host.example/imageDupli/getImages.php", "mode=5&imgID=" + id);
        // optJSONObject(0) gives null when the array is empty, which is how a deleted image shows
        // up.
        return new JSONObject(body).getJSONArray("images").optJSONObject(0);
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes the request carry a body, so it is sent as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // With \A as delimiter the whole stream is one token; an empty body gives "" because
            // hasNext is false.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    @Test
    public void aTagsImagesLoadPageAndALikeCounts() throws Exception {
        // Tag 21 in one-tag mode; the first page holds 20 images.
        Intent open = new Intent(app, ImagesActivity.class).putExtra("tagid", "21").putExtra("tagname", "Cats")
                .putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, open).setup().get();
        ServerRule.waitFor(() -> images.getImages().size() == 20);
        FragmentImageList list = (FragmentImageList) ((TabFragmentPagerAdapter) ((ViewPager) images.findViewById(R.id.pager)).getAdapter()).getItem(0);
        RecyclerView grid = list.getView().findViewById(R.id.gridView);
        // Scrolling far down asks for the next page, which brings the count to 24.
        grid.scrollBy(0, 5000);
        ServerRule.waitFor(() -> images.getImages().size() == 24);
        String id = images.getImages().get(0).getId();
        // The like count the server holds before the tap, read directly from the server.
        int likes = image(id).getInt("likes");
        grid.getChildAt(0).performClick();
        // With an always-true condition, waitFor skips its loop and just idles the main looper
        // once, so the switch to the list can lay out.
        ServerRule.waitFor(() -> true);
        // The like at adapter position 1 belongs to image 0 in this layout, since the tap raises
        // image 0's count.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llLike).performClick();
        ServerRule.waitFor(() -> images.getImages().get(0).getLikes() == likes + 1);
        // The server's own count has risen too, not only the local one.
        assertEquals(likes + 1, image(id).getInt("likes"));
    }

    /** Picks a tag in the screen's own tag chooser (tvAll). */
    static void chooseTag(ImagesActivity images, String tag) {
        // tvAll opens the tag chooser dialog; its entries come from the server, so the test waits
        // for the named tag.
        images.findViewById(R.id.tvAll).performClick();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tag) != null);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tag);
    }

    @Test
    public void afterAnEmptyPageTheChooserStillLoadsAnotherTag() {
        // SORT_ORDER 1 is stored before the screen reads it at start.
        app.getSharedPreferences("SPINNER_PREF", 0).edit().putInt("SORT_ORDER", 1).commit(); // the Recent tab
        Intent open = new Intent(app, ImagesActivity.class).putExtra("mode", GetImagesRequest.Mode.MY_UPLOADS)
                .putExtra("forUserNo", "1").putExtra("tagname", "Uploads");
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, open).setup().get();
        // User 1 has seven uploads in the seed.
        ServerRule.waitFor(() -> images.getImages().size() == 7);
        chooseTag(images, "Mountains"); // Ana uploaded none
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog); // "No Images!"
        // A second choice must still load after the empty page; six of user 1's uploads are Cats.
        chooseTag(images, "Cats");
        ServerRule.waitFor(() -> images.getImages().size() == 6);
    }

    @Test
    public void aListsRebuiltViewShowsItsImagesAgain() {
        ImagesActivity images = openTag("21");
        Fragment list = ((TabFragmentPagerAdapter) ((ViewPager) images.findViewById(R.id.pager)).getAdapter()).getItem(0);
        images.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        // Detach and then attach destroy and rebuild the fragment's view while the fragment itself
        // stays; commitNow applies each step at once.
        images.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        ServerRule.waitFor(() -> true);
        // The rebuilt view still holds the 20 images already loaded.
        assertEquals(20, images.getImages().size());
    }

    /** An animated GIF (two 1x1 frames) that Dan's other client sent to the tag Life (41); its id. */
    static String uploadGifToLife() throws Exception {
        String frame = "21f904000a000000" + "2c000000000100010000" + "0202440100";
        byte[] gif = new java.math.BigInteger("474946383961" + "01000100800000" + "000000ffffff" + frame + frame + "3b", 16).toByteArray();
        // Start of each part header; the boundary matches the one declared in Content-Type.
        String part = "--gifpart\r\nContent-Disposition: form-data; name=\"";
        HttpURLConnection c = (HttpURLConnection) new URL("https://upload-server.example/imageDupli/uploadImageSimple.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=gifpart");
        try (OutputStream out = c.getOutputStream()) {
            // Three parts follow: userID 4, tags "41,31", and the file part uploadedfile.
            // ISO-8859-1 writes each char as one byte.
            out.write((part + "userID\"\r\n\r\n4\r\n" + part + "tags\"\r\n\r\n41,31\r\n"
                    + part + "uploadedfile\"; filename=\"dance.gif\"\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(gif);
            out.write("\r\n--gifpart--\r\n".getBytes("ISO-8859-1"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The answer holds "!:" followed by the new id; the regex keeps only those digits, and
            // (?s) lets .* span line breaks.
            return in.useDelimiter("\\A").next().replaceAll("(?s).*!:(\\d+).*", "$1");
        }
    }

    /**
     * True once the row at that position is bound and its progress bar is gone; false while the
     * row is not laid out.
     */
    static boolean loaded(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder != null && ((ImagesViewHolder) holder).progressBar.getVisibility() == View.GONE;
    }

    @Test
    public void anAnimatedGifLoadsInTheGridAndTheList() throws Exception {
        String id = uploadGifToLife();
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class,
                new Intent(app, ImagesActivity.class).putExtra("tagid", "41").putExtra("tagname", "Life")).setup().get();
        // Tag 41 now holds the upload and one other image.
        ServerRule.waitFor(() -> images.getImages().size() == 2);
        // The order is not fixed, so this finds where the upload sits: position 1 if it is image
        // 0, otherwise position 2, with one row before the images.
        int position = images.getImages().get(0).getId().equals(id) ? 1 : 2;
        FragmentImageList list = (FragmentImageList) ((TabFragmentPagerAdapter) ((ViewPager) images.findViewById(R.id.pager)).getAdapter()).getItem(0);
        RecyclerView grid = list.getView().findViewById(R.id.gridView);
        ServerRule.waitFor(() -> loaded(grid, position));
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click switches the fragment from grid to list, and the picture must finish loading
        // again in the list layout.
        ServerRule.waitFor(() -> !list.getIsGrid() && loaded(grid, position));
    }

    /**
     * Opens tag 21 in one-tag mode and waits for the first 20 images; later screens in a test read
     * from this same image list.
     */
    ImagesActivity openTag(String tagId) {
        Intent open = new Intent(app, ImagesActivity.class).putExtra("tagid", tagId).putExtra("tagname", "Cats")
                .putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, open).setup().get();
        ServerRule.waitFor(() -> images.getImages().size() == 20);
        return images;
    }

    /** Picks an item of the popup menu on screen (support PopupMenu: a list in a PopupWindow). */
    static void clickMenuItem(int id) {
        // A support PopupMenu shows a ListView inside the latest PopupWindow, so find digs that
        // list out of the content view.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // performItemClick with a null view still calls the list's item listener for that
                // position.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /**
     * Depth-first search for the first view of the given type, the root included; null if there is
     * none.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void theGalleryPagesAndDeletesAnOwnImage() throws Exception {
        ImagesActivity images = openTag("21");
        // Position 19 is the last image of the first page.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app, GalleryActivity.class).putExtra("position", 19)).setup().get();
        ViewPager pager = gallery.findViewById(R.id.pager);
        pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        // A down at x 300 and an up at x 100 ten milliseconds later make a leftward fling past the
        // last loaded page, which fetches the next page.
        pager.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 300, 0));
        ServerRule.waitFor(() -> pager.getAdapter().getCount() == 24);
        // Own images are looked for from index 20 on, among the page just loaded, and are found by
        // userNo "1".
        int own = 20;
        while (!images.getImages().get(own).getUserNo().equals("1")) own++;
        String id = images.getImages().get(own).getId();
        pager.setCurrentItem(own);
        // Let the looper lay out the new page before its fragment is reached.
        ServerRule.waitFor(() -> true);
        // Once a page is shown, instantiateItem returns its existing fragment.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, own);
        page.getView().findViewById(R.id.ivMore).performClick();
        // Delete is picked from the page's more menu; the dialog that follows is confirmed with
        // its positive button.
        clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> images.getImages().size() == 23);
        // The list drops to 23, and image() now finds nothing on the server.
        assertNull(image(id));
    }

    @Test
    public void aGalleryPageComesBackWhenTheScreenIsRecreated() {
        ImagesActivity images = openTag("21");
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app, GalleryActivity.class).putExtra("position", 3)).setup();
        // recreate destroys the gallery and builds it again; page 3 must come back showing image
        // 3's title from the tag screen's list.
        gallery.recreate();
        ViewPager pager = gallery.get().findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 3);
        assertEquals(images.getImages().get(3).getImgtitle(), ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theMainGalleryComesBackWhenRecreatedAndBackShowsItsPageInTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        ServerRule.waitFor(() -> main.getImages().size() >= 20);
        RecyclerView list = main.findViewById(R.id.rvImages);
        ServerRule.waitFor(() -> list.getLayoutManager().findViewByPosition(2) != null);
        // Turns the images tab into the one-column list.
        main.onClickImageItem(list.getLayoutManager().findViewByPosition(2));
        list.scrollToPosition(10);
        // Scrolling away from the start means the final position must come from the gallery's back
        // press.
        ServerRule.waitFor(() -> true);
        // the picture at list position 10 opens the gallery on page 8, two header rows before the images
        ActivityController<MainGalleryActivity> gallery = Robolectric.buildActivity(MainGalleryActivity.class,
                new Intent(app, MainGalleryActivity.class).putExtra("position", 8)).setup();
        // After recreation, paging to 6 and pressing back must scroll the list to 6 plus the two
        // header rows, which is position 8.
        gallery.recreate();
        ((ViewPager) gallery.get().findViewById(R.id.pager)).setCurrentItem(6);
        gallery.get().onBackPressed();
        ServerRule.waitFor(() -> true);
        assertEquals(8, ((GridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    /**
     * True if any TextView in the tree contains text as a substring, unlike textView, which needs
     * the whole text to match.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    ImageActivity openImage(Intent intent) {
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // A title from the server shows the image's data has arrived.
        ServerRule.waitFor(() -> !((TextView) image.findViewById(R.id.title)).getText().toString().isEmpty());
        return image;
    }

    @Test
    public void anImageOpensByIdAndByLink() {
        ImageActivity byId = openImage(new Intent(app, ImageActivity.class).putExtra("id", "7"));
        assertEquals("Picture 7", ((TextView) byId.findViewById(R.id.title)).getText().toString());
        // A link whose scheme is ImageActivity's class name and whose authority is the id must
        // resolve to ImageActivity through the manifest, then open image 12.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.selnebex.SMSAddict.activities.ImageActivity://12"));
        assertEquals(ImageActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ImageActivity byLink = openImage(link.setClass(app, ImageActivity.class));
        assertEquals("Picture 12", ((TextView) byLink.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aPostedCommentShows() {
        ImageActivity image = openImage(new Intent(app, ImageActivity.class).putExtra("id", "1"));
        image.findViewById(R.id.llComments).performClick();
        ImageCommentsActivity comments = Robolectric.buildActivity(ImageCommentsActivity.class,
                shadowOf(image).getNextStartedActivity()).setup().get();
        View list = comments.findViewById(R.id.rvComments);
        // Image 1 has five comments in the seed.
        ServerRule.waitFor(() -> shows(list, "Image comment 5"));
        ((EditText) comments.findViewById(R.id.etComment)).setText("Such a calm cat");
        comments.findViewById(R.id.llSend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> shows(list, "Such a calm cat"));
        // The shown count goes from 5 to 6.
        assertTrue(shows(comments.findViewById(R.id.tvComments), "6"));
    }

    /** Image 1's comments opened by id, after Bob posted the given comments (a page holds 20). */
    ImageCommentsActivity commentsAfter(String... posted) throws Exception {
        for (String text : posted) {
            // Posted as user no. 2 straight to the server before the screen opens, so they are
            // part of its first load.
            post("http://images-host.example/imageDupli/sendImgComment.php", "userNo=2&imgID=1&comment=" + URLEncoder.encode(text, "UTF-8"));
        }
        ImageCommentsActivity comments = Robolectric.buildActivity(ImageCommentsActivity.class,
                new Intent(app, ImageCommentsActivity.class).putExtra("id", "1")).setup().get();
        RecyclerView list = comments.findViewById(R.id.rvComments);
        // Five seed comments plus those posted, capped at 21, which is a page of 20 plus a loading
        // row; SIXTEEN gives 5 + 16 = 21.
        ServerRule.waitFor(() -> list.getAdapter().getItemCount() == Math.min(5 + posted.length, 21));
        return comments;
    }

    /** Sixteen short comments: with the seed's five, one more than a page, so a loading row ends the list. */
    static final String[] SIXTEEN = "abcdefghijklmnop".split("");

    @Test
    public void referencesInACommentLinkToTheirOwnIds() throws Exception {
        // "#:1" and "#:12" (twice) each become a link whose URL ends in the referenced id.
        ImageCommentsActivity comments = commentsAfter("See #:1, #:12 and #:12");
        Spanned text = (Spanned) textView(comments.findViewById(R.id.rvComments), "See #:1, #:12 and #:12").getText();
        String urls = "";
        // Dropping everything up to "://" leaves only the id of each link.
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) urls += link.getURL().replaceAll(".*://", "") + " ";
        assertEquals("1 12 12 ", urls);
    }

    @Test
    public void refreshingTheCommentsThenScrollingReloadsThem() throws Exception {
        ImageCommentsActivity comments = commentsAfter(SIXTEEN);
        RecyclerView list = comments.findViewById(R.id.rvComments);
        comments.findViewById(R.id.ivRefreshComments).performClick();
        list.scrollBy(0, 300);
        // After a refresh, a scroll must load the list back up to all 21 rows.
        ServerRule.waitFor(() -> list.getAdapter().getItemCount() == 21);
    }

    @Test
    public void swipingTheLoadingRowAddsNoReply() throws Exception {
        ImageCommentsActivity comments = commentsAfter(SIXTEEN);
        RecyclerView list = comments.findViewById(R.id.rvComments);
        list.scrollToPosition(20);
        // Row 20 is the loading row; wait until it is bound on screen.
        ServerRule.waitFor(() -> list.findViewHolderForAdapterPosition(20) != null);
        View row = list.findViewHolderForAdapterPosition(20).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 30; x < list.getWidth(); x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // A down near the left edge, moves every 20 px toward the right edge and an up two seconds
        // later make a right swipe across that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // Lets any swipe animation and its callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The comment field stays empty, so the loading row started no reply.
        assertEquals("", ((EditText) comments.findViewById(R.id.etComment)).getText().toString());
    }

    @Test
    public void commentsOfAnImageTheServerNoLongerHasShowTheErrorState() {
        // Image 99 is not on the server, so the load fails and the try-again view must appear.
        ImageCommentsActivity comments = Robolectric.buildActivity(ImageCommentsActivity.class,
                new Intent(app, ImageCommentsActivity.class).putExtra("id", "99")).setup().get();
        ServerRule.waitFor(() -> comments.findViewById(R.id.llTryAgain).getVisibility() == View.VISIBLE);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; null if none, and
     * also for a null root.
     */
    static TextView textView(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = textView(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void aTagInTheChooserOpensItsImages() {
        ImagesTagsActivity chooser = Robolectric.buildActivity(ImagesTagsActivity.class).setup().get();
        View tags = chooser.findViewById(R.id.tagContainer);
        ServerRule.waitFor(() -> textView(tags, "Dogs") != null);
        // The label has no listener, so the loop below climbs to the nearest ancestor that has
        // one.
        View tag = textView(tags, "Dogs");
        while (!tag.hasOnClickListeners()) tag = (View) tag.getParent();
        tag.performClick();
        Intent open = shadowOf(chooser).getNextStartedActivity();
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, open).setup().get();
        ServerRule.waitFor(() -> images.getImages().size() == 2);
        // Dogs holds two images, listed as 30 then 26.
        assertEquals("30", images.getImages().get(0).getId());
        assertEquals("26", images.getImages().get(1).getId());
    }

    static int count(View v, String text) {
        int n = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? 1 : 0;
        // Counts every TextView in the tree whose whole text equals text.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
        return n;
    }

    @Test
    public void theChooserRefreshedShowsEachTagOnce() {
        ImagesTagsActivity chooser = Robolectric.buildActivity(ImagesTagsActivity.class).setup().get();
        View tags = chooser.findViewById(R.id.tagContainer);
        ServerRule.waitFor(() -> textView(tags, "Dogs") != null);
        chooser.findViewById(R.id.ivRefresh).performClick();
        ServerRule.waitFor(() -> chooser.findViewById(R.id.swipe_container).getVisibility() == View.VISIBLE);
        // After a refresh the tags are replaced, not added again, so each name appears once.
        assertEquals(1, count(tags, "Dogs"));
        assertEquals(1, count(tags, "Sea"));
    }

    static void clickText(View root, String text) {
        // If no view has that text, v is null and the next line throws, which fails the test.
        View v = textView(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUploadArrivesWithItsTagsAndIsThenListed() throws Exception {
        File pic = new File(app.getCacheDir(), "sea.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A 64x48 blue JPEG in the cache directory is shared by file Uri, just as another app's
        // ACTION_SEND would share it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic));
        ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, share.setClass(app, ImageUploadActivity.class)).setup().get();
        // scrollView becomes visible once the shared picture has been loaded into the form.
        ServerRule.waitFor(() -> upload.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        ((EditText) upload.findViewById(R.id.etCaption)).setText("Blue sea");
        upload.findViewById(R.id.llAssignTag).performClick();
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickText(chooser, "Sea");
        // Sea is picked in the tag dialog and the choice is confirmed with tvUpdate.
        chooser.findViewById(R.id.tvUpdate).performClick();
        upload.findViewById(R.id.llAssignLanguages).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "English");
        // Ticking the terms opens a dialog that must be confirmed before uploading.
        upload.findViewById(R.id.cbTerms).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        upload.findViewById(R.id.llUpload).performClick();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        String answer = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The answer must carry "!:" and the id; if it does not, the answer is shown as the
        // failure message.
        assertTrue(answer, answer.contains("!:"));
        String id = answer.replaceAll(".*!:(\\d+).*", "$1");
        JSONObject image = image(id);
        assertEquals("Blue sea", image.getString("imgtitle"));
        String tags = "";
        for (int i = 0; i < image.getJSONArray("tags").length(); i++) tags += image.getJSONArray("tags").getJSONObject(i).getString("tagid") + " ";
        // Tag 11 is Sea, and 31 is added for the language English.
        assertEquals("11 31 ", tags);

        Intent sea = new Intent(app, ImagesActivity.class).putExtra("tagid", "11").putExtra("tagname", "Sea");
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, sea).setup().get();
        ServerRule.waitFor(() -> images.getImages().size() == 2);
        // The Sea list holds the upload and one other image in some order.
        assertTrue(images.getImages().get(0).getId().equals(id) || images.getImages().get(1).getId().equals(id));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLanguageKeptThroughACancelledChooserIsUploaded() throws Exception {
        File pic = new File(app.getCacheDir(), "hill.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic));
        ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, share.setClass(app, ImageUploadActivity.class)).setup().get();
        ServerRule.waitFor(() -> upload.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        upload.findViewById(R.id.llAssignTag).performClick();
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickText(chooser, "Sea");
        chooser.findViewById(R.id.tvUpdate).performClick();
        upload.findViewById(R.id.llAssignLanguages).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "English");
        upload.findViewById(R.id.llAssignLanguages).performClick();
        // The language chooser is opened again and cancelled; the earlier English pick must be
        // kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        upload.findViewById(R.id.cbTerms).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        upload.findViewById(R.id.llUpload).performClick();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        String id = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().replaceAll(".*!:(\\d+).*", "$1");
        // Index 1 of the tags is the language tag 31, which is there only if the cancel kept
        // English.
        assertEquals("31", image(id).getJSONArray("tags").getJSONObject(1).getString("tagid"));
    }

    /** Image 7's save/share sheet, with the storage permission granted, and a pick in it. */
    ImageActivity pickInShareSheet(int item) {
        // Granted up front, so saving to shared storage goes ahead without a prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageActivity image = openImage(new Intent(app, ImageActivity.class).putExtra("id", "7"));
        // Wait until the picture itself has loaded.
        ServerRule.waitFor(() -> image.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        image.findViewById(R.id.share_layout).performClick();
        // Picks the sheet entry whose text is that string resource.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(item));
        return image;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moreSharesTheJpegItInsertedIntoTheMediaStore() throws Exception {
        ImageActivity image = pickInShareSheet(R.string.more);
        // "More" starts a chooser, and EXTRA_INTENT holds the wrapped ACTION_SEND.
        Intent share = shadowOf(image).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        try (InputStream in = app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
            // FF D8 FF opens every JPEG stream: the start-of-image marker, then the prefix of the
            // next marker.
            assertEquals(0xFF, in.read());
        }
    }

    @Test
    public void saveWritesTheFile() {
        pickInShareSheet(R.string.save);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name) + "/7.jpg");
        // The file sits under Pictures, in a folder named after the app, as 7.jpg; a length above
        // 0 shows it was written, since length is 0 for a missing file.
        assertTrue(saved.length() > 0);
    }
}
