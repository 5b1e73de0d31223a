/*
 * Holds framework constants, such as the config file name, preference and notification keys and
 * location provider thresholds, plus overridable getters for the app ID and the config URL.
 * ConfigurationManager creates a subclass instance by reflection and then uses the object that
 * getSharedInstance returns.
 */
package com.velvira.framework.define;

public class TMCDefine {
    protected static TMCDefine mSharedTMCDefineInstance;
    public static final String kFileNameConfig = "config.xml";
    public static final String kSharedPrefs_LastTimeOnForeground = "lastTimeOnForeground";
    public static final String kTagNotificationKey = "TagNotificationKey";
    public static final String kErrorCodeNotificationKey = "ErrorCodeNotificationKey";
    public static final String kIntentConfigLoaded = "configLoaded";
    public static final long kLocationGPSProviderMinTime = 2000;
    public static final long kLocationNetworkProviderMinTime = 2000;
    public static final float kLocationGPSProviderMinDistance = 500.0f;
    public static final float kLocationNetworkProviderMinDistance = 500.0f;

    public String getXAID() {
        return "";
    }

    public String getXAIDDevelopment() {
        return "";
    }

    public String getURLConfigFile() {
        // The query ends with getXAID, so the base class yields an empty xaid value.
        return "http://domain.com/project_path/app_webservices/config.aspx?xaid=" + getXAID();
    }

    /**
     * An instance method backed by a static field: the first call creates a plain TMCDefine, and
     * every later call on any instance returns that same object.
     */
    public TMCDefine getSharedInstance() {
        if (mSharedTMCDefineInstance == null) {
            mSharedTMCDefineInstance = new TMCDefine();
        }
        return mSharedTMCDefineInstance;
    }
}
