/*
 * Default analytics settings read by TMCAnalytics, which instantiates a subclass by reflection:
 * empty keys, dispatch period 20, debug on.
 */
package com.velvira.framework.analytics;

public class TMCAnalyticsDefine {
    public final String kTMC_AM_FlurryValueKey = "value";

    public String getFlurryKey() {
        return "";
    }

    public String getGANAccountID() {
        return "";
    }

    public int getDispatchPeriod() {
        return 20;
    }

    public boolean getIsDebug() {
        return true;
    }
}
