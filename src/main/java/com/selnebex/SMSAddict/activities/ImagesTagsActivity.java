/*
 * Fetches image tag groups from the server, lays them out as a scrolling list, and opens the image
 * list for a chosen tag, group or one of four fixed lists. onCreate, the refresh icon and a swipe
 * each start a worker thread that calls getTags. getTags fetches and orders the groups through
 * loadTagsGroups and posts them to the main-thread handler, or posts the error state when anything
 * throws. The handler replaces tagList and rebuilds the views through setupTagList. tagList and
 * tagContainer are touched only on the main thread. Taps on tags, hot-group titles, group previews
 * and the four list buttons start ImagesActivity with extras naming a tag, a parent group or a
 * list position.
 */
package com.selnebex.SMSAddict.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.entities.Tag;
import com.selnebex.SMSAddict.entities.TagsGroup;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;
import com.rey.material.widget.Button;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import me.kaede.tagview.TagView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that lists tag groups in three layouts chosen per group: featured, hot or plain.
 */
public class ImagesTagsActivity extends BaseActivity {


    /**
     * Receives one child view per shown group and is emptied before every rebuild, so groups never
     * appear twice.
     */
    private LinearLayout tagContainer;

    private SwipeRefreshLayout swipeLayout;
    /**
     * Holds the ordered groups from the latest successful fetch; setupTagList builds the views
     * from this list alone.
     */
    private ArrayList<TagsGroup> tagList;
    private Button btnTrending, btnRecent, btnLiked, btnRandom;
    private ImageView ivRefresh;
    private ImageView ivBack;
    private LinearLayout llLoading;
    private LinearLayout llTryAgain;
    /**
     * Switches the screen between loading, error and result states. It is created in onCreate
     * before the first fetch thread starts, which the error path in getTags relies on.
     */
    private DataLoadingUtils dataLoadingUtils;

    /**
     * Created along with the activity on the main thread, so it is bound to the main looper.
     * Message 1 carries the groups a getTags fetch loaded. Only this thread touches tagList and the
     * views: each fetch that arrives replaces what is shown, so overlapping fetches show each group
     * once.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                tagList.clear();
                // The cast is unchecked; the message object is the list returned by
                // loadTagsGroups.
                tagList.addAll((List<TagsGroup>) msg.obj);
                tagContainer.removeAllViews();
                setupTagList();
            }
            return true;
        }
    });

    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_images_tags);

        adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvTitle = (TextView) findViewById(R.id.tvTitle);

        tvTitle.setText(getString(R.string.choose_tag));

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Signika-Bold.ttf");
        tvTitle.setTypeface(font, Typeface.BOLD);

        tagContainer = (LinearLayout) findViewById(R.id.tagContainer);


        tagList = new ArrayList<>();

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.accent);
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.primary_dark);
        // The spinner is pulled down to 250 pixels from the top.
        swipeLayout.setProgressViewOffset(false, 0, 250);
        swipeLayout.setOnRefreshListener(() -> {
            // Old groups and views are dropped before refetching.
            tagList.clear();
            tagContainer.removeAllViews();
            // Set explicitly here; setupTagList clears it once the rebuilt list is in place.
            swipeLayout.setRefreshing(true);
            new Thread() {
                public void run() {
                    getTags();
                }
            }.start();
        });


        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);

        ivRefresh.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_refresh)
                .color(Color.BLACK)
                .actionBarSize());

        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the loading state but keeps the old views until the handler replaces them
                // with the new fetch.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, ImagesTagsActivity.this);

                new Thread() {
                    public void run() {
                        getTags();
                    }
                }.start();
            }
        });

        ivBack = (ImageView) findViewById(R.id.ivBack);

        ivBack.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_angle_down)
                .color(Color.WHITE)
                .actionBarSize());

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagesTagsActivity.this.onBackPressed();
            }
        });

        Typeface tfLato = GlobalVariables.getLatoBoldTypeface(this);

        btnTrending = (Button) findViewById(R.id.trending);
        btnRecent = (Button) findViewById(R.id.recent);
        btnLiked = (Button) findViewById(R.id.liked);
        btnRandom = (Button) findViewById(R.id.random);

        btnTrending.setTypeface(tfLato);
        btnRecent.setTypeface(tfLato);
        btnLiked.setTypeface(tfLato);
        btnRandom.setTypeface(tfLato);

        llTryAgain = (LinearLayout) findViewById(R.id.llTryAgain);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);

        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(this));

        dataLoadingUtils = new DataLoadingUtils(swipeLayout, llLoading, llTryAgain);
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);

        // First fetch; the loading state was set just above so the screen is never blank while it
        // runs.
        new Thread() {
            public void run() {
                getTags();
            }
        }.start();

        initBaseViews();
    }

    /**
     * Each of the four list buttons passes a fixed position to ImagesActivity: 0 trending, 1
     * recent, 2 liked, 3 random.
     */
    public void onClickTrending(View view) {

        Intent intent = new Intent(this, ImagesActivity.class);
        intent.putExtra("position", 0);
        startActivity(intent);
    }

    public void onClickRecent(View view) {
        Intent intent = new Intent(this, ImagesActivity.class);
        intent.putExtra("position", 1);
        startActivity(intent);
    }

    public void onClickLiked(View view) {
        Intent intent = new Intent(this, ImagesActivity.class);
        intent.putExtra("position", 2);
        startActivity(intent);
    }

    public void onClickRandom(View view) {
        Intent intent = new Intent(this, ImagesActivity.class);
        intent.putExtra("position", 3);
        startActivity(intent);
    }

    /**
     * Runs off the main thread. It hands the loaded groups to the handler. Any failure, including
     * a missing JSON key, a non-array body or a connection error, leads only to the error state.
     */
    final void getTags() {
        try {
            // Blocks on the network until the response is read, which is why every caller runs
            // this on a new thread.
            List<TagsGroup> groups = loadTagsGroups(this);

            if (handler != null) {
                handler.obtainMessage(1, groups).sendToTarget();
            }

        } catch (Exception e) {
            // Only the exception message is logged; the stack trace is dropped.
            Log.d("myLogs", "errr " + e.getMessage());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, ImagesTagsActivity.this);
                }
            };

            // This local handler shadows the field. The state change is posted to the main looper
            // because it changes views, which must not happen on this worker thread.
            Handler handler = new Handler(getMainLooper());
            handler.post(myRunnable);
        }

    }

    /**
     * Fetches the image tag groups in the order they are shown: featured groups first, hot groups
     * right after them, then the rest. The images landing shows them too.
     */
    public static List<TagsGroup> loadTagsGroups(Context context) throws Exception {
        List<TagsGroup> groups = new ArrayList<>();

        HttpClient client = null;
        List<NameValuePair> params = new ArrayList<>();

        HttpPost post = null;

        try {
            // The request goes to a fixed endpoint and carries no query string; all parameters
            // travel in the form body.
            post = new HttpPost("http://images.example/imageDupli/imagesTags.php");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            HttpParams httpParameters = new BasicHttpParams();

            // 30000 ms gives a 30 second limit for opening the connection.
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);


            client = new DefaultHttpClient(httpParameters);


            // The common parameters from GlobalVariables come first, then the extra sendingFrom
            // field.
            params.addAll(GlobalVariables.getBasicParams(context));
            params.add(new BasicNameValuePair("sendingFrom", "1"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Encodes the collected pairs as a URL-encoded form body.
            post.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        HttpResponse response = client.execute(post);


        String respString = EntityUtils.toString(response.getEntity());

        Log.d("myLogs", respString + " respString");

        // The body must parse as a JSON array. Its first element is an object holding both the
        // Parent Tags array and the APIColors flag.
        JSONArray respJsonArr = new JSONArray(respString);

        JSONObject respJsonObj = (JSONObject) respJsonArr.get(0);

        JSONArray parentTagsArray = respJsonObj.getJSONArray("Parent Tags");


        boolean enabledColour = false;

        // Only the exact string "1" turns colors on. Otherwise parentColor is never read, so
        // groups may omit that key.
        if (respJsonObj.getString("APIColors").equals("1")) {
            enabledColour = true;
        }

        // Every field is read with getString or getJSONArray, which throw on a missing key. One
        // malformed group aborts the whole load instead of skipping that group.
        for (int i = 0; i < parentTagsArray.length(); i++) {

            JSONObject parentTagsJsonObj = (JSONObject) parentTagsArray.get(i);

            TagsGroup tagsGroup = new TagsGroup();

            tagsGroup.setParent(parentTagsJsonObj.getString("Parent"));
            tagsGroup.setSort(parentTagsJsonObj.getString("sort"));
            tagsGroup.setHot(parentTagsJsonObj.getString("Hot"));
            tagsGroup.setFeatured(parentTagsJsonObj.getString("Featured"));
            tagsGroup.setPreviewPath(parentTagsJsonObj.getString("previewPath"));
            tagsGroup.setParentID(parentTagsJsonObj.getString("parentid"));

            if (enabledColour) {
                tagsGroup.setParentColor(parentTagsJsonObj.getString("parentColor"));
            }

            JSONArray tagsJsonArr = parentTagsJsonObj.getJSONArray("tags");

            // The group's own tags; the group joins groups below.
            ArrayList<Tag> tagList = new ArrayList<Tag>();

            for (int j = 0; j < tagsJsonArr.length(); j++) {

                JSONObject tagJsonObj = (JSONObject) tagsJsonArr.get(j);

                Tag tag = new Tag();

                tag.setPreviewImage(tagJsonObj.getString("childPreviewPath"));
                tag.setTagid(tagJsonObj.getString("tagid"));
                tag.setName(tagJsonObj.getString("name"));
                tag.setAlias(tagJsonObj.getString("alias"));
                tag.setSort(tagJsonObj.getString("sort"));
                tagList.add(tag);
            }

            // A group with no tags is dropped and never shown.
            if (tagList.size() > 0) {

                tagsGroup.setTags(tagList);

                // Featured groups go first, hot groups right after them
                if (tagsGroup.getFeatured().equals("1")) {
                    groups.add(0, tagsGroup);
                } else {
                    // Example: server order A plain, B hot, C featured, D hot gives [A], then [B,
                    // A] because A is not featured, then [C, B, A], then [C, D, B, A] because C at
                    // index 0 is featured. Each featured group goes to index 0, so a later
                    // featured group lands ahead of an earlier one. A hot group only checks index
                    // 0.
                    if (tagsGroup.getHot().equals("1")) {
                        if (!groups.isEmpty() && groups.get(0).getFeatured().equals("1")) {
                            groups.add(1, tagsGroup);
                        } else {
                            groups.add(0, tagsGroup);
                        }
                    } else {
                        groups.add(tagsGroup);
                    }
                }
            }

        }

        return groups;
    }

    private void setupTagList() {

        // When the activity is finishing, no views are built and the refresh and loading states
        // are left as they are.
        if (isFinishing()) return;

        for (final TagsGroup tagsGroup : tagList) {

            // Groups whose parent id equals "8" are skipped entirely and produce no view.
            if (tagsGroup.getParentID().equals("8")) {
                continue;
            }

            // Starts as the group preview. In the featured and hot branches, a tag with a
            // non-empty preview overwrites it, and any later tag with an empty preview reuses the
            // last URL set.
            String imageUrl = "http://images.example/" + tagsGroup.getPreviewPath();

            View view;

            if (tagsGroup.getFeatured().equals("1")) {
                // A featured group becomes a horizontal strip of cards, one per tag, with no group
                // title.
                HorizontalScrollView sv = new HorizontalScrollView(this);

                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.HORIZONTAL);


                for (final Tag tag : tagsGroup.getTags()) {

                    view = getLayoutInflater().inflate(R.layout.item_horizontal, null, false);

                    // Compat padding is turned on only from API 21, keeping card spacing
                    // consistent with older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CardView cardView = (CardView) view.findViewById(R.id.cardView);
                        cardView.setUseCompatPadding(true);
                    }

                    if (tag.getPreviewImage().length() > 0)
                        imageUrl = "http://images.example/" + tag.getPreviewImage();

                    ImageView ivTag = (ImageView) view.findViewById(R.id.background);

                    // Caches both the source and the resized image on disk; the transparent
                    // placeholder keeps the card empty until the load finishes.
                    Glide.with(this)
                            .load(imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.color.transparent)
                            .into(ivTag);

                    TextView tvText = (TextView) view.findViewById(R.id.text);
                    tvText.setTypeface(GlobalVariables.getSignikaBoldTypeface(this));

                    tvText.setText(tag.getName());

                    // Opens the image list for this single tag by its name and tagid in ONE_TAG
                    // mode. The values come from the group's list entry found with indexOf.
                    view.setOnClickListener(v -> {
                        Intent intent = new Intent(this, ImagesActivity.class);
                        intent.putExtra("tagname", tagsGroup.getTags().get(tagsGroup.getTags().indexOf(tag)).getName());
                        intent.putExtra("tagid", tagsGroup.getTags().get(tagsGroup.getTags().indexOf(tag)).getTagid());
                        intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                        startActivity(intent);
                    });


                    ll.addView(view);
                }

                sv.addView(ll);
                tagContainer.addView(sv);

            } else {
                if (tagsGroup.getHot().equals("1")) {

                    // A hot group becomes a titled section. The section is added to the container
                    // first, and its tag cards are then appended inside it.
                    view = getLayoutInflater().inflate(R.layout.lp_secondary_section, null, false);
                    tagContainer.addView(view);

                    LinearLayout container = (LinearLayout) view.findViewById(R.id.container);

                    TextView titleTextView = (TextView) view.findViewById(R.id.title);
                    titleTextView.setTypeface(GlobalVariables.getSignikaBoldTypeface(this));
                    titleTextView.setText(tagsGroup.getParent());

                    View titleClick = view.findViewById(R.id.titleButton);
                    // The section title opens the whole group, passing parentID instead of a
                    // tagid.
                    titleClick.setOnClickListener(v -> {
                        Intent intent = new Intent(this, ImagesActivity.class);
                        intent.putExtra("tagname", tagsGroup.getParent());
                        intent.putExtra("parentID", tagsGroup.getParentID());
                        intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                        startActivity(intent);
                    });

                    for (final Tag tag : tagsGroup.getTags()) {

                        view = getLayoutInflater().inflate(R.layout.secondary_lp_item, null, false);

                        ImageView ivTag = (ImageView) view.findViewById(R.id.background);


                        if (tag.getPreviewImage().length() > 0)
                            imageUrl = "http://images.example/" + tag.getPreviewImage();

                        Glide.with(this)
                                .load(imageUrl)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.color.transparent)
                                .into(ivTag);
                        TextView tvText = (TextView) view.findViewById(R.id.text);

                        tvText.setTypeface(GlobalVariables.getSignikaBoldTypeface(this));

                        tvText.setText(tag.getName());

                        view.setOnClickListener(v -> {
                            Intent intent = new Intent(this, ImagesActivity.class);
                            intent.putExtra("tagname", tagsGroup.getTags().get(tagsGroup.getTags().indexOf(tag)).getName());
                            intent.putExtra("tagid", tagsGroup.getTags().get(tagsGroup.getTags().indexOf(tag)).getTagid());
                            intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                            startActivity(intent);
                        });

                        container.addView(view);
                    }
                } else {

                    // Every other group becomes a card with a title, tag chips and the group
                    // preview image.
                    view = getLayoutInflater().inflate(R.layout.item_tag_main, null, false);

                    CardView cardView = (CardView) view.findViewById(R.id.cardView);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        cardView.setUseCompatPadding(true);

                    TextView tvTitle = (TextView) view.findViewById(R.id.parent_title);
                    tvTitle.setText(tagsGroup.getParent());

                    View titleClick = view.findViewById(R.id.titleButton);
                    titleClick.setOnClickListener(v -> {
                    });

                    tvTitle.setTypeface(GlobalVariables.getSignikaBoldTypeface(this));

                    TagView tagView = (TagView) view.findViewById(R.id.tagview);
                    tagView.setVisibility(View.VISIBLE);


                    // Clears chips from the freshly inflated view before adding one chip per tag
                    // in list order.
                    tagView.removeAllTags();
                    for (final Tag tag : tagsGroup.getTags()) {
                        me.kaede.tagview.Tag mtag = new me.kaede.tagview.Tag("Tag Text");
                        mtag.tagTextColor = getResources().getColor(R.color.white);
                        mtag.layoutColor = getResources().getColor(R.color.tag_transparent);
                        mtag.radius = 5f;
                        mtag.tagTextSize = 13f;
                        mtag.isDeletable = false;
                        mtag.text = tag.getName();
                        tagView.addTag(mtag);
                    }


                    // The chip position indexes straight into the group's tags; this holds because
                    // the chips were added in the same order.
                    tagView.setOnTagClickListener((tag, position) -> {
                        Intent intent = new Intent(this, ImagesActivity.class);
                        intent.putExtra("tagname", tagsGroup.getTags().get(position).getName());
                        intent.putExtra("tagid", tagsGroup.getTags().get(position).getTagid());
                        intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                        startActivity(intent);
                    });


                    ImageView imageView = (ImageView) view.findViewById(R.id.image);

                    // The preview image opens the whole group by parentID, like a hot section
                    // title.
                    imageView.setOnClickListener(v -> {
                        Intent intent = new Intent(this, ImagesActivity.class);
                        intent.putExtra("tagname", tagsGroup.getParent());
                        intent.putExtra("parentID", tagsGroup.getParentID());
                        intent.putExtra("mode", GetImagesRequest.Mode.ONE_TAG);
                        startActivity(intent);
                    });


                    RequestListener requestListener = new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String s, Target<GlideDrawable> glideDrawableTarget, boolean b, boolean b1) {
                            // An animated preview arrives as a GIF drawable, which holds no
                            // single bitmap.
                            if (resource instanceof GlideBitmapDrawable)
                                ((GlideBitmapDrawable) resource).getBitmap();

                            return false;
                        }
                    };

                    // This preview always uses the group's previewPath URL, because this branch
                    // never changes imageUrl. It is center-cropped and cached on disk.
                    Glide.with(this)
                            .load(imageUrl)
                            .centerCrop()
                            .listener(requestListener)
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);

                    tagContainer.addView(view);
                }
            }
        }

        // Runs after every group has been added, even when none were shown. It stops the swipe
        // spinner and switches to the result state.
        swipeLayout.setRefreshing(false);
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-down exit animation replaces the default transition.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
    }
}
