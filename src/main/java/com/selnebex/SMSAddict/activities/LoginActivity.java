/*
 * Presents a sign-in screen with Facebook, Google and email options. The Facebook path goes from
 * the SDK login button's callback to a Graph "me" request, whose JSON reaches getFacebookData;
 * that method builds form parameters and queues an AuthRequest on the shared API request queue.
 * The Google path starts the sign-in intent under RC_SIGN_IN and gets its result back through
 * onActivityResult, which also forwards every other request code to the Facebook callback manager.
 * Fonts, icons and the underlined link text are applied again on each resume.
 */
package com.selnebex.SMSAddict.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.AuthRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

  /**
   * Request code that onActivityResult uses to tell the Google sign-in result apart from results
   * meant for the Facebook SDK.
   */
  private static final int RC_SIGN_IN = 100;

  private LoginButton loginButton;
  private CallbackManager callbackManager;

  private GoogleApiClient googleApiClient;

  private LinearLayout llLoginOther;

  private ImageView ivFB;
  private ImageView ivGooglePlus;

  private TextView tvTitle;
  private TextView tvLoginFB;
  private TextView tvLoginGoogle;
  private TextView tvLoginEmail;
  private TextView tvConnectWith;
  private TextView tvOther;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs before setContentView because the layout inflates the SDK's LoginButton widget, which
    // needs the SDK to be initialized first.
    FacebookSdk.sdkInitialize(getApplicationContext());

    setContentView(R.layout.activity_login);

    llLoginOther = (LinearLayout) findViewById(R.id.llLoginOther);

    ivFB = (ImageView) findViewById(R.id.ivFB);
    ivGooglePlus = (ImageView) findViewById(R.id.ivGooglePlus);

    tvTitle = (TextView) findViewById(R.id.tvTitle);
    tvLoginFB = (TextView) findViewById(R.id.tvLoginFB);
    tvLoginGoogle = (TextView) findViewById(R.id.tvLoginGoogle);
    tvLoginEmail = (TextView) findViewById(R.id.tvLoginEmail);
    tvConnectWith = (TextView) findViewById(R.id.tvConnectWith);
    tvOther = (TextView) findViewById(R.id.tvOther);
    // This is one-way: revealing the other login options hides the link, and nothing here shows it
    // again.
    tvOther.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        llLoginOther.setVisibility(View.VISIBLE);
        tvOther.setVisibility(View.GONE);
      }
    });

    loginButton = (LoginButton) findViewById(R.id.login_button);
    // Asks for email and friends permissions; the email field read later in getFacebookData is
    // only present if the user grants it.
    loginButton.setReadPermissions("email", "user_friends");

    // Callbacks registered on this manager only fire when onActivityResult passes non-Google
    // results to it.
    callbackManager = CallbackManager.Factory.create();

    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {

        loginResult.getAccessToken().getToken();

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

        Bundle parameters = new Bundle();
        // Limits the Graph response to these fields. getFacebookData reads id, names, email and
        // gender for the request, and only logs birthday and location.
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


    // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle and
    // sends connection failures to onConnectionFailed.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .build();
    googleApiClient = new GoogleApiClient.Builder(this)
        .enableAutoManage(this, this)
        .addApi(Auth.GOOGLE_SIGN_IN_API,gso)
        .build();

    initBaseViews();
  }

  /**
   * Turns the Graph "me" JSON into form parameters for the server. It starts from the app's basic
   * parameters and adds the network id, picture URL, name, email, gender code and network name. A
   * missing "id" makes getString throw, so no request is queued and only the parse error is
   * logged.
   */
  private void getFacebookData(JSONObject object) {
    try {
      Bundle bundle = new Bundle();

      Map<String,String> params = new HashMap<>();

      for(NameValuePair nvp: GlobalVariables.getBasicParams(this)) {
        params.put(nvp.getName(),nvp.getValue());
      }

      String id = object.getString("id");
      params.put("network_id",id);
      Log.d("myLogs",id);
      try {
        // Builds a 200 by 150 profile picture URL from the Facebook id. A failure only skips
        // "ppath"; the rest of the request still goes out.
        URL profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?width=200&height=150");
        params.put("ppath", profile_pic.toString());
        Log.d("myLogs",profile_pic.toString());
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
      bundle.putString("idFacebook", id);
      // Joins first and last names with no separator, so "Ann" and "Lee" give "AnnLee". If neither
      // field is present, "name" is sent as an empty string.
      String name = "";
      if (object.has("first_name")) {
        Log.d("myLogs",object.getString("first_name"));
        name += object.getString("first_name");
      }

      if (object.has("last_name")) {
        name += object.getString("last_name");
        Log.d("myLogs",object.getString("last_name"));
      }
      params.put("name",name);
      if (object.has("email")) {
        params.put("email",object.getString("email"));
        Log.d("myLogs",object.getString("email"));
      }
      if (object.has("gender")) {
        // Any gender value other than "male" maps to "2", and "male" maps to "1". If there is no
        // gender field, the "male" key is left out.
        if(object.getString("gender").equals("male")) {
          params.put("male","1");
        } else {
          params.put("male","2");
        }
        Log.d("myLogs",object.getString("gender"));
      }
      if (object.has("birthday")) {
        Log.d("myLogs",object.getString("birthday"));
      }
      if (object.has("location")) {
        Log.d("myLogs",object.getJSONObject("location").toString());
      }
      params.put("network_name","facebook");
      // The default listener handles a successful response. Errors are only logged, so a failed
      // sign-in leaves the user on this screen.
      AuthRequest<DefaultResponse> authRequest = new AuthRequest<DefaultResponse>(
          params,
          DefaultResponse.class,
          new DefaultResponseListener<DefaultResponse>(this) {
            @Override
            public void onResponse(DefaultResponse response) {
              super.onResponse(response);
            }
          },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              // networkResponse is absent on timeouts and connection failures
              if (error.networkResponse != null) {
                Log.d("myLogs",error.networkResponse.data+" "+error.networkResponse.statusCode+" errr");
              } else {
                Log.d("myLogs",error+" errr");
              }
            }
          }
      );

      // Queued on the app-wide singleton queue, so the request runs asynchronously after this
      // method returns.
      API.getInstance(this)
          .addToRequestQueue(authRequest);

    } catch (JSONException e) {
      Log.d("myLogs","Error parsing JSON");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Google sign-in results are split off here. Every other code goes to the Facebook callback
    // manager, which is how the LoginButton's success, cancel and error callbacks are delivered.
    if (requestCode == RC_SIGN_IN) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      Log.d("myLogs",result.getStatus().getStatusCode()+" status code");
      handleSignInResult(result);
    } else {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restyling runs on every resume, not only on create, so the typefaces are loaded from assets
    // again each time.
    updateUI();
  }

  private void updateUI() {

    // Signika Bold is for the title, Signika Regular for the three login labels, and Lato for the
    // link and the "connect with" text.
    Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Signika-Bold.ttf");
    Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Signika-Regular.ttf");
    Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/LatoRegular.ttf");

    ivFB.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_facebook).colorRes(R.color.white));
    ivGooglePlus.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_google_plus).colorRes(R.color.white));
    tvOther.setText(Html.fromHtml("<u>" + getString(R.string.show_other) + "</u>"));

    tvOther.setTypeface(lato);
    tvConnectWith.setTypeface(lato);
    tvTitle.setTypeface(bold);
    tvLoginFB.setTypeface(regular);
    tvLoginGoogle.setTypeface(regular);
    tvLoginEmail.setTypeface(regular);
  }

  /**
   * Delegates to the SDK LoginButton so the login goes through the callback registered in
   * onCreate.
   */
  public void onClickFBLogin(View view) {
    loginButton.performClick();
  }

  public void onClickGoogleLogin(View view) {
    Intent googleSignInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
    // The result comes back to onActivityResult under RC_SIGN_IN.
    startActivityForResult(googleSignInIntent,RC_SIGN_IN);
  }

  public void onClickEmailLogin(View view) {
    startActivity(new Intent(this,EmailLoginActivity.class));
  }


  /**
   * On success, logs the account's id, display name, email, and photo URL when one is set. Nothing
   * is sent to the server on this path.
   */
  private void handleSignInResult(GoogleSignInResult result) {
    Log.d("myLogs", "handleSignInResult:" + result.isSuccess());
    if (result.isSuccess()) {
      GoogleSignInAccount acct = result.getSignInAccount();
      Log.d("myLogs",acct.getId());
      Log.d("myLogs",acct.getDisplayName());
      Log.d("myLogs",acct.getEmail());
      if (acct.getPhotoUrl()!=null) {
        Log.d("myLogs",acct.getPhotoUrl().toString());
      }
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // Called through enableAutoManage when the Google client cannot connect. It only logs the
    // error message.
    Log.d("myLogs","onConnectionFailed "+connectionResult.getErrorMessage());
  }
}
