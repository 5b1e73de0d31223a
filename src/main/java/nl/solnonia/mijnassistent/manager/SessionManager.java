/*
 * Tracks whether the stored session is verified with the webservice and can ask it to resend the
 * verification email. The session ID and the last known state live in the default
 * SharedPreferences, so mState survives restarts and is reloaded in the constructor.
 * checkNewSession stores an ID and then calls checkLastKnownSession, which sends a signed GET; the
 * reply sets mState and saves it, and on error also wipes the ID and cached models.
 * resendSessionVerificationEmail sends an unsigned GET whose reply sets mReSendEmailState. The
 * callbacks tell the two requests apart by tag and notify observers without an argument, so
 * observers read getState or getReSendEmailState.
 */
package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.velvira.framework.analytics.TMCAnalytics;
import com.velvira.framework.managers.ConnectionManager;
import com.velvira.framework.managers.DataManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.util.HashMap;
import java.util.Map;

import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.definitions.SolnoNiaAnalyticsDefine;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.AssistantModel;
import nl.solnonia.mijnassistent.model.ClientModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager extends DataManager
{
    private static SessionManager sharedInstance = null;
    
    // Enum definitions
    public static enum SessionManagerState {SESSION_MANAGER_ERROR, SESSION_MANAGER_NONVERIFIED, SESSION_MANAGER_VERIFIED}
    // Enum definitions
    public static enum ReSendVerificationEmailState {RE_SEND_EMAIL_ERROR, RE_SEND_EMAIL_RESPONSE_SESSION_EXPIRED, RE_SEND_EMAIL_SUCCESS}
    
    // Preference keys and webservice paths
    private static String kSessionKey = "SessionKey";
    private static String kSessionStatusKey = "SessionStatusKey";
    /**
     * Both paths end in a query parameter, so the session ID is appended directly after them.
     */
    private static String kSessionServiceParameter = "Session?sessionid=";
    private static String kSessionResendEmailParameter = "session/Do/ResendEmail?sessionIDToBeResent=";
    
    // Connection tags
    private static Integer kSessionServiceTag = 190;
    private static Integer kSessionResendEmailTag = 1001;
    
    
    /**
     * Status value the resend reply uses to signal an expired session.
     */
    private static Integer kResendEmailServiceResponseSessionExpired = 404;
    
    // Instance variables
    private SessionManagerState mState;
    private ReSendVerificationEmailState mReSendEmailState;
	
	// Private vars
    private Context mContext;
    
    // Constructor and init
    private SessionManager(Context aContext)
    {
        // The long-lived singleton holds the application context rather than the caller's, and
        // mState starts from the persisted state.
        mContext = aContext.getApplicationContext();
        mState = getSavedSessionState();
    }
    
    public static synchronized SessionManager getSharedInstance(Context aContext)
    {
        if (sharedInstance == null)
        {
            sharedInstance = new SessionManager(aContext);
        }
        return sharedInstance;
    }
    
    // Start a new session with a new sessionID, otherwise just use checkLastKnownSession
    public void checkNewSession(String sessionID)
    {
        // commit writes synchronously, so the check that follows reads the new ID.
        storeSessionID(sessionID);
        checkLastKnownSession();
    }
    
    // Check last known (stored) sessionID
    public void checkLastKnownSession()
    {
        // Empty when no ID was stored or after deleteSessionData, in which case the request is
        // sent with an empty sessionid value.
        String sessionID = getLastKnownSession();
        
        // Retrieve init info for Webservice connection
        Map<String, Object> appspecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
        
        if (appspecifics != null)
        {
            Map<String, Object> urls = (Map<String, Object>)appspecifics.get("urls");
            
            // The base URL is used as a plain prefix with no separator added.
            String urlString = (String)urls.get("webserviceBaseURL");
            
            // Append the service path and session ID to the base URL
            urlString = urlString.concat(kSessionServiceParameter).concat(sessionID);
            
            // Set private secret key
            AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
            
            // Create authentication hash
            String xauth_timeStamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();
            String xauth_random = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();
            // For a GET the hash is taken over the full URL including the session ID, so the URL
            // must not change after this point.
            String xauth_hash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForGetRequest(SolnoNiaDefine.XAID, xauth_random, xauth_timeStamp, urlString);
            
            // Create custom authentication headers
            HashMap<String,String> headersHashMap = new HashMap<String,String>();
            headersHashMap.put("xauth_xaid", SolnoNiaDefine.XAID);
            headersHashMap.put("xauth_random", xauth_random);
            headersHashMap.put("xauth_timestamp", xauth_timeStamp);
            headersHashMap.put("xauth_hash", xauth_hash);
            
            // Execute Connection
            ConnectionManager.getInstance().executeGETRequest(urlString, headersHashMap, this, kSessionServiceTag);
        } else {
            // Without app-specific settings no request is made, and observers are notified at once
            // with the persisted state.
            mState = getSavedSessionState();
            
            setChanged();
            notifyObservers();
        }
    }
    
    public String getLastKnownSession()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getString(kSessionKey, "");
    }
    
    public void resendSessionVerificationEmail() {
        String sessionID = getLastKnownSession();
        
        // Retrieve init info for Webservice connection
        Map<String, Object> appspecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
        
        // When settings are missing nothing is sent and nobody is notified, so mReSendEmailState
        // keeps its earlier value. Unlike the session check, this request carries no
        // authentication headers.
        if (appspecifics != null) {
            Map<String, Object> urls = (Map<String, Object>)appspecifics.get("urls");
            
            String urlString = (String)urls.get("webserviceBaseURL");
            
            // Append the service path and session ID to the base URL
            urlString = urlString.concat(kSessionResendEmailParameter).concat(sessionID);
            
            // Execute Connection (no extra headers)
            ConnectionManager.getInstance().executeGETRequest(urlString, null, this, kSessionResendEmailTag);
        }
    }
    
    private void storeSessionID(String sessionID)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(kSessionKey, sessionID);
        editor.commit();
    }
    
    private SessionManagerState getSavedSessionState()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to SESSION_MANAGER_ERROR when nothing was saved. valueOf needs the stored text
        // to be an exact constant name, which saveLastSessionState provides by writing name().
        return SessionManagerState.valueOf(settings.getString(kSessionStatusKey, SessionManagerState.SESSION_MANAGER_ERROR.name()));        
    }
    
    private void saveLastSessionState(SessionManagerState currentState)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(kSessionStatusKey, currentState.name());
        editor.commit();
    }
    
    @Override
    protected void connectionFinishedWithString(String stringResponse, int tag)
    {
        if (tag == kSessionServiceTag) {
            // mState is first reset to the persisted value. If parsing throws, that value stays,
            // nothing new is saved, and observers are still notified below.
            mState = getSavedSessionState();
            
            try {
                Integer status = -1;
                JSONObject object = new JSONObject(stringResponse);
                
                if (object.has("Status")) {
                    status = object.getInt("Status");
                    
                }
                
                // Only Status 200 together with a Verified field counts as a valid session; any
                // other reply, including one without Status (left at -1), takes the error branch.
                if (status == 200 && object.has("Verified")) {
                    
                    // Track the registration once per session
                    SharedPreferences prefs = SolnoNiaApplication.getContext().getSharedPreferences("SolnoNia-Assistent", Context.MODE_PRIVATE);
                    // The key is per session ID; for example, ID abc gives isNewSessionWithID:
                    // abc. It is kept in a separate preferences file, so the registration event is
                    // tracked once for each session ID.
                    String analyticsKey = String.format("isNewSessionWithID: %s", SessionManager.getSharedInstance(SolnoNiaApplication.getContext()).getLastKnownSession());
                    if (!prefs.getBoolean(analyticsKey, false)) {
                        // A missing or unreadable IsNewClient field is counted as a new client.
                        boolean isNewClient = true; // default assume it's a new client
                        try {
                            if (object.has("IsNewClient")) {
                                isNewClient = object.getBoolean("IsNewClient");
                            }
                        } catch (JSONException ignored) {}
                        
                        String label = isNewClient ? "Gebruiker is een nieuwe klant." : "Gebruiker is een terugkerende klant.";
                        
                        // Track the new client
                        TMCAnalytics.getInstance(SolnoNiaApplication.getContext(), SolnoNiaAnalyticsDefine.class)
                        .trackEvent("Gebruikers", "Registratie na installatie", label, "");
                        
                        // Remember that this session has been tracked
                        prefs.edit().putBoolean(analyticsKey, true).commit();
                    }
                    
                    // If Verified is not a boolean this throws, and the catch skips saving the
                    // state.
                    boolean verified = object.getBoolean("Verified");
                    
                    if (verified) {
                        // Track that the user verified the e-mail address
                        if (getSavedSessionState() == SessionManagerState.SESSION_MANAGER_NONVERIFIED) {
                            TMCAnalytics.getInstance(SolnoNiaApplication.getContext(), SolnoNiaAnalyticsDefine.class)
                            .trackEvent("Gebruikers", "Gebruiker heeft e-mailadres geverifieerd", null, "");
                        }
                        
                        mState = SessionManagerState.SESSION_MANAGER_VERIFIED;
                    } else {
                        mState = SessionManagerState.SESSION_MANAGER_NONVERIFIED;
                    }
                }
                else {
                    // An invalid session is forgotten: the stored ID is cleared and the cached
                    // assistant and client data are deleted.
                    mState = SessionManagerState.SESSION_MANAGER_ERROR;
                    
                    
                    storeSessionID("");
                    AssistantModel.deleteAssistantModelObject(mContext);
                    ClientModel.deleteClientModelObject(mContext);
                }
                
                // Persisting here lets the constructor and the fallback callbacks restore this
                // result later.
                saveLastSessionState(mState);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            
            setChanged();
            notifyObservers();
        } else if (tag == kSessionResendEmailTag) {
            // Status 200 means the email was sent, 404 means the session expired, and any other or
            // missing status is an error. If parsing throws, the previous resend state is kept but
            // observers are still notified.
            try {
                Integer status = -1;
                JSONObject object = new JSONObject(stringResponse);
                
                if (object.has("Status")) {
                    status = object.getInt("Status");
                }
                
                if (status == 200) {
                    mReSendEmailState = ReSendVerificationEmailState.RE_SEND_EMAIL_SUCCESS;
                } else if (status.intValue() == kResendEmailServiceResponseSessionExpired.intValue()) {
                    mReSendEmailState = ReSendVerificationEmailState.RE_SEND_EMAIL_RESPONSE_SESSION_EXPIRED;
                } else {
                    mReSendEmailState = ReSendVerificationEmailState.RE_SEND_EMAIL_ERROR;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            
            setChanged();
            notifyObservers();
        }
    }
    
    /**
     * For the session check, a non-text reply falls back to the persisted state; for the resend
     * request it counts as an error.
     */
    @Override
    protected void connectionFinishedWithImage(Bitmap imageResponse, int tag)
    {
        if (tag == kSessionServiceTag) {
            mState = getSavedSessionState();
            
            setChanged();
            notifyObservers();
        } else if (tag == kSessionResendEmailTag) {
            mReSendEmailState = ReSendVerificationEmailState.RE_SEND_EMAIL_ERROR;
            
            setChanged();
            notifyObservers();
        }
    }
    
    /**
     * Byte replies are handled the same way as image replies.
     */
    @Override
    protected void connectionFinishedWithData(byte[] dataResponse, int tag)
    {
        if (tag == kSessionServiceTag) {
            mState = getSavedSessionState();
            
            setChanged();
            notifyObservers();
        } else if (tag == kSessionResendEmailTag) {
            mReSendEmailState = ReSendVerificationEmailState.RE_SEND_EMAIL_ERROR;
            
            setChanged();
            notifyObservers();
        }
    }
    
    /**
     * A failed connection keeps the persisted session state instead of marking an error, so a
     * network problem does not discard a verified session.
     */
    @Override
    protected void connectionFailed(ConnectionManager.ConnectionErrors errorCode, int tag)
    {
        if (tag == kSessionServiceTag) {
            mState = getSavedSessionState();
            
            setChanged();
            notifyObservers();
        } else if (tag == kSessionResendEmailTag) {
            mReSendEmailState = ReSendVerificationEmailState.RE_SEND_EMAIL_ERROR;
            
            setChanged();
            notifyObservers();
        }
    }
    
    // Accessible method(s) and value(s)
    public SessionManagerState getState()
    {
        return mState;
    }
    
    /**
     * Changes only the in-memory state; nothing is persisted.
     */
    public void setState(SessionManagerState state)
    {
        mState = state;
    }
    
    public ReSendVerificationEmailState getReSendEmailState() {
        return mReSendEmailState;
    }
    
    public void setReSendEmailState(ReSendVerificationEmailState reSendState) {
        mReSendEmailState = reSendState;
    }
    
    /**
     * Called when another account registers. It marks the session as erroneous, clears the stored
     * ID and persists that state, but does not notify observers.
     */
    public void deleteSessionData()
    {
        setState(SessionManagerState.SESSION_MANAGER_ERROR);
        storeSessionID("");
        
        saveLastSessionState(mState);
    }

}
