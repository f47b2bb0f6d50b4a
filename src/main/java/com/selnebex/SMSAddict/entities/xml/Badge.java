/*
 * Maps one badge element from server XML onto an object holding its badgeName child; unknown
 * children are ignored.
 */
package com.selnebex.SMSAddict.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="badge", strict = false)
public class Badge {
    @Element
    private String badgeName;

    public String getBadgeName() {
        return badgeName;
    }

    public void setBadgeName(String badgeName) {
        this.badgeName = badgeName;
    }

}
