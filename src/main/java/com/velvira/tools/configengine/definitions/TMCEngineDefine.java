/*
 * String constants shared by the engine, its subengines and listening apps. They cover rating
 * preference keys, broadcast action names and the keys of their payloads, tags for the sections of
 * the configuration, subengine action parameters, authentication field names, language codes and
 * the default popup cap.
 */
package com.velvira.tools.configengine.definitions;

public class TMCEngineDefine {

    public static final String TAG = "TMCEngine";

    public enum TMCRatingStatus { TMCNotRated, TMCRated, TMCDontAsk };

    public static final String kElapsedNumberOfSessionsRatingPrefsKey = "ElapsedNumberOfSessionsPrefsKey";
    public static final String kLastDateAppearingRatingPrefsKey = "LastValidDateRatingPrefsKey";
    public static final String kRatingStatus = "RatingStatus";

    // BroadCast definitions
    public static final String kTMCSubEngineWillShow = "com.velvira.configengine.TMCSubEngineWillShowBroadcast";
    /**
     * All engine broadcast actions begin with "com.velvira.configengine.". TMCEngineBase
     * only sends a broadcast when the message contains that text, so a new action without it would
     * reach observers but never be broadcast.
     */
    public static final String kTMCSubEngineWasShow = "com.velvira.configengine.TMCSubEngineWasShowBroadcast";
    /**
     * Subengines send this tag to TMCEngine.update, which then broadcasts the result, advances the
     * index and decides whether to go on.
     */
    public static final String kTMCSubEngineDidFinishProcess = "com.velvira.configengine.TMCSubEngineDidFinishProcessBroadcast";
    /**
     * TMCEngine.update receives this tag but does nothing with it.
     */
    public static final String kTMCSubEngineWillAppear = "com.velvira.configengine.TMCSubEngineNotificationWillAppear";
    /**
     * These three keys name the entries of the map broadcast with kTMCSubEngineWasShow. TMCEngine
     * fills the id entry through kSubEngineID, which has the same "subEngineId" value as the id
     * tag.
     */
    public static final String kTMCNotificationUserInfo_subEngineWasShownTag = "subEngineWasShown";
    public static final String kTMCNotificationUserInfo_subEngineResponseTag = "subEngineResponse";
    public static final String kTMCNotificationUserInfo_subEngineIdTag = "subEngineId";
    /**
     * The empty activity arrives under this extra key, and the ready receiver reads it as a
     * Serializable.
     */
    public static final String kBroadcastHelperDataKey = "broadcastHelperDataKey";
    /**
     * These engine-level milestones go out through notifyObserverAndRiseNotification. Each one
     * carries the broadcast prefix, so observers get it and a local broadcast is sent as well.
     */
    public static final String kTMCEnginePrepared = "com.velvira.configengine.TMCEnginePrepared";
    public static final String kTMCEngineFinished = "com.velvira.configengine.TMCEngineFinished";
    public static final String kTMCEngineBlocked = "com.velvira.configengine.TMCEngineBlocked";
    public static final String kTMCEnginePackageName = "com.velvira.configengine";
    /**
     * TMCEngine registers this action as the IntentFilter for its empty-activity ready receiver,
     * before it starts the activity.
     */
    public static final String kEmptyActivityPrepared = "com.velvira.configengine." + "EmptyActivityPrepared";

    public static final String kStartDisplayTag = "startDisplay";
    public static final String kEndDisplayTag = "endDisplay";
    public static final String kCurrentRepeatDisplayTag = "currentRepeatDisplay";
    public static final String kRepeatDisplayTag = "repeatDisplay";


    public static final String kSubEngineID = "subEngineId";

    // Config key tags
    public static final String kConfigContentTag = "content";
    public static final String kConfigInstallationTag = "installation";
    public static final String kConfigDefaultLanguageTag = "defaultLanguage";
    public static final String kConfigLanguageTag = "language";
    public static final String kConfigStartupMessageTag = "startupMessage";
    public static final String kConfigForcedUpdateTag = "forcedUpdate";
    public static final String kConfigRatingsTag = "rating";
    public static final String kConfigAppspecificsTag = "appSpecifics";
    public static final String kConfigDebugTag = "debug";
    /**
     * Each subengine section holds a map under this tag, keyed by language code. getLocalizedInfo
     * removes the map from its copy and merges in the entry for the chosen language.
     */
    public static final String kConfigPopupConfigurationTag = "popupConfiguration";

    // Subengines parameters
    public static final String kParamsTarget = "target";
    public static final String kParamsAction = "action";
    public static final String kParamsActionCall = "call";
    public static final String kParamsActionUrl = "url";
    public static final String kParamsActionExit = "exit";


    // Install tag
    public static final String kIssuedDateIDTag = "issuedDateID";
    public static final String kIssuedDateID = "issuedDateID";


    public static final String kAuthenticationTimestamp = "xauth_timestamp";
    public static final String kAuthenticationHash = "xauth_hash";
    public static final String kAuthenticationRandom = "xauth_random";
    public static final String kAuthenticationXaid = "xauth_xaid";

    // Subengines language definitions
    public static final String kEnglishLanguage = "en";
    public static final String kDutchLanguage = "nl";
    public static final String kSpanishLanguage = "es";

    public static final String kDefaultISOLanguage = "nl";

    /**
     * getSharedInstance passes this cap to the constructor. Once popupCounter reaches it,
     * processNextSubEngine ends the run even if subengines remain.
     */
    public static final Integer kMaxNumberOfAlertsDefault = 3;

}
