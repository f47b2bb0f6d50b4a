package com.crittercism;

import android.webkit.JavascriptInterface;

import crittercism.android.StringResources;

import org.json.JSONException;
import org.json.JSONObject;

public class NewFeedbackItemDetailsJavascriptInterface {
	
	  private static boolean initialized = false;
	  private static NewFeedbackItemDetailsJavascriptInterface instance;
	  private JSONObject preservedText = new JSONObject();
	  
	  private NewFeedbackItemDetailsJavascriptInterface() {
	    
	  }

	  /**
	   * Repeat calls keep the existing instance; a fresh one is made only after clearInstance.
	   */
	  public static synchronized void createInstance() {
	    if (!initialized) {
	      try {
	        instance = new NewFeedbackItemDetailsJavascriptInterface();
	        initialized = true;
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  }
	  
	  public static synchronized void clearInstance() {
	    if (initialized) {
	      try {
	        instance = null;
	        initialized = false;
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  }
	  
	  /**
	   * Not synchronized; returns null before createInstance or after clearInstance.
	   */
	  public static NewFeedbackItemDetailsJavascriptInterface getInstance() {
	    return instance;
	  }
	  
	  /**
	   * Returns the stored object itself, as set by the last preserveText call.
	   */
	  public final JSONObject getReplyData() {
	    return preservedText;
	  }
	  	  
    @JavascriptInterface
    public void flagItem() {
      // The request is built and executed on the activity's UI thread; any exception is swallowed,
      // so a failure sends nothing.
      NewFeedbackItemDetailsActivity.getInstance().runOnUiThread(new Runnable() {
        public final void run() {
          try {
            
            // Make server-side feedback item flagged.
            String requestUrl = StringResources.EndpointNames.flagItemUrl;
            JSONObject requestData = new JSONObject();
            requestData.put("feedback_id", NewFeedbackItemDetailsActivity.getInstance().getFeedbackItem().getId());
            
            JSONObject params = new JSONObject();
            params.put("requestUrl", requestUrl);
            params.put("requestData", requestData);
            
            // Each request replaces the task stored on the activity before it is executed.
            NewFeedbackItemDetailsActivity.getInstance().setSubmissionTask(NewFeedbackItemDetailsActivity.getInstance().new SubmissionTask(params));
            NewFeedbackItemDetailsActivity.getInstance().getSubmissionTask().execute();
          } catch (Exception e) {}
        }
      });
    }
	  
      @JavascriptInterface
      public void goToReplyPage() {
    	NewFeedbackItemDetailsActivity.getInstance().setOnReplyPage(true);
      }
      
      @JavascriptInterface
      public void popupAlert() {
        NewFeedbackItemDetailsActivity.getInstance().showEmptyFeedbackAlert();
      }
      
      @JavascriptInterface
      public void preserveText(String text) {
        String msg = "NewFeedbackItemDetailsJavascriptInterface$preserveText called: " + text;

        JSONObject jsonText = new JSONObject();

        // Any parse failure stores an empty object, so earlier preserved text is dropped rather
        // than kept.
        try {
          jsonText = new JSONObject(text);
        } catch (JSONException e) {
          msg = "JSONException in NewFeedbackItemDetailsJavascriptInterface$preserveText! " + e.getClass().getName();
          e.printStackTrace();
          jsonText = new JSONObject();
        } catch (Exception e) {
          msg = "Exception in NewFeedbackItemDetailsJavascriptInterface$preserveText! " + e.getClass().getName();
          e.printStackTrace();
          jsonText = new JSONObject();
        }

        preservedText = jsonText;
      }

      @JavascriptInterface
      public void sendComment(String comment) {
    	// The comment text is kept on the activity through setSentComment; the posted task sends
    	// this call's own text, so a later call before the task runs cannot replace it.
    	NewFeedbackItemDetailsActivity.getInstance().setSentComment(comment);
    	NewFeedbackItemDetailsActivity.getInstance().setOnReplyPage(false);
        
        String msg = "COMMENT: " + comment;
        
        // Add the feedback comment to the server.
        NewFeedbackItemDetailsActivity.getInstance().runOnUiThread(new Runnable() {
          public final void run() {
            JSONObject params = new JSONObject();
            JSONObject requestData = new JSONObject();
            
            try {
              requestData.put("comment", comment);
              requestData.put("feedback_id", NewFeedbackItemDetailsActivity.getInstance().getFeedbackItem().getId());
        
              params.put("requestUrl", StringResources.EndpointNames.commentUrl);
              params.put("requestData", requestData);
            
              // Make server-side item with comment attached which belongs to the
              // original feedback item.
              NewFeedbackItemDetailsActivity.getInstance().setSubmissionTask(NewFeedbackItemDetailsActivity.getInstance().new SubmissionTask(params));
              NewFeedbackItemDetailsActivity.getInstance().getSubmissionTask().execute();
            } catch (Exception e) {}
          }
        });
      }
      
      @JavascriptInterface
      public void toggleVote(String json) {
        // The raw JSON is kept through setVoteJson; this call's own JSON is parsed later on the UI
        // thread, and it must hold a boolean "toggle" key.
        NewFeedbackItemDetailsActivity.getInstance().setVoteJson(json);
        
                
        NewFeedbackItemDetailsActivity.getInstance().runOnUiThread(new Runnable() {
          public final void run() {
            try {
              
              // Toggle the vote for the current feedback item.
              boolean mustAddVote;
              
              JSONObject jsonObject = new JSONObject(json);
              // A missing "toggle" key throws JSONException, which the empty catch swallows, so no
              // vote is sent.
              mustAddVote = jsonObject.getBoolean("toggle");
              
              String msg = "has " + NewFeedbackItemDetailsActivity.getInstance().getFeedbackItem().getTitle() + " too? " + (mustAddVote ? "True." : "False.");
              
              // Send a +1 or -1 vote for the feedback item to the server.
              String requestUrl = StringResources.EndpointNames.voteUrl;
              JSONObject requestData = new JSONObject();
              requestData.put("feedback_id", NewFeedbackItemDetailsActivity.getInstance().getFeedbackItem().getId());
              // A true toggle sends 1 and a false one sends -1.
              requestData.put("vote", (mustAddVote) ? 1 : -1);
              
              JSONObject params = new JSONObject();
              params.put("requestUrl", requestUrl);
              params.put("requestData", requestData);
              
              NewFeedbackItemDetailsActivity.getInstance().setSubmissionTask(NewFeedbackItemDetailsActivity.getInstance().new SubmissionTask(params));
              NewFeedbackItemDetailsActivity.getInstance().getSubmissionTask().execute();
            } catch (Exception e) {}
          }
        });
      }
}
