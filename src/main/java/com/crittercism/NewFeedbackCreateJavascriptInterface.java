/*
 * Bridges a web page's JavaScript to the native feedback-creation screen. One process-wide
 * instance is created and cleared through synchronized static methods, and getInstance returns
 * null before createInstance or after destroyInstance. The page calls preserveText to keep its
 * latest draft as JSON, popupAlert to show the empty-feedback alert, and sendFeedback to submit.
 * Submission parses the JSON on the UI thread, builds a FeedbackItem using the activity's category
 * and starts a SubmitTask aimed at the feedback endpoint. popupAlert and sendFeedback dereference
 * NewFeedbackCreateActivity.getInstance() directly, so that activity must exist when the page
 * calls them.
 */
package com.crittercism;

import android.webkit.JavascriptInterface;

import crittercism.android.FeedbackItem;
import crittercism.android.StringResources.EndpointNames;

import org.json.JSONException;
import org.json.JSONObject;

public class NewFeedbackCreateJavascriptInterface
{
    /**
     * Guards creation, so a second createInstance keeps the existing instance and its preserved
     * draft.
     */
    private static boolean initialized = false;

    private static NewFeedbackCreateJavascriptInterface instance = null;

    /**
     * Starts empty and is replaced whole on each preserveText call, never merged.
     */
    private JSONObject preservedFeedback = new JSONObject();

    private NewFeedbackCreateJavascriptInterface() {
    }

    /**
     * Calling this again while initialized does nothing.
     */
    public static synchronized void createInstance()
    {
        if (!initialized)
        {
            try
            {
                instance = new NewFeedbackCreateJavascriptInterface();
                initialized = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void destroyInstance()
    {
        if (initialized)
        {
            try
            {
                instance = null;
                initialized = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not synchronized, and returns null until createInstance has run.
     */
    public static NewFeedbackCreateJavascriptInterface getInstance()
    {
        return instance;
    }

    /**
     * Returns the stored object itself, so changes made by a caller alter the preserved draft.
     */
    public final JSONObject getPreservedFeedback()
    {
        return preservedFeedback;
    }

    @JavascriptInterface
    public void popupAlert()
    {
        NewFeedbackCreateActivity.getInstance().showEmptyFeedbackAlert();
    }

    @JavascriptInterface
    public void preserveText(String feedback)
    {
        String msg = "feedback = " + feedback;

        // A malformed string such as "abc" throws JSONException, and the draft becomes an empty
        // object rather than keeping the previous one.
        JSONObject feedbackobj = new JSONObject();
        try
        {
            feedbackobj = new JSONObject(feedback);
        }
        catch (JSONException e)
        {
            msg = "JSONException in NewFeedbackCreateJavascriptInterface$preserveText! " + e.getClass().getName();
            e.printStackTrace();
            feedbackobj = new JSONObject();
        }
        catch (Exception e)
        {
            msg = "Exception in NewFeedbackCreateJavascriptInterface$preserveText! " + e.getClass().getName();
            e.printStackTrace();
            feedbackobj = new JSONObject();
        }
        preservedFeedback = feedbackobj;
    }

    @JavascriptInterface
    public void sendFeedback(String feedback)
    {
        // The raw string is stored on the activity first, and the UI-thread runnable below parses
        // this call's own string, so a later call cannot replace it before the runnable runs.
        NewFeedbackCreateActivity.getInstance().setFeedbackJson(feedback);

        String msg = "FEEDBACK: " + feedback;

        NewFeedbackCreateActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                JSONObject request = new JSONObject();
                JSONObject feedbackobj = new JSONObject();
                FeedbackItem newFeedback = null;

                // Build the feedback item from the JSON passed to this call
                try
                {
                    feedbackobj = new JSONObject(feedback);

                    // getString throws when "feedback" or "description" is absent, which sends
                    // control to the catch below and drops the submission.
                    newFeedback = new FeedbackItem(feedbackobj.getString("feedback"), NewFeedbackCreateActivity.getInstance().getCategory());
                    newFeedback.setDescription(feedbackobj.getString("description"));
                    newFeedback.setStatus("unresolved");
                    // Only the bug category gets a subcategory, which defaults to "other"; for
                    // example {"feedback":"x","description":"y"} yields "other".
                    if (NewFeedbackCreateActivity.getInstance().getCategory().equals("bug"))
                    {
                        String subcategory = "other";
                        if (feedbackobj.has("sub_category"))
                        {
                            subcategory = feedbackobj.getString("sub_category");
                        }
                        newFeedback.setSubCategory(subcategory);
                    }
                }
                catch (Exception e)
                {
                    newFeedback = null;
                    String msg = "Error creating feedback object!!! " + e.getClass().getName();
                }

                // A null item means parsing failed, so no request is built or sent.
                if (newFeedback != null)
                {
                    JSONObject requestData = newFeedback.toJson();

                    try
                    {
                        // The request pairs the endpoint URL with the item's JSON under the keys
                        // SubmitTask receives.
                        request.put("requestUrl", EndpointNames.feedbackUrl);
                        request.put("requestData", requestData);

                        String msg = "sendFeedback: requestUrl = " + EndpointNames.feedbackUrl + "\t" + "requestData = " + requestData.toString();

                        // The task is stored on the activity before it runs, which lets the
                        // activity reach it later through getTask.
                        NewFeedbackCreateActivity.getInstance().setTask(NewFeedbackCreateActivity.getInstance().new SubmitTask(request));
                        NewFeedbackCreateActivity.getInstance().getTask().execute();
                    }
                    catch (Exception e)
                    {
                        String msg = "Error creating request object!!! " + e.getClass().getName();
                    }
                }
            }
        });
    }
}
