/*
 * A response extending DefaultResponse that carries a Badges object and the GlobalParams read from
 * "params".
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

public class GlobalParamsResult extends DefaultResponse{

    /**
     * This field is mapped by its own name. It stays null when the response has no such object.
     */
    private Badges badges;

    @SerializedName("params")
    private GlobalParams globalParams;

    public GlobalParams getGlobalParams() {
        return globalParams;
    }

    public void setGlobalParams(GlobalParams globalParams) {
        this.globalParams = globalParams;
    }

    public Badges getBadges() {
        return badges;
    }

    public void setBadges(Badges badges) {
        this.badges = badges;
    }
}
