/*
 * Binds a sett element's six integer children to fields through Simple XML annotations. Short tags
 * such as gm, gn, trendam and trendpm are mapped to descriptive field names, and children not
 * listed here are skipped because strict is false.
 */
package com.selnebex.SMSAddict.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "sett", strict = false)
public class NotificationSettingsSet {

    /**
     * Every element here is required by default, so a sett element lacking any of the six children
     * fails to load instead of defaulting to 0.
     */
    @Element
    private int success;

    @Element(name = "gm")
    private int goodMorning;

    @Element(name = "gn")
    private int goodNight;

    @Element(name = "trendam")
    private int trendingMorning;

    @Element(name = "trendpm")
    private int trendingEvening;

    @Element
    private int mention;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getGoodMorning() {
        return goodMorning;
    }

    public void setGoodMorning(int goodMorning) {
        this.goodMorning = goodMorning;
    }

    public int getGoodNight() {
        return goodNight;
    }

    public void setGoodNight(int goodNight) {
        this.goodNight = goodNight;
    }

    public int getTrendingMorning() {
        return trendingMorning;
    }

    public void setTrendingMorning(int trendingMorning) {
        this.trendingMorning = trendingMorning;
    }

    public int getTrendingEvening() {
        return trendingEvening;
    }

    public void setTrendingEvening(int trendingEvening) {
        this.trendingEvening = trendingEvening;
    }

    public int getMention() {
        return mention;
    }

    public void setMention(int mention) {
        this.mention = mention;
    }
}
