/*
 * Runs an email login or sign-up form: the sign-in button validates the fields on the UI thread,
 * shows a shared progress dialog, then starts a worker thread that builds an AuthRequest and adds
 * it to the API request queue. The request's response listener stores the returned user data and
 * the password, sets RESULT_OK and finishes; the error listener only dismisses the dialog. The
 * SIGN_UP flag decides both which validation rules apply and which email auth mode is sent. A
 * forgot-password dialog posts the email with Apache HttpClient on its own thread and reports the
 * outcome through runOnUiThread. A second HttpClient login path writes its results into fields and
 * hands them to loginHandler by message code.
 */
package com.selnebex.SMSAddict.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.entities.json.AuthResponse;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.AuthRequest;
import com.selnebex.SMSAddict.utils.KeyboardUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EmailLoginActivity extends BaseActivity {


	private EditText mUsernameView;
	private EditText mPasswordView;
	private EditText mConfirmPassword;
	ProgressDialog progressDialog;

	private String mUsername;
	private String mPassword;
	private String mUserId;
	private String errorTitle;
	private String errorMessage;
	/**
	 * When true, the form follows registration rules: the confirm field is required, the email
	 * format is checked, the two passwords must match and REGISTRATION mode is sent; when false,
	 * LOG_IN mode is sent.
	 */
	private boolean SIGN_UP = false;
	/**
	 * Tracks whether the password is currently shown as plain text; the eye icon's click listener
	 * flips it after swapping the input type.
	 */
	private boolean passwordShowing = false;

	@Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		setContentView(R.layout.activity_email_login);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.email_login));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressDialog = new ProgressDialog(this);
		// Set up the login form.
		mUsernameView = (EditText) findViewById(R.id.email);
		ImageView emailIcon = (ImageView) findViewById(R.id.email_icon);
		ImageView passwordIcon = (ImageView) findViewById(R.id.password_icon);
		ImageView confirmPasswordIcon = (ImageView) findViewById(R.id.confirm_password_icon);
		ImageView emailInfoIcon = (ImageView) findViewById(R.id.email_info_icon);
		ImageView passwordInfoIcon = (ImageView) findViewById(R.id.password_info_icon);
		final ImageView passwordShowIcon = (ImageView) findViewById(R.id.password_show_icon);

		emailIcon.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_envelope_o).colorRes(R.color.accent));
		passwordIcon.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_key).colorRes(R.color.accent));
		confirmPasswordIcon.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_key).colorRes(R.color.accent));
		emailInfoIcon.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_info).colorRes(R.color.accent));
		passwordInfoIcon.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_info).colorRes(R.color.accent));
		passwordShowIcon.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_eye).colorRes(R.color.light_gray));

		mPasswordView = (EditText) findViewById(R.id.password);

		mUsernameView = (EditText) findViewById(R.id.email);
		mConfirmPassword = (EditText) findViewById(R.id.confirm_password);


		mUsernameView.setHint(R.string.email_username);

		passwordShowIcon.setOnClickListener(v -> {

			int color;
			if (!passwordShowing) {
				color = R.color.accent;
				mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				color = R.color.light_gray;
			}
			// Changing the input type can move the cursor, so it is put back at the end of the
			// existing text.
			mPasswordView.setSelection(mPasswordView.getText().length());
			passwordShowIcon.setImageDrawable(new IconDrawable(EmailLoginActivity.this, Iconify.IconValue.fa_eye).colorRes(color));

			passwordShowing = !passwordShowing;
		});


		Button mEmailSignInButton = (Button) findViewById(R.id.sign_in_button);
		mEmailSignInButton.setOnClickListener(v -> {

			String email = mUsernameView.getText().toString();
			String password = mPasswordView.getText().toString();
			String confirmPassword = mConfirmPassword.getText().toString();

			// The hints turn red before any check runs, so whichever field is empty shows a red
			// hint behind the error popup.
			mConfirmPassword.setHintTextColor(getResources().getColor(R.color.red));
			mUsernameView.setHintTextColor(getResources().getColor(R.color.red));
			mPasswordView.setHintTextColor(getResources().getColor(R.color.red));
			// Sign-up needs all three fields; the next check needs only email and password for
			// login. For example, login with an empty confirm field passes here, because SIGN_UP
			// is false.
			if (mUsernameView.getText().toString().isEmpty() ||
					mPasswordView.getText().toString().isEmpty() ||
					mConfirmPassword.getText().toString().isEmpty()) {

				if (SIGN_UP) {
					GlobalVariables.showErrorPopup("Error", "Please fill all fields", EmailLoginActivity.this);
					return;
				}
			}
			if (mUsernameView.getText().toString().isEmpty() ||
					mPasswordView.getText().toString().isEmpty()) {

				if (!SIGN_UP) {
					GlobalVariables.showErrorPopup("Error", "Please fill all fields", EmailLoginActivity.this);
					return;
				}
			}
			// The email format is checked only on sign-up, so login accepts any non-empty login
			// ID; the password rule from GlobalVariables applies in both modes.
			if (!isEmailValid(email) && SIGN_UP) {
				GlobalVariables.showErrorPopup("Error", "Email is invalid. Please enter valid email.", EmailLoginActivity.this);
				return;
			} else if (!GlobalVariables.isPasswordValid(password)) {
				GlobalVariables.showErrorPopup("Error", "Invalid password. Password must be 5 - 15 only alpha numeric characters. No special characters.", EmailLoginActivity.this);
				// The rejected password is cleared so the user types it again rather than editing
				// it.
				mPasswordView.setText("");
				mPasswordView.setHint("Re-enter password");
				return;
			} else {
				if (SIGN_UP) {
					if (!password.equals(confirmPassword)) {
						GlobalVariables.showErrorPopup("Error", "Passwords do not match.", EmailLoginActivity.this);
						mConfirmPassword.setHint("Re-Confirm Password");
						return;
					}
				}
			}

			// The dialog is shown on the UI thread before the worker starts; the auth request's
			// response or error listener is what dismisses it.
			progressDialog.show();
			new Thread() {
				public void run() {
					sendAuthRequest(email, password);
				}
			}.start();
		});

		findViewById(R.id.password_info_icon).setVisibility(View.GONE);
		findViewById(R.id.email_info_icon).setVisibility(View.GONE);

		findViewById(R.id.forgot_password_view).setOnClickListener(v -> {
			showForgotPasswordPopup();
		});

		initBaseViews();
	}

	public void showInfo(View view) {

		String message;
		// The message is chosen by the id of the tapped view; any view other than the two info
		// icons gets "no info".
		switch (view.getId()) {
			case R.id.email_info_icon:
				message = "Choose it very carefully. We currently do not verify emails while signing up, but you will need these for PASSWORD RECOVERY.\nAnd we do not send any spam at all.";
				break;
			case R.id.password_info_icon:
				message = "5-15 characters. Only plain keyboard letters.";
				break;
			default:
				message = "no info";
				break;
		}
		AlertDialog infoDialog = new AlertDialog.Builder(this).create();
		infoDialog.setMessage(message);
		infoDialog.show();
	}

	private boolean isEmailValid(String email) {

		String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	private void showForgotPasswordPopup() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Forgot Password?");
		final EditText text = new EditText(this);
		text.setHint(getResources().getString(R.string.email));
		builder.setView(text);

		// The listener stays empty because the button's own click listener is replaced after
		// show(), so a bad email keeps the dialog open instead of closing it as the default
		// positive button would.
		builder.setPositiveButton("Send new password", (dialog, which) -> {

		});

		builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
		AlertDialog dialog = builder.create();
		dialog.show();

		// getButton only yields the button after the dialog is shown, which is why show() comes
		// first.
		Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		okBtn.setOnClickListener(v -> {

			if (text.getText().toString().isEmpty() ||
					!isEmailValid(text.getText().toString())) {
				text.setHint("Invalid Email. Re-Enter.");
				text.setHintTextColor(getResources().getColor(R.color.red));
				GlobalVariables.showErrorPopup("Error", "Invalid email. Try Again.", EmailLoginActivity.this);
				return;
			}

			progressDialog.show();
			// The request runs off the UI thread, because Android does not allow network calls on
			// the main thread; every UI change inside goes through runOnUiThread.
			new Thread() {
				public void run() {
					sendResetPassword(text.getText().toString());
				}
			}.start();
		});
	}

	/**
	 * Posts the basic params plus the email as a form with a 30-second connect timeout, reads the
	 * body and splits it on "---". Code 1 means success, and code 2 shows the server's title and
	 * message from fields 1 and 2. Any other code, a non-numeric code or a non-200 status becomes
	 * an exception, which the last catch shows as an error popup.
	 */
	final void sendResetPassword(String email) {

		HttpClient httpClient = null;
		HttpPost httpPost = null;
		String url = "https://www.smstube-server.example/SMSTube/anscheckAnd.php";
		List<NameValuePair> params = new ArrayList<>();

		try {
			httpPost = new HttpPost(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

			httpClient = new DefaultHttpClient(httpParams);

			params.addAll(GlobalVariables.getBasicParams(EmailLoginActivity.this));
			params.add(new BasicNameValuePair("email", email));

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {

			HttpResponse response = httpClient.execute(httpPost);
			// A non-200 status is turned into an IOException whose message is the status line, so
			// it takes the same error path as a failed connection.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException(response.getStatusLine().toString());
				Reader r = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
				BufferedReader in = new BufferedReader(r);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					// Each line keeps a trailing "\n", so the last field ends with it. For
					// example, "2---Oops---Bad email" splits into "2", "Oops" and "Bad email\n". A
					// body of just "1" becomes "1\n", which fails parseInt, so the code needs a
					// following "---".
					sb.append(line).append("\n");
				}

				String[] split = sb.toString().split("---");

			int alert;
				try {
					alert = Integer.parseInt(split[0]);
				} catch (Exception e) {
					alert = 0; // no code: an unexpected answer, as below
				}
				switch (alert) {
					case 1://success reset password
						runOnUiThread(() -> {
							GlobalVariables.showErrorPopup("success", "please check your email", EmailLoginActivity.this);
							progressDialog.dismiss();
						});
					return;

					case 2:
						runOnUiThread(() -> {
							GlobalVariables.showErrorPopup(split[1], split[2], EmailLoginActivity.this);
							progressDialog.dismiss();
						});
					return;

					default:
						throw new IOException("unexpected answer");
				}


		} catch (final Exception e) {
			// writing exception to log
			runOnUiThread(() -> {
				// The user sees the exception's toString as the message, for example the status
				// line from a non-200 reply.
				GlobalVariables.showErrorPopup("error", e.toString(), EmailLoginActivity.this);
				progressDialog.dismiss();
			});
			e.printStackTrace();
		}
	}


	/**
	 * Builds a flat parameter map and enqueues an AuthRequest through the API singleton. The
	 * worker thread only builds and enqueues the request. On a null response the listener only
	 * dismisses the dialog. On success == 1 it saves the user id, email, token and password, sets
	 * RESULT_OK, hides the keyboard and finishes; otherwise it shows the server's alert title and
	 * message.
	 */
	final void sendAuthRequest(String loginID, String password) {

		HashMap<String, String> params = new HashMap<>();
		for (NameValuePair pair : GlobalVariables.getBasicParams(EmailLoginActivity.this)) {
			// The basic params go in first, so the login fields put afterwards replace any key
			// with the same name.
			params.put(pair.getName(), pair.getValue());
		}
		params.put("loginID", loginID);
		if (SIGN_UP) {
			params.put("emailAuthMode", String.valueOf(AuthRequest.EmailAuthMode.REGISTRATION.getValue()));
		} else {
			params.put("emailAuthMode", String.valueOf(AuthRequest.EmailAuthMode.LOG_IN.getValue()));
		}
		params.put("password", password);
		params.put("PNToken", GCMRegistrar.getRegistrationId(this));

		AuthRequest authRequest = new AuthRequest<>(params, AuthResponse.class, new DefaultResponseListener<AuthResponse>(this) {

			@Override
			public void onResponse(AuthResponse authResponse) {
				super.onResponse(authResponse);
				if (authResponse == null) {
					progressDialog.dismiss();
					return;
				}

				if (authResponse.getSuccess() == 1) {
					GlobalVariables.setUserData(authResponse.getUserId(), authResponse.getEmail(), authResponse.getToken(),
							EmailLoginActivity.this);
					GlobalVariables.setPassword(password, EmailLoginActivity.this);
					setResult(RESULT_OK);
					KeyboardUtils.hideSoftKeyboard(EmailLoginActivity.this);
					finish();
				} else
					GlobalVariables.showErrorPopup(authResponse.getAlertTitle(), authResponse.getAlertMessage(), EmailLoginActivity.this);
				// The dismiss runs after both branches, including after finish() on success.
				progressDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
			}
		});

		API.getInstance(this).addToRequestQueue(authRequest);
	}

	/**
	 * Posts to the create-user URL when SIGN_UP is set and otherwise to the login URL, sending
	 * userID, password and the GCM token; passwordAgain is not sent. Results go into the
	 * activity's fields and are passed to loginHandler as a message code.
	 */
	private void sendAuthRequest(String userId, String password, String passwordAgain) {

		HttpClient httpClient = null;
		HttpPost httpPost = null;
		List<NameValuePair> params = new ArrayList<>();
		String url = "https://www.smstube-server.example/SMSTube/userlogin.php";
		if (SIGN_UP) {
			url = "https://www.smstube-server.example/SMSTube/createUserAnd.php";
		}

		try {
			httpPost = new HttpPost(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

			httpClient = new DefaultHttpClient(httpParams);

			params.addAll(GlobalVariables.getBasicParams(EmailLoginActivity.this));
			params.add(new BasicNameValuePair("userID", userId));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("token", GCMRegistrar.getRegistrationId(this)));

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {

			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Reader r = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
				BufferedReader in = new BufferedReader(r);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					// Lines are joined with no separator here, unlike the reset-password reader.
					sb.append(line);
				}
				// the response carries the user's password, so its content is not logged
				if (SIGN_UP)
					Log.d("SIGN_UP", "sign up response received");

				int alert;
				String[] split = sb.toString().split("---");
				try {
					alert = Integer.parseInt(split[0]);
				} catch (Exception e) {
					// A non-numeric code returns without messaging loginHandler.
					return;
				}
				try {
					// Code 1 fills the user id, name and password from fields 1 to 3; codes 2 and
					// 3 fill the error title and message. Any other code leaves the fields as they
					// were but is still sent on. Too few fields throws, and the catch turns that
					// into code 2.
					switch (alert) {
						case 1://success
							mUserId = split[1];
							mUsername = split[2];
							mPassword = split[3];

							break;

						case 2:
							errorTitle = split[1];
							errorMessage = split[2];

							break;
						case 3:
							errorTitle = split[1];
							errorMessage = split[2];

							break;
					}

					// The fields are written before the message is sent, because the handler reads
					// them on its own thread when it runs.
					loginHandler.sendEmptyMessage(alert);
				} catch (final Exception e) {
					errorTitle = "error";
					errorMessage = e.toString();
					loginHandler.sendEmptyMessage(2);
					e.printStackTrace();
				}
			}
		} catch (final Exception e) {
			// writing exception to log
			errorTitle = "error";
			errorMessage = e.toString();
			loginHandler.sendEmptyMessage(2);
			e.printStackTrace();
		}
	}

	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity. Code 1
	 * saves the user data and finishes with RESULT_OK; any other code shows errorTitle and
	 * errorMessage. Both paths dismiss the progress dialog.
	 */
	private Handler loginHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (message.what != 1) {
				GlobalVariables.showErrorPopup(errorTitle, errorMessage, EmailLoginActivity.this);
			} else {
				GlobalVariables.setUserData(mUsername, mPassword, mUserId, EmailLoginActivity.this);
				setResult(RESULT_OK);
				finish();
			}
			progressDialog.dismiss();
			return true;
		}
	});

	@Override
	public void onBackPressed() {
		// The soft keyboard is hidden before the back navigation so it does not stay open over the
		// previous screen.
		KeyboardUtils.hideSoftKeyboard(this);
		super.onBackPressed();
	}
}
