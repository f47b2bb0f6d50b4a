/*
 * Settings screen with a switch for hiding mature content and a language list fetched from the
 * server. getLanguagesNew turns the basic request parameters into a map, queues the request and,
 * on success, puts an "All" entry in front of the returned languages before updateLanguages draws
 * one row per language. Tapping a row toggles its id in selectedIds, saves the ids through
 * GlobalVariables and redraws the list. DataLoadingUtils switches between the loading, content and
 * try-again panes as requests start, succeed or fail. The refresh icon clears the list and runs
 * the same request again.
 */
package com.selnebex.SMSAddict.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.entities.json.Language;
import com.selnebex.SMSAddict.entities.json.LanguageResponse;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetLanguagesRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class MainSettingsActivity extends BaseActivity {
    private SwitchCompat sMatureContent;
    private TextView tvMatureContent;
    private TextView tvSelectLang;
    private LinearLayout llLanguages;

    /**
     * Filled on each successful response; it has to be cleared before a refresh or the rows would
     * appear twice.
     */
    private List<Language> languageList = new ArrayList<>();

    private ImageView ivMature;
    private ImageView ivInfo;
    private ImageView ivRefresh;
    /**
     * Check-box image of each drawn row, in the same order as languageList; rebuilt on every
     * redraw.
     */
    private List<ImageView> ivList;
    /**
     * Loaded once in onCreate, changed by row taps and saved after each change.
     */
    private List<Long> selectedIds;
    private LinearLayout llLoading;
    private LinearLayout llContent;
    private LinearLayout llTryAgain;
    private DataLoadingUtils dataLoadingUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);

        adsLayout = (FrameLayout) findViewById(R.id.adsLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.settings_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ivMature = (ImageView) findViewById(R.id.ivMature);
        IconDrawable iconMature = new IconDrawable(MainSettingsActivity.this,
                Iconify.IconValue.fa_minus_circle)
                .color(ContextCompat.getColor(MainSettingsActivity.this, R.color.accent))
                .actionBarSize();
        ivMature.setImageDrawable(iconMature);

        ivInfo = (ImageView) findViewById(R.id.ivInfo);
        IconDrawable iconInfo = new IconDrawable(MainSettingsActivity.this,
                Iconify.IconValue.fa_info)
                .color(ContextCompat.getColor(MainSettingsActivity.this, R.color.white))
                .actionBarSize();
        ivInfo.setImageDrawable(iconInfo);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialogWin = new AlertDialog.Builder(MainSettingsActivity.this).create();
                dialogWin.setMessage(getResources().getString(R.string.main_settings_info));
                dialogWin.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialogWin.show();
            }
        });

        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        IconDrawable iconRefresh = new IconDrawable(MainSettingsActivity.this,
                Iconify.IconValue.fa_refresh)
                .color(Color.BLACK)
                .actionBarSize();
        ivRefresh.setImageDrawable(iconRefresh);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading pane is shown right away, before the list is cleared and the request
                // is sent again.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, MainSettingsActivity.this);
                new Thread() {
                    @Override
                    public void run() {
                        languageList.clear();
                        getLanguagesNew();
                    }
                }.start();
            }
        });

        sMatureContent = (SwitchCompat) findViewById(R.id.sMatureContent);
        sMatureContent.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change of the switch is saved at once.
                GlobalVariables.setHideMatureContent(isChecked, MainSettingsActivity.this);
            }
        });
        // The listener is attached first, so if the stored value differs from the switch's
        // starting state this call also writes it back through setHideMatureContent.
        sMatureContent.setChecked(GlobalVariables.isHideMatureContent(MainSettingsActivity.this));

        tvMatureContent = (TextView) findViewById(R.id.tvMatureContent);
        tvMatureContent.setTypeface(GlobalVariables.getSignikaTypeface(MainSettingsActivity.this));

        tvSelectLang = (TextView) findViewById(R.id.tvSelectLang);
        tvSelectLang.setTypeface(GlobalVariables.getSignikaBoldTypeface(MainSettingsActivity.this));

        llLanguages = (LinearLayout) findViewById(R.id.llLanguages);

        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(MainSettingsActivity.this));
        llContent = (LinearLayout) findViewById(R.id.llContent);
        llTryAgain = (LinearLayout) findViewById(R.id.llTryAgain);

        TextView tvComingSoon = (TextView) findViewById(R.id.tvComingSoon);
        tvComingSoon.setTypeface(GlobalVariables.getLatoBoldTypeface(MainSettingsActivity.this));

        // The three panes are handed over here, and each updateState call picks which one is
        // visible.
        dataLoadingUtils = new DataLoadingUtils(llContent, llLoading, llTryAgain);

        // Must be read before getLanguagesNew, because the response handler draws the rows using
        // these ids.
        selectedIds = GlobalVariables.getLanguages(MainSettingsActivity.this);
        ivList = new ArrayList<>();
        getLanguagesNew();
        initBaseViews();

    }

    public void getLanguagesNew() {
        Map<String, String> params = new HashMap<>();
        // The basic parameters become a map; if two share a name, the later value wins.
        List<NameValuePair> nameValuePairs = GlobalVariables.getBasicParams(MainSettingsActivity.this);
        for (NameValuePair nameValuePair : nameValuePairs) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }

        GetLanguagesRequest<LanguageResponse> request = new GetLanguagesRequest(params,
                LanguageResponse.class, new DefaultResponseListener<LanguageResponse>(this) {
            @Override
            public void onResponse(LanguageResponse response) {
                super.onResponse(response);
                // A null response adds no rows but still switches to the content pane.
                if (response != null) {
                    // "All" entry goes first with id -1
                    Language allLanguage = new Language();
                    allLanguage.setId(-1L);
                    allLanguage.setName(getString(R.string.all));
                    languageList.add(allLanguage);

                    // Example: a response with two languages gives a list of three, with "All" at
                    // index 0.
                    languageList.addAll(response.getLanguages());

                    updateLanguages();

                }
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, MainSettingsActivity.this);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("myLogs", error.toString());
                        // On failure the try-again pane is shown and languageList stays as it was.
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, MainSettingsActivity.this);
                    }
                });
        // Loading is shown before the request is queued, so the pane is in place before any
        // response arrives.
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);
        API.getInstance(this).addToRequestQueue(request);

    }

    private void updateLanguages() {
        // Full rebuild: old rows and their check images are dropped so the views match
        // languageList exactly.
        llLanguages.removeAllViews();
        ivList.clear();

        for (Long selectedId : selectedIds) {
            Log.d("myLogs", selectedId + " selected");
        }

        for (final Language language : languageList) {
            View view = getLayoutInflater().inflate(R.layout.language_item, null);
            TextView tvLanguage = (TextView) view.findViewById(R.id.tvLanguage);
            ImageView ivCheckBox = (ImageView) view.findViewById(R.id.ivCheckBox);
            ivList.add(ivCheckBox);
            LinearLayout llRoot = (LinearLayout) view.findViewById(R.id.llRoot);
            tvLanguage.setText(language.getName());
            // Ids are boxed Longs and contains compares them with equals, so a stored -1 marks
            // "All" as checked.
            if (selectedIds.contains(language.getId())) {
                IconDrawable iconCheck = new IconDrawable(MainSettingsActivity.this,
                        Iconify.IconValue.fa_check)
                        .color(ContextCompat.getColor(MainSettingsActivity.this, R.color.accent))
                        .actionBarSize();
                ivCheckBox.setImageDrawable(iconCheck);
            } else {
                // Newly inflated rows have no check image, so unselected rows only have their
                // background cleared.
                ivCheckBox.setBackgroundResource(0);
            }
            llRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap toggles the language in the stored choice, which the text and image
                    // requests send, and redraws the check marks.
                    if (!selectedIds.remove(language.getId())) {
                        // Example: with [-1, 3] selected, tapping id 3 removes it and leaves [-1];
                        // tapping id 5 then adds it, giving [-1, 5].
                        selectedIds.add(language.getId());
                    }
                    GlobalVariables.setLanguages(selectedIds, MainSettingsActivity.this);
                    updateLanguages();
                }
            });
            llLanguages.addView(view);
        }
    }
}
