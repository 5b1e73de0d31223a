package com.velvira.tools.configengine.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velvira.tools.configengine.definitions.TMCConfigDefine;
import com.velvira.tools.configengine.utils.TMCHashMap;
import com.velvira.tools.tmcconnectionmanager.managers.TMCConnectionManager;
import com.velvira.tools.tmcconnectionmanager.managers.TMCDataManager;
import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines;
import com.velvira.tools.tmcconnectionmanager.utils.TMCStreamUtils;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestFactory;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestGETRunnable;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/*
 * This is the class to handle downloading file requests from a URL and storing on local for data update purposes on Android
 */
public class TMCDownloadConfigManager extends TMCDataManager {

    // CONSTANTS
    //
    private static String kFirstConfigEngineLoadDone = "firstConfigEngineLoadDone";

    // PROPERTIES
    private String mAppId;
    private final String mLanguageCode;
    private String mConfigUrlDev;
    private String mConfigUrlProd;
    private String mConfigFileName;
    private String mConfigAuthenticationKey;
    /**
     * Null until loadConfigEngine reads the asset; the methods that unbox it depend on that having
     * run first.
     */
    private Boolean mUsesEncryption;
    private TMCHashMap mConfig;
    private final Context mContext;
    private final boolean mIsDebugMode;


    // METHODS
    //
    public TMCDownloadConfigManager(Context context) {
        super(context);

        mContext = context;
        mLanguageCode = null;
        mAppId = null;
        mConfigUrlDev = null;
        mConfigUrlProd = null;
        mConfigFileName = null;
        mConfigAuthenticationKey = null;
        // Read once at construction; it decides whether the development or production URL is
        // requested.
        mIsDebugMode = isDebugMode(context);
    }

    /**
     *  Call this method to start the Config Engine
     */
    public void load() {
        // 1. Load the config engine file
        // 2. Store the initial config file as local config file
        // 3. Request the last config file and decide what source to use (default or latest)
        //
        loadConfigEngine();

        // This has to follow loadConfigEngine, which sets the file name and encryption flag it
        // uses. It seeds the internal file so that a failed or invalid download can fall back to
        // it. The request itself is asynchronous.
        storeDefaultConfigAsLocal();

        requestConfigFile();
    }

    /**
     * Call this method to get the locally stored config data.
     *
     * @return  The local config file in a Config object (or null if it can't be read)
     */
    public TMCHashMap loadLocalConfigFile() {
        // 1. Load the config engine file.
        // 2. Store the initial config file as local config file.
        //
        loadConfigEngine();

        storeDefaultConfigAsLocal();

        // 3: load local config file

        TMCHashMap response = null;
        try {
            response = parseLocalConfigObject();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return response;
    }

    public String getValueForPath(String[] aPathOfKeys) {

        // Null until a download succeeds or the local fallback has been parsed.
        return (mConfig == null) ? null : mConfig.objectForKeyPath(aPathOfKeys);
    }

    public String getValueForStringPath(String aPathOfKeys) {

        return (mConfig == null) ? null : mConfig.objectForStringKeyPath(aPathOfKeys);
    }

    public TMCHashMap getStoredData() {
        return mConfig;
    }

    /**
     * Testing helper.
     *
     * @param dataToHydrate Data to parse.
     *
     * @return The TMCHashMap instance which represent the de-serialized object json data.
     */
    public TMCHashMap testParseConfigObject(String dataToHydrate) {

        return parseConfigObject(dataToHydrate);
    }


    public void testParseConfigEngineObject(String configFilename) {

        loadConfigEngine(configFilename);

    }

    /**
     * @return true if the application is built as debuggable.
     */
    public static boolean isDebugMode(Context context) {

        boolean debug = false;
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            int flags = packageInfo.applicationInfo.flags;
            debug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        return debug;
    }

    /**
     * Observers are not notified here: the data manager notifies them once this request's
     * callback returns, whether the config came from the download or from this file.
     */
    private void useLocalConfigFile() {

        try {

            this.mConfig = parseLocalConfigObject();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void storeDefaultConfigAsLocal() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Important! Only do this the first time!
        boolean firstConfigLoadWasDone = sharedPreferences.getBoolean(kFirstConfigEngineLoadDone, false);
        // Only the first successful run copies the bundled asset. The flag is written only after
        // the save succeeds, so an IOException leaves it unset and the copy is retried on the next
        // load.
        if (!firstConfigLoadWasDone) {

            try {

                InputStream inputConfigFile = mContext.getAssets().open(mConfigFileName);

                if (mUsesEncryption) {

                    String configString = TMCStreamUtils.convertStreamToString(inputConfigFile);
                    String decryptedConfigString = EncryptionManager.getSharedInstance().decrypt(configString);

                    if (decryptedConfigString == null) {
                        // A failed decryption is stored as an empty config rather than aborting.
                        decryptedConfigString = "";
                    }

                    inputConfigFile = new ByteArrayInputStream(decryptedConfigString.getBytes(Charset.defaultCharset()));
                }

                saveInfoAsInternalConfig(inputConfigFile);

                // Save a flag in preferences saying that the first load is already done
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(kFirstConfigEngineLoadDone, true);
                editor.commit();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private void saveInfoAsInternalConfig(InputStream infoToStore) throws IOException {

        // MODE_PRIVATE replaces any previous file with the same name.
        FileOutputStream fileOutput = mContext.openFileOutput(mConfigFileName, Context.MODE_PRIVATE);

        if (mUsesEncryption) {

            String infoString = TMCStreamUtils.convertStreamToString(infoToStore);
            String encryptedInfoString = EncryptionManager.getSharedInstance().encrypt(infoString);
            InputStream is = new ByteArrayInputStream(encryptedInfoString.getBytes(Charset.defaultCharset()));

            TMCStreamUtils.copyStreams(is, fileOutput);

        }
        else {
            TMCStreamUtils.copyStreams(infoToStore, fileOutput);
        }
    }

    private void saveDataAsLastValidConfig(String downloadedInfo) {

        try {

            InputStream stream = new ByteArrayInputStream(downloadedInfo.getBytes("UTF-8"));

            this.saveInfoAsInternalConfig(stream);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no URL for the current build type, no request is made and no callback ever fires.
     */
    private void requestConfigFile() {

        String configURL;
        if (mIsDebugMode) {
            configURL = mConfigUrlDev;
        }
        else{
            configURL = mConfigUrlProd;
        }

        if (configURL != null){

            if (mAppId != null) {
                // The query string must be complete before the hash is computed, because the hash
                // covers the whole URL.
                configURL += "?xaid=" + mAppId;
            }

            if (mLanguageCode != null) {
                configURL += "&lang=" + mLanguageCode;
            }

            // Regenerate signatures
            AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey(mConfigAuthenticationKey);

            String configEngineTimestamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();
            String random = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();
            String hash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForGetRequest(mAppId,
                    random,
                    configEngineTimestamp,
                    configURL);

            // The headers send the same id, random value and timestamp that went into the hash.
            HashMap<String, String> headersHashMap = new HashMap<String, String>();
            headersHashMap.put("xauth_xaid", mAppId);
            headersHashMap.put("xauth_random", random);
            headersHashMap.put("xauth_timestamp", configEngineTimestamp);
            headersHashMap.put("xauth_hash", hash);

            TMCRequestGETRunnable getRequest = (TMCRequestGETRunnable) TMCRequestFactory.createRequest(TMCRequestFactory.TMCRequestType.TMC_REQUEST_TYPE_GET);

            TMCConnectionManager.getInstance().executeRequest(getRequest.setupRequest(configURL,
                    headersHashMap,
                    this,
                    TMCConfigDefine.kCONFIG_MANAGER_SERVICE_TAG));
        }
    }

    //region Auxiliar methods
    //
    private void loadConfigEngine() {

        this.loadConfigEngine("config_engine.json");
    }

    /**
     * The asset is read as a flat map of strings, so usesEncryption must be the string "true" (any
     * case) to enable encryption; a missing value means false. If reading fails, the fields keep
     * their previous values.
     */
    private void loadConfigEngine(String strConfigFile) {


        AssetManager assetManager = mContext.getAssets();

        try {

            InputStream configFile = assetManager.open(strConfigFile);
            Reader reader = new InputStreamReader(configFile);

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();

            Map<String, String> configObject = gson.fromJson(reader, type);

            // Get the dictionary info contained on the key data
            mAppId = configObject.get("appID");
            mConfigUrlDev = configObject.get("configUrlDevelopment");
            mConfigUrlProd = configObject.get("configUrlProduction");
            mConfigFileName = configObject.get("configFileName");

            mConfigAuthenticationKey = configObject.get("authenticationKey");

            String usesEncryptionString = configObject.get("usesEncryption");
            mUsesEncryption = (usesEncryptionString!=null)? Boolean.valueOf(usesEncryptionString) : Boolean.FALSE;

            configFile.close();
            reader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null for malformed JSON; Gson also returns null for empty input, which triggers the
     * local fallback.
     */
    private TMCHashMap parseConfigObject(String dataToHydrate) {

        Gson gson = new Gson();
        TMCHashMap configObject = null;

        try{
            configObject = gson.fromJson(dataToHydrate, TMCHashMap.class);
        } catch (JsonSyntaxException ex){
            ex.printStackTrace();
        }

        return configObject;
    }

    private TMCHashMap parseLocalConfigObject() throws FileNotFoundException {

        InputStream fileSystemConfigInputStream = mContext.openFileInput(mConfigFileName);

        String localConfigContent = TMCStreamUtils.convertStreamToString(fileSystemConfigInputStream);

        if (mUsesEncryption) {
            localConfigContent = EncryptionManager.getSharedInstance().decrypt(localConfigContent);
        }

        TMCHashMap configObject = parseConfigObject(localConfigContent);


        return configObject;
    }

    /**
     * If returned data dont correspond with a valid json notify observers and load the local config object
     * associated.
     * @param dataResponse HTTP response data.
     * @param tag Tag to indetify this req in case of script using more that one class dealing with data request.
     *
     * @return The response data as a string.
     */
    @Override
    protected Object connectionFinished(byte[] dataResponse, int tag) {

        String stringResponse = responseToString(dataResponse);

        // A valid response replaces mConfig and is saved for the next run. Anything unparseable
        // switches to the stored file.
        this.mConfig = parseConfigObject(stringResponse);

        if (this.mConfig == null) {

            // The json is not valid so we will switch to local config
            this.useLocalConfigFile();
        }
        else {

            // Save a backup of the config to use it as the config in the next execution
            this.saveDataAsLastValidConfig(stringResponse);
        }

        return stringResponse;
    }

    /**
     * If an error happen when trying to retrieve a valid response we must load the last valid response stored
     * for the app in the local storage.
     * @param errorCode The code of the network error.
     * @param tag Tag to indetify this req in case of script using more that one class dealing with data request.
     * @return Always null.
     */
    @Override
    protected Object connectionFailed(TMCConnectionDefines.TMCConnectionErrors errorCode, int tag) {
        // On a network failure the last saved config is used, or the bundled one on first run.
        this.useLocalConfigFile();

        return null;
    }
    //endregion
}
