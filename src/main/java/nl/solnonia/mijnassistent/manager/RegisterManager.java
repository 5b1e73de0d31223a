/*
 * Registers a user with the webservice by email and postcode and reports the outcome to observers.
 * registerNewUser builds the request URL from the engine's app-specific settings, fills a body
 * template through createPostString, signs the body with AuthenticationManager and posts it as
 * JSON. The reply arrives in one of the connectionFinished or connectionFailed callbacks, which
 * set mState and notify observers. On success the token and server message are kept in
 * mSessionToken and mServerMessage. createPostString records whether a push token went into the
 * body, and the string callback reads that flag later, so each reply is paired with the last body
 * built.
 */
package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.velvira.framework.managers.ConnectionManager;
import com.velvira.framework.managers.DataManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.AssistantModel;
import nl.solnonia.mijnassistent.model.ClientModel;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterManager extends DataManager
{
	private static RegisterManager sharedInstance = null;
	
	// Enum definitions
	public static enum RegisterManagerState {REGISTER_MANAGER_NOT_DEFINED, REGISTER_MANAGER_SUCCEED, REGISTER_MANAGER_ERROR}
	
	// Webservice path
	private static String kRegisterServiceParameter = "Session";
	
	// Connection tags
	private static int kRegisterServiceTag = 189;
	
	// Instance variables
	private RegisterManagerState mState;
	private String mSessionToken;
	private String mServerMessage;
	private boolean didAddPushNotificationIDToServer = false;
	
    // Private vars
	private Context mContext;
	
	// Constructor and static init
    public RegisterManager(Context aContext)
    {
    	// Keeps the application context so the shared instance does not hold on to the caller's
    	// context.
    	mContext = aContext.getApplicationContext();
	}
    
    public static synchronized RegisterManager getSharedInstance(Context aContext)
    {
    	if (sharedInstance == null)
    	{
    		sharedInstance = new RegisterManager(aContext);
    	}
    	return sharedInstance;
    }
	
    public void registerNewUser(String email, String postCode)
    {
    	// Clearing the token and message first means a reply without SessionID cannot succeed on a
    	// token left from an earlier attempt, since success requires a non-empty token.
    	mState = RegisterManagerState.REGISTER_MANAGER_NOT_DEFINED;
    	mSessionToken = null;
    	mServerMessage = null;
    	
    	// Retrieve init info for Webservice connection
    	Map<String, Object> appspecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
    	
    	// Without app-specific settings no request is sent and no observer is notified, so mState
    	// stays REGISTER_MANAGER_NOT_DEFINED.
    	if (appspecifics != null)
    	{
	    	Map<String, Object> urls = (Map<String, Object>)appspecifics.get("urls");
	    	
	    	// The base URL is used as a plain prefix with no separator added, so it must already
	    	// end where the Session path can follow.
	    	String urlString = (String)urls.get("webserviceBaseURL");
	    	
	    	// Append the service path to the base URL
	    	urlString = urlString.concat(kRegisterServiceParameter);
	    	
	    	// Create post data string 
	    	String postDataString = createPostString(email, postCode);
	    	
	    	// Set private secret key
			AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
	    	
	    	// Create authentication hash
	    	String xauth_timeStamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();
	    	String xauth_random = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();
	    	// The hash covers this exact body string, so the body must not change between hashing
	    	// and posting.
	    	String xauth_hash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForPostRequest(SolnoNiaDefine.XAID, xauth_random, xauth_timeStamp, postDataString);
	    	
	    	// Create custom authentication headers
	    	HashMap<String,String> headersHashMap = new HashMap<String,String>();
	    	headersHashMap.put("xauth_xaid", SolnoNiaDefine.XAID);
	    	headersHashMap.put("xauth_random", xauth_random);
	    	headersHashMap.put("xauth_timestamp", xauth_timeStamp);
	    	headersHashMap.put("xauth_hash", xauth_hash);
	    	
	    	
	        // Execute Connection
	        ConnectionManager.getInstance().executePOSTRequest(urlString, headersHashMap, ConnectionManager.ContentType.APPLICATION_JSON, postDataString, this, kRegisterServiceTag);
    	}
    }
	    
	private String createPostString(String email, String postCode)
	{
	    // Fills the template's %@ markers strictly left to right: email, postcode, device name,
	    // then the push token fragment or nothing. Email and postcode go through quoteReplacement
	    // so a $ or backslash in them is inserted literally rather than read as a group reference.
	    String postDataString = SolnoNiaDefine.kRegisterPostDataStruture.replaceFirst("%@", Matcher.quoteReplacement(email));
	    postDataString = postDataString.replaceFirst("%@", Matcher.quoteReplacement(postCode));
	    
	    postDataString = postDataString.replaceFirst("%@", getDeviceName());
	    
	    // Only send the push token when Play Services are available
	    if (SolnoNiaApplication.getPlayServiceIsAvailable() && PushRegistrationManager.getSharedInstance(mContext).getPushRegistationID() != null) {
	    	// The fragment begins with a comma so it extends the preceding field list; when no
	    	// token is sent the last marker is replaced by an empty string.
	    	postDataString = postDataString.replaceFirst("%@", ", devicePNToken:\"" + PushRegistrationManager.getSharedInstance(mContext).getPushRegistationID() + "\"");
	    	// Read by connectionFinishedWithString, which marks the token as delivered only after
	    	// a successful registration.
	    	didAddPushNotificationIDToServer = true;
	    } else {
	    	postDataString = postDataString.replaceFirst("%@", "");
	    	didAddPushNotificationIDToServer = false;
	    }
	    
	    return postDataString;
	}

	/**
	 * With manufacturer abc and model X1 the result is Abc X1. With model abc X1 the model already
	 * starts with the manufacturer, so only the model is capitalized, again giving Abc X1. The
	 * prefix check is case sensitive.
	 */
	public String getDeviceName() {
	  String manufacturer = android.os.Build.MANUFACTURER;
	  String model = android.os.Build.MODEL;
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}

	/**
	 * Upper-cases only the first character and leaves the rest unchanged; null or empty input
	 * gives an empty string.
	 */
	private String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 
	
    /**
     * Handles the registration reply regardless of tag. Success needs Status 200 and a non-empty
     * SessionID; a missing Status leaves status at -1 and so fails. Message is stored whenever
     * present, also on failure, so observers can show it.
     */
    @Override
    protected void connectionFinishedWithString(String stringResponse, int tag)
    {
        boolean succeed = true;
        
        try
        {
        	Integer status = -1;
        	
        	JSONObject object = new JSONObject(stringResponse);
        	
        	
        	if (object.has("Message"))
        	{
        		mServerMessage = object.getString("Message");
        	}
        	
        	if (object.has("Status"))
        	{
        		status = object.getInt("Status");
        	}
        	
        	if (object.has("SessionID"))
        	{
        		mSessionToken = object.getString("SessionID");
        	}
        	
        	if (status != 200 || mSessionToken == null || mSessionToken.equalsIgnoreCase(""))
        	{
        		succeed = false;
        	}
        }
        catch (JSONException e)
        {
        	e.printStackTrace();
        	succeed = false;
        }
        
        // A successful registration drops the cached session, assistant and client data, since
        // they belong to the previous account. Observers get no argument on success but the error
        // state on failure.
        if (succeed)
        {
        	if (didAddPushNotificationIDToServer)
        	    PushRegistrationManager.getSharedInstance(mContext).setPushIdWasSentToServer(true);
        	
            // Succeed! Also delete cached user information, because we're logged in a new account!
            SessionManager.getSharedInstance(SolnoNiaApplication.getContext()).deleteSessionData();
            AssistantModel.deleteAssistantModelObject(SolnoNiaApplication.getContext());
            ClientModel.deleteClientModelObject(SolnoNiaApplication.getContext());
            
            mState = RegisterManagerState.REGISTER_MANAGER_SUCCEED;
            
            setChanged();
            notifyObservers();
        }
        else 
        {
        	mState = RegisterManagerState.REGISTER_MANAGER_ERROR;
        	
            setChanged();
            notifyObservers(mState);
        }
    }
    
    /**
     * Any image or byte reply is treated as a failed registration.
     */
    @Override
    protected void connectionFinishedWithImage(Bitmap imageResponse, int tag)
    {
        mState = RegisterManagerState.REGISTER_MANAGER_ERROR;
    	
        setChanged();
        notifyObservers(mState);
    }
    
    @Override
    protected void connectionFinishedWithData(byte[] dataResponse, int tag)
    {
    	mState = RegisterManagerState.REGISTER_MANAGER_ERROR;
    	
        setChanged();
        notifyObservers(mState);
    }
	
    @Override
    protected void connectionFailed(ConnectionManager.ConnectionErrors errorCode, int tag)
    {
    	mState = RegisterManagerState.REGISTER_MANAGER_ERROR;
    	
        setChanged();
        notifyObservers(mState);
    }
	
	// Accessible method(s) and value(s)
	public RegisterManagerState getState()
	{
		return mState;
	}
	
	public void setState(RegisterManagerState state)
	{
		mState = state;
	}
	
	public String getSessionToken()
	{
		return mSessionToken;
	}
	
	public void setSessionToken(String token)
	{
		mSessionToken = token;
	}
	
	public String getServerMessage() 
    {
		return mServerMessage;
	}
    
    public void setServerMessage(String message)
    {
    	mServerMessage = message;
    }
}
