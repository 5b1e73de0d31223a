/*
 * Runs a config-driven series of popups. start() has TMCDownloadConfigManager load the
 * configuration, and the manager calls back into update(), which hydrates TMCConfigModel. Unless
 * in test mode, an empty activity is then launched, and its ready broadcast builds the
 * force-update, startup-message and rating subengines. Each subengine reports back through
 * update(), which moves a shared index, counts popups, and then continues, pauses, blocks or
 * finishes the run. The flags inProgress, inPause and blockedDueToForceUpdate decide what the next
 * start() call does. Milestones reach observers and go out as local broadcasts.
 */
package com.velvira.tools.configengine.engine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velvira.tools.configengine.activities.TMCEmptyActivity;
import com.velvira.tools.configengine.definitions.TMCAlertDefine;
import com.velvira.tools.configengine.definitions.TMCEngineDefine;
import com.velvira.tools.configengine.interfaces.TMCSubEngineResponse;
import com.velvira.tools.configengine.manager.TMCDownloadConfigManager;
import com.velvira.tools.configengine.model.TMCConfigModel;
import com.velvira.tools.configengine.subengine.TMCForceUpdateSubEngine;
import com.velvira.tools.configengine.subengine.TMCRatingSubengine;
import com.velvira.tools.configengine.subengine.TMCStartupMessageSubEngine;
import com.velvira.tools.configengine.utils.TMCEngineBroadcastHelper;
import com.velvira.tools.configengine.utils.TMCHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.MethodNotSupportedException;

/**
 * The TMCEngine class implements the Observer pattern to notify if the engine proccess finishes.
 * The differents actions should be notified as a broadcast (using TMCEngineBase class)
 */
public class TMCEngine extends TMCEngineBase implements Observer
{
    /**
     * Static, so the chosen popup style applies to every engine instance and can be set before
     * getSharedInstance is called.
     */
    private static TMCAlertDefine.TMCNotificationManagerPopupType notificationType = TMCAlertDefine.TMCNotificationManagerPopupType.TMCDefaultDialog;

    /**
     * Holds the empty activity from the ready broadcast, or externalContext in test mode. Each
     * subengine receives it, and on a pause it is cast to Activity and finished.
     */
    private Context mActivityContext;
    /**
     * A new receiver is registered on each deployEmptyActivity and unregisters itself after its
     * first matching broadcast.
     */
    private TMCEmptyActivityReadyReceiver mEmptyActivityReadyReceiver;
    private TMCDownloadConfigManager mDownloadConfigManager;

    /**
     * Replaced by a fresh model on every prepareConfig. The info getters load the local file if it
     * has not been hydrated yet.
     */
    private TMCConfigModel configModel;
    private static TMCEngine currentInstance = null;

    /**
     * This is the cap on popupCounter, 3 by default through getSharedInstance.
     */
    private Integer maxNumberOfAlertsToShow;
    /**
     * Index in listOfSubengines of the next subengine to run. It is set to 0 only in
     * startEngineProcess, and it survives a pause, so a resumed run goes on from it.
     */
    private Integer indexOfEngineAlreadyProcessed;
    /**
     * Counts popups for this run and is compared against maxNumberOfAlertsToShow before each
     * subengine starts.
     */
    private int popupCounter;
    private boolean inPause;
    private boolean inProgress;
    private boolean blockedDueToForceUpdate;

    private List<TMCSubEngine> listOfSubengines;
    /**
     * Re-read from the default Locale on every prepareConfig, so a value given to setCurrentLocale
     * lasts only until the next config load.
     */
    private String currentLocale;
    private List<String> listOflanguagesAllowed;

    /**
     * Lazily creates one shared engine under the class lock. Every call passes the caller's
     * context to setUsingContext, so later activity launches and broadcasts use the application
     * context of the latest caller.
     */
    public static synchronized TMCEngine getSharedInstance(final Context aContext)
    {
        if (currentInstance == null)
        {
            currentInstance  = new TMCEngine(aContext,TMCEngineDefine.kMaxNumberOfAlertsDefault);
        }
        currentInstance.setUsingContext(aContext);

        return currentInstance;
    }

    public TMCEngine(Context aContext,int maxNumberOfAlerts )
    {
        super(aContext);

        externalContext = aContext;
        maxNumberOfAlertsToShow = maxNumberOfAlerts;
        configModel = new TMCConfigModel();
    }

    public boolean start()
    {
        boolean toReturn = true;

        // A fresh run starts when none is in progress, or when the last run was blocked by a
        // forced update. An engine that is running but paused resumes. One that is running and not
        // paused returns false.
        if (!inProgress || (inProgress && blockedDueToForceUpdate))
        {
            inPause               = false;
            inProgress            = true;
            blockedDueToForceUpdate = false;
            popupCounter          = 0;
            // Loading is asynchronous: the run goes on in update() once the download manager
            // notifies this engine.
            loadConfig();
        }
        else
        {
            // Resuming keeps popupCounter and the index. The new empty activity rebuilds the
            // subengines, and processing restarts at the saved index.
            if (inPause)
            {
                inPause    = false;
                if (!TMCAlertDefine.kTest)
                    deployEmptyActivity();
                else
                    processNextSubEngine();
            }
            else
                toReturn = false;
        }

        return toReturn;
    }

    /**
     * Get the appspecifics info of the loaded configuration.
     * @return Appspecific information
     */
    public Map<String,Object> getAppspecificsInfo()
    {
        // Each info getter hydrates from the local config file on first use, without notifying
        // observers, so it works before start() has run.
        if (!configModel.hasBeenHydrated())
            loadLocalConfig();

        return configModel.getMapWithAppspecifics();
    }

    /**
     * Returns force update info in the user preferred language.
     * @return force update content.
     */
    public Map<String,Object> getForceUpdateInfo()
    {
        if (!configModel.hasBeenHydrated())
            loadLocalConfig();

        // Unlike the appspecifics getter, the subengine getters return a copy reduced to one
        // language by getLocalizedInfo.
        return getLocalizedInfo(configModel.getMapWithForceUpdate());
    }

    /**
     * Returns startup message info in the user preferred language.
     * @return startup message content.
     */
    public Map<String,Object> getStartupMessageInfo()
    {
        if (!configModel.hasBeenHydrated())
            loadLocalConfig();

        return getLocalizedInfo(configModel.getMapWithStartupMessage());
    }

    /**
     * Returns rating info in the user preferred language.
     * @return rating content.
     */
    public Map<String,Object> getRatingsInfo()
    {
        if (!configModel.hasBeenHydrated())
            loadLocalConfig();

        return getLocalizedInfo(configModel.getMapWithRatingConfiguration());
    }

    /**
     * Returns cookie info in the user preferred language.
     * @return cookie content.
     */
    public Map<String,Object>getCookiesInfo()
    {
        if (!configModel.hasBeenHydrated())
            loadLocalConfig();

        return getLocalizedInfo(configModel.getMapWithCookiesConfiguration());
    }

    //Just for test and private purpose
    public TMCConfigModel testGetConfigModel()
    {
        return configModel;
    }

    public void testStartEngineProcess(TMCHashMap mapConfig) throws MethodNotSupportedException
    {
        // Marks the engine running, then skips the download so a test can supply the config map
        // directly.
        inProgress = true;

        startEngineProcess(mapConfig);
    }

    public Map<String,Object> testGetLocalizedInfo(Map<String,Object> mapToFilter)
    {
        return getLocalizedInfo(mapToFilter);
    }

    public void testCleanUserDefaults()
    {
        // Clears every entry in the app's default SharedPreferences, not only the engine's keys.
        SharedPreferences eraser = PreferenceManager.getDefaultSharedPreferences(externalContext);
        eraser.edit().clear().commit();
    }

    private void loadConfig()
    {
        // A new manager is created on each fresh run, and this engine observes it so the loaded
        // data comes back through update().
        mDownloadConfigManager = new TMCDownloadConfigManager(externalContext);
        mDownloadConfigManager.addObserver(this);
        mDownloadConfigManager.load();
    }

    private void loadLocalConfig()
    {
        // Reuses the manager if one exists. Otherwise it creates one without registering an
        // observer, since prepareConfig is called here directly.
        if (mDownloadConfigManager==null)
            mDownloadConfigManager = new TMCDownloadConfigManager(externalContext);

        prepareConfig(mDownloadConfigManager.loadLocalConfigFile(),false);
    }


    private void startEngineProcess(TMCHashMap mapConfig)
    {
        prepareConfig(mapConfig,true);
        // Each downloaded config restarts the subengine sequence from the first entry.
        indexOfEngineAlreadyProcessed = 0;

        if (!TMCAlertDefine.kTest)
            deployEmptyActivity();
        else
        {
            // In test mode the engine's own context stands in for the activity, and the subengines
            // run at once, in the same call.
            mActivityContext = externalContext;
            manageUseCasesInTMCEngine();
        }
    }

    private void prepareConfig(TMCHashMap mapConfig, boolean notifyObservers)
    {
        // Starting from a new model means no values from an earlier config carry over.
        configModel = new TMCConfigModel();

        currentLocale = Locale.getDefault().getLanguage();
        listOflanguagesAllowed = new ArrayList<String>();

        configModel.hydrateConfigModel(mapConfig);

        listOflanguagesAllowed.add("en");
        listOflanguagesAllowed.add("nl");
        listOflanguagesAllowed.add("es");

        // Only a downloaded config announces kTMCEnginePrepared. A local load for the getters
        // stays silent.
        if (notifyObservers)
            notifyObserverAndRiseNotification(TMCEngineDefine.kTMCEnginePrepared);
    }



    private void deployEmptyActivity()
    {
        mEmptyActivityReadyReceiver = new TMCEmptyActivityReadyReceiver();
        // The receiver is registered before the activity starts, so the ready broadcast cannot
        // arrive with no one listening.
        LocalBroadcastManager.getInstance(externalContext).registerReceiver(mEmptyActivityReadyReceiver,new IntentFilter(TMCEngineDefine.kEmptyActivityPrepared));

        Intent myIntent = new Intent(externalContext, TMCEmptyActivity.class);
        // NEW_TASK is needed because externalContext is normally the application context, not an
        // Activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        externalContext.startActivity(myIntent);
    }

    // Start how the application will behave depending the subengines data
    private void manageUseCasesInTMCEngine()
    {
        // The order matters: force update runs first, because its answer can block the engine
        // before the startup message and rating are shown. The subengines are built on every
        // empty activity; a resumed run goes on from the index where it paused.
        listOfSubengines = new ArrayList<TMCSubEngine>();

        TMCForceUpdateSubEngine forceUpdateSubengine = new TMCForceUpdateSubEngine(getForceUpdateInfo(),mActivityContext);
        TMCStartupMessageSubEngine startupMessageSubengine = new TMCStartupMessageSubEngine(getStartupMessageInfo(),mActivityContext);
        TMCRatingSubengine ratingSubengine = new TMCRatingSubengine(getRatingsInfo(),mActivityContext);

        forceUpdateSubengine.addObserver(this);
        startupMessageSubengine.addObserver(this);
        ratingSubengine.addObserver(this);

        listOfSubengines.add(forceUpdateSubengine);
        listOfSubengines.add(startupMessageSubengine);
        listOfSubengines.add(ratingSubengine);

        processNextSubEngine();
    }

    private void processNextSubEngine()
    {
        // Runs at most one subengine per call. A subengine with a null id is skipped without
        // counting a popup. The run finishes once popupCounter reaches the cap or the index passes
        // the end. Example with a cap of 1: force update shows and continues, so popupCounter
        // becomes 1, the next call finishes, and the startup message and rating never start.
        if (popupCounter < maxNumberOfAlertsToShow && indexOfEngineAlreadyProcessed < listOfSubengines.size())
        {
            TMCSubEngine nextSubengine = listOfSubengines.get(indexOfEngineAlreadyProcessed);
            if (nextSubengine.getSubengineId()==null)
            {
                indexOfEngineAlreadyProcessed++;
                processNextSubEngine();
            }
            else
            {
                try
                {
                    // The outcome comes later, through update() with
                    // kTMCSubEngineDidFinishProcess, which calls back into this method to go on.
                    nextSubengine.startSubengine();
                } catch (MethodNotSupportedException e)
                {
                    e.printStackTrace();
                    // A subengine that throws MethodNotSupportedException ends the whole run. No
                    // later subengine is tried.
                    Log.e(TMCEngineDefine.TAG, "The engine " + nextSubengine + " is not fully implemented. Finishing process");
                    notifyTheEngineHasFinished();
                }
            }
        }
        else
            notifyTheEngineHasFinished();
    }

    private void notifyTheEngineHasFinished()
    {
        // Clearing inProgress makes the next start() begin a fresh run.
        inProgress = false;
        notifyObserverAndRiseNotification(TMCEngineDefine.kTMCEngineFinished);
    }

    private void notifyTheEngineIsBlocked()
    {
        // inProgress stays true, so start() accepts the blocked state as a reason to restart from
        // scratch.
        blockedDueToForceUpdate = true;
        notifyObserverAndRiseNotification(TMCEngineDefine.kTMCEngineBlocked);
    }

    /**
     * This method is thought to offer localized info depending on the Default locale
     * @param mapToFilter All localized subengines data to filter
     * @return Filtered data depending on the new locale
     */
    public Map<String,Object> getLocalizedInfo(Map<String,Object> mapToFilter)
    {
        Map<String,Object> mapCopyToReturn;
        // A null input yields an empty map.
        if (mapToFilter==null)
            mapCopyToReturn = new HashMap<String,Object>();
        else
        {
            mapCopyToReturn = new HashMap<>(mapToFilter);
            // The per-language map is removed from the copy and its chosen entry is merged in. A
            // non-null input must carry a popupConfiguration map.
            mapCopyToReturn.remove(TMCEngineDefine.kConfigPopupConfigurationTag);
            String language = currentLocale;

            // Falls back to the model's default language when the device language has no entry.
            // Example: locale "fr", entries for "en" and "nl", default "nl": the "nl" entries are
            // merged, and they replace top-level keys of the same name.
            if ( (((Map)mapToFilter.get(TMCEngineDefine.kConfigPopupConfigurationTag)).get(language)) == null )
                language = configModel.getDefaultLanguage();

            Map<String,Object> popupContent = (Map<String,Object>)mapToFilter.get(TMCEngineDefine.kConfigPopupConfigurationTag);
            Map<String,Object> localizedContent = (Map<String,Object>)popupContent.get(language);

            // If the default language has no entry either, the copy is returned with no localized
            // fields.
            if (localizedContent != null)
                mapCopyToReturn.putAll(localizedContent);
        }
        return mapCopyToReturn;
    }

    @Override
    public void update(Observable observable, Object data)
    {
        Log.d(TMCEngineDefine.TAG, "update received at TMCEngine");

        if (observable instanceof TMCDownloadConfigManager)
        {
            TMCDownloadConfigManager configManager = (TMCDownloadConfigManager)observable;
            TMCHashMap hashMap = null;

            try {
                hashMap = configManager.getStoredData();
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }

            startEngineProcess(hashMap);
        }
        else if (observable instanceof TMCSubEngine)
        {
            String tagReceived = (String)data;

            if (tagReceived.equals(TMCEngineDefine.kTMCSubEngineWillAppear))
            {
            }
            else if (tagReceived.equals(TMCEngineDefine.kTMCSubEngineDidFinishProcess))
            {
                TMCSubEngine finishedSubengine = (TMCSubEngine)observable;
                // Stops this engine from reacting to any later notification from a subengine that
                // has already finished.
                finishedSubengine.deleteObserver(this);

                // We send the response to the user
                Map<String,Object> mapWithSubengineInfo = new HashMap<String,Object>();

                mapWithSubengineInfo.put(TMCEngineDefine.kSubEngineID, 1); //todo HARDCODED
                mapWithSubengineInfo.put(TMCEngineDefine.kTMCNotificationUserInfo_subEngineResponseTag,finishedSubengine.getSubengineResponse());
                mapWithSubengineInfo.put(TMCEngineDefine.kTMCNotificationUserInfo_subEngineWasShownTag,finishedSubengine.isSubengineDidShow());

                // The payload carries the subengine's response and whether it showed, under the
                // keys defined in TMCEngineDefine.
                TMCEngineBroadcastHelper.sendTMCEngineBroadcast(externalContext, TMCEngineDefine.kTMCSubEngineWasShow, (HashMap)mapWithSubengineInfo);

                //the alreadyProcessed value goes up whether the subengine has been shown or not
                indexOfEngineAlreadyProcessed++;

                // The exact class is compared, so only a force-update subengine can block the
                // engine.
                if (observable.getClass()== TMCForceUpdateSubEngine.class)
                {
                    // For a forced update, "pause" resets the counters and blocks the engine.
                    // start() can then begin again.
                    if (finishedSubengine.getSubengineResponse()==TMCSubEngineResponse.TMCSubEngineResponsePause)
                    {
                        reset();
                        notifyTheEngineIsBlocked();
                        return;
                    }
                    else if ( (finishedSubengine.getSubengineResponse()==TMCSubEngineResponse.TMCSubEngineResponseStop) || (indexOfEngineAlreadyProcessed > listOfSubengines.size()))
                    {
                        // Moving the index past the end keeps any later processNextSubEngine call
                        // from picking a subengine.
                        indexOfEngineAlreadyProcessed = listOfSubengines.size() + 1;
                        notifyTheEngineIsBlocked();
                        return;
                    }
                }

                // Stop ends the run for any subengine. The index is pushed past the end so no
                // further subengine is picked.
                if (finishedSubengine.getSubengineResponse()==TMCSubEngineResponse.TMCSubEngineResponseStop || indexOfEngineAlreadyProcessed > listOfSubengines.size())
                {
                    indexOfEngineAlreadyProcessed = listOfSubengines.size() + 1;

                    notifyTheEngineHasFinished();
                }
                else
                {
                    // "Continue" counts a popup only if one was shown, then moves on. "Pause"
                    // always counts a popup and closes the empty activity (test mode runs without
                    // one). start() resumes from the next index on a new one.
                    if (finishedSubengine.getSubengineResponse()==TMCSubEngineResponse.TMCSubEngineResponseContinue)
                    {
                        if (finishedSubengine.isSubengineDidShow())
                            this.popupCounter++;
                        processNextSubEngine();
                    }
                    else if (finishedSubengine.getSubengineResponse()==TMCSubEngineResponse.TMCSubEngineResponsePause)
                    {
                        this.popupCounter++;
                        inPause = true;
                        // Outside test mode mActivityContext is the empty activity, so the cast
                        // holds.
                        if (!TMCAlertDefine.kTest)
                            ((Activity) mActivityContext).finish();
                    }
                }
            }
        }
    }

    /**
     * Only the counters go back to zero. The flags are set by the callers.
     */
    private void reset()
    {
        popupCounter = 0;
        indexOfEngineAlreadyProcessed = 0;
    }

    public String getCurrentLocale()
    {
        return currentLocale;
    }

    /**
     * Takes effect for later getLocalizedInfo calls, until the next prepareConfig reads the Locale
     * again.
     */
    public void setCurrentLocale(String currentLocale)
    {
        this.currentLocale = currentLocale;
    }

    /**
     * Returns the live list, not a copy. It is null until the first prepareConfig.
     */
    public List<String> getLanguagesAllowedArray()
    {
        return listOflanguagesAllowed;
    }

    public Integer getMaxNumberOfAlertsToShow()
    {
        return maxNumberOfAlertsToShow;
    }

    public void setMaxNumberOfAlertsToShow(Integer maxNumberOfAlertsToShow)
    {
        // The new cap is checked the next time processNextSubEngine runs, so it can cut short a
        // run already in progress.
        this.maxNumberOfAlertsToShow = maxNumberOfAlertsToShow;
    }

    /**
     * Flag to know if the engine is currently paused waiting to be started again
     * @return true if it is paused, false otherwise
     */
    public boolean isInPause()
    {
        return inPause;
    }

    /**
     * Flag to know if the engine is already running
     * @return true if it is running, false otherwise
     */
    public boolean isInProgress()
    {
        return inProgress;
    }

    public boolean isBlockedDueToForceUpdate() {
        return blockedDueToForceUpdate;
    }

    public static TMCAlertDefine.TMCNotificationManagerPopupType getNotificationType()
    {
        return notificationType;
    }

    public static void setNotificationType(TMCAlertDefine.TMCNotificationManagerPopupType notificationType)
    {
        TMCEngine.notificationType = notificationType;
    }

    /**
     * Broadcast receiver to detect when we must execute the subengines because EmptyActivity is ready
     */
    private class TMCEmptyActivityReadyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The empty activity arrives as a Serializable extra and is cast to Activity. Only
            // then are the subengines built against it.
            String action = intent.getAction();

            if (action.equalsIgnoreCase(TMCEngineDefine.kEmptyActivityPrepared))
            {
                // Unregistering on the first match means each deployEmptyActivity builds the
                // subengines exactly once.
                LocalBroadcastManager.getInstance(externalContext).unregisterReceiver(mEmptyActivityReadyReceiver);

                mActivityContext = (Activity) intent.getSerializableExtra(TMCEngineDefine.kBroadcastHelperDataKey);
                manageUseCasesInTMCEngine();
            }
        }

    }
} // end of the class
