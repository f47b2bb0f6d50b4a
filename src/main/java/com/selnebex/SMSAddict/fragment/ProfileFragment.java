/*
 * Shows one user's profile (name, picture, score, badges, status and text and image tabs) and,
 * when the profile belongs to the signed-in user, lets that user edit it in place. The profile is
 * fetched in getUserInfo and drawn by updateUI. That method stores the User that the later edit
 * dialogs read. The editMode flag, toggled from the menu, the done button or onBackPressed, drives
 * updateState, which swaps the read-only layout for editable rows. Each edit dialog builds
 * name/value pairs for sendUpdates, and the photo flow goes camera or gallery, then crop, then
 * uploadUserPicture. A successful save re-runs getUserInfo so the screen shows what the server now
 * holds.
 */
package com.selnebex.SMSAddict.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.selnebex.SMSAddict.CommonImageFunctions;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.Utils;
import com.selnebex.SMSAddict.activities.ImageFullScreenActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.adapters.TabFragmentPagerAdapter;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.entities.xml.Badge;
import com.selnebex.SMSAddict.entities.xml.ProfileResult;
import com.selnebex.SMSAddict.entities.xml.User;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetProfileRequest;
import com.selnebex.SMSAddict.network.requests.UpdateProfileRequest;
import com.selnebex.SMSAddict.network.requests.UploadUserPictureRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class ProfileFragment extends Fragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes for startActivityForResult: 1 for the camera, 2 for the gallery picker, and 32
     * for the storage permission request. onActivityResult also switches on the crop library's own
     * request code, so these values must stay different from that one.
     */
    private static final int LOAD_FILE_CODE = 2;
    private static final int IMAGE_CAPTURE_CODE = 1;
    private static final int RC_STORAGE_PERMISSION = 32;
    private LinearLayout llLoading, llTryAgain, llLast, llRank, llStatus, llBirthday, llLocation, llDoneEditing, llEditPassword, llUserNo, llChangePhoto;
    private ScrollView scrollView;
    private RelativeLayout rlLast, rlPhoto;
    private TextView tvUserName, tvLastSeen, tvLocation, tvScore, tvJoinedDate, tvBirthday, tvStatus, tvScoreLabel, tvJoinedLabel, tvBirthdayLabel, tvUserNo;
    private TextView tvEditPassword, tvDoneEditing, tvEditMode, tvTapToChange;
    private TextView tvBan, tvRank;
    private SmartTabLayout tabPageIndicator;
    private ViewPager viewPager;
    private ImageView ivUserPicture, ivClock, ivEditLastSeen, ivEditName, ivEditStatus, ivEditLocation, ivEditBirthday, ivRefresh, ivMenu, ivLocation, ivEditPhoto;
    /**
     * Last profile received from the server, set only in updateUI. It stays null until the first
     * response arrives, and the photo tap, birthday dialog and last-seen dialog all read it
     * without a check, so they assume a load has already finished.
     */
    private User user;
    /**
     * Taken from the launching intent's "userId" extra and sent as otherUserID when it is present.
     */
    private String userId;
    private String updatedValue;

    /**
     * True while the profile is in edit mode. Every toggle of it is followed by updateState, so
     * the layout always matches the flag.
     */
    private boolean editMode;
    private TextView updatedView;
    /**
     * Format used both to parse the stored birthday and to send the new "bday" value, so both
     * sides see strings such as 1990-04-07.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Current maximum line count of the status text in read mode. A tap on the status row switches
     * it between 1 and 10.
     */
    private int statusLines = 1;
    /**
     * Number of pages in the view pager. onPageSelected loops over this many tabs, and updateUI
     * builds exactly two fragments, so the two must stay in step.
     */
    private static final int NUM_OF_TABS = 2;

    private DataLoadingUtils dataLoadingUtils;
    private GoogleApiClient googleApiClient;
    private String userNo;
    /**
     * Endpoint for text field updates and for the picture upload. The password endpoint below is
     * compared by equality inside sendUpdates to decide on extra parameters.
     */
    private static final String DATA_URL = "https://api.example/SMSTube/userupdate.php";
    private static final String PASSWORD_URL = "https://api.example/SMSTube/chgpass.php";


    /**
     * Reads which profile to show from the launching intent, wires every view and listener, sets
     * up the Google sign-in client used by sign-out, and then starts the first profile load.
     * updateState runs before any data has arrived, so its read-only branch must cope with user
     * being null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // A user number from the intent's data URI takes priority over the "userNo" extra. userId
        // is always read from its extra, separately.
        userId = getActivity().getIntent().getStringExtra("userId");
        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            userNo = uri.toString().split("//")[1];
        } else {
            userNo = getActivity().getIntent().getStringExtra("userNo");
        }
        // the menu is only shown on the user's own profile
        ivMenu = (ImageView) view.findViewById(R.id.ivMenu);

        // An empty user number or one equal to the stored user id means this is the signed-in
        // user's own profile. The same test reappears in getUserInfo to decide whether to cache
        // the picture and queue flag.
        if (TextUtils.isEmpty(userNo)
                || userNo.equals(GlobalVariables.getUserId(getActivity()))) {
            ivMenu.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_ellipsis_v)
                    .color(Color.GRAY).actionBarSize());
            ivMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), ivMenu);
                    // The menu resource is chosen on each tap from the current editMode, so its
                    // entries follow the latest state.
                    if (editMode) {
                        popupMenu.inflate(R.menu.main_profile_edit);
                    } else {
                        popupMenu.inflate(R.menu.main_profile);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.edit:
                                    // Toggles rather than sets edit mode, so the same menu entry
                                    // also leaves edit mode when the edit menu resource offers it.
                                    editMode = !editMode;
                                    updateState(editMode);
                                    break;
                                case R.id.signOut:
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setMessage(getString(R.string.sign_out_confirm));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.sign_out), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Signs out of Facebook and Google, then resets every
                                            // locally stored user value: id -1, empty name and
                                            // password, cleared languages and picture, zeroed
                                            // badge counters and false flags. After that it tells
                                            // ProfileActivity the user logged out.
                                            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
                                            LoginManager.getInstance().logOut();
                                            signOut();
                                            GlobalVariables.setUserData(-1L, "", "", getActivity());
                                            GlobalVariables.setPassword("", getActivity());
                                            GlobalVariables.setHideMatureContent(false, getActivity());
                                            GlobalVariables.setLanguages(new ArrayList<String>(), getActivity());
                                            GlobalVariables.setUserPic("", getActivity());
                                            GlobalVariables.setNotificsBadgeNum(0, getActivity());
                                            GlobalVariables.setNewsBadgeNum(0, getActivity());
                                            GlobalVariables.setQueueBadgeNum(0, getActivity());
                                            GlobalVariables.setQChatBadgeNum(0, getActivity());
                                            GlobalVariables.setShowQueue(false, getActivity());
                                            GlobalVariables.setFavImagesTagsViewed(false, getActivity());
                                            GlobalVariables.setFavTextTagsViewed(false, getActivity());
                                            ((ProfileActivity) getActivity()).userLoggedOut();
                                        }
                                    });
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    alertDialog.show();
                            }
                            // Returning false leaves the click unconsumed. Every action has
                            // already run inside the switch.
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });
        } else {
            ivMenu.setVisibility(View.GONE);
        }

        ivUserPicture = (ImageView) view.findViewById(R.id.ivUserPicture);
        ivClock = (ImageView) view.findViewById(R.id.ivClock);
        ivLocation = (ImageView) view.findViewById(R.id.ivLocation);
        tvLastSeen = (TextView) view.findViewById(R.id.tvLastSeen);
        tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        tvUserName.setOnClickListener(this);
        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        tvScore = (TextView) view.findViewById(R.id.tvScore);
        tvScoreLabel = (TextView) view.findViewById(R.id.tvScoreLabel);
        tvJoinedDate = (TextView) view.findViewById(R.id.tvJoinedDate);
        tvJoinedLabel = (TextView) view.findViewById(R.id.tvJoinedLabel);
        tvBirthday = (TextView) view.findViewById(R.id.tvBirthday);
        tvBirthdayLabel = (TextView) view.findViewById(R.id.tvBirthdayLabel);
        tvStatus = (TextView) view.findViewById(R.id.tvStatus);
        tvBan = (TextView) view.findViewById(R.id.tvBan);
        tvEditPassword = (TextView) view.findViewById(R.id.tvEditPassword);
        tvDoneEditing = (TextView) view.findViewById(R.id.tvDoneEditing);
        tvDoneEditing.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        tvEditMode = (TextView) view.findViewById(R.id.tvEditMode);
        tvTapToChange = (TextView) view.findViewById(R.id.tvTapToChange);
        tvUserNo = (TextView) view.findViewById(R.id.tvUserNo);

        rlPhoto = (RelativeLayout) view.findViewById(R.id.rlPhoto);
        rlPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same photo area opens the change-photo dialog in edit mode and otherwise
                // opens the current picture full screen. The full-screen path reads user, so it
                // needs a loaded profile.
                if (editMode) {
                    showPhotoDialog();
                } else {
                    Image image = new Image();
                    image.setPath(user.getPppath());
                    Intent intent = new Intent(getActivity(), ImageFullScreenActivity.class);
                    intent.putExtra("image", image);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.from_center, 0);
                }
            }
        });
        llLast = (LinearLayout) view.findViewById(R.id.llLast);
        llRank = (LinearLayout) view.findViewById(R.id.llRank);
        llStatus = (LinearLayout) view.findViewById(R.id.llStatus);
        tvStatus.setMaxLines(statusLines);
        llStatus.setOnClickListener(this);
        llBirthday = (LinearLayout) view.findViewById(R.id.llBirthday);
        llBirthday.setOnClickListener(this);
        llLocation = (LinearLayout) view.findViewById(R.id.llLocation);
        llLocation.setOnClickListener(this);
        llUserNo = (LinearLayout) view.findViewById(R.id.llUserNo);
        llDoneEditing = (LinearLayout) view.findViewById(R.id.llDoneEditing);
        llDoneEditing.setOnClickListener(this);
        llEditPassword = (LinearLayout) view.findViewById(R.id.llEditPassword);
        llEditPassword.setOnClickListener(this);
        rlLast = (RelativeLayout) view.findViewById(R.id.rlLast);
        rlLast.setOnClickListener(this);
        tabPageIndicator = (SmartTabLayout) view.findViewById(R.id.tabPageIndicator);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Colours the selected tab primary_dark and every other tab white. updateUI
                // colours tab 0 by hand, because this callback does not fire for the initial page.
                for (int i = 0; i < NUM_OF_TABS; i++) {
                    TextView tab = (TextView) tabPageIndicator.getTabAt(i);
                    if (i == position) {
                        tab.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));
                    } else {
                        tab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ivRefresh = (ImageView) view.findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_refresh).color(Color.BLACK).actionBarSize());
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserInfo();
            }
        });

        llTryAgain = (LinearLayout) view.findViewById(R.id.llTryAgain);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        llLoading = (LinearLayout) view.findViewById(R.id.llLoading);
        // DataLoadingUtils switches between the scroll view, the loading row and the try-again
        // row. Every request below sets SHOW_LOADING first and SHOW_RESULT or SHOW_ERROR when it
        // finishes.
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(getActivity()));
        dataLoadingUtils = new DataLoadingUtils(scrollView,
                llLoading, llTryAgain);
        updateState(editMode);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

        // enableAutoManage ties the client's connection to the activity's lifecycle and reports
        // failures to onConnectionFailed. The client only serves signOut.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // The first load runs after the view and dataLoadingUtils exist, because the request
        // listeners update both.
        getUserInfo();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops auto-management before disconnecting. Google Play services allows only one
        // auto-managed client per id on an activity, so a recreated fragment could not register
        // again if this stayed.
        googleApiClient.stopAutoManage(getActivity());
        googleApiClient.disconnect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void signOut() {
        // The sign-out result is ignored. Local data is cleared right after this call, whether or
        // not it succeeds.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
    }

    /**
     * Applies the edit or read layout. In edit mode the name, location, birthday and last-seen
     * views become clickable, the rank, tabs, pager and ban label are hidden, and editable rows
     * get the editable_background. Leaving edit mode reverses this with transparent backgrounds.
     * The status row and the photo area are never disabled here, because their click handlers
     * branch on editMode themselves.
     */
    private void updateState(boolean editing) {
        tvUserName.setEnabled(editing);
        llLocation.setEnabled(editing);
        llBirthday.setEnabled(editing);
        rlLast.setEnabled(editing);
        if (editing) {
            // The change-password row appears only when a password is stored locally, since the
            // password dialog checks the old password against that stored value.
            if (!TextUtils.isEmpty(GlobalVariables.getPassword(getActivity()))) {
                llEditPassword.setVisibility(View.VISIBLE);
            }
            llStatus.setVisibility(View.VISIBLE);
            llRank.setVisibility(View.GONE);
            tabPageIndicator.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            tvBan.setVisibility(View.GONE);
            tvEditMode.setVisibility(View.VISIBLE);
            tvTapToChange.setVisibility(View.VISIBLE);
            llDoneEditing.setVisibility(View.VISIBLE);
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT < 16) {
                llLast.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                rlPhoto.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                llBirthday.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                llStatus.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                tvUserName.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                llLocation.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));

            } else {
                llLast.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                rlPhoto.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                llBirthday.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                llStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                tvUserName.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
                llLocation.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.editable_background));
            }
        } else {
            llEditPassword.setVisibility(View.GONE);
            // The status row is hidden again only when there is no status text. A non-empty status
            // stays visible in read mode.
            if (TextUtils.isEmpty(tvStatus.getText())) {
                llStatus.setVisibility(View.GONE);
            }
            llDoneEditing.setVisibility(View.GONE);
            llRank.setVisibility(View.VISIBLE);
            tabPageIndicator.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            // The ban label comes back only when a profile has been loaded and its ban status is
            // non-numeric. The null check covers the call made from onCreateView before any
            // response.
            if (user != null && isBanned(user.getBanStatus())) {
                tvBan.setVisibility(View.VISIBLE);
            }
            tvEditMode.setVisibility(View.GONE);
            tvTapToChange.setVisibility(View.GONE);
            llLast.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            rlPhoto.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            llBirthday.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            llStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            tvUserName.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            llLocation.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

        }
    }


    @Override
    public void onClick(View v) {
        // Handles the clicks for which the fragment registered itself as listener. The edit
        // handlers reach here only while their views are enabled, which updateState allows only in
        // edit mode. The status row is the exception and is handled both ways.
        switch (v.getId()) {
            case R.id.tvUserName:
                showChangeUsernameLocationStatusPopup("Edit Publicly Visible Name", "name", tvUserName.getText().toString(),
                        tvUserName);
                // The warning is built after the edit dialog, so it appears above it and has to be
                // dismissed before the user types the name.
                showErrorPopup("Inappropriate name = ban", "Any name that contains any kind of inappropriate content will lead to " +
                        "permanent ban.\nBoth device & username are banned.\nInappropriate content includes: Abusive words / insult to other users / spamming / " +
                        "advertisements / personal contact details / any other thing considered inappropriate by community.", true);
                break;
            case R.id.llDoneEditing:
                editMode = !editMode;
                updateState(editMode);
                break;
            case R.id.llEditPassword:
                showChangePasswordPopup();
                break;
            case R.id.llBirthday:
                showDOBPopup();
                break;

            case R.id.rlLast:
                showLastseenSexDialog("hideSeen");
                break;

            case R.id.llLocation:
                showChangeUsernameLocationStatusPopup("Mention your Location", "location", tvLocation.getText().toString(),
                        tvLocation);
                break;

            case R.id.llStatus:
                if (editMode) {
                    showChangeUsernameLocationStatusPopup("Edit Status", "selfStatus", tvStatus.getText().toString(),
                            tvStatus);
                } else {
                    // Outside edit mode, a tap expands the status to 10 lines or collapses it back
                    // to 1.
                    if (statusLines > 1) {
                        statusLines = 1;
                    } else {
                        statusLines = 10;
                    }
                    tvStatus.setMaxLines(statusLines);
                }
                break;
        }
    }

    /**
     * Sends the basic session parameters plus whichever of the other user's id and number are
     * known, then shows loading. On success the response's user is drawn, and on a network error
     * the try-again view is shown. The same call serves the first load, the refresh button and the
     * reload after each successful update.
     */
    private void getUserInfo() {
        Map<String, String> paramsMap = new HashMap<>();
        for (NameValuePair basicParam : GlobalVariables.getBasicParams(getActivity())) {
            paramsMap.put(basicParam.getName(), basicParam.getValue());
        }
        // Both identifiers may be sent at once. When neither is set, only the basic parameters go
        // out.
        if (userId != null) {
            paramsMap.put("otherUserID", userId);
        }
        if (userNo != null) {
            paramsMap.put("otherUserNo", userNo);
        }
        GetProfileRequest<ProfileResult> request = new GetProfileRequest<>(paramsMap,
                ProfileResult.class, new DefaultResponseListener<ProfileResult>(getActivity()) {
            @Override
            public void onResponse(ProfileResult profileResult) {
                super.onResponse(profileResult);
                // The getActivity check skips drawing when the fragment was detached before the
                // response came back. SHOW_RESULT is still applied below even when the result is
                // null.
                if (profileResult != null && getActivity() != null) {
                    updateUI(profileResult.getUser());
                    // Only for the signed-in user's own profile, the picture path and the queue
                    // flag (1 means show) are saved locally for use elsewhere in the app.
                    if (TextUtils.isEmpty(userNo)
                            || userNo.equals(GlobalVariables.getUserId(getActivity()))) {
                        GlobalVariables.setUserPic(profileResult.getUser().getPppath(), getActivity());
                        GlobalVariables.setShowQueue(profileResult.getUser().getShowQueue() == 1, getActivity());
                    }
                }
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, getActivity());
            }
        });
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, getActivity());
        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Posts one profile change to the given url. Parameters are merged in this order: basic
     * session pairs, then the caller's pairs, which overwrite any same-named basic pair, then
     * loginToken. On success the profile is reloaded so the screen shows the server's values. A
     * failure response shows the server's alert title and message.
     */
    private void sendUpdates(final List<NameValuePair> nameValuePairs, String url) {
        final Map<String, String> paramsMap = new HashMap<>();
        for (NameValuePair basicParam : GlobalVariables.getBasicParams(getActivity())) {
            paramsMap.put(basicParam.getName(), basicParam.getValue());
        }
        for (NameValuePair nameValuePair : nameValuePairs) {
            paramsMap.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        paramsMap.put("loginToken", GlobalVariables.getToken(getActivity()));
        // A password change also sends the currently stored password under "password", next to the
        // caller's "newpass".
        if (url.equals(PASSWORD_URL)) {
            paramsMap.put("password", GlobalVariables.getPassword(getActivity()));
        }
        UpdateProfileRequest<DefaultResponse> request = new UpdateProfileRequest<>(paramsMap,
                DefaultResponse.class, url, new DefaultResponseListener<DefaultResponse>(getActivity()) {
            @Override
            public void onResponse(DefaultResponse defaultResponse) {
                super.onResponse(defaultResponse);
                if (defaultResponse != null) {
                    if (defaultResponse.getSuccess() == 1) {
                        getUserInfo();
                        if (url.equals(PASSWORD_URL)) {
                            // The stored password is replaced only after the server reports
                            // success, taking "newpass" from the merged map. A failed change keeps
                            // the old one.
                            GlobalVariables.setPassword(paramsMap.get("newpass"), getActivity());
                        }
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(defaultResponse.getAlertTitle());
                        alertDialog.setMessage(defaultResponse.getAlertMessage());
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",

                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.show();
                    }
                }
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, getActivity());
            }
        });
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, getActivity());
        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Draws a freshly loaded profile and keeps it in the user field for the edit dialogs. It also
     * rebuilds the tab adapter and the badge row from scratch, so a repeated call replaces the
     * earlier fragments and badges instead of adding to them.
     */
    private void updateUI(final User user) {
        this.user = user;
        Typeface signikaTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Signika-Regular.ttf");
        Typeface signikaBoldTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Signika-Bold.ttf");
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        Typeface latoTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LatoRegular.ttf");
        tvBan.setTypeface(signikaTF);
        // A non-numeric ban status is itself the text shown on the ban label. A numeric one hides
        // the label and resets the picture opacity and the name's strike-through.
        if (isBanned(user.getBanStatus())) {
            tvBan.setText(user.getBanStatus());
            tvBan.setVisibility(View.VISIBLE);

        } else {
            tvBan.setVisibility(View.GONE);
            ivUserPicture.setAlpha(1f);
            // Clears only the strike-through bit by AND-ing with its complement, and leaves the
            // other paint flags as they were.
            tvUserName.setPaintFlags(tvUserName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // Glide caches the picture on disk and shows a transparent placeholder without a fade, so
        // the old picture is not animated over while the new one loads.
        Glide.with(this).load(user.getPppath())
                .diskCacheStrategy(DiskCacheStrategy.ALL).
                placeholder(R.color.transparent).dontAnimate().into(ivUserPicture);
        ivClock.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_clock_o).colorRes(R.color.secondary_text));
        ivLocation.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_map_marker).colorRes(R.color.secondary_text));
        tvLastSeen.setText(user.getLastSn());
        tvLastSeen.setTypeface(signikaTF);

        tvUserName.setText(user.getName());
        tvUserName.setTypeface(signikaBoldTF);
        String userColor = "#" + user.getUserColor();
        // A user colour "FF8800" becomes "#FF8800". A null colour gives "#null" and an empty one
        // gives "#", and both fall back to the default pink.
        if (userColor == null || userColor.equals("#null") || userColor.equals("#"))
            userColor = "#F62DAE";
        tvUserName.setTextColor(Color.parseColor(userColor));

        if (TextUtils.isEmpty(user.getFrom())) {
            llLocation.setVisibility(View.GONE);
        } else {
            llLocation.setVisibility(View.VISIBLE);
            tvLocation.setText(user.getFrom());
            tvLocation.setTypeface(signikaTF);
        }
        tvScoreLabel.setTypeface(latoTF);
        tvJoinedLabel.setTypeface(latoTF);
        tvBirthdayLabel.setTypeface(latoTF);
        // The points and image score are added first and then formatted to two decimals, so 120
        // and 3.5 show as 123.50.
        tvScore.setText(String.format("%.2f", Double.valueOf(user.getPts() + user.getImgScore())));
        tvScore.setTypeface(latoTF);
        tvJoinedDate.setText(user.getRegistrationDate());
        tvJoinedDate.setTypeface(latoTF);
        tvBirthday.setText(user.getBirthdayDetail());
        tvBirthday.setTypeface(latoTF);

        tvStatus.setTypeface(signikaTF);
        if (TextUtils.isEmpty(user.getSelfStatus())) {
            llStatus.setVisibility(View.GONE);
        } else {
            llStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(user.getSelfStatus());
        }

        // The user number is shown and copied with the same "@:" prefix, so a user with number
        // 4821 sees and copies "@:4821".
        tvUserNo.setText("@:" + user.getUserNo());
        tvUserNo.setTypeface(latoTF);
        llUserNo.setVisibility(View.VISIBLE);
        llUserNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.user_no), "@:" + user.getUserNo());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.user_no_copied), Toast.LENGTH_SHORT).show();
            }
        });

        tvEditPassword.setTypeface(latoTF);

        FragmentManager fm = getChildFragmentManager();
        String[] tabs = {getResources().getString(R.string.texts), getResources().getString(R.string.images)};
        // Both tab fragments get the loaded user and the requested user number, and they are
        // served through the child fragment manager so they live inside this fragment.
        Fragment[] fragments = {TextsProfileFragment.getInstance(user, userNo), ImagesProfileFragment.getInstance(user, userNo)};
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(fm, fragments, tabs);
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps both tabs alive when the user switches between them, so neither is
        // rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(NUM_OF_TABS);
        tabPageIndicator.setViewPager(viewPager);
        tabPageIndicator.bringToFront();
        TextView firstTab = (TextView) tabPageIndicator.getTabAt(0);
        firstTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));

        List<Badge> badgeList = user.getBadgeList();


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // With dpToPx, a 10 dp top margin becomes 20 px when the screen's xdpi is 320. The
        // negative right margin pulls each item 5 dp toward its neighbour.
        params.setMargins(0, dpToPx(10), dpToPx(-5), 0);
        FlexboxLayout flexboxLayout = new FlexboxLayout(getActivity());
        flexboxLayout.setFlexDirection(FlexDirection.ROW);
        flexboxLayout.setFlexWrap(FlexWrap.WRAP);
        LinearLayout.LayoutParams flexBoxParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flexBoxParams.setMargins(0, 0, 0, 0);
        flexboxLayout.setLayoutParams(flexBoxParams);
        // The rank row is emptied first, so each reload shows the badge list once. A null badge
        // list leaves an empty flexbox, and wrapping rows let long lists flow onto several lines.
        llRank.removeAllViews();
        if (badgeList != null) {
            for (Badge badge : badgeList) {
                View badgeTextView = ((LayoutInflater) getActivity().getSystemService
                        (Context
                                .LAYOUT_INFLATER_SERVICE)).inflate
                        (R.layout.view_badge, null);
                TextView tvBadgeName = (TextView) badgeTextView.findViewById(R.id.tvBadgeName);
                tvBadgeName.setTypeface(signikaBoldTF);
                tvBadgeName.setText(badge.getBadgeName());
                flexboxLayout.addView(badgeTextView);
            }
        }

        llRank.addView(flexboxLayout);

    }

    /**
     * Treats the ban status as not banned only when it parses as an integer. Any other text,
     * including null, which Integer.valueOf rejects with an exception, counts as banned.
     */
    private boolean isBanned(String banStatus) {
        try {
            Integer.valueOf(banStatus);
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * Converts dp to pixels with the screen's horizontal dpi divided by the baseline 160. For
     * example, 10 dp on a 480 xdpi screen gives 10 * 3 = 30 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * One text dialog serves the name, location and status. paramField is the server parameter
     * that receives the new text. prevData must not be null, because its length sets the cursor to
     * the end of the existing text.
     */
    private void showChangeUsernameLocationStatusPopup(String title, final String paramField, String prevData, final TextView updatedView) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(title);

        // Set an EditText view to get user input
        final EditText etInput = new EditText(getActivity());
        etInput.setText(prevData);
        etInput.setSelection(prevData.length());
        alert.setView(etInput);

        alert.setPositiveButton("Save", (dialog, whichButton) -> {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String input = etInput.getText().toString();
            // Empty input is rejected with a toast and nothing is sent. The dialog closes anyway,
            // because the builder's button dismisses it.
            if (input.equals("")) {
                Toast.makeText(getActivity(), getString(R.string.empty_status), Toast.LENGTH_LONG).show();
                return;
            }
            nameValuePairs.add(new BasicNameValuePair(paramField, input));
            // The target view and the new text are kept in fields. The screen itself is refreshed
            // by the profile reload that sendUpdates starts on success.
            this.updatedView = updatedView;
            updatedValue = input;

            sendUpdates(nameValuePairs, DATA_URL);
        });

        alert.setNegativeButton("Cancel",
                (dialog, whichButton) -> dialog.cancel());

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Shows a titled message whose only button closes it. The cancellable argument is not read,
     * and the dialog can be dismissed either way.
     */
    private void showErrorPopup(String title, String message, boolean cancellable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("ok", (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(dialog1 -> dialog1.cancel());
        dialog.show();
    }


    /**
     * Edits the birthday and how much of it is shown. The picker starts at the stored birthday, or
     * at today when none is stored. The radio group starts at the stored privacy level, and Save
     * sends both as "bday" and "agePrivacy".
     */
    private void showDOBPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dob_title);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dob_popup, null);

        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        try {
            String birthday = user.getBirthday();
            // An empty birthday is replaced by today's date in the same format, so the parse below
            // always gets a well-formed string in that case.
            if (TextUtils.isEmpty(birthday)) {
                birthday = dateFormat.format(new Date());
            }
            Date date = dateFormat.parse(birthday);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar months and DatePicker months both count from 0, so the month passes through
            // without any adjustment.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        // Privacy 1, 2 and 3 select the d_m, year_only and hide buttons. Any other value,
        // including 0, leaves full selected. The save handler maps the buttons back to the same
        // numbers.
        int ageType = user.getAgePrivacy();
        int checkId = R.id.full;
        switch (ageType) {
            case 1:
                checkId = R.id.d_m;
                break;
            case 2:
                checkId = R.id.year_only;
                break;
            case 3:
                checkId = R.id.hide;
                break;
        }
        radioGroup.check(checkId);
        datePicker.setCalendarViewShown(false);
        builder.setView(view);
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            String currentAgeType;
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.d_m:
                    currentAgeType = "1";
                    break;
                case R.id.year_only:
                    currentAgeType = "2";
                    break;
                case R.id.hide:
                    currentAgeType = "3";
                    break;
                default:
                    currentAgeType = "0";
            }
            int day = datePicker.getDayOfMonth();
            // The picker's 0-based month goes straight into Calendar.set, so a picked 7 April 1990
            // is sent as "1990-04-07".
            int month = datePicker.getMonth();
            int year = datePicker.getYear();

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            Date date = calendar.getTime();
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("bday", dateFormat.format(date)));
            nameValuePairs.add(new BasicNameValuePair("agePrivacy", currentAgeType));
            sendUpdates(nameValuePairs, DATA_URL);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Sends a 1 or 0 for the given field from a two-button choice. The positive button always
     * sends 1. In this class it is called only with "hideSeen", where "hide" sends 1 and "show"
     * sends 0.
     */
    private void showLastseenSexDialog(String paramField) {
        AlertDialog.Builder changeDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View radioDialog = inflater.inflate(R.layout.popup_radiogroup, null);
        final RadioButton positiveButton = (RadioButton) radioDialog.findViewById(R.id.positive);
        final RadioButton negativeButton = (RadioButton) radioDialog.findViewById(R.id.negative);

        // For "sex", the male button sends 1 and the female button 0. The stored value 0
        // preselects female, and any other value preselects male.
        if (paramField.equals("sex")) {
            positiveButton.setText(R.string.male);
            negativeButton.setText(R.string.female);
            if (user.getSex() == 0) {
                negativeButton.setChecked(true);
            } else {
                positiveButton.setChecked(true);
            }
        } else {
            // For every other field, "show" is preselected each time regardless of the stored
            // value, so pressing Save without a change sends 0.
            negativeButton.setChecked(true);
            positiveButton.setText("hide");
            negativeButton.setText("show");
        }
        changeDialog.setPositiveButton("Save", (dialog, whichButton) -> {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            int sex = positiveButton.isChecked() ? 1 : 0;
            nameValuePairs.add(new BasicNameValuePair(paramField, sex + ""));
            sendUpdates(nameValuePairs, DATA_URL);
        });

        changeDialog.setNegativeButton("Cancel",
                (dialog, whichButton) -> dialog.cancel());
        changeDialog.setView(radioDialog);
        changeDialog.show();
    }

    /**
     * Collects the old, new and confirmed password. The stored password is sent to the server
     * alongside the new one, and it is replaced only when the server accepts the change.
     */
    private void showChangePasswordPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.change_password));
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        EditText oldPassET = new EditText(getActivity());
        EditText newPassET = new EditText(getActivity());
        EditText confirmPassET = new EditText(getActivity());
        oldPassET.setHint(R.string.old_password);
        newPassET.setHint(R.string.new_password);
        confirmPassET.setHint(R.string.confirm_password);
        oldPassET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        linearLayout.addView(oldPassET);
        linearLayout.addView(newPassET);
        linearLayout.addView(confirmPassET);
        alert.setView(linearLayout);

        // the real click handling is set after show() so the dialog stays open on invalid input
        alert.setPositiveButton("Save", (dialog, whichButton) -> {
        });

        alert.setNegativeButton("Cancel",
                (dialog, whichButton) -> dialog.cancel());

        AlertDialog dialog = alert.create();
        dialog.show();

        // Checks run in order: all three fields filled, old password equal to the stored one, new
        // password valid, and confirmation equal to the new password. Only the first failing field
        // is cleared and given a hint, while all hints turn red. The dialog closes only after the
        // request is sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            oldPassET.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            newPassET.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            confirmPassET.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            if (oldPassET.getText().toString().isEmpty()
                    || newPassET.getText().toString().isEmpty()
                    || confirmPassET.getText().toString().isEmpty()) {
                showErrorPopup("Error", "Please complete all form fields.", true);
            } else {
                if (!oldPassET.getText().toString().equals(GlobalVariables.getPassword(getActivity()))) {
                    showErrorPopup("Error", "Current password is incorrect", true);
                    oldPassET.setText("");
                    oldPassET.setHint("Incorrect. Enter Again");
                } else if (!GlobalVariables.isPasswordValid(newPassET.getText().toString())) {
                    showErrorPopup("Error", "Password must contain valid characters only", true);
                    newPassET.setText("");
                    newPassET.setHint("Invalid characters. Re-Enter");
                } else if (!confirmPassET.getText().toString().equals(newPassET.getText().toString())) {
                    showErrorPopup("Error", "New password does not match", true);
                    confirmPassET.setText("");
                    confirmPassET.setHint("Do not match. Re-enter");
                } else {
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new BasicNameValuePair("newpass", newPassET.getText().toString()));
                    sendUpdates(nameValuePairs, PASSWORD_URL);
                    // Closing goes through runOnUiThread, so the cancel is queued on the main
                    // thread's message queue rather than run inside the click call.
                    getActivity().runOnUiThread(dialog::cancel);
                }
            }
        });

    }


    /**
     * Offers a gallery or camera source for a new profile photo. Each icon starts its flow and
     * then dismisses the dialog. The chosen image comes back in onActivityResult.
     */
    private void showPhotoDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alert.setTitle("Load photo");
        View view = inflater.inflate(R.layout.add_image_popup, null);
        ImageView fromFile = (ImageView) view.findViewById(R.id.file_image);
        ImageView fromCamera = (ImageView) view.findViewById(R.id.camera_image);
        fromFile.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_floppy_o).colorRes(R.color.black));
        fromCamera.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_camera_retro).colorRes(R.color.black));

        AlertDialog dialog = alert.create();
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "close", (dialogInterface, i) -> dialogInterface.cancel());
        fromFile.setOnClickListener(v -> {
            loadFromGallery();
            dialog.dismiss();
        });
        fromCamera.setOnClickListener(v -> {
            makePhoto();
            dialog.dismiss();
        });
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Path where the camera writes its photo. It is set in makePhoto and read when the capture
     * result arrives, so that result depends on this field still holding the value.
     */
    String imagePath = null;

    /**
     * Asks the camera app to write a full-size photo to a file in app-private storage. The camera
     * gets the file as a FileProvider content URI, because it cannot write to a raw path inside
     * this app's files directory.
     */
    private void makePhoto() {
        if (getActivity() == null) {
            return;
        }
        File imagesFolder = new File(getActivity().getFilesDir(), "images");
        imagesFolder.mkdirs();
        // The file name is fixed to the app name plus ".jpg", so each capture overwrites the
        // previous one.
        imagePath = imagesFolder.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + ".jpg";
        File file = new File(imagePath);
        // The authority must match the FileProvider declared in the app manifest, or getUriForFile
        // throws.
        Uri imageUri = FileProvider.getUriForFile(getActivity(), "com.selnebex.SMSAddict.Providers.fileprovider", file);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(takePictureIntent, IMAGE_CAPTURE_CODE);
    }

    /**
     * Without storage permission this only starts the permission request and does not open the
     * picker. With it, the system picker is opened over external images.
     */
    private void loadFromGallery() {
        if (!CommonImageFunctions.haveStoragePermission(getActivity())) {
            CommonImageFunctions.askForStoragePermission(getActivity(), RC_STORAGE_PERMISSION);
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            Uri mediaPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String mimeType = "image/* ";
            galleryIntent.setDataAndType(mediaPath, mimeType);
            startActivityForResult(galleryIntent, LOAD_FILE_CODE);
        }
    }

    /**
     * Chains the photo flow together. A camera or gallery result opens the cropper with guidelines
     * and a fixed aspect ratio. Passing this fragment to start routes the crop result back here,
     * where the cropped image is compressed and uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("myLogs", requestCode + " " + resultCode + " " + data);
        switch (requestCode) {
            case IMAGE_CAPTURE_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The captured file is given to the cropper as a file URI built from
                    // imagePath.
                    CropImage.activity(Uri.fromFile(new File(imagePath)))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setFixAspectRatio(true)
                            .start(getContext(), this);

                }
                break;
            case LOAD_FILE_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result without data has nothing to crop, so the method returns.
                    if (data == null) {
                        return;
                    }
                    Uri uri = data.getData();
                    CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setFixAspectRatio(true)
                            .start(getContext(), this);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // A cropper error is only logged. A cancelled crop matches neither branch and is
                // dropped.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK && result != null) {
                    // The compressed copy is uploaded, not the cropped original. An I/O failure
                    // while reading it is printed and the upload is skipped.
                    String compressedPath = Utils.compressImage(result.getUri(), getActivity());
                    try {
                        uploadUserPicture(compressedPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Log.d("myLogs", result.getError().toString());
                }
                break;
        }
    }

    /**
     * Builds a multipart body of basic session fields, loginToken and the image bytes, and posts
     * it to the data endpoint. Success reloads the profile so the new picture shows, and failure
     * shows the server's alert, as in sendUpdates.
     */
    private void uploadUserPicture(String path) throws IOException {

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        for (NameValuePair pair : GlobalVariables.getBasicParams(getActivity())) {
            entity.addPart(pair.getName(), new StringBody(pair.getValue(), ContentType.TEXT_PLAIN));
        }
        entity.addPart("loginToken", new StringBody(GlobalVariables.getToken(getActivity()), ContentType.TEXT_PLAIN));

        byte[] bytes = Utils.fullyReadFileToBytes(new File(path));
        // The size is logged in whole kilobytes through integer division, so 150000 bytes logs as
        // 146.
        Log.d("myLogs", "size " + bytes.length / 1024);
        // The server receives the image under the field "uploadedfile" with the file name
        // "name.jpg", whatever the local file is called.
        entity.addPart("uploadedfile", new ByteArrayBody(bytes, "name.jpg"));
        UploadUserPictureRequest<DefaultResponse> request = new UploadUserPictureRequest<>(entity.build(),
                DefaultResponse.class, DATA_URL, new DefaultResponseListener<DefaultResponse>(getActivity()) {
            @Override
            public void onResponse(DefaultResponse defaultResponse) {
                super.onResponse(defaultResponse);
                if (defaultResponse != null) {
                    Log.d("myLogs", defaultResponse.getAlertMessage() + " " + defaultResponse.getAlertTitle());
                    if (defaultResponse.getSuccess() == 1) {
                        getUserInfo();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(defaultResponse.getAlertTitle());
                        alertDialog.setMessage(defaultResponse.getAlertMessage());
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",

                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.show();
                    }
                }
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", error.toString());
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, getActivity());
            }
        });
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, getActivity());
        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Google client connection failures are only logged. Sign-out still clears local data without
     * them.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("myLogs", "onConnectionFailed " + connectionResult.getErrorMessage());
    }

    /**
     * Returns true when the back press was used to leave edit mode, and false when not in edit
     * mode, so the caller knows whether to do its normal back handling.
     */
    public boolean onBackPressed() {
        if (editMode) {
            editMode = !editMode;
            updateState(editMode);
            return true;
        } else {
            return false;
        }
    }
}
