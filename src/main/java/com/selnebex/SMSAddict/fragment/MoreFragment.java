package com.selnebex.SMSAddict.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gcm.GCMRegistrar;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.kennyc.bottomsheet.menu.BottomSheetMenu;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.About;
import com.selnebex.SMSAddict.activities.BaseActivity;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.MainSettingsActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.activities.UsersActivity;
import com.selnebex.SMSAddict.activities.WebViewActivity;
import com.selnebex.SMSAddict.entities.json.UserJson;
import com.selnebex.SMSAddict.entities.json.UsersListResponse;
import com.selnebex.SMSAddict.entities.json.UsersSection;
import com.selnebex.SMSAddict.entities.xml.ProfileResult;
import com.selnebex.SMSAddict.interfaces.ReloadMainActivity;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetProfileRequest;
import com.selnebex.SMSAddict.network.requests.GetUsersRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;
import com.selnebex.SMSAddict.view.RoundedCornersTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;

public class MoreFragment extends Fragment implements ReloadMainActivity {
    private LinearLayout llRoot;
    private ScrollView scrollView;
    private LinearLayout llLoading;
    private LinearLayout llTryAgain;
    private TextView tvTitle;

    // section 1
    private ImageView ivProfile;
    private TextView tvProfile;
    private LinearLayout llProfile;

    private ImageView ivUserIcon0;
    private ImageView ivUserIcon1;
    private ImageView ivUserIcon2;
    private TextView tvUsers;
    private LinearLayout llUsers;

    private ImageView ivShare;
    private TextView tvShare;
    private LinearLayout llShare;

    private ImageView ivHelp;
    private TextView tvHelp;
    private LinearLayout llHelp;

    private ImageView ivSettings;
    private ImageView ivContentSettings;
    private TextView tvContentSettings;
    private LinearLayout llSettings;


    // section 2
    private ImageView ivStatistics;
    private TextView tvStatistics;
    private LinearLayout llStatistics;

    private ImageView ivUpcomingTags;
    private TextView tvUpcomingTags;
    private LinearLayout llUpcomingTags;

    private ImageView ivShowForced;
    private TextView tvShowForced;
    private LinearLayout llShowForced;

    private SwitchCompat sShowForced;

    private ImageView ivPrivacyAndPolicy;
    private TextView tvPrivacyAndPolicy;
    private LinearLayout llPrivacyAndPolicy;

    private ImageView ivAbout;
    private TextView tvAbout;
    private LinearLayout llAbout;

    private ImageView ivCommand;
    private TextView tvCommand;
    private LinearLayout llCommand;

    private ImageView ivCommandInfo;

    // section 3
    private ImageView ivDefaultTab;
    private TextView tvDefaultTab;
    private LinearLayout llDefaultTab;
    private TextView tvTexts;
    private TextView tvImages;

    // section footer
    private ImageView ivAndroid;
    private ImageView ivApple;
    private ImageView ivGlobe;
    private ImageView ivFacebook;
    private ImageView ivTwitter;

    private DataLoadingUtils dataLoadingUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.more_title));
        tvTitle.setTypeface(GlobalVariables.getSignikaBoldTypeface(getActivity()));

        tvProfile = (TextView) view.findViewById(R.id.tvProfile);
        tvProfile.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvUsers = (TextView) view.findViewById(R.id.tvUsers);
        tvUsers.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvShare = (TextView) view.findViewById(R.id.tvShare);
        tvShare.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvHelp = (TextView) view.findViewById(R.id.tvHelp);
        tvHelp.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvContentSettings = (TextView) view.findViewById(R.id.tvContentSettings);
        tvContentSettings.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));

        tvStatistics = (TextView) view.findViewById(R.id.tvStatistics);
        tvStatistics.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvUpcomingTags = (TextView) view.findViewById(R.id.tvUpcomingTags);
        tvUpcomingTags.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvShowForced = (TextView) view.findViewById(R.id.tvShowForced);
        tvShowForced.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvPrivacyAndPolicy = (TextView) view.findViewById(R.id.tvPrivacyAndPolicy);
        tvPrivacyAndPolicy.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvAbout = (TextView) view.findViewById(R.id.tvAbout);
        tvAbout.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvCommand = (TextView) view.findViewById(R.id.tvCommand);
        tvCommand.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));

        tvDefaultTab = (TextView) view.findViewById(R.id.tvDefaultTab);
        tvDefaultTab.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvTexts = (TextView) view.findViewById(R.id.tvTexts);
        tvTexts.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvTexts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvImages.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));
                tvTexts.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

                setDrawable(tvImages, R.drawable.tab_unselected_right_grey_small);
                setDrawable(tvTexts, R.drawable.tab_selected_left_small);

                GlobalVariables.setDefaultStartTab(1, getActivity());
            }
        });
        tvImages = (TextView) view.findViewById(R.id.tvImages);
        tvImages.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvImages.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                tvTexts.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));

                setDrawable(tvImages, R.drawable.tab_selected_right_small);
                setDrawable(tvTexts, R.drawable.tab_unselected_left_grey_small);

                GlobalVariables.setDefaultStartTab(2, getActivity());
            }
        });

        if (GlobalVariables.getDefaultStartTab(getActivity()) == 2) {
            tvImages.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tvTexts.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));

            setDrawable(tvImages, R.drawable.tab_selected_right_small);
            setDrawable(tvTexts, R.drawable.tab_unselected_left_grey_small);
        } else {
            tvImages.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));
            tvTexts.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            setDrawable(tvImages, R.drawable.tab_unselected_right_grey_small);
            setDrawable(tvTexts, R.drawable.tab_selected_left_small);
        }

        ivSettings = (ImageView) view.findViewById(R.id.ivSettings);
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
                startActivity(intent);
            }
        });
        ivShare = (ImageView) view.findViewById(R.id.ivShare);
        ivShare.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_share_square_o).color(ContextCompat.getColor(getActivity(), R.color.primary_dark)));
        ivHelp = (ImageView) view.findViewById(R.id.ivHelp);
        ivHelp.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_life_ring).color(ContextCompat.getColor(getActivity(), R.color.primary_dark)));
        ivContentSettings = (ImageView) view.findViewById(R.id.ivContentSettings);
        ivContentSettings.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_language).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));

        ivStatistics = (ImageView) view.findViewById(R.id.ivStatistics);
        ivStatistics.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_bar_chart).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivUpcomingTags = (ImageView) view.findViewById(R.id.ivUpcomingTags);
        ivUpcomingTags.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_forward).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivShowForced = (ImageView) view.findViewById(R.id.ivShowForced);
        ivShowForced.setImageDrawable(new com.joanzapata.iconify.IconDrawable(getActivity(), com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_hand_paper_o).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivAbout = (ImageView) view.findViewById(R.id.ivAbout);
        ivAbout.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_info_circle).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivPrivacyAndPolicy = (ImageView) view.findViewById(R.id.ivPrivacyAndPolicy);
        ivPrivacyAndPolicy.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_user_secret).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivCommand = (ImageView) view.findViewById(R.id.ivCommand);
        ivCommand.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_terminal).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));

        ivCommandInfo = (ImageView) view.findViewById(R.id.ivCommandInfo);
        ivCommandInfo.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_info).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivCommandInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.command_i_title));
                alertDialog.setMessage(getString(R.string.command_i_message));

                final boolean isCommandsEnabled = GlobalVariables.isCommandsEnabled(getActivity());
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, isCommandsEnabled ? getString(R.string.disable_command) : getString(R.string.enable_command),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                GlobalVariables.setCommandsEnabled(!isCommandsEnabled, getActivity());
                                ((BaseActivity) getActivity()).updateCommandBarState(!isCommandsEnabled);
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        ivAndroid = (ImageView) view.findViewById(R.id.ivAndroid);
        ivAndroid.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_android).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivAndroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage("https://play.google.com/store/apps/details?id=com.selnebex.SMSAddict");
            }
        });
        ivApple = (ImageView) view.findViewById(R.id.ivApple);
        ivApple.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_apple).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivApple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage("https://itunes.apple.com/in/app/sample-app/id000000000?mt=8");
            }
        });
        ivGlobe = (ImageView) view.findViewById(R.id.ivGlobe);
        ivGlobe.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_globe).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivGlobe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage("http://sampleapp.example");
            }
        });
        ivFacebook = (ImageView) view.findViewById(R.id.ivFacebook);
        ivFacebook.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_facebook_square).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage("https://www.facebook.com/sampleapp");
            }
        });
        ivTwitter = (ImageView) view.findViewById(R.id.ivTwitter);
        ivTwitter.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_twitter).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));
        ivTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage("https://twitter.com/sampleapp");
            }
        });

        ivDefaultTab = (ImageView) view.findViewById(R.id.ivDefaultTab);
        ivDefaultTab.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_home).color(ContextCompat.getColor(getActivity(), R.color.darkgray)));

        llProfile = (LinearLayout) view.findViewById(R.id.llProfile);
        llProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
            }
        });
        llUsers = (LinearLayout) view.findViewById(R.id.llUsers);
        llUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), UsersActivity.class);
                startActivity(intent);
            }
        });
        llShare = (LinearLayout) view.findViewById(R.id.llShare);
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomSheetMenu menu = new BottomSheetMenu(getActivity());
                final MenuInflater mi = new MenuInflater(getActivity());
                mi.inflate(R.menu.share_app, menu);
                menu.findItem(R.id.android_ios).setIcon(new IconDrawable(getActivity(), Iconify.IconValue.fa_mobile).colorRes(R.color.darkgray).sizeDp(35));
                menu.findItem(R.id.website).setIcon(new IconDrawable(getActivity(), Iconify.IconValue.fa_globe).colorRes(R.color.darkgray).sizeDp(35));
                menu.findItem(R.id.facebook).setIcon(new IconDrawable(getActivity(), Iconify.IconValue.fa_facebook_official).colorRes(R.color.darkgray).sizeDp(35));
                menu.findItem(R.id.twitter).setIcon(new IconDrawable(getActivity(), Iconify.IconValue.fa_twitter).colorRes(R.color.darkgray).sizeDp(35));
                menu.findItem(R.id.all).setIcon(new IconDrawable(getActivity(), Iconify.IconValue.fa_check_square_o).colorRes(R.color.darkgray).sizeDp(35));

                new BottomSheet.Builder(getActivity())
                        .setMenu(menu)
                        .setTitle(getResources().getString(R.string.share_what))
                        .setListener(new BottomSheetListener() {
                            @Override
                            public void onSheetShown() {

                            }

                            @Override
                            public void onSheetItemSelected(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.android_ios:
                                        shareApp(new String[]{
                                                getResources().getString(R.string.android)+": https://play.google.com/store/apps/details?id=com.selnebex.SMSAddict",
                                                getResources().getString(R.string.ios)+": https://itunes.apple.com/in/app/sample-app/id000000000?mt=8"
                                        });
                                        break;
                                    case R.id.website:
                                        shareApp(new String[]{
                                                "http://sampleapp.example"
                                        });
                                        break;
                                    case R.id.facebook:
                                        shareApp(new String[]{
                                                "https://www.facebook.com/sampleapp"
                                        });
                                        break;
                                    case R.id.twitter:
                                        shareApp(new String[]{
                                                "https://twitter.com/sampleapp"
                                        });
                                        break;
                                    case R.id.all:
                                        shareApp(new String[]{
                                                getResources().getString(R.string.android)+": https://play.google.com/store/apps/details?id=com.selnebex.SMSAddict",
                                                getResources().getString(R.string.ios)+": https://itunes.apple.com/in/app/sample-app/id000000000?mt=8",
                                                "http://sampleapp.example",
                                                "https://www.facebook.com/sampleapp",
                                                "https://twitter.com/sampleapp"
                                        });
                                        break;
                                }
                            }

                            @Override
                            public void onSheetDismissed(int count) {

                            }
                        })
                        .setNegativeButton(R.string.cancel)
                        .show();
            }
        });
        llHelp = (LinearLayout) view.findViewById(R.id.llHelp);
        llHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(getString(R.string.email_message));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.proceed),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@sampleapp.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " v" + GlobalVariables.VersionName(getActivity()) + " (Android) Feedback");
                                emailIntent.setType("plain/text");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" +
                                        "----------\n" +
                                        "DO NOT EDIT THIS BLOCK\n" +
                                        "Android Version: " + Build.VERSION.RELEASE + "\n" +
                                        "Device Name: " + Build.MODEL + "\n" +
                                        "ID: \n" +
                                        "devID: " + GlobalVariables.getAndroidID(getActivity()) + "\n" +
                                        "Token: " + GCMRegistrar.getRegistrationId(getActivity()) + "\n" +
                                        "Locale: " + Locale.getDefault().getDisplayLanguage() + "\n" +
                                        "DO NOT EDIT THIS BLOCK - Needed for solving your query\n" +
                                        "----------");
                                startActivity(Intent.createChooser(emailIntent, "Email"));
                                getActivity().overridePendingTransition(R.anim.b_to_u_in, R.anim.no_anim);
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        llSettings = (LinearLayout) view.findViewById(R.id.llSettings);
        llSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
                startActivity(intent);
            }
        });

        llStatistics = (LinearLayout) view.findViewById(R.id.llStatistics);
        llStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", "http://stats.example/SMSTube/stats/");
                intent.putExtra("title", getResources().getString(R.string.app_statistics));
                startActivity(intent);
            }
        });
        llUpcomingTags = (LinearLayout) view.findViewById(R.id.llUpcomingTags);
        llUpcomingTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", "http://tags.example/upcomingCategories");
                intent.putExtra("title", getResources().getString(R.string.upcoming_tags));
                startActivity(intent);
            }
        });
        llShowForced = (LinearLayout) view.findViewById(R.id.llShowForced);
        llShowForced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(getString(R.string.forced_i_message));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });
        llPrivacyAndPolicy = (LinearLayout) view.findViewById(R.id.llPrivacyAndPolicy);
        llPrivacyAndPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pripol_url)));
                startActivity(i);
            }
        });
        llAbout = (LinearLayout) view.findViewById(R.id.llAbout);
        llAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), About.class));
            }
        });
        llCommand = (LinearLayout) view.findViewById(R.id.llCommand);
        llCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).showCommandBar();
            }
        });
        sShowForced = (SwitchCompat) view.findViewById(R.id.sShowForced);
        sShowForced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                GlobalVariables.setShowForced(isChecked, getActivity());
            }
        });
        sShowForced.setChecked(GlobalVariables.isShowForced(getActivity()));

        ivUserIcon0 = (ImageView) view.findViewById(R.id.ivUserIcon0);
        ivUserIcon1 = (ImageView) view.findViewById(R.id.ivUserIcon1);
        ivUserIcon2 = (ImageView) view.findViewById(R.id.ivUserIcon2);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        llLoading = (LinearLayout) view.findViewById(R.id.llLoading);
        llTryAgain = (LinearLayout) view.findViewById(R.id.llTryAgain);
        ivProfile = (ImageView) view.findViewById(R.id.ivProfile);

        dataLoadingUtils = new DataLoadingUtils(scrollView, llLoading, llTryAgain);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final String userId = GlobalVariables.getUserId(getActivity());

        if (TextUtils.isEmpty(GlobalVariables.getUserPic(getActivity()))) {
            ivProfile.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_smile));
            if (!TextUtils.isEmpty(userId)) {
                getUserInfo();
            }
        } else {
            updateUserPic(GlobalVariables.getUserPic(getActivity()));
        }

        List<String> usersIcons = GlobalVariables.getUsersIcons(getActivity());
        if (usersIcons.size() > 0) {
            updateUsersPics(usersIcons);
        } else {
            getUsers();
        }

    }

    private void updateUserPic(final String url) {
        Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_smile)
                .dontAnimate()
                .bitmapTransform(new RoundedCornersTransformation(getActivity(), dpToPx(25), 0))
                .into(ivProfile);
    }

    private void getUserInfo() {
        Map<String, String> params = new HashMap<>();
        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(getActivity())) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }

        GetProfileRequest<ProfileResult> request = new GetProfileRequest<ProfileResult>(params,
                ProfileResult.class, new DefaultResponseListener<ProfileResult>(getActivity()) {
            @Override
            public void onResponse(ProfileResult response) {
                super.onResponse(response);
                if (response != null && getActivity() != null) {
                    final String url = response.getUser().getPppath();

                    updateUserPic(url);
                    GlobalVariables.setUserPic(url, getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
            }
        });

        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    private void getUsers() {
        Map<String, String> params = new HashMap<>();
        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(getActivity())) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }

        GetUsersRequest<UsersListResponse> request = new GetUsersRequest<UsersListResponse>(params,
                UsersListResponse.class, new DefaultResponseListener<UsersListResponse>(getActivity()) {
            @Override
            public void onResponse(UsersListResponse response) {
                super.onResponse(response);
                if (response != null && response.getUsersSectionList() != null && !response.getUsersSectionList().isEmpty()
                        && getActivity() != null) {
                    // first step: choose a random root section
                    List<UsersSection> usersSections = response.getUsersSectionList();
                    List<String> usersIcons = new ArrayList<>();
                    int sectionCount = usersSections.size();

                    Random random = new Random(System.currentTimeMillis());
                    int randSection = random.nextInt(sectionCount);
                    Log.d("myLogs", "rand 1 " + randSection);
                    UsersSection section = usersSections.get(randSection);

                    // the objects from section might have either users or users sub sections
                    if (section.getUsersSubSectionList() == null) {
                        // no sub sections in the root section - choose random users
                        List<UserJson> users = section.getUserList();
                        if (users != null && !users.isEmpty()) {
                            int userCount = users.size();

                            // choose 3 random users from the section users
                            for (int i = 0; i < 3; i++) {
                                UserJson userJson = users.get(random.nextInt(userCount));
                                usersIcons.add(userJson.getUserPicPath());
                            }
                        }
                    } else if (!section.getUsersSubSectionList().isEmpty()) {
                        // there are sub sections in the root section - choose random sub section with it`s own users
                        int randSubSection = random.nextInt(section.getUsersSubSectionList().size());
                        UsersSection subSection = section.getUsersSubSectionList().get(randSubSection);

                        List<UserJson> userList = subSection.getUserList();
                        if (userList != null && !userList.isEmpty()) {
                            int userCount = userList.size();

                            // choose 3 random users from sub section users
                            for (int i = 0; i < 3; i++) {
                                UserJson userJson = userList.get(random.nextInt(userCount));
                                usersIcons.add(userJson.getUserPicPath());
                            }
                        }
                    }

                    GlobalVariables.setUsersIcons(usersIcons, getActivity());
                    if (usersIcons.size() > 0) {
                        updateUsersPics(usersIcons);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void updateUsersPics(List<String> usersIcons) {
        Glide.with(this)
                .load(usersIcons.get(0))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_smile)
                .dontAnimate()
                .bitmapTransform(new RoundedCornersTransformation(getActivity(), dpToPx(10), 0))
                .into(ivUserIcon0);
        Glide.with(this)
                .load(usersIcons.get(1))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_smile)
                .dontAnimate()
                .bitmapTransform(new RoundedCornersTransformation(getActivity(), dpToPx(10), 0))
                .into(ivUserIcon1);
        Glide.with(this)
                .load(usersIcons.get(2))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_smile)
                .dontAnimate()
                .bitmapTransform(new RoundedCornersTransformation(getActivity(), dpToPx(10), 0))
                .into(ivUserIcon2);
    }

    private void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
        if (myIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(myIntent);
        }
    }

    private void shareApp(String[] urls) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        StringBuilder builder = new StringBuilder();
        builder.append(getResources().getString(R.string.i_like_app));
        for (String url : urls) {
            builder.append("\n\n" + url);
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_title)));
    }

    @Override
    public void reload() {

    }

    private void setDrawable(View toSetOn, int drawableId) {
        if (Build.VERSION.SDK_INT < 16) {
            toSetOn.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), drawableId));
        } else {
            toSetOn.setBackground(ContextCompat.getDrawable(getActivity(), drawableId));
        }
    }
}
