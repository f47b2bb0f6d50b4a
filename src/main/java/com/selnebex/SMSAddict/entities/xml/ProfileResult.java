package com.selnebex.SMSAddict.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Profile answer: one user element under the root.
 */
@Root(name = "entries", strict = false)
public class ProfileResult {
    @Element(name = "user")
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
