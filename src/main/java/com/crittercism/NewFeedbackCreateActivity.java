/*
 * Hosts a web feedback form in a WebView and returns the outcome to the calling activity as a
 * result Intent. onResume builds a fresh WebView for the URL picked from the category extra,
 * attaches a JavaScript interface, and shows a progress dialog until the page finishes, fails, or
 * is still loading after 15 seconds. A submission runs through SubmitTask off the UI thread and
 * comes back to onSubmitResult, which either finishes the activity or asks the Handler for an
 * alert. The Handler, the static dialogState and the static instance together decide which single
 * alert dialog is up. instance is set only between onStart and onStop, and Handler messages that
 * arrive outside that window are dropped.
 */
package com.crittercism;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crittercism.app.Crittercism;

import crittercism.android.ApiException;
import crittercism.android.Endpoints;
import crittercism.android.FeedbackItem;
import crittercism.android.StringResources;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewFeedbackCreateActivity extends Activity {

    /**
     * Resolved once when the class loads. Form URLs are this plus a form path and query, e.g. base
     * + "/mobile/" + "idea_add/" + "?platform=android".
     */
    private static final String feedbackBaseUrl = Endpoints.getBaseUrl() + "/mobile/";

    /**
     * Points at the activity between onStart and onStop and is null otherwise. The Handler, the
     * dialog builders in onCreateDialog and getInstance callers all read it, so dialogs are built
     * and shown against whichever activity is currently started.
     */
    private static NewFeedbackCreateActivity instance = null;

    /**
     * Forwards one exception to Crittercism's reportException. onSubmitResult runs it on a new
     * thread, and any failure while reporting is swallowed inside run.
     */
    final class ExceptionReporter implements Runnable {
        Exception exception = null;

        public ExceptionReporter(Exception e) {
            this.exception = e;
        }

        public final void run() {
            try {
                Crittercism.getInstance().reportException(this.exception);

            } catch (Exception e) {

            }
        }

    }

    /**
     * Message codes pair with dialog ids: code id+1 shows dialog id and code id+2 dismisses it,
     * e.g. 5 shows the timeout dialog 4 and 6 dismisses it. The no-argument constructor binds the
     * Handler to the thread that creates the activity, so messages sent from the timeout thread or
     * other callers are handled there.
     */
    private final Handler handler = new Handler() {

        public final void handleMessage(Message msg) {
            // Between onStop and the next onStart there is no activity to show or dismiss on, so
            // the message is dropped and not retried.
            if (instance == null) {
                return;
            }

            try {
                switch (msg.what) {
                    case 2:

                        // A show request is honoured only when no alert is up, so at most one
                        // alert is on screen. For example, a timeout (5) that arrives while the
                        // no-internet dialog (1) is showing is ignored.
                        if (dialogState == 0) {
                            dialogState = 1;
                            instance.showDialog(1);
                        }


                        break;

                    case 3:
                        try {
                            String s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  handleMessage() called: HIDE_NO_INTERNET_ALERT_DIALOG";
                        } catch (Exception e1) {

                        }

                        // dialogState is cleared before dismissDialog is called. If the dismissal
                        // throws, for instance because this activity never showed that id, the
                        // outer catch absorbs it and the state is still reset.
                        dialogState = 0;
                        instance.dismissDialog(1);

                        break;

                    case 5:

                        if (dialogState == 0) {
                            dialogState = 4;
                            instance.showDialog(4);
                        }


                        break;

                    case 6:
                        try {
                            String s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  handleMessage() called: HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG";
                        } catch (Exception e1) {

                        }

                        dialogState = 0;
                        instance.dismissDialog(4);

                        break;


                    case 8:

                        if (dialogState == 0) {
                            dialogState = 7;
                            instance.showDialog(7);
                        }


                        break;

                    case 9:
                        try {
                            String s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  handleMessage() called: HIDE_EMPTY_FEEDBACK_ALERT_DIALOG";
                        } catch (Exception e1) {

                        }

                        dialogState = 0;
                        instance.dismissDialog(7);

                        break;


                    case 11:

                        if (dialogState == 0) {
                            dialogState = 10;
                            instance.showDialog(10);
                        }


                        break;

                    case 12:
                        try {
                            String s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  handleMessage() called: HIDE_SUBMISSION_ERROR_ALERT_DIALOG";
                        } catch (Exception e1) {

                        }

                        dialogState = 0;
                        instance.dismissDialog(10);

                        break;


                    case 14:

                        if (dialogState == 0) {
                            dialogState = 13;
                            instance.showDialog(13);
                        }


                        break;

                    case 15:
                        try {
                            String s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  handleMessage() called: HIDE_SUBMISSION_ERROR_NO_INTERNET_ALERT_DIALOG";
                        } catch (Exception e1) {

                        }

                        dialogState = 0;
                        instance.dismissDialog(13);

                        break;

                    // Dialog ids and unknown codes fall through here and do nothing.
                    case 0:
                    case 1:
                    case 4:
                    case 7:
                    case 10:
                    case 13:
                    default:
                        break;
                }
            } catch (Exception e) {

            }

        }
    };
    private String feedbackJson = new String();


    /**
     * Rebuilt on every onResume and null until the first resume. The timeout thread and the
     * dialog-10 button use whichever WebView is current when they run.
     */
    private WebView webView = null;
    /**
     * Set through setTask and cleared by onSubmitResult once a submission's result arrives.
     */
    private SubmitTask task = null;
    /**
     * Filled from the "category" extra in onCreate. onResume maps "bug", "idea" and "question" to
     * form paths.
     */
    private String category = new String();

    /**
     * The feedback handed back in the result. A successful submission replaces it with the
     * server's feedback object, and a failed one resets it to an empty object.
     */
    private JSONObject feedback = new JSONObject();

    /**
     * Packs the outcome into extras. "activity" names this class, "internetFail" is passed
     * through, and "userChanges" is a JSON string such as {"empty":false,"feedback":{...}}, or
     * {"empty":true} when FeedbackItem.fromJson yields null for the current feedback. An exception
     * while filling userChanges is swallowed, so it may be sent partly filled.
     */
    private Intent buildResultIntent(boolean internetFail) {
        Intent resultIntent = new Intent();
        JSONObject userChanges = new JSONObject();

        try {
            if (FeedbackItem.fromJson(feedback) == null) {
                userChanges.put("empty", true);
            } else {
                userChanges.put("empty", false);
                userChanges.put("feedback", feedback);
            }

        } catch (Exception e) {

        }
        resultIntent.putExtra("activity", "NewFeedbackCreateActivity");
        resultIntent.putExtra("internetFail", internetFail);
        resultIntent.putExtra("userChanges", userChanges.toString());
        return resultIntent;
    }

    /**
     * Returns the started activity, or null outside onStart..onStop.
     */
    public static NewFeedbackCreateActivity getInstance() {
        return instance;
    }

    private ProgressDialog progressDialog = null;

    public final String getFeedbackJson() {
        return feedbackJson;
    }

    public final void setTask(SubmitTask task) {
        this.task = task;
    }

    public final void setFeedbackJson(String feedbackJson) {
        this.feedbackJson = feedbackJson;
    }

    /**
     * Runs on the UI thread from SubmitTask.onPostExecute. The result object carries a boolean
     * "success" and, under "responseObject", the server reply whose "feedback" object becomes the
     * returned feedback.
     */
    public final void onSubmitResult(JSONObject responseJson, Exception exception) {
        // Clearing the task first leaves getTask returning null whichever branch follows.
        task = null;
        boolean success = false;
        JSONObject responseObject = new JSONObject();
        JSONObject serverFeedback = new JSONObject();

        try {
            // Missing keys keep the defaults: no "success" means failure, and no "feedback" leaves
            // serverFeedback as an empty object. A type mismatch also counts as failure through
            // the catch below.
            success = responseJson.has("success") ? responseJson.getBoolean("success") : false;
            if (responseJson.has("responseObject")) {
                responseObject = responseJson.getJSONObject("responseObject");
                if (responseObject.has("feedback")) {
                    serverFeedback = responseObject.getJSONObject("feedback");
                }

            }
        } catch (JSONException e) {
            success = false;
        }
        // There are three outcomes. No exception plus success finishes with internetFail false.
        // Any exception keeps the activity open and raises an alert. No exception but no success
        // finishes with internetFail true.
        if (exception == null && (success == true)) {
            feedback = serverFeedback;
            // Every closing path here uses RESULT_CANCELED, while the back key returns
            // RESULT_OK.
            setResult(RESULT_CANCELED, buildResultIntent(false));
            NewFeedbackCreateJavascriptInterface.destroyInstance();
            finish();
        } else {
            // Reset so that a later buildResultIntent, from the back key or a dialog button, sees
            // an empty object rather than the submitted data.
            feedback = new JSONObject();
            if (exception != null) {
                String debugMessage = "EXCEPTION sending data: " + exception.getClass().getName();
                // API and I/O failures show the no-internet submission dialog (14 shows 13), whose
                // button leaves the form. Any other exception is reported on a new thread and
                // shows the generic error dialog (11 shows 10), whose button reloads the form.
                if ((exception instanceof ApiException) || (exception instanceof IOException)) {
                    handler.sendEmptyMessage(14);
                } else {
                    Thread exceptionReporterThread = new Thread(new ExceptionReporter(exception));
                    exceptionReporterThread.start();
                    handler.sendEmptyMessage(11);
                }

            } else {
                setResult(RESULT_CANCELED, buildResultIntent(true));
                NewFeedbackCreateJavascriptInterface.destroyInstance();
                finish();
            }
        }
    }

    /**
     * Sends one feedback request off the UI thread. As an inner class it delivers its result to
     * the activity instance that created it.
     */
    public final class SubmitTask extends AsyncTask {

        /**
         * Exception thrown during the send, handed to onSubmitResult together with the result.
         */
        private Exception error = null;

        private JSONObject request = new JSONObject();

        public SubmitTask(JSONObject request) {
            this.request = request;
        }

        /**
         * Calls Crittercism.sendFeedback and wraps the outcome as {"success": bool,
         * "requestObject": request, "responseObject": reply}. success is true only when the
         * reply's "success" reads as the integer 1. Any exception while sending or reading is kept
         * in error instead of propagating.
         */
        private JSONObject sendRequest() {

            JSONObject returnObject = new JSONObject();
            JSONObject responseJson = new JSONObject();
            boolean success = false;
            try {
                responseJson = Crittercism.getInstance().sendFeedback(request);
                // A null response throws here and is recorded in error like any other failure.
                // That sends onSubmitResult down the reported-error path.
                String s = "responseObject = " + responseJson.toString();
                if (responseJson != null) {
                    if (responseJson.has("success")) {
                        if (responseJson.getInt("success") == 1) {
                            success = true;
                        }
                    }
                }
            } catch (Exception e2) {
                error = e2;
            }

            // The wrapper is built even after a failure, so onSubmitResult never receives null. A
            // failure while filling it is ignored.
            try {
                returnObject.put("success", success);
                returnObject.put("requestObject", request);
                returnObject.put("responseObject", responseJson);

            } catch (Exception e3) {
            }
            return returnObject;
        }

        /**
         * Runs on a background thread, and the argument array is not used.
         */
        protected final Object doInBackground(Object[] obj) {
            return sendRequest();
        }

        public final void onPostExecute(Object result) {
            // error was written in doInBackground, and AsyncTask makes that write visible here on
            // the UI thread.
            onSubmitResult((JSONObject)result, error);
        }

        public final void onPreExecute() {
        }
    }

    public NewFeedbackCreateActivity() {

    }

    public final String getCategory() {
        return category;
    }

    public final SubmitTask getTask() {
        return task;
    }


    /**
     * Asks the Handler to show the "title required" dialog (8 shows 7). Because the message is
     * handled on the activity's thread, this can be called from another thread.
     */
    public final void showEmptyFeedbackAlert() {
        handler.sendEmptyMessage(8);
    }


    /**
     * Only the category is read here. The WebView and everything it depends on are built in
     * onResume, so they are rebuilt on every resume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = getIntent().getExtras().getString("category");
    }

    /**
     * Builds each alert the first time showDialog asks for its id, with the started activity as
     * context. Ids 1, 4 and 13 leave the form with internetFail true, 7 only dismisses itself, and
     * 10 dismisses itself and reloads the page.
     */
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 1:
                return new AlertDialog.Builder(instance).setMessage("Error loading page!  Please check that your device is connected to the Internet and try again later").setNeutralButton("Back to App", new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            // The dismiss goes through the Handler so that dialogState is reset
                            // along with it. The message is queued and runs after this click
                            // handler returns.
                            handler.sendEmptyMessage(3);
                        } catch (Exception e) {

                        }
                        Intent resultIntent = buildResultIntent(true);
                        NewFeedbackCreateActivity.this.setResult(RESULT_CANCELED, resultIntent);
                        NewFeedbackCreateJavascriptInterface.destroyInstance();
                        finish();
                    }
                }).create();


            case 4:
                return new AlertDialog.Builder(instance).setMessage("Connection timed out!  Please try again later.").setNeutralButton("Back to App", new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            handler.sendEmptyMessage(6);
                        } catch (Exception e2) {

                        }
                        Intent resultIntent = buildResultIntent(true);
                        NewFeedbackCreateActivity.this.setResult(RESULT_CANCELED, resultIntent);
                        NewFeedbackCreateJavascriptInterface.destroyInstance();
                        finish();
                    }
                }).create();


            case 7:
                // Shown when the form lacks a title. OK only dismisses the alert, so the page and
                // its typed text stay in place for another try.
                return new AlertDialog.Builder(instance).setMessage("A title is required to send feedback.").setNeutralButton("OK", new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            handler.sendEmptyMessage(9);
                        } catch (Exception e) {

                        }

                    }
                }).create();


            case 10:
                return new AlertDialog.Builder(instance).setMessage("Error sending data!  Please try again later").setNeutralButton("OK", new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            handler.sendEmptyMessage(12);
                        } catch (Exception e) {

                        }
                        // Reloading gives the user a fresh form to retry, and unlike the other
                        // error dialogs the activity stays open.
                        webView.reload();
                    }
                }).create();


            case 13:
                return new AlertDialog.Builder(instance).setMessage("Error sending data!  Please check that your device is connected to the Internet and try again later").setNeutralButton("Back to App", new Dialog.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            handler.sendEmptyMessage(15);
                        } catch (Exception e2) {

                        }
                        Intent resultIntent = buildResultIntent(true);
                        NewFeedbackCreateActivity.this.setResult(RESULT_CANCELED, resultIntent);
                        NewFeedbackCreateJavascriptInterface.destroyInstance();
                        finish();
                    }
                }).create();


            default:
                return null;
        }
    }

    /**
     * Back finishes with RESULT_OK and internetFail false, carrying whatever feedback currently
     * holds. The key is still passed to super afterwards, and all other keys go straight to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                this.setResult(RESULT_OK, buildResultIntent(false));
                NewFeedbackCreateJavascriptInterface.destroyInstance();
                finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hiding alone leaves the dialog window attached, so dismiss follows to release it. The page
     * load is stopped because onResume builds a new WebView anyway.
     */
    protected void onPause() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.hide();
            }
            progressDialog.dismiss();
        }


        if (webView != null) {
            webView.stopLoading();
        }

        super.onPause();
    }

    // Id of the alert dialog currently shown, 0 when none is shown.
    private static int dialogState = 0;

    /**
     * Every resume rebuilds the page. It first clears any alert recorded in dialogState, then
     * creates a new WebView and JavaScript interface, loads the form and shows a progress dialog.
     */
    protected void onResume() {
        super.onResume();
        String appKey = Crittercism.getInstance().getAppId();

        try {

            // dialogState is static, so it outlives a recreated activity. Sending the matching
            // hide code resets it to 0, which lets fresh show requests through again, and
            // dismisses the dialog if this activity has it.
            switch (dialogState) {

                case 0:
                    String s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  releaseAlertDialogs(): NO ALERT DIALOG.";
                    break;

                case 1:
                    s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  releaseAlertDialogs(): NO INTERNET ALERT DIALOG.";
                    handler.sendEmptyMessage(3);
                    break;

                case 4:
                    s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  releaseAlertDialogs(): CONNECTION TIMEOUT ALERT DIALOG.";
                    handler.sendEmptyMessage(6);
                    break;

                case 7:
                    s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  releaseAlertDialogs(): EMPTY FEEDBACK ALERT DIALOG";
                    handler.sendEmptyMessage(9);
                    break;

                case 10:
                    s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  releaseAlertDialogs(): SUBMISSION ERROR ALERT DIALOG";
                    handler.sendEmptyMessage(12);
                    break;

                case 13:
                    s = "HASH = " + NewFeedbackCreateActivity.this.hashCode() + ":  releaseAlertDialogs(): SUBMISSION ERROR NO INTERNET ALERT DIALOG";
                    handler.sendEmptyMessage(15);
                    break;
            }
        } catch (Exception e1) {

        }

        // A new WebView is created on each resume and replaces the previous content view below.
        webView = new WebView(this);

        // JavaScript is needed by the form itself and by the javascript: URLs used to refill
        // fields and to run preserveText().
        webView.getSettings().setJavaScriptEnabled(true);

        WebViewClient webClient = new WebViewClient() {

            // True from onPageStarted until onPageFinished. The timeout thread checks it once, 15
            // seconds after the page started.
            private boolean loading = false;

            public final void onPageFinished(WebView view, String url) {
                loading = false;

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.hide();
                        progressDialog.dismiss();
                    }
                }

                String s;
                // Without the JavaScript interface there is no preserved text to restore. This
                // return also skips the super.onPageFinished call at the end.
                if (NewFeedbackCreateJavascriptInterface.getInstance() == null) {
                    return;
                }
                // Put the text preserved before a rotation back into the form.
                if (url.contains("idea_add")) {
                    // On the idea form, the preserved "feedback" value goes into the element with
                    // id title.
                    JSONObject preservedFeedback = new JSONObject();
                    preservedFeedback = NewFeedbackCreateJavascriptInterface.getInstance().getPreservedFeedback();

                    try {
                        if (preservedFeedback.has("feedback")) {
                            // JSONObject.quote turns the value into a quoted, escaped script
                            // string, e.g. He said "hi" becomes "He said \"hi\"", so quotes in the
                            // text stay inside the literal.
                            webView.loadUrl("javascript:document.getElementById('title').value = " + JSONObject.quote(preservedFeedback.getString("feedback")));

                        }
                        if (preservedFeedback.has("description")) {
                            webView.loadUrl("javascript:document.getElementById('description').value = " + JSONObject.quote(preservedFeedback.getString("description")));

                        }
                        if (preservedFeedback.has("email")) {
                            webView.loadUrl("javascript:document.getElementById('email').value = " + JSONObject.quote(preservedFeedback.getString("email")));

                        }
                    } catch (JSONException e) {
                        s = "JSONException in NewFeedbackCreateActivity webViewClient$onPageFinished(): " + e.getClass().getName();
                        e.printStackTrace();
                    } catch (Exception e) {
                        s = "Exception in NewFeedbackCreateActivity webViewClient$onPageFinished(): " + e.getClass().getName();
                        e.printStackTrace();
                    }


                } else if (url.contains("issue_add")) {

                    JSONObject preservedFeedback = new JSONObject();
                    preservedFeedback = NewFeedbackCreateJavascriptInterface.getInstance().getPreservedFeedback();

                    try {
                        if (preservedFeedback.has("feedback")) {
                            // The bug form keeps its main text in an element with id feedback
                            // rather than title.
                            webView.loadUrl("javascript:document.getElementById('feedback').value = " + JSONObject.quote(preservedFeedback.getString("feedback")));

                        }

                        if (preservedFeedback.has("description")) {
                            webView.loadUrl("javascript:document.getElementById('description').value = " + JSONObject.quote(preservedFeedback.getString("description")));

                        }
                        if (preservedFeedback.has("email")) {
                            webView.loadUrl("javascript:document.getElementById('email').value = " + JSONObject.quote(preservedFeedback.getString("email")));

                        }
                        if (preservedFeedback.has("sub_category")) {
                            // The sub-category is restored through the page's own
                            // updateSubcategory function, not by setting a field directly.
                            webView.loadUrl("javascript:updateSubcategory(" + JSONObject.quote(preservedFeedback.getString("sub_category")) + ")");
                        }

                    } catch (JSONException e) {
                        s = "JSONException in NewFeedbackCreateActivity webViewClient$onPageFinished(): " + e.getClass().getName();
                        e.printStackTrace();
                    } catch (Exception e) {
                        s = "Exception in NewFeedbackCreateActivity webViewClient$onPageFinished(): " + e.getClass().getName();
                        e.printStackTrace();
                    }

                } else if (url.contains("question_add")) {
                    JSONObject preservedFeedback = new JSONObject();
                    preservedFeedback = NewFeedbackCreateJavascriptInterface.getInstance().getPreservedFeedback();

                    try {
                        if (preservedFeedback.has("feedback")) {
                            // The question form, like the idea form, takes the preserved
                            // "feedback" value into its title element.
                            webView.loadUrl("javascript:document.getElementById('title').value = " + JSONObject.quote(preservedFeedback.getString("feedback")));

                        }
                        if (preservedFeedback.has("description")) {
                            webView.loadUrl("javascript:document.getElementById('description').value = " + JSONObject.quote(preservedFeedback.getString("description")));

                        }
                        if (preservedFeedback.has("email")) {
                            webView.loadUrl("javascript:document.getElementById('email').value = " + JSONObject.quote(preservedFeedback.getString("email")));

                        }

                        if (preservedFeedback.has("slider")) {
                            // The slider is restored through the page's updateSlider function,
                            // with the stored value passed as a string.
                            webView.loadUrl("javascript:updateSlider(" + JSONObject.quote(preservedFeedback.getString("slider")) + ")");
                        }

                    } catch (JSONException e) {
                        s = "JSONException in NewFeedbackCreateActivity webViewClient$onPageFinished(): " + e.getClass().getName();
                        e.printStackTrace();
                    } catch (Exception e) {
                        s = "Exception in NewFeedbackCreateActivity webViewClient$onPageFinished(): " + e.getClass().getName();
                        e.printStackTrace();
                    }


                }

                super.onPageFinished(view, url);
            }

            // Each page start spawns its own timer thread. If loading is still true when the
            // thread wakes, it dismisses the progress dialog, asks for the timeout dialog (5 shows
            // 4) and stops the load.
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                String s = "onPageStarted called! url = " + url;
                loading = true;
                // Treat the page as timed out if it is still loading after 15 seconds.
                Thread t = new Thread(new Runnable() {

                    public final void run() {
                        try {
                            Thread.sleep(15000);

                        } catch (InterruptedException e2) {
                        } catch (Exception e3) {
                            String s = "Exception in onPageStarted: " + e3.getClass().getName();
                        }

                        if (loading) {
                            runOnUiThread(new Runnable() {
                                public final void run() {
                                    try {
                                        if (progressDialog != null) {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.hide();
                                                /*This removes the dialog from the screen but not from memory -> therefore you must call the dismiss() method below, or else a leaked window error will occur*/
                                            }
                                            progressDialog.dismiss();
                                        }
                                    } catch (Exception e2) {
                                        String s = "EXCEPTION in runOnUiThread: " + e2.getClass().getName();
                                    }
                                }
                            });
                            // The Handler delivers this on the activity's thread, so it can be
                            // sent straight from this background thread.
                            handler.sendEmptyMessage(5);
                            // The WebView takes calls on the UI thread only.
                            runOnUiThread(new Runnable() {
                                public final void run() {
                                    try {
                                        if (webView != null) {
                                            webView.stopLoading();
                                        }
                                    } catch (Exception e2) {

                                    }
                                }
                            });
                        }
                    }
                });
                t.start();
            }

            // Any load error dismisses the progress dialog and asks for the no-internet dialog (2
            // shows 1), whose button leaves the form with internetFail true.
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    handler.sendEmptyMessage(2);

                } catch (Exception e) {
                    String s = "EXCEPTION IN onReceivedError: " + e.getClass().getName();
                    e.printStackTrace();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };
        webView.setWebViewClient(webClient);
        // "bug" gives base + "issue_add/" + the app id. "idea" and "question" give their path
        // without the app id. Any other category leaves the suffix empty, so just the base is
        // used. All of them get ?platform=android appended below.
        String suffix = new String();
        String formUrl;
        if (category.equals("bug")) {
            formUrl = feedbackBaseUrl + "issue_add/" + appKey;

        } else {
            if (category.equals("idea")) {
                suffix = "idea_add/";

            } else if(category.equals("question")) {
                suffix = "question_add/";
            }
            formUrl = feedbackBaseUrl + suffix;
        }

        String currUrl = formUrl + "?platform=android";
        // The interface must exist before it is registered below, and before onPageFinished reads
        // its preserved text.
        NewFeedbackCreateJavascriptInterface.createInstance();


        // Scripts in the page reach this object as window.feedbackCreateInterface.
        webView.addJavascriptInterface(NewFeedbackCreateJavascriptInterface.getInstance(), "feedbackCreateInterface");
        webView.loadUrl(currUrl);
        String s = "in onResume, and feedbackAsOfRotation  = " + NewFeedbackCreateJavascriptInterface.getInstance().getPreservedFeedback().toString();

        // The WebView fills the screen. The indeterminate progress dialog stays up until
        // onPageFinished, onReceivedError, the timeout or onPause removes it.
        setContentView(webView);
            progressDialog = ProgressDialog.show(this, "", StringResources.getString(29), true);

    }

    /**
     * Nothing is put in outState. Instead the page's preserveText() script runs, and
     * onPageFinished later reads preserved values back from the JavaScript interface to refill the
     * form.
     */
    protected void onSaveInstanceState(Bundle outState) {

        if (webView != null) {
            webView.loadUrl("javascript:preserveText()");
        }

    }

    protected void onStart() {
        super.onStart();
        // From here on the Handler acts on messages, and onCreateDialog builds alerts with this
        // activity as context.
        instance = this;
    }

    protected void onStop() {
        // Clearing the reference makes the Handler drop any alert requests until the next onStart.
        instance = null;
        super.onStop();
    }
}
