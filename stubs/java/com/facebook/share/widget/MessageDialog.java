// Stand-in for the Facebook SDK's Messenger share dialog (com.facebook.share.widget.MessageDialog):
// show reports the share done through the registered callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

public class MessageDialog {
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(SharePhotoContent content) {
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }
}
