/*
 * Keys and fixed values for loading the configuration: short keys for app ID and language, the
 * local initial file name, the names of the server connection settings, a debug flag and a numeric
 * service tag.
 */
package com.velvira.tools.configengine.definitions;

public class TMCConfigDefine
{

    // DEBUG
    public static final boolean kDebug = true;

    // Config definitions
    public static final String kAppIDKey = "xaid";
    public static final String kLanguageCode = "lang";
    public static final String kLocalInitialFile = "config_engine.json";

    // Service definitions
    public static final int kCONFIG_MANAGER_SERVICE_TAG = 1374819261;

    // Server connection keys
    public static final String kConfigURLDevKey = "configUrlDevelopment";
    /**
     * Development and production URLs sit under separate keys, next to the app ID, file name,
     * authentication and encryption settings.
     */
    public static final String kConfigURLProductionKey = "configUrlProduction";
    public static final String kConfigAppKey = "appID";
    public static final String kConfigFilenameKey = "configFileName";
    public static final String kConfigAuthenticationKey = "authenticationKey";
    public static final String kConfigUsesEncryptionKey = "usesEncryption";
}
