/*
 * Shows one feedback thread in a WebView and sends the user's actions on it to the feedback
 * service, then hands the changes back to the calling Activity. Each request is a JSON object with
 * "requestUrl" and "requestData" that a SubmissionTask sends through
 * Crittercism.getInstance().sendRequest() on a worker thread. onSubmissionTaskComplete() then
 * routes the result by URL: it loads thread HTML into the WebView, records votes, flags and
 * comments, or finishes with a result Intent built by buildResultIntent(). Alert dialogs are shown
 * and hidden only by posting codes to a main-thread Handler, which acts only while the static
 * instance is set between onStart() and onStop(). Vote, flag, reply-page and comment state
 * survives recreation through onSaveInstanceState() and onCreate(), and onResume() rebuilds the
 * WebView and fetches the thread again.
 */
package com.crittercism;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.crittercism.app.Crittercism;

import crittercism.android.Endpoints;
import crittercism.android.FeedbackItem;
import crittercism.android.ApiException;
import crittercism.android.StringResources;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a "feedbackitem" Parcelable extra and, on a fresh start, a "userInfo" JSON string extra.
 * Its result Intent carries a "userChanges" JSON string and an "internetFail" flag.
 */
public class NewFeedbackItemDetailsActivity extends Activity {
	/**
	 * Read once when the class loads. Both threadUrl and isServiceUrl() depend on it.
	 */
	private static final String baseUrl = Endpoints.getBaseUrl();
	
	/**
	 * requestFeedbackData() appends the item's thread path and query parameters to this prefix.
	 */
	private static final String threadUrl = baseUrl + "/mobile/thread/";
	
	/**
	 * Each dialog id n pairs with the message codes n + 1 (show) and n + 2 (hide). For example,
	 * DIALOG_NO_INTERNET = 1 pairs with SHOW_NO_INTERNET_ALERT_DIALOG = 2 and
	 * HIDE_NO_INTERNET_ALERT_DIALOG = 3. Across all seven groups this gives 21 distinct values.
	 */
	static final int DIALOG_NO_INTERNET = 1;
	static final int DIALOG_CONNECTION_TIMEOUT = 4;
	static final int DIALOG_INVALID_FEEDBACK = 7;
	static final int DIALOG_DELETED_FEEDBACK = 10;
	static final int DIALOG_EMPTY_FEEDBACK = 13;
	static final int DIALOG_SUBMISSION_ERROR_MESSAGE = 16;
	static final int DIALOG_SUBMISSION_ERROR_NO_INTERNET = 19;
	
	/**
	 * Static, so it is shared by every instance. The handler sets it to the id of the dialog it
	 * last showed and back to 0 when it hides one.
	 */
	private static int currentDialog = 0;
	
	/**
	 * These are the Handler message codes. Any thread may post them, and handleMessage() turns
	 * each one into showDialog() or dismissDialog() on the main thread.
	 */
	static final int SHOW_NO_INTERNET_ALERT_DIALOG = 2;
	static final int HIDE_NO_INTERNET_ALERT_DIALOG = 3;
	static final int SHOW_CONNECTION_TIMEOUT_ALERT_DIALOG = 5;
	static final int HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG = 6;
	static final int SHOW_INVALID_FEEDBACK_ALERT_DIALOG = 8;
	static final int HIDE_INVALID_FEEDBACK_ALERT_DIALOG = 9;
	static final int SHOW_DELETED_FEEDBACK_ALERT_DIALOG = 11;
	static final int HIDE_DELETED_FEEDBACK_ALERT_DIALOG = 12;
	static final int SHOW_EMPTY_FEEDBACK_ALERT_DIALOG = 14;
	static final int HIDE_EMPTY_FEEDBACK_ALERT_DIALOG = 15;
	static final int SHOW_SUBMISSION_ERROR_ALERT_DIALOG = 17;
	static final int HIDE_SUBMISSION_ERROR_ALERT_DIALOG = 18;
	static final int SHOW_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG = 20;
	static final int HIDE_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG = 21;
	
	/**
	 * Set in onStart() and cleared in onStop(). While it is null the handler drops every message,
	 * and onCreateDialog() uses it as the dialog context.
	 */
	private static NewFeedbackItemDetailsActivity instance = null;
	
	/**
	 * Taken from the launching Intent in onCreate(). Its id and thread path build every request
	 * URL, so later methods expect it to be non-null.
	 */
	private FeedbackItem feedbackItem = null;
	private WebView webView = null;
	/**
	 * Flips on each successful vote, so an even number of successful votes leaves it false. It is
	 * reported to the caller in the result.
	 */
	private boolean toggleSwitchHasChanged = false;
	
	/**
	 * Restored from saved state or from the "userInfo" extra, sent in the thread URL, and changed
	 * by a successful vote.
	 */
	private boolean votedUp = false;
	/**
	 * Becomes true after a successful flag request and cannot be cleared here.
	 */
	private boolean flagged = false;
	/**
	 * Marks that a flag request succeeded during this session, as distinct from an item that was
	 * already flagged.
	 */
	private boolean userPressedFlag = false;
	/**
	 * Comments posted successfully in this session. They are stored as a JSON string across
	 * recreation and returned only when at least one exists.
	 */
	private JSONArray userComments = new JSONArray();
	private String sentComment = new String();
	/**
	 * The request currently in flight, if any. It is replaced on each new request, set to null on
	 * completion, and cancelled in onPause().
	 */
	private SubmissionTask submissionTask = null;
	/**
	 * While true, the back key returns to the thread page instead of leaving, and the first page
	 * load restores the reply page.
	 */
	private boolean onReplyPage = false;
	/**
	 * Starts true for each Activity object and is cleared by the first onPageFinished().
	 * onResume() does not reset it, so reply-page restoration runs once per instance.
	 */
	private boolean initialPageLoad = true;
	private String voteJson = new String();
	/**
	 * The "feedback" object from a successful visited request. buildResultIntent() puts it into
	 * one result only and then clears it.
	 */
	private JSONObject feedbackObject = null;
	/**
	 * Created in onResume(). It is dismissed when a page finishes, when an alert appears, on a
	 * timeout, or in onPause().
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * The URL of the last thread fetch. onSubmissionTaskComplete() matches a result against it to
	 * recognise thread responses.
	 */
	private String feedbackUrl = new String();
	
	/**
	 * Created on the thread that builds the Activity (the main thread), so handleMessage() runs
	 * there and worker threads can safely ask for dialogs. Each case catches and ignores its own
	 * exceptions. This matters because dismissDialog() throws IllegalArgumentException for an id
	 * that was never shown.
	 */
	private Handler handler = new Handler() {
        @Override
		public final void handleMessage(final Message msg) {	
        	// Messages that arrive after onStop() are lost, not deferred.
        	if (instance == null) return;
        	
        	switch (msg.what) {
        		case SHOW_NO_INTERNET_ALERT_DIALOG:
        			try {
        				// The progress dialog is dismissed first so that the alert does not end up
        				// behind it.
        				if (instance.progressDialog != null) {
        					if(NewFeedbackItemDetailsActivity.this.progressDialog.isShowing()) {
        						NewFeedbackItemDetailsActivity.this.progressDialog.hide();
        					}
    	    				NewFeedbackItemDetailsActivity.this.progressDialog.dismiss();
        				}
			  	  		String s = new String();
			  	  		s += "HASH = ";
			  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
			  	  		s += ":  ";
			  	  		s += "handleMessage() called: SHOW_NO_INTERNET_ALERT_DIALOG";
        				
        				currentDialog = DIALOG_NO_INTERNET;
        				
        				// The first showDialog() for an id calls onCreateDialog(). Later calls
        				// reuse the dialog already created.
        				instance.showDialog(DIALOG_NO_INTERNET);
        			}
        			catch (Exception ex) {}
	    			return;
	    		case HIDE_NO_INTERNET_ALERT_DIALOG:
	    			try {
	    				String s = new String();
		  	  	  		s += "HASH = ";
		  	  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
		  	  	  		s += ":  ";
		  	  	  		s += "handleMessage() called: HIDE_NO_INTERNET_ALERT_DIALOG";
		  		
	    	  	  		currentDialog = 0;
	    	  	  		
	    	  	  		// Called from the dialog's own button listener, so the dialog was shown
	    	  	  		// before this message arrives.
	    	  	  		instance.dismissDialog(DIALOG_NO_INTERNET);
	    			}
	            	catch(Exception ex){}
	            	return;
        		case SHOW_CONNECTION_TIMEOUT_ALERT_DIALOG:
        			try {
        				if (instance.progressDialog != null) {
        					if(NewFeedbackItemDetailsActivity.this.progressDialog.isShowing()) {
        						NewFeedbackItemDetailsActivity.this.progressDialog.hide();
        					}
    	    				NewFeedbackItemDetailsActivity.this.progressDialog.dismiss();
        				}
			  	  		String s = new String();
			  	  		s += "HASH = ";
			  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
			  	  		s += ":  ";
			  	  		s += "handleMessage() called: SHOW_CONNECTION_TIMEOUT_ALERT_DIALOG";
        				
        				currentDialog = DIALOG_CONNECTION_TIMEOUT;
        				
        				instance.showDialog(DIALOG_CONNECTION_TIMEOUT);
        			}
        			catch (Exception ex) {}
	    			return;
	    		case HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG:
	    			try {
	    				String s = new String();
		  	  	  		s += "HASH = ";
		  	  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
		  	  	  		s += ":  ";
		  	  	  		s += "handleMessage() called: HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG";
		  		
	    	  	  		currentDialog = 0;
	    	  	  		
	    	  	  		instance.dismissDialog(DIALOG_CONNECTION_TIMEOUT);
	    			}
	            	catch(Exception ex){}
	            	return;
        		case SHOW_INVALID_FEEDBACK_ALERT_DIALOG:
        			try {
        				if (instance.progressDialog != null) {
        					if(NewFeedbackItemDetailsActivity.this.progressDialog.isShowing()) {
        						NewFeedbackItemDetailsActivity.this.progressDialog.hide();
        					}
    	    				NewFeedbackItemDetailsActivity.this.progressDialog.dismiss();
        				}
			  	  		String s = new String();
			  	  		s += "HASH = ";
			  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
			  	  		s += ":  ";
			  	  		s += "handleMessage() called: SHOW_INVALID_FEEDBACK_ALERT_DIALOG";
        				
        				currentDialog = DIALOG_INVALID_FEEDBACK;
        				
        				instance.showDialog(DIALOG_INVALID_FEEDBACK);
        			}
        			catch (Exception ex) {}
	    			return;
	    		case HIDE_INVALID_FEEDBACK_ALERT_DIALOG:
	    			try {
	    				String s = new String();
		  	  	  		s += "HASH = ";
		  	  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
		  	  	  		s += ":  ";
		  	  	  		s += "handleMessage() called: HIDE_INVALID_FEEDBACK_ALERT_DIALOG";
		  		
	    	  	  		currentDialog = 0;
	    	  	  		
	    	  	  		instance.dismissDialog(DIALOG_INVALID_FEEDBACK);
	    			}
	            	catch(Exception ex){}
	            	return;
	            	
        		case SHOW_DELETED_FEEDBACK_ALERT_DIALOG:
        			try {
        				if (instance.progressDialog != null) {
        					if(NewFeedbackItemDetailsActivity.this.progressDialog.isShowing()) {
        						NewFeedbackItemDetailsActivity.this.progressDialog.hide();
        					}
    	    				NewFeedbackItemDetailsActivity.this.progressDialog.dismiss();
        				}
			  	  		String s = new String();
			  	  		s += "HASH = ";
			  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
			  	  		s += ":  ";
			  	  		s += "handleMessage() called: SHOW_DELETED_FEEDBACK_ALERT_DIALOG";
        				
        				currentDialog = DIALOG_DELETED_FEEDBACK;
        				
        				instance.showDialog(DIALOG_DELETED_FEEDBACK);
        			}
        			catch (Exception ex) {}
	    			return;
	    		case HIDE_DELETED_FEEDBACK_ALERT_DIALOG:
	    			try {
	    				String s = new String();
		  	  	  		s += "HASH = ";
		  	  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
		  	  	  		s += ":  ";
		  	  	  		s += "handleMessage() called: HIDE_DELETED_FEEDBACK_ALERT_DIALOG";
		  		
	    	  	  		currentDialog = 0;
	    	  	  		
	    	  	  		instance.dismissDialog(DIALOG_DELETED_FEEDBACK);
	    			}
	            	catch(Exception ex){}
	            	return;
	            	
        		case SHOW_EMPTY_FEEDBACK_ALERT_DIALOG:
        			try {
        				if (instance.progressDialog != null) {
        					if(NewFeedbackItemDetailsActivity.this.progressDialog.isShowing()) {
        						NewFeedbackItemDetailsActivity.this.progressDialog.hide();
        					}
    	    				NewFeedbackItemDetailsActivity.this.progressDialog.dismiss();
        				}
			  	  		String s = new String();
			  	  		s += "HASH = ";
			  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
			  	  		s += ":  ";
			  	  		s += "handleMessage() called: SHOW_EMPTY_FEEDBACK_ALERT_DIALOG";
        				
        				currentDialog = DIALOG_EMPTY_FEEDBACK;
        				
        				instance.showDialog(DIALOG_EMPTY_FEEDBACK);
        			}
        			catch (Exception ex) {}
	    			return;
	    		case HIDE_EMPTY_FEEDBACK_ALERT_DIALOG:
	    			try {
	    				String s = new String();
		  	  	  		s += "HASH = ";
		  	  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
		  	  	  		s += ":  ";
		  	  	  		s += "handleMessage() called: HIDE_EMPTY_FEEDBACK_ALERT_DIALOG";
		  		
	    	  	  		currentDialog = 0;
	    	  	  		
	    	  	  		instance.dismissDialog(DIALOG_EMPTY_FEEDBACK);
	    			}
	            	catch(Exception ex){}
	            	return;
	            	
        		// Used for failures other than ApiException or IOException. The OK button of this
        		// dialog fetches the thread again.
        		case SHOW_SUBMISSION_ERROR_ALERT_DIALOG:
        			try {
        				if (instance.progressDialog != null) {
        					if(NewFeedbackItemDetailsActivity.this.progressDialog.isShowing()) {
        						NewFeedbackItemDetailsActivity.this.progressDialog.hide();
        					}
    	    				NewFeedbackItemDetailsActivity.this.progressDialog.dismiss();
        				}
			  	  		String s = new String();
			  	  		s += "HASH = ";
			  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
			  	  		s += ":  ";
			  	  		s += "handleMessage() called: SHOW_SUBMISSION_ERROR_ALERT_DIALOG";
        				
        				currentDialog = DIALOG_SUBMISSION_ERROR_MESSAGE;
        				
        				instance.showDialog(DIALOG_SUBMISSION_ERROR_MESSAGE);
        			}
        			catch (Exception ex) {}
	    			return;
	    		case HIDE_SUBMISSION_ERROR_ALERT_DIALOG:
	    			try {
	    				String s = new String();
		  	  	  		s += "HASH = ";
		  	  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
		  	  	  		s += ":  ";
		  	  	  		s += "handleMessage() called: HIDE_SUBMISSION_ERROR_ALERT_DIALOG";
		  		
	    	  	  		currentDialog = 0;
	    	  	  		
	    	  	  		instance.dismissDialog(DIALOG_SUBMISSION_ERROR_MESSAGE);
	    			}
	            	catch(Exception ex){}
	            	return;
	            	
        		// Used when sending fails with an ApiException or IOException. Its button leaves
        		// the Activity with RESULT_CANCELED.
        		case SHOW_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG:
        			try {
        				if (instance.progressDialog != null) {
        					if(NewFeedbackItemDetailsActivity.this.progressDialog.isShowing()) {
        						NewFeedbackItemDetailsActivity.this.progressDialog.hide();
        					}
    	    				NewFeedbackItemDetailsActivity.this.progressDialog.dismiss();
        				}
			  	  		String s = new String();
			  	  		s += "HASH = ";
			  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
			  	  		s += ":  ";
			  	  		s += "handleMessage() called: SHOW_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG";
        				
        				currentDialog = DIALOG_SUBMISSION_ERROR_NO_INTERNET;
        				
        				instance.showDialog(DIALOG_SUBMISSION_ERROR_NO_INTERNET);
        			}
        			catch (Exception ex) {}
	    			return;
	    		case HIDE_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG:
	    			try {
	    				String s = new String();
		  	  	  		s += "HASH = ";
		  	  	  		s += NewFeedbackItemDetailsActivity.this.hashCode();
		  	  	  		s += ":  ";
		  	  	  		s += "handleMessage() called: HIDE_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG";
		  		
	    	  	  		currentDialog = 0;
	    	  	  		
	    	  	  		instance.dismissDialog(DIALOG_SUBMISSION_ERROR_NO_INTERNET);
	    			}
	            	catch(Exception ex){}
	            	return;
        	}
        }
	};
	
	/**
	 * Builds the result Intent from the current state. Booleans are encoded unevenly: votedUp
	 * becomes 1 or -1, itemFlagged becomes 1 or 0, and the two other flags stay booleans. For
	 * example, a downvoted, flagged item gives {"votedUp":-1,"itemFlagged":1,...}. A JSONException
	 * stops filling the object, and what was already added is still sent.
	 */
	private Intent buildResultIntent(boolean internetFail) {
		Intent i = new Intent();
		
		JSONObject result = new JSONObject();
		
		try {
			// Reads feedbackItem, so this needs onCreate() to have run.
			result.put("feedbackId", this.feedbackItem.getFeedbackId());
			result.put("feedbackTitle", this.feedbackItem.getTitle());
			result.put("toggleSwitchHasChanged", this.toggleSwitchHasChanged);
			result.put("votedUp", votedUp ? 1 : -1);
			result.put("userPressedFlag", userPressedFlag);
			result.put("itemFlagged", this.flagged ? 1 : 0);
			
			if (this.userComments.length() > 0) {
				result.put("userComments", this.userComments);
			}
			if (this.feedbackObject != null) {
				result.put("feedback", this.feedbackObject);
				// Cleared so that a later result from this Activity does not repeat the same
				// feedback object.
				this.feedbackObject = null;
			}
		}
		catch (JSONException ex) {}
		
		i.putExtra("activity", "NewFeedbackItemDetailsActivity");
		// Passed as a string, so the receiver must parse it as JSON again.
		i.putExtra("userChanges", result.toString());
		
		// True only when it comes from an alert's "Back to App" button. The visited-request paths
		// pass false.
		i.putExtra("internetFail", internetFail);
		
		return i;
	}
	
	/**
	 * Returns null before onStart() and after onStop().
	 */
	public static NewFeedbackItemDetailsActivity getInstance() {
		return instance;
	}
	
	/**
	 * Treats a URL as belonging to the service only when it equals baseUrl or continues it with
	 * "/", "?" or "#". With a base B, both B + "/mobile/thread/x" and B + "?a=1" match, but B +
	 * "x" does not. A null URL never matches.
	 */
	private static boolean isServiceUrl(String url) {
		if (url == null) {
			return false;
		}
		return url.equals(baseUrl)
			|| url.startsWith(baseUrl + "/")
			|| url.startsWith(baseUrl + "?")
			|| url.startsWith(baseUrl + "#");
	}
	
	/**
	 * Fetches the thread HTML asynchronously. The result arrives in onSubmissionTaskComplete(),
	 * which loads it into the WebView because the URL equals feedbackUrl. An empty feedback id
	 * stops this early and shows the invalid-item dialog, whose button leaves the Activity.
	 */
	private void requestFeedbackData() {
		if (this.feedbackItem.getFeedbackId().equals("")) {
			handler.sendEmptyMessage(SHOW_INVALID_FEEDBACK_ALERT_DIALOG);
			return;
		}

		JSONObject requestObject = new JSONObject();
		
		// For example, a thread path "t" and id "42" with votedUp true and flagged false give
		// threadUrl + "t?fid=42&platform=android&votedUp=1&itemFlagged=0".
		this.feedbackUrl = threadUrl
			+ this.feedbackItem.getThreadPath()
			+ "?fid=" + this.feedbackItem.getFeedbackId()
			+ "&platform=android";
		
		// Show the up-voted status.
		feedbackUrl += votedUp ? "&votedUp=1" : "&votedUp=0";
		// Show the flagged status.
		feedbackUrl += flagged ? "&itemFlagged=1" : "&itemFlagged=0";
		
		// The thread fetch sends no payload, so requestData stays an empty object.
		JSONObject requestData = new JSONObject();
		
		try {
			requestObject.put("requestUrl", feedbackUrl);
			requestObject.put("requestData", requestData);
			
			// Any earlier task is replaced without being cancelled. Its completion still runs
			// onSubmissionTaskComplete() and clears this field.
			this.submissionTask = new SubmissionTask(requestObject);
			
			this.submissionTask.execute();
		}
		catch (JSONException ex) {
			String logMessage = "uhhhhhh, we got an exception here: "
	    		+ ex.getClass().getName();
		}
		catch (Exception ex) {
			String logMessage = "uhhhhhh, we got an exception here: "
	    		+ ex.getClass().getName();
		}
	}
	
	/**
	 * A raw AsyncTask that runs one request on a worker thread. In the default form,
	 * onPostExecute() passes the result to onSubmissionTaskComplete() with taskCanceled false. In
	 * the synchronous form, performFinishActivity() waits on get() itself.
	 */
	public final class SubmissionTask extends AsyncTask {

		private JSONObject requestObject = new JSONObject();
		
		/**
		 * Only the two-argument constructor sets this. performFinishActivity() checks it to decide
		 * whether to wait with get().
		 */
		private boolean synchronous = false;
		
		/**
		 * Written on the worker thread when sendRequest() throws. It is read on the main thread
		 * after onPostExecute() or after get().
		 */
		private Exception error = null;
    	
	    public SubmissionTask(JSONObject requestObject) {
	    	super();
	    	
	    	this.requestObject = requestObject;
	    }
	    
	    /**
	     * The byte argument is not read. Choosing this overload is what marks the task as
	     * synchronous.
	     */
	    public SubmissionTask(JSONObject requestObject, byte flag) {
	    	super();
	    	
	    	this.requestObject = requestObject;
	    	this.synchronous = true;
	    }
	    
	    public final Exception getError() {
	    	return this.error;
	    }
	    
	    public final boolean isSynchronous() {
	    	return this.synchronous;
	    }
	    
	    /**
	     * A cancelled AsyncTask runs onCancelled() instead of onPostExecute(), so a task cancelled
	     * in onPause() never reaches onSubmissionTaskComplete() from this path.
	     */
	    @Override
	    protected final void onCancelled() {
	        String s = new String();
	        s += "HASH = ";
	        s += NewFeedbackItemDetailsActivity.this.hashCode();
	        s += ":  ";
	        s += "called onCancelled().";
	    }
	    
	    @Override
		public final void onPreExecute() {}
	    
	    /**
	     * Sends the request and wraps the outcome. A request counts as successful only when the
	     * response has "success" equal to 1. The wrapper always keeps "requestObject", so
	     * completion can route by URL even after a failure.
	     */
	    private JSONObject executeRequest() {
	    	String s = new String();
	    	s += "HASH = ";
	    	s += NewFeedbackItemDetailsActivity.this.hashCode();
	    	s += ":  ";
	    	s += "called doInBackground().";

	    	JSONObject responseObject = new JSONObject();
	    	JSONObject returnObject = new JSONObject();
	    	
	    	boolean success = false;
	    	
	    	try {
	    		responseObject = Crittercism.getInstance().sendRequest(this.requestObject);	
	    		
	    		// If "success" is not numeric, getInt() throws. The catch below then stores the
	    		// error and success stays false.
	    		success = responseObject != null
							&& responseObject.has("success")
							&& responseObject.getInt("success") == 1
							? true : false;
	    	}
	    	catch (Exception ex) {
	    		this.error = ex;
	    	}
	    	
	    	try {
        		returnObject.put("success", success);
        		returnObject.put("requestObject", this.requestObject);
        		// When sendRequest() returned null, org.json's put() with a null value leaves the
        		// key out, and completion then falls back to an empty object.
        		returnObject.put("responseObject", responseObject);
        	}
        	catch (Exception ex) {}
        	
        	return returnObject;
	    }
	    
	    @Override
		protected final Object doInBackground(Object[] params) {
	        // Runs on the AsyncTask worker thread. The params array is not used.
	        return this.executeRequest();
	    }
	    
	    @Override
		public final void onPostExecute(Object result) {
	        // Always a JSONObject, because doInBackground() returns executeRequest()'s wrapper.
	        JSONObject returnObject = (JSONObject)result;
	        
	        String s = new String();
	        s += "HASH = ";
	        s += NewFeedbackItemDetailsActivity.this.hashCode();
	        s += ":  ";
	        s += "called onPostExecute().";

	        // Runs on the main thread, so the completion handler may touch the WebView and
	        // finish().
	        NewFeedbackItemDetailsActivity.this.onSubmissionTaskComplete(returnObject, this.error, false);
	    }
	}
	
	/**
	 * Returns the text of the last comment the page sent.
	 */
	public final String getSentComment() {
		return this.sentComment;
	}
	
	public final void setSubmissionTask(SubmissionTask task) {
		this.submissionTask = task;
	}
	
	public final void setSentComment(String comment) {
		this.sentComment = comment;
	}
	
	/**
	 * Dispatches a finished request by its "requestUrl". On an exception: a visited request
	 * finishes with RESULT_OK; an ApiException or IOException shows the no-internet dialog; any
	 * other exception is reported and the generic error dialog is shown. On a failure without an
	 * exception: a visited request finishes, and a thread fetch shows the deleted or timeout
	 * dialog. On success: a comment is recorded and the thread refetched; a flag or vote updates
	 * state; a visited request finishes with its feedback; and thread HTML is loaded.
	 */
	public final void onSubmissionTaskComplete(JSONObject returnObject, Exception ex, boolean taskCanceled) {
		String s = new String();
		s += "HASH = ";
		s += NewFeedbackItemDetailsActivity.this.hashCode();
		s += ":  ";
		s += "called onSubmissionTaskComplete().";
  	  	
  	  	s = new String();
  	  	s += "entering onSubmissionTaskComplete.  TASK CANCELED = ";
  	  	s += taskCanceled ? "true" : "false";
  	  	
  	  	// Cleared first, so onPause() never cancels a task that has already finished and
  	  	// getSubmissionTask() returns null from here on.
  	  	this.submissionTask = null;
  	  	
  	  	JSONObject requestObject = new JSONObject();
  	  	JSONObject requestData = new JSONObject();
  	  	String requestUrl = new String();
  	  	JSONObject responseObject = new JSONObject();
  	  	boolean success = false;
  	  	
  	  	try {
  	  		// Missing keys fall back to false or empty values. A JSONException resets all of them,
  	  		// after which only the failure branches below can run.
  	  		success = returnObject.has("success") ? returnObject.getBoolean("success") : false;
  	  		requestObject = returnObject.has("requestObject")
  	  							? returnObject.getJSONObject("requestObject")
  	  							: new JSONObject();
	  	  	requestUrl = requestObject.has("requestUrl")
							? requestObject.getString("requestUrl")
							: new String();
			requestData = requestObject.has("requestData")
							? requestObject.getJSONObject("requestData")
							: new JSONObject();
  	  		responseObject = returnObject.has("responseObject")
  	  							? returnObject.getJSONObject("responseObject")
  	  							: new JSONObject();
  	  	}
  	  	catch (JSONException jsonEx) {
  	  		success = false;
			requestObject = new JSONObject();
			requestUrl = new String();
	  	  	requestData = new JSONObject();
	  	  	responseObject = new JSONObject();
  	  	}
  	  	
  	  	if (ex != null || !success) {
  	  		if (ex != null) {
  	  			String logMessage = "ex not NULL.  ex = "
  	  				+ ex.getClass().getName();

  	  			// Leaving is never blocked by a failed visited request. The result is still
  	  			// RESULT_OK, without a feedback object.
  	  			if (requestUrl.equals(StringResources.EndpointNames.VISITED_URL)) {
  	  				this.feedbackObject = null;
  	  				Intent i = this.buildResultIntent(false);
  	  				setResult(Activity.RESULT_OK, i);
  	  				NewFeedbackItemDetailsJavascriptInterface.clearInstance();
  	  				finish();
  	  				return;
  	  			}
  	  			
  	  			logMessage = "EXCEPTION sending data: "
	  				+ ex.getClass().getName();

  	  			// Both exception types are handled as a connectivity problem.
  	  			if (ex instanceof ApiException || ex instanceof IOException) {
	  				handler.sendEmptyMessage(SHOW_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG);
  	  			}
  	  			else {
	  				// The exception is reported on its own thread, so reportException() does not
	  				// run on the main thread.
	  				new Thread(new ExceptionReporter(ex)).start();
	  				
	  				handler.sendEmptyMessage(SHOW_SUBMISSION_ERROR_ALERT_DIALOG);
  	  			}
  	  		}
  	  		else {
  	  			try {
  	  				// This path is reached when the request completed but "success" was not 1.
  	  				if (requestUrl.equals(StringResources.EndpointNames.VISITED_URL)) {
  	  					this.feedbackObject = null;
  	  					Intent i = this.buildResultIntent(false);
  	  					setResult(Activity.RESULT_OK, i);
  	  					NewFeedbackItemDetailsJavascriptInterface.clearInstance();
  	  					finish();
  	  				}
  	  				else if (requestUrl.equals(this.feedbackUrl)) {
  	  					// A "deleted" value of 1 in a failed thread response means the item is
  	  					// gone. Any other failure is shown as a timeout.
  	  					if ((responseObject.has("deleted")
  	  							&& responseObject.getInt("deleted") == 1)) {
  	  						handler.sendEmptyMessage(SHOW_DELETED_FEEDBACK_ALERT_DIALOG);
  	  					}
  	  					else {
  	  						handler.sendEmptyMessage(SHOW_CONNECTION_TIMEOUT_ALERT_DIALOG);
  	  					}
  	  				}
  	  			} 
  	  			catch (Exception innerEx) {
  	  				String logMessage = "exception in onSubmissionTaskComplete: "
  	  					+ innerEx.getClass().getName();
  	  			}
  	  		}
  	  	}
  	  	else {
  	  		// For a successful comment, the comment is also kept locally so the caller learns of
  	  		// it even if the refetched page does not reach them.
  	  		if (requestUrl.equals(StringResources.EndpointNames.COMMENT_URL)) {
  	  			JSONObject comment = new JSONObject();
  	  			
  	  			try {
  	  				// The text comes from the sent requestData, not from the response. A missing
  	  				// "comment" key throws, and no local entry is added.
  	  				comment.put("comment", requestData.getString("comment"));
  	  				comment.put("created_by_admin", 0);
  	  				// The local id is the current time in milliseconds, not an id issued by the
  	  				// service.
  	  				comment.put("id", (new Date()).getTime());
  	  				comment.put("uid", Crittercism.getInstance().getUserId());
  	  				comment.put("username", Crittercism.getInstance().getUsername());
  	  				
  	  				this.userComments.put(comment);
  	  			}
  	  			catch (Exception ex2) {}
  	  			
  	  			// Refetches the thread so the page shows the new comment.
  	  			this.requestFeedbackData();
  	  		}
  	  		else if (requestUrl.equals(StringResources.EndpointNames.FLAG_URL)) {
  	  			this.flagged = true;
  	  			this.userPressedFlag = true;
  	  		}
  	  		else if (requestUrl.equals(StringResources.EndpointNames.VOTE_URL)) {
  	  			try {
  	  				// Only a vote of 1 counts as an upvote. For example, a vote of -1 or 0 sets
  	  				// votedUp to false.
  	  				int vote = requestData.getInt("vote");
  	  				
  	  				if (vote == 1) {
  	  					this.votedUp = true;
  	  				}
  	  				else {
  	  					this.votedUp = false;
  	  				}
  	  				
  	  				s = new String();
  	  			  	s += "BEFORE toggleSwitchHasChanged = ";
  	  			  	s += toggleSwitchHasChanged ? "true" : "false";
  	  			  	
  	  				// Two successful votes in a row, for example 1 and then -1, leave this false
  	  				// again.
  	  				this.toggleSwitchHasChanged = this.toggleSwitchHasChanged ? false : true;
  	  				
  	  				s = new String();
  	  			  	s += "AFTER  toggleSwitchHasChanged = ";
  	  			  	s += this.toggleSwitchHasChanged ? "true" : "false";
  	  			}
  	  			catch (Exception exc) {}
  	  		}
  	  		else if (requestUrl.equals(StringResources.EndpointNames.VISITED_URL)) {
  	  			try {
  	  				if (responseObject.has("feedback")) {
  	  					// A missing "feedback" key leaves feedbackObject null, and the result then
  	  					// has no "feedback" entry.
  	  					this.feedbackObject = responseObject.getJSONObject("feedback");
  	  				}
  	  			}
  	  			catch (Exception ex2) {}
  	  			
  	  			Intent i = this.buildResultIntent(false);
  	  			setResult(Activity.RESULT_OK, i);
  	  			NewFeedbackItemDetailsJavascriptInterface.clearInstance();
  	  			finish();
  	  		}
  	  		else if (requestUrl.equals(this.feedbackUrl)) {
  	  			try {
  	  				if (progressDialog != null) {
  	  					if(progressDialog.isShowing()) {
  	  						progressDialog.hide();
  	  					}
  	  					progressDialog.dismiss();
  	  				}
  	  				if (responseObject.has("html_data")) {
  	  					String htmlData = responseObject.getString("html_data");
  	  					// The thread URL serves as the base URL, so relative links on the page
  	  					// resolve under it and shouldOverrideUrlLoading() treats them as service
  	  					// pages.
  	  					webView.loadDataWithBaseURL(requestUrl, htmlData, "text/html", "UTF-8", null);
  	  				}
  	  			}
  	  			catch (Exception ex2) {}
  	  		}
  	  	}
  	}
	
	public final void setOnReplyPage(boolean onReplyPage) {
		this.onReplyPage = onReplyPage;
	}
	
	public final String getVoteJson() {
		return this.voteJson;
	}
	
	public final void setVoteJson(String voteJson) {
		this.voteJson = voteJson;
	}
	
	public final FeedbackItem getFeedbackItem() {
		return this.feedbackItem;
	}
	
	public final SubmissionTask getSubmissionTask() {
		return this.submissionTask;
	}
	
	/**
	 * Lets code on any thread show the empty-comment alert through the handler.
	 */
	public final void showEmptyFeedbackAlert() {
		handler.sendEmptyMessage(SHOW_EMPTY_FEEDBACK_ALERT_DIALOG);
	}
	
    /**
     * Reads the feedback item and the starting vote and flag state. It does not build the WebView,
     * since onResume() creates a new one and fetches the thread each time.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		String s = new String();
		s += "HASH = ";
		s += this.hashCode();
		s += ":  ";
		s += "onCreate() called.";
        
        Intent i = this.getIntent();
        Bundle b = i.getExtras();
        this.feedbackItem = (FeedbackItem)b.getParcelable("feedbackitem");

        // State saved during recreation takes precedence over the "userInfo" extra.
        if (savedInstanceState != null) {
        	this.flagged = savedInstanceState.getBoolean("flagged", false);
        	this.votedUp = savedInstanceState.getBoolean("votedUp", false);
        	this.toggleSwitchHasChanged = savedInstanceState.getBoolean("toggleSwitchHasChanged", false);
        	this.userPressedFlag = savedInstanceState.getBoolean("userPressedFlag", false);
        	this.onReplyPage = savedInstanceState.getBoolean("onReplyPage", false);
        	
        	s = new String();
        	s += "this.flagged: ";
        	s += this.flagged ? "true" : "false";
  			s = new String();
        	s += "this.votedUp: ";
        	s += this.votedUp ? "true" : "false";
  			s = new String();
        	s += "this.toggleSwitchHasChanged: ";
        	s += this.toggleSwitchHasChanged ? "true" : "false";
  			s = new String();
        	s += "this.userPressedFlag: ";
        	s += this.userPressedFlag ? "true" : "false";
        	
        	try {
        		// Comments are stored as a JSON string. A missing string or malformed JSON falls
        		// back to an empty array.
        		String savedComments = savedInstanceState.getString("userCommentsString");
        		if (savedComments != null) {
        			this.userComments = new JSONArray(savedComments);
        		}
        		else {
        			this.userComments = new JSONArray();
        		}
        		
        		s = new String();
	        	s += "this.userComments: ";
	        	s += this.userComments.toString();
        	}
        	catch (JSONException ex) {
        		this.userComments = new JSONArray();
        		
        		s = new String();
	        	s += "this.userComments: ";
	        	s += this.userComments.toString();
        	}
        	// The restored bundle is emptied after use.
        	savedInstanceState.clear();
        }
        else {
        	try {
            	// Read the voted-up and flagged status from the incoming user info JSON string.
            	JSONObject info = new JSONObject(b.getString("userInfo"));
            	// A missing key or any value other than 1 means false. A parse failure leaves both
            	// flags false.
            	this.votedUp = info.has("votedUp")
					&& info.getInt("votedUp") == 1 ? true : false;
	            this.flagged = info.has("itemFlagged")
					&& info.getInt("itemFlagged") == 1 ? true : false;
            }
        	catch (JSONException ex) {}
        }
    }
    
    /**
     * Builds each alert once per id, using the running instance as context. "Back to App" buttons
     * leave with RESULT_CANCELED and internetFail true. The deleted-item button finishes without
     * setting a result. The empty-comment button only hides its dialog. The generic error button
     * fetches the thread again.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
       switch(id) {
	   case DIALOG_NO_INTERNET:
	    	return new AlertDialog.Builder(NewFeedbackItemDetailsActivity.getInstance())
	           .setMessage("Error loading page!  Please check that your device is connected to the Internet and try again later")
	           .setNeutralButton("Back to App",
	                   new DialogInterface.OnClickListener() {
	                       @Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                    	   try {
	                 			  handler.sendEmptyMessage(HIDE_NO_INTERNET_ALERT_DIALOG);
	                       	   }
	                       		catch (Exception ex) {}
	                       		
	                       	// The dialog is hidden through the handler before the result is set
	                       	// and the Activity finishes.
	                       	Intent i = NewFeedbackItemDetailsActivity.this.buildResultIntent(true);
	  	                	setResult(Activity.RESULT_CANCELED, i);
	  	                	NewFeedbackItemDetailsJavascriptInterface.clearInstance();
		                    finish();
	                       }
	           })
	           .create();
	   case DIALOG_CONNECTION_TIMEOUT:
	    	return new AlertDialog.Builder(NewFeedbackItemDetailsActivity.getInstance())
	           .setMessage("Connection timed out!  Please try again later.")
	           .setNeutralButton("Back to App",
	                   new DialogInterface.OnClickListener() {
	                       @Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                    	   try {
	                 			  handler.sendEmptyMessage(HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG);
	                       	   }
	                       		catch (Exception ex) {}
	                       		
	                       	Intent i = NewFeedbackItemDetailsActivity.this.buildResultIntent(true);
	  	                	setResult(Activity.RESULT_CANCELED, i);
	  	                	NewFeedbackItemDetailsJavascriptInterface.clearInstance();
		                    finish();
	                       }
	           })
	           .create();
	   case DIALOG_INVALID_FEEDBACK:
	    	return new AlertDialog.Builder(NewFeedbackItemDetailsActivity.getInstance())
	           .setMessage("Invalid feedback item!")
	           .setNeutralButton("Back to App",
	                   new DialogInterface.OnClickListener() {
	                       @Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                    	   try {
	                 			  handler.sendEmptyMessage(HIDE_INVALID_FEEDBACK_ALERT_DIALOG);
	                       	   }
	                       		catch (Exception ex) {}
	                       		
	                       	Intent i = NewFeedbackItemDetailsActivity.this.buildResultIntent(true);
	  	                	setResult(Activity.RESULT_CANCELED, i);
	  	                	NewFeedbackItemDetailsJavascriptInterface.clearInstance();
		                    finish();
	                       }
	           })
	           .create();
	   case DIALOG_DELETED_FEEDBACK:
	    	return new AlertDialog.Builder(NewFeedbackItemDetailsActivity.getInstance())
	           .setMessage("This feedback item no longer exists.")
	           .setNeutralButton("OK",
	                   new DialogInterface.OnClickListener() {
	                       @Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                    	   try {
	                 			  handler.sendEmptyMessage(HIDE_DELETED_FEEDBACK_ALERT_DIALOG);
	                       	   }
	                       		catch (Exception ex) {}
	                       		
	                       	// No result is set here, so the caller gets whatever result was set
	                       	// earlier, if any.
	                       	NewFeedbackItemDetailsJavascriptInterface.clearInstance();
	                       	NewFeedbackItemDetailsActivity.this.finish();
	                       }
	           })
	           .create();
	   case DIALOG_EMPTY_FEEDBACK:
	    	return new AlertDialog.Builder(NewFeedbackItemDetailsActivity.getInstance())
	           .setMessage("Please provide a comment before submitting.")
	           .setNeutralButton("OK",
	                   new DialogInterface.OnClickListener() {
	                       @Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                    	   try {
	                    		   handler.sendEmptyMessage(HIDE_EMPTY_FEEDBACK_ALERT_DIALOG);
	                       	   }
	                       		catch (Exception ex) {}
	                       }
	           })
	           .create();
	   case DIALOG_SUBMISSION_ERROR_MESSAGE:
	    	return new AlertDialog.Builder(NewFeedbackItemDetailsActivity.getInstance())
	           .setMessage("Error sending data!  Please try again later")
	           .setNeutralButton("OK",
	                   new DialogInterface.OnClickListener() {
	                       @Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                    	   try {
	                			   handler.sendEmptyMessage(HIDE_SUBMISSION_ERROR_ALERT_DIALOG);
	                		}
	                		catch(Exception ex) {}
	                		
	                		// Hiding the alert and fetching again keeps the user in the Activity.
	                		requestFeedbackData();
	                       }
	           })
	           .create();
	   case DIALOG_SUBMISSION_ERROR_NO_INTERNET:
	    	return new AlertDialog.Builder(NewFeedbackItemDetailsActivity.getInstance())
	           .setMessage("Error sending data!  Please check that your device is connected to the Internet and try again later")
	           .setNeutralButton("Back to App",
	                   new DialogInterface.OnClickListener() {
	                       @Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                    	handler.sendEmptyMessage(HIDE_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG);
	                       		
	                       	Intent i = NewFeedbackItemDetailsActivity.this.buildResultIntent(true);
	  	                	setResult(Activity.RESULT_CANCELED, i);
	  	                	NewFeedbackItemDetailsJavascriptInterface.clearInstance();
		                    finish();
	                       }
	           })
	           .create();
        }
       // Unknown ids return null, and showDialog() then shows nothing.
       return null;
       }
    
    /**
     * Only the back key is handled here. On the reply page with WebView history, it refetches the
     * thread, leaves reply mode and consumes the key. Otherwise it finishes through
     * performFinishActivity() and returns false. Every other key goes to the superclass.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	String s = new String();
   	 	s += "HASH = ";
   	 	s += this.hashCode();
   	 	s += ":  ";
   	 	s += "onKeyDown() called.";
   	 
   	 	s = new String();
   	 	s += "KEY DOWN: ";
   	 	s += Integer.toString(keyCode);
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
        	s = new String();
        	s += "this.webView.canGoBack() = ";
        	s += NewFeedbackItemDetailsActivity.this.webView.canGoBack() ? "TRUE" : "FALSE";
 	  	  		
 	  	  	s = new String();
        	s += "this.onReplyPage = ";
        	s += NewFeedbackItemDetailsActivity.this.onReplyPage ? "TRUE" : "FALSE";
 	  	  	
	        // On the reply page with a WebView history, reload the thread page instead of leaving
	        if (NewFeedbackItemDetailsActivity.this.webView.canGoBack()
	        		&& NewFeedbackItemDetailsActivity.this.onReplyPage) {
	        	// The thread is reloaded from the service, not from WebView history.
	        	NewFeedbackItemDetailsActivity.this.requestFeedbackData();
	        	
        		// Set the flag to indicate that we're no longer on the reply page
        		NewFeedbackItemDetailsActivity.this.onReplyPage = false;
	        	
	            return true;
	        }
	        
	        // Otherwise exit the Activity and return to the calling Activity
	        this.performFinishActivity();
	        
            return false;
        }
	    else {
	    	return super.onKeyDown(keyCode, event);
	    }
	    }
	
	// Sends the final request for this feedback item, waits up to two seconds
	// for its result and finishes the Activity.
	private void performFinishActivity() {
    	String s = new String();
   	 	s += "HASH = ";
   	 	s += this.hashCode();
   	 	s += ":  ";
   	 	s += "performFinishActivity() called.";
		
	  	JSONObject requestObject = new JSONObject();

    	String requestUrl = StringResources.EndpointNames.VISITED_URL;
		
		JSONObject requestData = new JSONObject();
		try {
			// The visited request carries only the feedback id.
			requestData.put("feedback_id", this.feedbackItem.getFeedbackId());

			requestObject.put("requestUrl", requestUrl);
			requestObject.put("requestData", requestData);
		}
		catch (JSONException e) {
			// If building the request fails, empty objects are sent, and completion falls into a
			// branch that matches no URL.
			requestObject = new JSONObject();
			requestData = new JSONObject();
		}
		this.submissionTask = new SubmissionTask(requestObject, (byte) 0);
		
		this.submissionTask.execute();
		
		if (this.submissionTask != null) {
	    	JSONObject returnObject = new JSONObject();
		    if (this.submissionTask.isSynchronous()) {
			    try {
			    	// Blocks the calling thread for at most two seconds. On timeout or failure
			    	// returnObject holds only the request, which onSubmissionTaskComplete() treats
			    	// as a failed visit request.
			    	returnObject.put("requestObject", requestObject);
			    	returnObject = (JSONObject)this.submissionTask.get(2L, TimeUnit.SECONDS);
			    	s = new String();
	    	        s += "returnObject = ";
	      	  	  	s += returnObject.toString();
			    }
			    catch (Exception ex) {
					s = new String();
	 	  	  		s += "EXCEPTION IN GETTING RESULT FOR SUBMISSION TASK: ";
	 	  	  		s += ex.getClass().getName();
			    }
		    }
		    // Stops the task if it is still running after the wait, so a slow request cannot
		    // complete after the Activity is gone.
		    this.submissionTask.cancel(true);
		    // For a timeout, this can be null while the task is still running. Completion then
		    // takes the failure branch because "success" is missing.
		    Exception error = this.submissionTask.getError();
		    
		    this.submissionTask = null;
		    
  	        // Calling with taskCanceled true routes this through the same visited-request handling
  	        // as the asynchronous path, which sets the result and finishes.
  	        this.onSubmissionTaskComplete(returnObject, error, true);
  	        this.finish();
		}
	}

    /**
     * Cancelling the task keeps a completion from arriving while the Activity is paused.
     * onResume() fetches the thread again.
     */
    @Override
	protected void onPause() {
    	String s = new String();
   	 	s += "HASH = ";
   	 	s += this.hashCode();
   	 	s += ":  ";
   	 	s += "onPause() called.";
	     
		if (this.submissionTask != null) {
			this.submissionTask.cancel(true);
		}
		if (progressDialog != null) {
			if(progressDialog.isShowing()) {
				progressDialog.hide();
			}
			progressDialog.dismiss();
		}
		if (this.webView != null) {
			// Stop loading while the activity is in the background; the page is reloaded in onResume().
			this.webView.stopLoading();
		}
		super.onPause();
	}
	
    /**
     * Creates a new WebView, client, JavaScript interface and progress dialog on every resume,
     * then refetches the thread. Any page state from before the pause is discarded.
     */
    @Override
	protected void onResume() {
    	super.onResume();
    	
		String s = new String();
   	 	s += "HASH = ";
   	 	s += this.hashCode();
   	 	s += ":  ";
   	 	s += "onResume() called.";
    	
    	this.webView = new WebView(this);
    	
        RelativeLayout.LayoutParams lp =
        	new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
       	
        this.webView.setLayoutParams(lp);
        
        // JavaScript is enabled because the thread page calls into the "feedbackInterface" object
        // added below and receives javascript: calls from onPageFinished().
        this.webView.getSettings().setJavaScriptEnabled(true);
        
        this.webView.setWebViewClient(new WebViewClient() {
			// Shared by every timeout thread this client starts. A timer reports a timeout only if
			// no later page has started since its own and that page is still loading.
			private volatile boolean loading = false;
			// For example, if page 1 starts and page 2 starts before 15 seconds pass, the first
			// timer sees 1 != 2 and stays silent. Only page 2's timer can report a timeout.
			private volatile int pageStarts = 0;
			
			// Open the about page in NotificationActivity instead of the WebView
	        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Returning true stops the WebView from loading the page itself.
	        	if (url.contains("/mobile/about")) {
	        		Intent intent = new Intent(NewFeedbackItemDetailsActivity.this, NotificationActivity.class);
	                intent.putExtra("com.crittercism.about_us", true);
	        		startActivity(intent);
	        		return true;
	        	}
	        	// Pages outside the feedback service open in the system browser
	        	if (!isServiceUrl(url)) {
	        		try {
	        			// If no app can open the URL, the link is ignored and the WebView stays on
	        			// the current page.
	        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	        		}
	        		catch (ActivityNotFoundException e) {}
	        		return true;
	        	}
	            // Service pages, including the thread itself, load inside the WebView.
	            return super.shouldOverrideUrlLoading(view, url);
	        }
	        
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				this.loading = true;
				// Each start takes a new number, which ties this timer to this page only.
				final int pageStart = ++this.pageStarts;
				
				// Treat the page as timed out if it is still loading after 15 seconds
				new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	try {
		            		// The sleep runs on a separate thread, so the UI thread is not
		            		// blocked.
		            		Thread.sleep(15000);
		            	} catch(InterruptedException e) {}
		                catch(Exception e) {
		                	String s = new String();
		        	  	  	s += "Exception in onPageStarted: ";
		        	  	  	s += e.getClass().getName();
		                }
		                
		                if (loading && pageStart == pageStarts) {
		                    NewFeedbackItemDetailsActivity.this.runOnUiThread(new Runnable() {
		                    	@Override
		    					public void run() {
		    						try {
		    							if (NewFeedbackItemDetailsActivity.this.progressDialog != null) {
		    	    						if(NewFeedbackItemDetailsActivity.this.progressDialog.isShowing()) {
		    	    							NewFeedbackItemDetailsActivity.this.progressDialog.hide();
		    	    						}
		    	    						NewFeedbackItemDetailsActivity.this.progressDialog.dismiss();
		    							}
		    						}
		    						catch (Exception e) {
		    		                	String s = new String();
		    		        	  	  	s += "EXCEPTION in runOnUiThread: ";
		    		        	  	  	s += e.getClass().getName();
		    		                }
		    	                }
		                    });
		                    // The handler also shows the timeout alert, whose button leaves the
		                    // Activity with RESULT_CANCELED.
		                    handler.sendEmptyMessage(SHOW_CONNECTION_TIMEOUT_ALERT_DIALOG);
		                    
		                    // The WebView takes calls on the UI thread only.
		                    NewFeedbackItemDetailsActivity.this.runOnUiThread(new Runnable() {
		                    	@Override
		    					public void run() {
		                    		try {
		                    			if (NewFeedbackItemDetailsActivity.this.webView != null) {
		                    				NewFeedbackItemDetailsActivity.this.webView.stopLoading();
		                    			}
		                    		}
		                    		catch (Exception ex) {}
		    	                }
		                    });
		                }
		            }
		        }).start();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Cleared before any other step, so any timer still pending for this page stays
				// silent.
				this.loading = false;
				String s = new String();
	 	  	  	s += "onPageFinished called!!! url = ";
	 	  	  	s += url;
	 	  	  	
	 	  	  	s = new String();
	        	s += "this.onReplyPage = ";
	        	s += NewFeedbackItemDetailsActivity.this.onReplyPage ? "TRUE" : "FALSE";
	 	  	  	
	 	  	    // Runs on the first finished page of this instance only. When the reply page was
	 	  	    // saved, it asks the page's JavaScript to open it with the reply data.
	 	  	    if (NewFeedbackItemDetailsActivity.this.initialPageLoad) {
        			NewFeedbackItemDetailsActivity.this.initialPageLoad = false;
        			// Without the JavaScript interface there is no reply data, and the progress
        			// dialog is left as it is for this load.
        			if (NewFeedbackItemDetailsJavascriptInterface.getInstance() == null) {
        				return;
        			}
        			if (NewFeedbackItemDetailsActivity.this.onReplyPage) {
        				JSONObject commentsObject =
					  		NewFeedbackItemDetailsJavascriptInterface.getInstance().getReplyData();
        				
        				try {
	        			    if (commentsObject.has("comment")) {
	        	  	    		  NewFeedbackItemDetailsActivity.this.webView.loadUrl(
	        	  	    				  "javascript:navigateToReplyPage("
	        					  	  + JSONObject.quote(commentsObject.getString("comment"))
	        					  	  + ")");
	        			  	}
        				}
        				catch (Exception ex) {
        					String logMessage = "Exception in onPageFinished(): "
   	  								+ ex.getClass().getName();
	   	  					ex.printStackTrace();
        				}
        			}
        		}

		 	  	// The progress dialog is dismissed only while it is showing. The other paths
		 	  	// dismiss it unconditionally.
		 	  	if (progressDialog != null) {
					if (progressDialog.isShowing()) {
					    progressDialog.hide();
					    progressDialog.dismiss();
					}
		 	  	}
				super.onPageFinished(view, url);
			}
			
	        @Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	// A WebView load error is reported as a missing connection. The dialog's button
	        	// leaves the Activity.
	        	if (progressDialog != null) {
	        		progressDialog.dismiss();
	        	}
	        	try {
	        		handler.sendEmptyMessage(SHOW_NO_INTERNET_ALERT_DIALOG);
	        	}
            	catch(Exception e) {
            	  	String s = new String();
      	  	  		s += "EXCEPTION IN onReceivedError: ";
      	  	  		s += e.getClass().getName();
      	  	  		
      	  	  		e.printStackTrace();
            	}
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }
		});
        
        // The interface must exist before it is added, because getInstance() is passed directly to
        // addJavascriptInterface().
        NewFeedbackItemDetailsJavascriptInterface.createInstance();
	        
	    this.webView.addJavascriptInterface(
				NewFeedbackItemDetailsJavascriptInterface.getInstance(),
				"feedbackInterface");
		
        setContentView(this.webView);
        
        // An indeterminate progress dialog that stays up until the page finishes, an alert
        // appears, or the Activity pauses.
        this.progressDialog = ProgressDialog.show(this, "", StringResources.getString(29), true);
		
		// This fetch runs on every resume, which also refreshes the vote and flag parameters in
		// the URL.
		this.requestFeedbackData();
    }
    
    /**
     * Saves the vote, flag, reply-page and comment state under the keys that onCreate() reads
     * back.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		String s = new String();
   	 	s += "HASH = ";
   	 	s += this.hashCode();
   	 	s += ":  ";
   	 	s += "onSaveInstanceState() called.";

        s = new String();
	 	s += "in onSaveInstanceState, and this.onReplyPage = ";
	 	s += NewFeedbackItemDetailsActivity.this.onReplyPage ? "TRUE" : "FALSE";
        
        // On the reply page, tell the JS code to preserve the value of the comment field
        if (NewFeedbackItemDetailsActivity.this.onReplyPage &&
        		this.webView != null) {
        	// loadUrl() with a javascript: URL returns at once. The page script runs while the
        	// state is being saved.
        	this.webView.loadUrl("javascript:$(this)[0].preserveText()");
        }
        
        // Save the state so that onCreate() can restore it
        outState.putBoolean("flagged", this.flagged);
        outState.putBoolean("votedUp", this.votedUp);
        outState.putBoolean("userPressedFlag", this.userPressedFlag);
        
        outState.putBoolean("toggleSwitchHasChanged", this.toggleSwitchHasChanged);
        outState.putBoolean("onReplyPage", this.onReplyPage);
        
        // Stored as a string because the bundle has no JSON type. onCreate() parses it back.
        outState.putString("userCommentsString", this.userComments.toString());
   }
    
    @Override
	protected void onStart() {
        super.onStart();
        // From here on the handler acts on messages and onCreateDialog() has a context.
        NewFeedbackItemDetailsActivity.instance = this;
        
		String s = new String();
   	 	s += "HASH = ";
   	 	s += this.hashCode();
   	 	s += ":  ";
   	 	s += "onStart() called.";
    }
 
    @Override
	protected void onStop() {
        // Cleared before super.onStop(). Later dialog messages, such as those from a pending page
        // timer, are dropped.
        NewFeedbackItemDetailsActivity.instance = null;
        
		String s = new String();
   	 	s += "HASH = ";
   	 	s += this.hashCode();
   	 	s += ":  ";
   	 	s += "onStop() called.";
        super.onStop();
    }
    
    /**
     * Runs reportException() on its own thread for failures that are not connectivity errors. Any
     * error while reporting is caught and ignored.
     */
    final class ExceptionReporter implements Runnable {
  		Exception exception = null;
    	
    	public ExceptionReporter(Exception e) {
    		this.exception = e;
    	}
    	@Override
    	public final void run() {
    		try {
    			Crittercism.getInstance().reportException(this.exception);
    		}
    		catch (Exception ex) {}
    	}
    }
}
