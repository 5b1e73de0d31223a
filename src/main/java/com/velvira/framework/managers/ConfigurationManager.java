/*
 * Loads the app configuration XML from a remote URL or from the bundled assets file, parses it
 * with a caller-chosen ConfigXMLParser subclass and stores the result through savePreferences.
 * loadConfigFile starts a GET request through ConnectionManager with this object as receiver, and
 * the response arrives in one of the connectionFinished callbacks. Observers are notified with no
 * argument on success and with a ConnectionErrors value on failure. getStringForKey then reads
 * stored values from the default shared preferences.
 */
package com.velvira.framework.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.velvira.framework.define.TMCDefine;
import com.velvira.framework.model.TMCApplication;
import com.velvira.framework.parser.ConfigXMLParser;
import com.velvira.framework.utils.TMCLog;

import java.io.InputStream;
import java.lang.reflect.Constructor;

public class ConfigurationManager extends DataManager {

    private static ConfigurationManager mSharedConfigurationManagerInstance;
    /**
     * Static so that getStringForKey can reach it; initVars sets it, so one of the load methods
     * must run before any lookup.
     */
    protected static Context mContext;
    protected TMCDefine mDefine;
    private Class<? extends ConfigXMLParser> mParserClass;

    public static ConfigurationManager getSharedConfigurationManagerInstance() {
        if (mSharedConfigurationManagerInstance == null) {
            mSharedConfigurationManagerInstance = new ConfigurationManager();
        }
        return mSharedConfigurationManagerInstance;
    }

    public void loadConfigFile(Context context, Class<? extends TMCDefine> defines, Class<? extends ConfigXMLParser> parserClass) {
        TMCLog.d(TMCApplication.TAG, getClass().getName(), "loadConfigFile", "TMCDefine class: " + defines.getName() + " ConfigXMLParser class: " + parserClass.getName());
        initVars(context, defines, parserClass);
        // Request tag 0 comes back as requestTag in the callbacks, and the URL comes from the
        // shared define instance.
        ConnectionManager.getInstance().executeGETRequest(this.mDefine.getURLConfigFile(), null, this, 0);
    }

    /**
     * Runs synchronously and notifies no observers: a missing asset or a parser failure is only
     * printed.
     */
    public void loadLocalConfigFile(Context context, Class<? extends TMCDefine> defines, Class<? extends ConfigXMLParser> parserClass) {
        initVars(context, defines, parserClass);
        try {
            InputStream localXML = context.getAssets().open(TMCDefine.kFileNameConfig);
            // The parser subclass must declare a public (InputStream, Context) constructor, which
            // is found by reflection.
            ConfigXMLParser parser = this.mParserClass.getConstructor(InputStream.class, Context.class).newInstance(localXML, context);
            parser.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getStringForKey(String key) {
        // Returns "" for any key that is not stored.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
    }

    private void initVars(Context context, Class<? extends TMCDefine> defines, Class<? extends ConfigXMLParser> parserClass) {
        mContext = context;
        this.mParserClass = parserClass;
        try {
            this.mDefine = defines.newInstance().getSharedInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void connectionFinishedWithString(String response, int requestTag) {
        try {
            // Here the parser needs a public (String, Context) constructor, and any reflection or
            // parsing exception is reported to observers as a wrong content type error.
            Constructor<? extends ConfigXMLParser> constructor = this.mParserClass.getConstructor(String.class, Context.class);
            ConfigXMLParser parser = constructor.newInstance(response, mContext);
            parser.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
            connectionFailed(ConnectionManager.ConnectionErrors.ERROR_WRONG_RESPONSE_CONTENT_TYPE, requestTag);
            return;
        }
        // On success observers get no argument, which sets this case apart from the error value
        // that connectionFailed sends.
        setChanged();
        notifyObservers();
    }

    @Override
    protected void connectionFinishedWithImage(Bitmap response, int requestTag) {
        // Only a text response can be parsed, so image and byte responses are treated as failures.
        connectionFailed(ConnectionManager.ConnectionErrors.ERROR_WRONG_RESPONSE_CONTENT_TYPE, requestTag);
    }

    @Override
    protected void connectionFinishedWithData(byte[] response, int requestTag) {
        connectionFailed(ConnectionManager.ConnectionErrors.ERROR_WRONG_RESPONSE_CONTENT_TYPE, requestTag);
    }

    @Override
    protected void connectionFailed(ConnectionManager.ConnectionErrors error, int requestTag) {
        setChanged();
        notifyObservers(error);
    }
}
