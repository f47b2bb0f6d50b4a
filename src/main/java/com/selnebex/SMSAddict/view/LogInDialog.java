/*
 * Builds a two-button alert on the given activity and shows it. The positive button opens
 * ProfileActivity; the negative button only closes the dialog.
 */
package com.selnebex.SMSAddict.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.ProfileActivity;

/**
 * Tells a signed-out user that an action needs an account and offers the sign-in screen
 * (ProfileActivity shows its log-in while nobody is signed in).
 */
public class LogInDialog {

    /**
     * The title comes from the caller, so each action names itself, while the message and button
     * labels come from string resources.
     */
    public static void show(String title, final Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(activity.getString(R.string.log_in_dialog_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.log_in_dialog_sign_in),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sign-in screen is started on top of the calling activity, which
                        // stays underneath it in the back stack.
                        activity.startActivity(new Intent(activity, ProfileActivity.class));
                    }
                });
        // The empty listener still gives the dialog a cancel button, and AlertDialog dismisses
        // itself after either button is tapped.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.log_in_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Showing a dialog on a finishing activity can throw a bad-token error, so in that case
        // the built dialog is just dropped.
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }
}
