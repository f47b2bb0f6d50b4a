package com.selnebex.SMSAddict.entities.json;

/**
 * Fields every JSON answer of the server carries. success is 1 when the call worked; a non-empty
 * alertTitle or alertMessage is shown to the user by DefaultResponseListener.
 */
public class DefaultResponse {

    private int success;

    private String alertTitle;

    private String alertMessage;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }
}
