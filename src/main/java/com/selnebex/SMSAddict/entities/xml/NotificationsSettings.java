/*
 * Wraps the entries root so Simple XML can reach its required sett child as a
 * NotificationSettingsSet; other children are ignored.
 */
package com.selnebex.SMSAddict.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "entries", strict = false)
public class NotificationsSettings {

    @Element(name = "sett")
    private NotificationSettingsSet settings;

    public NotificationSettingsSet getSettings() {
        return settings;
    }

    public void setSettings(NotificationSettingsSet settings) {
        this.settings = settings;
    }
}
