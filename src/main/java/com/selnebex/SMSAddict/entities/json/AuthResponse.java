/*
 * Sign-in answer: besides the success flag and alert text inherited from DefaultResponse, it
 * carries the user id as a number, the email and the token, each with a plain getter and setter.
 */
package com.selnebex.SMSAddict.entities.json;

/**
 * Answer to a sign-in: the session that GlobalVariables.setUserData stores.
 */
public class AuthResponse extends DefaultResponse {

    private long userId;

    private String email;

    private String token;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
