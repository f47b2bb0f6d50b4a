package com.selnebex.SMSAddict.interfaces;

/**
 * It has a single method, so it can be passed as a lambda.
 */
public interface ReloadMainActivity {
    /**
    Method for reloading activity.
    */
    void reload();
}
