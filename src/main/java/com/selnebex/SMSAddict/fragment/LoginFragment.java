/*
 * Lets the user sign in with Facebook, Google or a separate email screen, then tells the hosting
 * ProfileActivity through userLoggedIn. onCreateView sets up the toolbar and click handlers. The
 * Facebook row forwards its click to the Facebook LoginButton, the Google row starts the Google
 * sign-in intent with RC_SIGN_IN, and the email row starts EmailLoginActivity with LOG_IN.
 * onActivityResult routes each result by request code. The Facebook and Google paths each collect
 * profile fields into a map and hand it to sendUserInfo, which adds device parameters, posts an
 * AuthRequest and stores the returned user data. The host activity must be an AppCompatActivity,
 * and a ProfileActivity for a finished login.
 */
package com.selnebex.SMSAddict.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.EmailLoginActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.entities.json.AuthResponse;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.AuthRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell Google sign-in
     * and the email screen apart from Facebook results.
     */
    private static final int RC_SIGN_IN = 100;
    private static final int LOG_IN = 200;

    /**
     * Container of the extra login options, revealed when the tvOther link is tapped.
     */
    private LinearLayout llLoginOther;

    private GoogleApiClient googleApiClient;
    /**
     * Facebook Login Button
     */
    private LoginButton loginButton;
    /**
     * Instance of Facebook Class
     */
    private CallbackManager callbackManager;

    private ImageView ivFB;
    private ImageView ivGooglePlus;
    private TextView tvTitle;
    private TextView tvLoginFB;
    private TextView tvLoginGoogle;
    private TextView tvLoginEmail;
    private TextView tvConnectWith;
    private TextView tvOther;

    private RelativeLayout rlLogInFB;
    private RelativeLayout rlLogInGoogle;
    private RelativeLayout rlLogInEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The SDK is initialized before inflating because the layout holds a Facebook LoginButton.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // The fragment's own toolbar becomes the activity's action bar, which requires an
        // AppCompatActivity host. setTitle below depends on the support action bar being set here.
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.login), toolbar);

        llLoginOther = (LinearLayout) view.findViewById(R.id.llLoginOther);

        ivFB = (ImageView) view.findViewById(R.id.ivFB);
        ivGooglePlus = (ImageView) view.findViewById(R.id.ivGooglePlus);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvLoginFB = (TextView) view.findViewById(R.id.tvLoginFB);
        tvLoginGoogle = (TextView) view.findViewById(R.id.tvLoginGoogle);
        tvLoginEmail = (TextView) view.findViewById(R.id.tvLoginEmail);
        tvConnectWith = (TextView) view.findViewById(R.id.tvConnectWith);

        tvOther = (TextView) view.findViewById(R.id.tvOther);
        // Tapping the link reveals the other options and hides the link. Nothing in this class
        // turns the options back off.
        tvOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llLoginOther.setVisibility(View.VISIBLE);
                tvOther.setVisibility(View.GONE);
            }
        });

        rlLogInFB = (RelativeLayout) view.findViewById(R.id.rlLogInFB);
        rlLogInFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The styled row delegates to the Facebook LoginButton, so the SDK's login flow
                // and the callback registered below handle the outcome.
                loginButton.performClick();
            }
        });

        rlLogInGoogle = (RelativeLayout) view.findViewById(R.id.rlLogInGoogle);
        rlLogInGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // googleApiClient is assigned later in onCreateView. This handler only runs on a
                // click, after that assignment.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        rlLogInEmail = (RelativeLayout) view.findViewById(R.id.rlLogInEmail);
        rlLogInEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), EmailLoginActivity.class);
                startActivityForResult(intent, LOG_IN);
            }
        });

        loginButton = (LoginButton) view.findViewById(R.id.login_button);
        // Asks for email and friends read permissions. The email field read in getFacebookData is
        // only present when the email permission is granted.
        loginButton.setReadPermissions("email", "user_friends");
        callbackManager = CallbackManager.Factory.create();
        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                loginResult.getAccessToken().getToken();

                // After a successful login, a Graph "me" request fetches the profile and passes
                // its JSON to getFacebookData when it completes.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {

                                getFacebookData(object);
                            }
                        });


                final Bundle parameters = new Bundle();
                // Only these fields are requested. getFacebookData checks has() for each optional
                // one but reads id unconditionally.
                parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("myLogs", "onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("myLogs", "onError");
            }
        });

        // Makes the LoginButton start login from this fragment, so its result arrives in this
        // fragment's onActivityResult and reaches callbackManager.
        loginButton.setFragment(this);

        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties connect and disconnect to the activity lifecycle and reports
        // failures to onConnectionFailed. onDestroy undoes it.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        return view;
    }

    /**
     * Must run after setSupportActionBar, since it sets the title through the support action bar
     * before restyling it.
     */
    public void setTitle(String title, Toolbar toolbar) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        applyFontForToolbarTitle(toolbar);
    }

    /**
     * Finds the toolbar's child TextView whose text equals the toolbar title and gives it the bold
     * Signika typeface. It stops at the first match, and changes nothing when no child matches.
     */
    public void applyFontForToolbarTitle(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                if (textView.getText().equals(toolbar.getTitle())) {
                    textView.setTypeface(GlobalVariables.getSignikaBoldTypeface(getContext()));
                    break;
                }
            }
        }
    }

    /**
     * Maps the Graph response to server parameters: the id becomes network_id, a picture URL
     * becomes ppath, first and last names are joined into name, and email and gender are added.
     * Birthday and location are only logged. A JSONException, for example from a missing id,
     * aborts the login without sending anything.
     */
    private void getFacebookData(JSONObject object) {

        try {
            Bundle profile_pic_bundle = new Bundle();
            final Map<String, String> postParams = new HashMap<>();

            String id = object.getString("id");
            postParams.put("network_id", id);
            Log.d("myLogs", id);

            try {
                // The picture URL is built from the Facebook id at a fixed 200 by 150 size. A
                // MalformedURLException only drops ppath.
                URL profile_pic = new URL(
                        "https://graph.facebook.com/" + id + "/picture?width=200&height=150");

                postParams.put("ppath", profile_pic.toString());
                Log.d("myLogs", profile_pic.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            profile_pic_bundle.putString("idFacebook", id);
            // name starts empty, and the space is added only before a last name. With only a last
            // name, name begins with a space. With neither name, it stays empty and is still sent.
            String fullName = "";
            if (object.has("first_name")) {
                Log.d("myLogs", object.getString("first_name"));
                fullName = fullName + object.getString("first_name");
            }

            if (object.has("last_name")) {
                fullName = fullName + " " + object.getString("last_name");
                Log.d("myLogs", object.getString("last_name"));
            }

            postParams.put("name", fullName);

            if (object.has("email")) {
                postParams.put("email", object.getString("email"));
                Log.d("myLogs", object.getString("email"));
            }

            if (object.has("gender")) {
                // Any gender value other than male maps to 2, including female or any other value.
                if (object.getString("gender").equals("male")) {
                    postParams.put("male", "1");
                } else {
                    postParams.put("male", "2");
                }
                Log.d("myLogs", object.getString("gender"));
            }

            if (object.has("birthday")) {
                Log.d("myLogs", object.getString("birthday"));
            }

            if (object.has("location")) {
                Log.d("myLogs", object.getJSONObject("location").toString());
            }

            // network_name tells the server which provider sent the data. The Google path sends
            // the same keys with google.
            postParams.put("network_name", "facebook");
            sendUserInfo(postParams);

        } catch (JSONException e) {
            Log.d("myLogs", "Error parsing JSON");
        }
    }


    /**
     * Adds the shared basic parameters and the GCM registration id, logs the keys, then queues an
     * AuthRequest. putAll runs after the caller's entries, so a basic parameter with the same key
     * overwrites the caller's value.
     */
    private void sendUserInfo(Map<String, String> postParams) {

        postParams.putAll(GlobalVariables.getBasicParamsMap(getActivity()));
        postParams.put("PNToken", GCMRegistrar.getRegistrationId(getActivity()));

        // Only the keys are logged, the values may hold tokens
        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            Log.d("myLogs", entry.getKey());
        }

        final AuthRequest<AuthResponse> request = new AuthRequest<AuthResponse>(postParams, AuthResponse.class, new DefaultResponseListener<AuthResponse>(getActivity()) {
            @Override
            public void onResponse(AuthResponse response) {
                // The default listener's handling runs before the login-specific steps below.
                super.onResponse(response);
                Log.d("myLogs", response + " res");
                // Only a non-null response stores the user id, email and token and notifies
                // ProfileActivity. A null response changes nothing here.
                if (response != null) {
                    GlobalVariables.setUserData(response.getUserId(), response.getEmail(), response.getToken(), getActivity());

                    ((ProfileActivity) getActivity()).userLoggedIn();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, and the login screen stays as it is.
                Log.d("myLogs", error + " errr");
            }
        });

        // The request is sent asynchronously, and the listeners above run when it completes.
        API.getInstance(getActivity()).addToRequestQueue(request);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("myLogs", "onActivityResult");

        // Any code other than RC_SIGN_IN and LOG_IN goes to callbackManager, which dispatches
        // Facebook login results to the FacebookCallback above.
        if (requestCode == RC_SIGN_IN) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d("myLogs", result.getStatus().getStatusCode() + " status code");
            handleSignInResult(result);

        } else if (requestCode == LOG_IN) {
            Log.d("myLogs", "onactivityresult LOG IN");
            // Only RESULT_OK from the email screen triggers userLoggedIn. Any other result leaves
            // the login screen showing.
            if (resultCode == Activity.RESULT_OK) {
                ((ProfileActivity) getActivity()).userLoggedIn();
            }

        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Fonts and icons are reapplied each time the fragment resumes, not only when its view is
        // created.
        updateUI();
    }

    /**
     * Sets white Facebook and Google Plus icons, underlines the show-other link through HTML, and
     * applies the Signika and Lato fonts. It relies on the view fields bound in onCreateView.
     */
    private void updateUI() {
        final Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Signika-Bold.ttf");
        final Typeface regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Signika-Regular.ttf");
        final Typeface latoTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LatoRegular.ttf");

        ivFB.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_facebook).colorRes(R.color.white));
        ivGooglePlus.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_google_plus).colorRes(R.color.white));
        tvOther.setText(Html.fromHtml("<u>" + getString(R.string.show_other) + "</u>"));
        tvOther.setTypeface(latoTypeface);
        tvConnectWith.setTypeface(latoTypeface);
        tvTitle.setTypeface(boldTypeface);
        tvLoginFB.setTypeface(regularTypeface);
        tvLoginGoogle.setTypeface(regularTypeface);
        tvLoginEmail.setTypeface(regularTypeface);

    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("myLogs", "handleSignInResult:" + result.isSuccess());
        // A failed or cancelled Google sign-in sends nothing and leaves the screen as is.
        if (result.isSuccess()) {
            // Signed in successfully, send the account to the server.
            GoogleSignInAccount acct = result.getSignInAccount();

            final Map<String, String> postParams = new HashMap<>();

            Log.d("myLogs", acct.getId());
            postParams.put("network_id", acct.getId());

            Log.d("myLogs", acct.getDisplayName());
            postParams.put("name", acct.getDisplayName());

            Log.d("myLogs", acct.getEmail());
            postParams.put("email", acct.getEmail());

            // The photo URL can be absent, so ppath is sent only when it exists.
            if (acct.getPhotoUrl() != null) {
                Log.d("myLogs", acct.getPhotoUrl().toString());
                postParams.put("ppath", acct.getPhotoUrl().toString());
            }

            postParams.put("network_name", "google");
            sendUserInfo(postParams);
        }
    }

    @Override
    public void onDestroy() {
        // enableAutoManage must be undone here. Otherwise, enabling it again for another instance
        // on the same activity fails while this client is still registered.
        super.onDestroy();
        // Unregister autoManage for the GoogleApiClient
        googleApiClient.stopAutoManage(getActivity());
        googleApiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("myLogs", "onConnectionFailed " + connectionResult.getErrorMessage());
    }
}
