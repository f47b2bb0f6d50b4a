package com.crittercism;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crittercism.app.Crittercism;

import crittercism.android.Endpoints;
import crittercism.android.StringResources;

/**
 * Forum springboard screen: shows the server's springboard page in a WebView and turns its links
 * into native feedback screens, the store page or the about screen, with error dialogs driven
 * through the handler below.
 */
public class NewFeedbackSpringboardActivity extends Activity {
	private static final String serverUrl = Endpoints.getServerUrl();
	private static final String springboardUrl = serverUrl + "/mobile/springboard/";
	
	/**
	 * Static, so it is shared by every instance of this activity. It holds the id of the one error
	 * dialog showing, and 0 lets the next SHOW message through.
	 */
	private static int alertDialogState        = 0;
	/*
	 *  alertDialogState should be one of the following:
	 *  0  = NO_ALERT_DIALOG
	 *  1  = NO_INTERNET_ALERT_DIALOG
	 *  4  = ERROR_WTF_ALERT_DIALOG
	 *  7  = CONNECTION_TIMEOUT_ALERT_DIALOG
	 *  10 = INTENT_FILTER_ERROR_ALERT_DIALOG
	 *  13 = OTHER_ERROR_ALERT_DIALOG
	 */
	
	private static NewFeedbackSpringboardActivity activeInstance = null;
	
	private String appId       = null;
	private String prefsName   = "com.crittercism.prefs.springboard";
	private WebView webView    = null;
	private Exception pendingException = null;
	/**
	 * Set only by a canceled child activity. It makes onResume skip building the page because
	 * finish() is already under way, and onPause clears it.
	 */
	private boolean returnedFromChild  = false;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Children are started with request code 1 from the springboard links. Only a cancel is acted
	 * on; any other result lets onResume rebuild the page as usual.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String message = "HASH = " + this.hashCode() + ":  onActivityResult() called.";
		// a canceled child activity sends the user straight back to the app
		if (resultCode == RESULT_CANCELED) {
			returnedFromChild = true;
			finish();
		} //end check result code is RESULT_CANCELED
	} //end onActivityResult()

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String message = "HASH = " + this.hashCode() + ":  onCreate() called.";
    } //end onCreate()
	
	/**
	 * Dialogs are built on activeInstance, which can be a different instance than this one, since
	 * the handler shows them there. An unknown id gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String message = null;
		AlertDialog.Builder builder = null;
		String okButtonText = "Back to App";
		
		switch (id) {
			case 1: // NO_INTERNET_ALERT_DIALOG
				message = "HASH = " + this.hashCode() + ":  onCreateDialog(): NO INTERNET ALERT DIALOG.";
				builder = new AlertDialog.Builder(NewFeedbackSpringboardActivity.activeInstance)
					.setMessage("Failed to load Forum page.  Please make sure you are connected to the Internet, and try again later.")
					.setNeutralButton(okButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								handler.sendEmptyMessage(3);
							} catch (Exception e) { }
							
							finish();
						}
					});
				break;
			case 4: // ERROR_WTF_ALERT_DIALOG
				message = "HASH = " + this.hashCode() + ":  onCreateDialog(): ERROR WTF ALERT DIALOG.";
				builder = new AlertDialog.Builder(NewFeedbackSpringboardActivity.activeInstance)
					.setMessage("An error occurred while loading the Forum Springboard page.")
					.setNeutralButton(okButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								handler.sendEmptyMessage(6);
							} catch (Exception e) { }
							
							finish();
						}
					});
				break;
			case 7: // CONNECTION_TIMEOUT_ALERT_DIALOG
				message = "HASH = " + this.hashCode() + ":  onCreateDialog(): CONNECTION TIMEOUT ALERT DIALOG.";
				builder = new AlertDialog.Builder(NewFeedbackSpringboardActivity.activeInstance)
					.setMessage("Connection timed out!  Please try again later.")
					.setNeutralButton(okButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								handler.sendEmptyMessage(9);
							} catch (Exception e) { }
							
							finish();
						}
					});
				break;
			case 10: // INTENT_FILTER_ERROR_ALERT_DIALOG
				okButtonText = "OK";
				message = "HASH = " + this.hashCode() + ":  onCreateDialog(): INTENT FILTER ERROR ALERT DIALOG.";
				builder = new AlertDialog.Builder(NewFeedbackSpringboardActivity.activeInstance)
					.setMessage("Oops!  This feature is not available for this app.  Feel free to share your thoughts in the app store!")
					.setNeutralButton(okButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Unlike the first three dialogs, this one and the next only clear
							// their state and leave the springboard open.
							try {
								handler.sendEmptyMessage(12);
							} catch (Exception e) { }
						}
					});
				break;
			case 13: // OTHER_ERROR_ALERT_DIALOG
				okButtonText = "OK";
				message = "HASH = " + this.hashCode() + ":  onCreateDialog(): OTHER ERROR ALERT DIALOG.";
				builder = new AlertDialog.Builder(NewFeedbackSpringboardActivity.activeInstance)
					.setMessage("Oops!  There was an error loading this feature!")
					.setNeutralButton(okButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								handler.sendEmptyMessage(15);
							} catch (Exception e) { }
						}
					});
				break;
			default:
				// unknown dialog id
				return null;
		} //end switch
		
		return (builder.create());
	} //end onCreateDialog()
	
	/**
	 * Back walks the WebView history first, and leaves the activity only when there is no earlier
	 * page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String message = "KEY DOWN: " + Integer.toString(keyCode);
		
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
	        return true;
	    }
		
		return super.onKeyDown(keyCode, event);
	} //end onKeyDown()
	
	/**
	 * Message codes sit next to the dialog ids: SHOW is id + 1 and HIDE is id + 2. For example, 2
	 * shows dialog 1 and 3 hides it, and 14 shows dialog 13 and 15 hides it. A SHOW while any
	 * dialog is up is dropped, and every HIDE resets the state to 0. Exceptions are swallowed in
	 * each case.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message m) {
			// activeInstance is null between onStop and the next onStart, so messages arriving
			// then are dropped without touching alertDialogState.
			if (NewFeedbackSpringboardActivity.activeInstance == null) {
				return;
			}
			
			switch (m.what) {
				case 2: // SHOW_NO_INTERNET_ALERT_DIALOG
					try {
						// let's check to make sure there is no existing alert dialog
						// if alert dialog exists already, we don't need to show it
						if (NewFeedbackSpringboardActivity.alertDialogState == 0) {
							NewFeedbackSpringboardActivity.alertDialogState = 1;
							NewFeedbackSpringboardActivity.activeInstance.showDialog(1);
						}
					} catch (Exception e) { }
					break;
				case 3: // HIDE_NO_INTERNET_ALERT_DIALOG
					try {
						String message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  handleMessage() called: HIDE_NO_INTERNET_ALERT_DIALOG";
						NewFeedbackSpringboardActivity.alertDialogState = 0;
						NewFeedbackSpringboardActivity.activeInstance.removeDialog(1);
					} catch (Exception e) { }
					break;
				case 5: // SHOW_ERROR_WTF_ALERT_DIALOG
					try {
						// let's check to make sure there is no existing alert dialog
						// if alert dialog exists already, we don't need to show it
						if (NewFeedbackSpringboardActivity.alertDialogState == 0) {
							NewFeedbackSpringboardActivity.alertDialogState = 4;
							NewFeedbackSpringboardActivity.activeInstance.showDialog(4);
						}
					} catch (Exception e) { }
					break;
				case 6: // HIDE_ERROR_WTF_ALERT_DIALOG
					try {
						String message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  handleMessage() called: HIDE_ERROR_WTF_ALERT_DIALOG";
						NewFeedbackSpringboardActivity.alertDialogState = 0;
						NewFeedbackSpringboardActivity.activeInstance.removeDialog(4);
					} catch (Exception e) { }
					break;
				case 8: // SHOW_CONNECTION_TIMEOUT_ALERT_DIALOG
					try {
						// let's check to make sure there is no existing alert dialog
						// if alert dialog exists already, we don't need to show it
						if (NewFeedbackSpringboardActivity.alertDialogState == 0) {
							NewFeedbackSpringboardActivity.alertDialogState = 7;
							NewFeedbackSpringboardActivity.activeInstance.showDialog(7);
						}
					} catch (Exception e) { }
					break;
				case 9: // HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG
					try {
						String message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  handleMessage() called: HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG";
						NewFeedbackSpringboardActivity.alertDialogState = 0;
						NewFeedbackSpringboardActivity.activeInstance.removeDialog(7);
					} catch (Exception e) { }
					break;
				case 11: // SHOW_INTENT_FILTER_ERROR_ALERT_DIALOG
					try {
						// let's check to make sure there is no existing alert dialog
						// if alert dialog exists already, we don't need to show it
						if (NewFeedbackSpringboardActivity.alertDialogState == 0) {
							NewFeedbackSpringboardActivity.alertDialogState = 10;
							NewFeedbackSpringboardActivity.activeInstance.showDialog(10);
						}
					} catch (Exception e) { }
					break;
				case 12: // HIDE_INTENT_FILTER_ERROR_ALERT_DIALOG
					try {
						String message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  handleMessage() called: HIDE_INTENT_FILTER_ERROR_ALERT_DIALOG";
						NewFeedbackSpringboardActivity.alertDialogState = 0;
						NewFeedbackSpringboardActivity.activeInstance.removeDialog(10);
					} catch (Exception e) { }
					break;
				case 14: // SHOW_OTHER_ERROR_ALERT_DIALOG
					try {
						// let's check to make sure there is no existing alert dialog
						// if alert dialog exists already, we don't need to show it
						if (NewFeedbackSpringboardActivity.alertDialogState == 0) {
							NewFeedbackSpringboardActivity.alertDialogState = 13;
							NewFeedbackSpringboardActivity.activeInstance.showDialog(13);
						}
					} catch (Exception e) { }
					break;
				case 15: // HIDE_OTHER_ERROR_ALERT_DIALOG
					try {
						String message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  handleMessage() called: HIDE_OTHER_ERROR_ALERT_DIALOG";
						NewFeedbackSpringboardActivity.alertDialogState = 0;
						NewFeedbackSpringboardActivity.activeInstance.removeDialog(13);
					} catch (Exception e) { }
					break;
				default:
					// other messages are ignored
					break;
			} //end switch
		} //end handleMessage()
	}; //end handler
	
	/**
	 * Clears the progress dialog and any load in flight so nothing outlives the pause. It then
	 * saves appId, which may be null here, so the next onResume reads it back first.
	 */
	@Override
    protected void onPause() {
    	String message = "HASH = " + this.hashCode() + ":  onPause() called.";
    	
		if (returnedFromChild) {
			returnedFromChild = false;
		}
		
		// dismiss progress dialog if one is active
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.hide();
			}
			progressDialog.dismiss();
		}
		
		// stop web page from loading
		if (webView != null) {
			webView.stopLoading();
		}
		
		try {
			SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// With the default prefsName the key is
					// "com.crittercism.prefs.springboard_appId". commit() writes before onPause
					// returns.
					editor.putString(prefsName + "_appId", appId);
					editor.commit();
				} //end check editor instance != null
			} //end check settings instance != null
		} catch (Exception e) {
			e.toString();
		}
    	
    	super.onPause();
    } //end onPause()
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String message = null;
		
		switch (id) {
			case 0:
				message = "HASH = " + this.hashCode() + ":  onPrepareDialog() called: NO_ALERT_DIALOG";
				break;
			case 1:
				message = "HASH = " + this.hashCode() + ":  onPrepareDialog() called: NO_INTERNET_ALERT_DIALOG";
				break;
			case 4:
				message = "HASH = " + this.hashCode() + ":  onPrepareDialog() called: ERROR_WTF_ALERT_DIALOG";
				break;
			case 7:
				message = "HASH = " + this.hashCode() + ":  onPrepareDialog() called: CONNECTION_TIMEOUT_ALERT_DIALOG";
				break;
			case 10:
				message = "HASH = " + this.hashCode() + ":  onPrepareDialog() called: INTENT_FILTER_ERROR_ALERT_DIALOG";
				break;
			case 13:
				message = "HASH = " + this.hashCode() + ":  onPrepareDialog() called: OTHER_ERROR_ALERT_DIALOG";
				break;
			default:
				message = "HASH = " + this.hashCode() + ":  onPrepareDialog() called: id = " + id;
				break;
		}
	} //end onPrepareDialog()
	
	/**
	 * Runs after onActivityResult, so a cancel from a child is already recorded in
	 * returnedFromChild. Every other resume rebuilds the WebView and reloads the page.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		String message = "HASH = " + this.hashCode() + ":  onResume() called.";
		
		try {
			// A dialog left from before the pause is cleared by posting its HIDE code (state + 2).
			// The handler runs it after onResume returns, and it resets the state to 0 so new
			// errors can show.
			switch (NewFeedbackSpringboardActivity.alertDialogState) {
				case 0:
					message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  releaseAlertDialog(): NO ALERT DIALOG.";
					break;
				case 1:
					message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  releaseAlertDialog(): NO INTERNET ALERT DIALOG.";
					handler.sendEmptyMessage(3);
					break;
				case 4:
					message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  releaseAlertDialog(): ERROR WTF ALERT DIALOG.";
					handler.sendEmptyMessage(6);
					break;
				case 7:
					message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  releaseAlertDialog(): CONNECTION TIMEOUT ALERT DIALOG.";
					handler.sendEmptyMessage(9);
					break;
				case 10:
					message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  releaseAlertDialog(): INTENT FILTER ERROR ALERT DIALOG.";
					handler.sendEmptyMessage(12);
					break;
				case 13:
					message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  releaseAlertDialog(): OTHER ERROR ALERT DIALOG.";
					handler.sendEmptyMessage(15);
					break;
				default:
					// no other state possible
					break;
			}
		} catch (Exception e1) { }
		
		if (returnedFromChild) {
			webView = null;
			// activity is finishing after a canceled child activity, so don't
			//   set up the webview or call loadUrl() again
			return;
		} //end check returnedFromChild
		
		// Built before the app id is read. If the read fails below, this view is never set as
		// content.
		webView = new WebView(this);
		
		try {
			SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
			if (settings != null) {
				// The id saved by onPause wins, and the Crittercism app id is used only when none
				// is stored.
				appId = settings.getString(prefsName + "_appId", Crittercism.getInstance().getAppId());
			}
		} catch (Exception e) {
			appId = null;
			pendingException = e;
		}
		
		if (appId != null) {
			message = "App ID: " + appId;
		} else {
			// report the exception that kept the app id from being read, then show an error
			new Thread(new Runnable() {
				public void run() {
					if (pendingException != null) {
						try {
							Crittercism.getInstance().logHandledException(pendingException);
						} catch (Exception e) { }
					}
				}
			}).start();
			
			// Code 5 shows dialog 4. Returning here leaves no client, page or progress dialog set
			// up.
			handler.sendEmptyMessage(5);
			return;
		} //end check appId != null
		
		webView.setWebViewClient(new WebViewClient() {
			// Shared by every page load of this client and read by the timeout threads. A timer
			// reports a timeout only if no later page has started since its own.
			private volatile boolean pageLoading = false;
			private volatile int pageStarts = 0;
			
			@Override
			public void onPageFinished(WebView view, String url) {
				pageLoading = false;
				
				// let's dismiss the dialog here, just in case
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.hide();
					progressDialog.dismiss();
				} //end check progressDialog is showing
				
				super.onPageFinished(view, url);
			} //end onPageFinished()
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pageLoading = true;
				final int pageStart = ++pageStarts;
				
				/*
				 *  start a thread so that a page still loading after 15 seconds
				 *    is stopped and reported as a connection timeout
				 */
				new Thread(new Runnable() {
					public void run() {
						try {
							// Each onPageStarted starts its own thread. After 15000 ms it checks
							// pageLoading, which onPageFinished clears.
							Thread.sleep(15000L); //time in milliseconds
						} catch (InterruptedException e) {
						} catch (Exception e) {
							String message = "Exception in onPageStarted: " + e.getClass().getName();
						}
						
						if (pageLoading && pageStart == pageStarts) {
							// dismiss progress dialog, if one is displayed
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (progressDialog != null) {
											if (progressDialog.isShowing()) {
												progressDialog.hide();
											}
											progressDialog.dismiss();
										}
									} catch (Exception e) {
										String message = "EXCEPTION in runOnUiThread: " + e.getClass().getName();
									}
								}
							});
							
							// Code 8 shows the connection timeout dialog (id 7). The dialog's
							// button then hides it and finishes the activity.
							handler.sendEmptyMessage(8);
							
							// stop page loading, on the UI thread as the WebView requires
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (webView != null) {
											webView.stopLoading();
										}
									} catch (Exception e) {
										// problem stopping page loading
									}
								}
							});
						} //end check pageLoading
					} //end run()
				}).start();
			} //end onPageStarted()
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				String message = "HASH = " + NewFeedbackSpringboardActivity.this.hashCode() + ":  onReceivedError() called.";
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				// Code 2 shows the no-internet dialog (id 1). If another error dialog is already
				// up, the guard drops it.
				handler.sendEmptyMessage(2);
				
				super.onReceivedError(view, errorCode, description, failingUrl);
			} //end onReceivedError()
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// when user selects link from the springboard page, we'll check the url
				// to see what the link is, then perform the appropriate action here
				if (url.contains("/mobile/issues/" + appId)) {
					Intent intent = new Intent(NewFeedbackSpringboardActivity.this, NewFeedbackIssueListActivity.class);
					intent.putExtra("feedbackCategory", "bug");
					// Request code 1 routes this child's result to onActivityResult, where a
					// cancel closes the springboard too.
					NewFeedbackSpringboardActivity.this.startActivityForResult(intent, 1);
					return true;
				} else if (url.contains("/mobile/ideas/" + appId)) {
					Intent intent = new Intent(NewFeedbackSpringboardActivity.this, NewFeedbackQuestionListActivity.class);
					intent.putExtra("feedbackCategory", "idea");
					NewFeedbackSpringboardActivity.this.startActivityForResult(intent, 1);
					return true;
				} else if (url.contains("/mobile/questions/" + appId)) {
					Intent intent = new Intent(NewFeedbackSpringboardActivity.this, NewFeedbackQuestionListActivity.class);
					intent.putExtra("feedbackCategory", "question");
					NewFeedbackSpringboardActivity.this.startActivityForResult(intent, 1);
					return true;
				} else if (url.contains("/mobile/love/" + appId)) {
					Exception loveError = null;
					try {
						Intent intent = null;
						if (!Crittercism.isAmazonMarket()) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Crittercism.getInstance().getAppPackageName()));
						} else {
						    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + Crittercism.getInstance().getAppPackageName()));
						}
						
						// If nothing can open the store link, code 11 shows dialog 10. The
						// springboard stays open afterwards.
						if (Crittercism.getInstance().canHandleIntent(intent)) {
						    NewFeedbackSpringboardActivity.this.startActivity(intent);
						} else {
							handler.sendEmptyMessage(11);
						}
					} catch (Exception e) {
						loveError = e;
						String message = "EXCEPTION with Love button: " + e.getClass().getName();
						// Code 14 shows dialog 13. The exception is logged after the dialog
						// request, outside this catch.
						handler.sendEmptyMessage(14);
					}
					
					if (loveError != null) {
						try {
							Crittercism.getInstance().logHandledException(loveError);
						} catch (Exception e) { }
					} //end check for exceptions
					
					return true;
				} else if (url.contains("/mobile/about/" + appId)) {
					Intent intent = new Intent(NewFeedbackSpringboardActivity.this, NotificationActivity.class);
					intent.putExtra("com.crittercism.about_us", true);
					// Started without a result, so closing the about screen never triggers the
					// cancel handling.
					NewFeedbackSpringboardActivity.this.startActivity(intent);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			} //end shouldOverrideUrlLoading()
		});
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		// For app id "abc" this gives serverUrl + "/mobile/springboard/abc?platform=android".
		String url = springboardUrl + appId + "?platform=android";
		message = "loading url: " + url;
		webView.loadUrl(url);
		
		setContentView(webView);
		
		// let's make sure progress dialog is up (shows while page is loading)
		progressDialog = ProgressDialog.show(this, "", StringResources.getString(29), true);
    } //end onResume()
	
	@Override
	protected void onStart() {
    	super.onStart();
    	
    	// Set here and cleared in onStop, so the handler and dialogs act only while this activity
    	// is started.
    	activeInstance = this;
    	
    	String message = "HASH = " + this.hashCode() + ":  onStart() called.";
	} //end onStart()
	
	@Override
	protected void onStop() {
    	String message = "HASH = " + this.hashCode() + ":  onStop() called.";
    	
    	// Cleared before super.onStop() so that handler messages posted from here on are ignored.
    	activeInstance = null;
    	
    	super.onStop();
	} //end onStop()
} //end class
