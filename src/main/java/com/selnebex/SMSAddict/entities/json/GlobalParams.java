/*
 * Holds two integer settings read from JSON by Gson. A missing key leaves the value at 0.
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

public class GlobalParams {
    @SerializedName("tempPur")
    private int adsEnabling;

    /**
     * This field has no annotation, so Gson uses the field name as the key, and renaming the field
     * changes what is read.
     */
    private int fullScreenAdFreq;

    public int getFullScreenAdFreq() {
        return fullScreenAdFreq;
    }

    public void setFullScreenAdFreq(int fullScreenAdFreq) {
        this.fullScreenAdFreq = fullScreenAdFreq;
    }

    public int getAdsEnabling() {
        return adsEnabling;
    }

    public void setAdsEnabling(int adsEnabling) {
        this.adsEnabling = adsEnabling;
    }
}
