/*
 * Shows a server-sent alert as a simple dialog with one OK button, but only when the response
 * carries a title or a message. The static show method reads both strings from the
 * DefaultResponse, builds an AlertDialog on the given activity and shows it only if the activity
 * is not finishing.
 */
package com.selnebex.SMSAddict.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.selnebex.SMSAddict.entities.json.DefaultResponse;

public class AlertFromServerDialog{

    public static void show(DefaultResponse defaultResponse, Activity activity) {
        final String alertTitle = defaultResponse.getAlertTitle();
        final String alertMessage = defaultResponse.getAlertMessage();
        // Either field alone is enough: for example, a message with an empty title still shows a
        // dialog, just without title text.
        if(!TextUtils.isEmpty(alertTitle) || !TextUtils.isEmpty(alertMessage)) {
            Log.d("myLogs", "!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)");
            AlertDialog alertDialog = new  AlertDialog.Builder(activity).create();
            alertDialog.setTitle(alertTitle);

            alertDialog.setMessage(alertMessage);

            // The listener does nothing, because an AlertDialog button dismisses the dialog on its
            // own after the click.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // Showing a dialog on an activity that is finishing can fail with a bad window token,
            // so in that case the dialog is built but never shown.
            if (!activity.isFinishing()) {
                alertDialog.show();
            }
        }
    }

}
