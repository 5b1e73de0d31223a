/*
 * Gets a GCM registration id on a background thread, stores it in the default SharedPreferences,
 * and sends it with the current session id to a web service through a signed PUT. A "sent" flag in
 * preferences records whether the stored id has reached the server. It is reset when GCM returns a
 * different id and set when the server answers Status 200. The working flag blocks overlapping
 * registrations. The string callback clears it on success and sendingToServerFailed clears it
 * otherwise, and each of these notifies observers.
 */
package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velvira.framework.managers.ConnectionManager;
import com.velvira.framework.managers.DataManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton DataManager. Its callbacks do not check the tag, so every response they receive is
 * treated as the answer to the registration request.
 */
public class PushRegistrationManager extends DataManager
{
    private final static String SHARED_PREFERENCES_PUSH_KEY = "GCMRegistrationID";
    private final static String SHARED_PREFERENCES_PUSHED_TO_SERVER_KEY = "GCMPushedToServer";
    private final static String senderID = "YOUR_GCM_SENDER_ID";
    private static int kPushServiceTag = 12319;
    private static String kRegisterServiceParameter = "session/do/SetPNDetails";
    private static PushRegistrationManager sharedInstance = null;
    private Context mContext;
    /**
     * True from a started registration until the success callback or sendingToServerFailed clears
     * it.
     */
    private boolean working;

    private PushRegistrationManager(Context aContext)
    {
        mContext = aContext.getApplicationContext();
        working = false;

    }

    public static synchronized PushRegistrationManager getSharedInstance(Context aContext)
    {
        if(sharedInstance == null)
        {
            sharedInstance = new PushRegistrationManager(aContext);
        }
        return sharedInstance;
    }

    public String getPushRegistationID()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
        // Returns null when no id has been stored yet.
        if(prefs.contains(SHARED_PREFERENCES_PUSH_KEY))
            return prefs.getString(SHARED_PREFERENCES_PUSH_KEY, null);
        return null;
    }

    public boolean getPushIdWasSentToServer()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false, so an id that was never sent counts as not sent.
        return prefs.getBoolean(SHARED_PREFERENCES_PUSHED_TO_SERVER_KEY, false);
    }

    public void setPushIdWasSentToServer(boolean wasSent)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit() writes synchronously and is also called from the registration thread.
        prefs.edit().putBoolean(SHARED_PREFERENCES_PUSHED_TO_SERVER_KEY, wasSent).commit();
    }

    public void registerForPush()
    {


        // Guards against overlapping registrations. A call made while one is running, or without
        // Play Services, reports failure at once; a running one keeps its working flag.
        if( working == true || SolnoNiaApplication.getPlayServiceIsAvailable() == false)
        {
            // Observers are told at once. working is left as it is, so a running registration
            // still finishes normally.
            setChanged();
            notifyObservers();
            return;
        }
        working = true;

        // gcm.register is a blocking network call, so the whole registration runs off the calling
        // thread.
        Thread runRegistation = new Thread(new Runnable() {
            @Override
            public void run()
            {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                try
                {
                    String registationID = gcm.register(senderID);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
                    // The "onzin" default is never used, because contains is checked first. The
                    // comparison ignores case, so a stored "abc" and a new "ABC" count as the same
                    // id and nothing is reset.
                    if(!prefs.contains(SHARED_PREFERENCES_PUSH_KEY) || !prefs.getString(SHARED_PREFERENCES_PUSH_KEY, "onzin").equalsIgnoreCase(registationID))
                    {
                        //if it was not previously stored, or it is a new id.
                        setPushIdWasSentToServer(false);
                        // Clearing the sent flag first makes the check below send the new id.
                        storePushRegistraionID(registationID);
                    }

                    // If the current ID was already sent, no request is made.
                    // sendingToServerFailed then clears working and notifies; the stored sent
                    // flag tells observers that the ID is on the server.
                    if(getPushIdWasSentToServer() == false)
                    {
                        // With an empty session nothing is sent and failure is reported. The sent
                        // flag stays false, so a later call tries again.
                        if(SessionManager.getSharedInstance(mContext).getLastKnownSession().equalsIgnoreCase("") == false)
                        {
                            Map<String, Object> appSpecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
                            if(appSpecifics != null)
                            {
                                Map<String, Object> admini_urls = (Map<String, Object>) appSpecifics.get("urls");
                                String baseURL = (String) admini_urls.get("webserviceBaseURL");
                                baseURL = baseURL.concat(kRegisterServiceParameter);

                                String postDataString = createPostString(registationID);

                                AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
                                String timeStamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();

                                String randomString = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();

                                String xauthhash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForPostRequest(SolnoNiaDefine.XAID, randomString, timeStamp, postDataString);
                                HashMap<String, String> headersHashMap = new HashMap<String, String>();
                                headersHashMap.put("xauth_xaid", SolnoNiaDefine.XAID);
                                headersHashMap.put("xauth_random", randomString);
                                headersHashMap.put("xauth_timestamp", timeStamp);
                                headersHashMap.put("xauth_hash", xauthhash);

                                // The outer instance receives the callbacks. working stays true
                                // until one of them runs.
                                ConnectionManager.getInstance().executePUTRequest(baseURL, headersHashMap, ConnectionManager.ContentType.APPLICATION_JSON, postDataString, PushRegistrationManager.this, kPushServiceTag);
                            }
                            else
                                sendingToServerFailed();
                        }
                        else
                            sendingToServerFailed();
                    }
                    else
                        sendingToServerFailed();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    sendingToServerFailed();
                }
            }
        });
        runRegistation.start();

    }

    //============================================================================================
    //============================ Connection ====================================================
    //============================================================================================
    //region
    @Override
    protected void connectionFinishedWithString(String stringResponse, int tag)
    {
        // Starts at -1, so a reply without "Status" goes to the failure path.
        Integer statusCode = -1;
        try
        {
            JSONObject statusObject = new JSONObject(stringResponse);
            if( statusObject.has("Status"))
            {
                statusCode = statusObject.getInt("Status");
            }

            if(statusCode == 200)
            {
                //All is good.
                setPushIdWasSentToServer(true);
                setChanged();
                working = false;
                notifyObservers();
                return;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendingToServerFailed();
    }

    @Override
    protected void connectionFinishedWithImage(Bitmap imageResponse, int tag)
    {
        // An image, raw data or connection failure is treated the same way: the id is not marked
        // as sent.
        sendingToServerFailed();
    }

    @Override
    protected void connectionFinishedWithData(byte[] dataResponse, int tag)
    {
        sendingToServerFailed();
    }

    @Override
    protected void connectionFailed(ConnectionManager.ConnectionErrors connectionErrorCode, int tag)
    {
        sendingToServerFailed();
    }
    //endregion

    //============================================================================================
    //======================= Private ============================================================
    //============================================================================================
    //region
    private String createPostString(String pushID)
    {
        String baseString = SolnoNiaDefine.kPushPostDataStructure;
        // The session id fills the first placeholder and the push id the second, so the template
        // must list them in that order.
        return String.format( baseString, SessionManager.getSharedInstance(mContext).getLastKnownSession(), pushID );
    }

    private void storePushRegistraionID(String pushID)
    {
        // A null id leaves any previously stored id in place.
        if(pushID != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(SHARED_PREFERENCES_PUSH_KEY, pushID);
            prefEditor.commit();
        }
    }

    private void sendingToServerFailed()
    {
        working = false;
        setChanged();
        notifyObservers();
    }
    //endregion
}
