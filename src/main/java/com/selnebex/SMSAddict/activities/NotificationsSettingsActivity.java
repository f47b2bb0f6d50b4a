/*
 * Shows and edits this device's five push-notification flags (good morning, good night, trending
 * morning, trending evening, mention), which a server keeps under the device's GCM registration
 * id. onCreate binds the views and calls getSettings, which queues a GET request and sets each
 * switch from the returned flags. onClickSave builds a query string from the switches plus the
 * basic params and queues an update request, then shows the server's reply in a dialog. Both paths
 * drive one DataLoadingUtils through its loading, result and error states. A successful save
 * reloads the settings without leaving the loading state in between.
 */
package com.selnebex.SMSAddict.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.entities.xml.NotificationSettingsSet;
import com.selnebex.SMSAddict.entities.xml.NotificationsSettings;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetNotificationsSettingsRequest;
import com.selnebex.SMSAddict.network.requests.UpdateNotificationsSettingsRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;

/**
 * Extends BaseActivity, whose adsLayout field is assigned in onCreate before initBaseViews is
 * called at its end.
 */
public class NotificationsSettingsActivity extends BaseActivity {


    /**
     * Info icons beside each row; ivMorningSound and ivNightSound instead carry a muted-speaker
     * icon in the accent color.
     */
    private ImageView ivMorningI;
    private ImageView ivMorningSound;
    private ImageView ivNightI;
    private ImageView ivNightSound;
    private ImageView ivTrendingMorningI;
    private ImageView ivTrendingEveningI;
    private ImageView ivMentionedI;

    private TextView tvMorning;
    private TextView tvNight;
    private TextView tvTrendingMorning;
    private TextView tvTrendingEvening;
    private TextView tvMentioned;

    /**
     * The switch states are the only source of the flag values sent on save, and each is checked
     * only when the server reports exactly 1 for its flag.
     */
    private SwitchCompat scMorning;
    private SwitchCompat scNight;
    private SwitchCompat scTrendingMorning;
    private SwitchCompat scTrendingEvening;
    private SwitchCompat scMentioned;

    /**
     * scrollView, llLoading and llTryAgain are handed to the DataLoadingUtils built in onCreate;
     * this class never shows or hides them itself.
     */
    private ScrollView scrollView;
    private LinearLayout llLoading;
    private LinearLayout llTryAgain;
    private ImageView ivRefresh;
    private DataLoadingUtils dataLoadingUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);
        // adsLayout is a field inherited from BaseActivity.
        adsLayout = (FrameLayout)findViewById(R.id.adsLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.setup_notifications));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ivMorningI = (ImageView)findViewById(R.id.ivMorningI);
        ivMorningSound = (ImageView)findViewById(R.id.ivMorningSound);
        ivNightI = (ImageView)findViewById(R.id.ivNightI);
        ivNightSound = (ImageView)findViewById(R.id.ivNightSound);
        ivTrendingMorningI = (ImageView)findViewById(R.id.ivTrendingMorningI);
        ivTrendingEveningI = (ImageView)findViewById(R.id.ivTrendingEveningI);
        ivMentionedI = (ImageView)findViewById(R.id.ivMentionedI);

        ivMorningI.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_info_circle).colorRes(R.color.primary_dark));
        ivMorningSound.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_volume_off).colorRes(R.color.accent));
        ivNightI.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_info_circle).colorRes(R.color.primary_dark));
        ivNightSound.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_volume_off).colorRes(R.color.accent));
        ivTrendingMorningI.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_info_circle).colorRes(R.color.primary_dark));
        ivTrendingEveningI.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_info_circle).colorRes(R.color.primary_dark));
        ivMentionedI.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_info_circle).colorRes(R.color.primary_dark));

        tvMorning = (TextView)findViewById(R.id.tvMorning);
        tvNight = (TextView)findViewById(R.id.tvNight);
        tvTrendingMorning = (TextView)findViewById(R.id.tvTrendingMorning);
        tvTrendingEvening = (TextView)findViewById(R.id.tvTrendingEvening);
        tvMentioned = (TextView)findViewById(R.id.tvMentioned);

        // One typeface loaded from the assets folder is shared by all five row labels.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/LatoRegular.ttf");
        tvMorning.setTypeface(type);
        tvNight.setTypeface(type);
        tvTrendingMorning.setTypeface(type);
        tvTrendingEvening.setTypeface(type);
        tvMentioned.setTypeface(type);

        scMorning = (SwitchCompat)findViewById(R.id.scMorning);
        scNight = (SwitchCompat)findViewById(R.id.scNight);
        scTrendingMorning = (SwitchCompat)findViewById(R.id.scTrendingMorning);
        scTrendingEvening = (SwitchCompat)findViewById(R.id.scTrendingEvening);
        scMentioned = (SwitchCompat)findViewById(R.id.scMentioned);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        llLoading = (LinearLayout)findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(this));

        llTryAgain = (LinearLayout)findViewById(R.id.llTryAgain);
        ivRefresh = (ImageView)findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_refresh).color(Color.BLACK).actionBarSize());
        // Tapping the refresh icon repeats the initial load with showSave false, so the loading
        // state is shown again while it runs.
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings(false);
            }
        });
        // Must be built before the getSettings(false) call below, which calls updateState on it
        // straight away; building it later would throw a NullPointerException there.
        dataLoadingUtils = new DataLoadingUtils(scrollView,llLoading,llTryAgain);

        getSettings(false);
        initBaseViews();
    }

    /**
     * Loads the current flags for this device and copies them into the switches. showSave is true
     * only when called after a successful save, where onClickSave has already set the loading
     * state, so this call leaves the state alone; with false it sets SHOW_LOADING before queueing.
     * The request runs asynchronously on the shared API queue, so the switches change only when
     * the response arrives.
     */
    private void getSettings(boolean showSave) {
        // The device is identified only by its GCM registration id, sent as the token query
        // parameter.
        String url = "http://www.api.example/Android/PNSettsAnd.php?token=" + GCMRegistrar.getRegistrationId(this);
        Log.d("myLogs", url);
        GetNotificationsSettingsRequest request = new GetNotificationsSettingsRequest<>(url, NotificationsSettings.class, new DefaultResponseListener<NotificationsSettings>(this) {
            @Override
            public void onResponse(NotificationsSettings response) {
                super.onResponse(response);

                // A null response leaves the switches as they were but still moves to SHOW_RESULT
                // below.
                if(response != null) {
                    NotificationSettingsSet settings = response.getSettings();

                    // Each flag is compared to exactly 1: a value of 0, 2 or any other number
                    // leaves its switch off.
                    scMorning.setChecked(settings.getGoodMorning() == 1);
                    scNight.setChecked(settings.getGoodNight() == 1);
                    scTrendingMorning.setChecked(settings.getTrendingMorning() == 1);
                    scTrendingEvening.setChecked(settings.getTrendingEvening() == 1);
                    scMentioned.setChecked(settings.getMention() == 1);
                }
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, NotificationsSettingsActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error on the load shows the error state, and the refresh icon retries
                // from there.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, NotificationsSettingsActivity.this);
            }
        });
        if(!showSave) {
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);
        }
        API.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Sends the five switch states to the server. The params go into a map so that each name
     * appears once: token, update and the five flags are put after the basic params and so replace
     * any basic param of the same name. Each flag is "1" when its switch is checked and "0"
     * otherwise.
     */
    public void onClickSave(View v){
        Map<String, String> params = new HashMap<>();
        for(NameValuePair nameValuePair: GlobalVariables.getBasicParams(this)) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        params.put("token",GCMRegistrar.getRegistrationId(this));
        params.put("update","1");
        params.put("gm",scMorning.isChecked()?"1":"0");
        params.put("gn",scNight.isChecked()?"1":"0");
        params.put("trendam",scTrendingMorning.isChecked()?"1":"0");
        params.put("trendpm",scTrendingEvening.isChecked()?"1":"0");
        params.put("mention",scMentioned.isChecked()?"1":"0");

        // Pairs are appended as key=value& in HashMap iteration order, which is not fixed, so the
        // parameter order in the URL can differ between calls, and the last pair also ends with &.
        // With only the morning switch on, the flags add gm=1&, gn=0&, trendam=0&, trendpm=0& and
        // mention=0& in some order.
        StringBuilder url = new StringBuilder("http://www.api.example/Android/PNSettsAnd.php?");
        Set<Map.Entry<String, String>> set = params.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            url.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        Log.d("myLogs", url.toString());
        UpdateNotificationsSettingsRequest request = new UpdateNotificationsSettingsRequest(url.toString(), new DefaultResponseListener<String>(this) {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                // Response format: status---title---message
                String[] ans = response.split("---");
                // A reply without two "---" separators, e.g. an empty body or a plain error text,
                // shows as an error with the reply as its message.
                if (ans.length < 3) ans = new String[]{"0", getString(R.string.error), response};
                AlertDialog alertDialog = new AlertDialog.Builder(NotificationsSettingsActivity.this).create();
                // For "1---Saved---Done", the title is "Saved", the message is "Done" and the
                // status is "1".
                alertDialog.setTitle(ans[1]);
                alertDialog.setMessage(ans[2]);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
                // Status "1" reloads the settings with showSave true, so the screen stays in the
                // loading state set before sending until the reload finishes. Any other status,
                // including the "0" of the fallback above, returns to the result view with the
                // switches as the user left them.
                if(ans[0].equals("1")) {
                    getSettings(true);
                } else {
                    dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, NotificationsSettingsActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                // A failed save shows the error view; its refresh icon reloads the server's
                // settings, which can overwrite the switch changes that were not saved.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, NotificationsSettingsActivity.this);
            }
        });
        // Loading is shown before queueing, and only the response or error handler above moves out
        // of it.
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);
        API.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Nothing in this class calls the onClick methods; their public (View) signature is the form
     * layout onClick bindings use. Each builds a new dialog with a fixed title and message. The
     * empty OK listener is enough because AlertDialog buttons dismiss the dialog on their own.
     */
    public void onClickMorning(View v){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.notif_morning));
        alertDialog.setMessage(getString(R.string.morning_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    public void onClickNight(View v){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.notif_night));
        alertDialog.setMessage(getString(R.string.night_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    public void onClickTrendingMorning(View v){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.trending_morning));
        alertDialog.setMessage(getString(R.string.trending_morning_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    public void onClickTrendingEvening(View v){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.trending_evening));
        alertDialog.setMessage(getString(R.string.trending_evening_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Last of the info dialogs, for the mention switch; like the others it starts no save or
     * network request.
     */
    public void onClickMentioned(View v){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.mentioned));
        alertDialog.setMessage(getString(R.string.mentioned_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }
}
