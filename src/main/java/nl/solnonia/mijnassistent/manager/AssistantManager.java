/*
 * Fetches the assistant for the current session from the web service, keeps it in memory and in
 * storage, and notifies its own observers when a fetch ends. It observes SessionManager, so a
 * session notification starts refreshAssistantInfo unless the session state is an error. That
 * method builds a signed GET request and hands it to ConnectionManager with this object as the
 * callback target. A string response with status 200 and an "assistant" object sets the success
 * state; every other outcome goes through respondToFailedService, which falls back to the stored
 * copy.
 */
package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.velvira.framework.analytics.TMCAnalytics;
import com.velvira.framework.managers.ConnectionManager;
import com.velvira.framework.managers.DataManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.definitions.SolnoNiaAnalyticsDefine;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.AssistantModel;
import nl.solnonia.mijnassistent.model.ClientModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistantManager extends DataManager implements Observer {

	/**
	 * Set only on a successful fetch, by comparing the new assistant ID with the one stored before
	 * it.
	 */
	public enum AssistantDataState { ASSISTANT_CHANGED, ASSISTANT_NOT_CHANGED };
	private AssistantDataState mAssistantDataState = AssistantDataState.ASSISTANT_NOT_CHANGED;
	
	public enum AssistantManagerState { ASSISTANT_MANAGER_ERROR_NO_LOCAL, ASSISTANT_MANAGER_ERROR_WITH_LOCAL, ASSISTANT_MANAGER_SUCCESS };
	/**
	 * Stays null until the first response or failure is handled.
	 */
	private AssistantManagerState mState;

	/**
	 * Blocks a second request while one is in flight; every callback path clears it.
	 */
	private boolean loading;
	
	private static AssistantManager sharedInstance = null;
	private static String kAssistantServiceParameter = "Assistant?sessionid=";
	/**
	 * Passed with each request and handed back to the callbacks, which do not check it.
	 */
	private static Integer kAssistantServiceTag = 197;
	
	private AssistantModel mAssistantInfo;
	private String mServerMessage;
	private Context mContext;
	
	private AssistantManager(Context aContext) {
		super();
		mAssistantDataState = AssistantDataState.ASSISTANT_NOT_CHANGED;
		loading = false;
		// The application context is kept instead of the caller's context, so a short-lived screen
		// is not held by the singleton.
		this.mContext = aContext.getApplicationContext();
	}
	
	public static synchronized AssistantManager getSharedInstance(Context aContext){
		if(sharedInstance == null) {
			sharedInstance = new AssistantManager(aContext);
			// Registration happens only when the instance is first created, so a later
			// getSharedInstance does not undo unregisterForUpdates.
			SessionManager.getSharedInstance(SolnoNiaApplication.getContext()).addObserver(sharedInstance);
		}
		return sharedInstance;
    }
	
	///////////////////////////////////////////////////////////////////////////
	/////// this lowerlevel function refreshes the assistant information
	public void refreshAssistantInfo() {
		// A call made while a request is pending is ignored rather than queued.
		if (loading == false)
		{
			loading = true;
			
			// create the big url
			String sessionToken = SessionManager.getSharedInstance(SolnoNiaApplication.getContext()).getLastKnownSession();
			
			Map<String, Object> mapWithAppspecifics = TMCEngine.getSharedInstance(SolnoNiaApplication.getContext()).getAppspecificsInfo();
			if (mapWithAppspecifics != null) {
				Map<String, String> urlsMap = (Map<String, String>) mapWithAppspecifics.get("urls");
				
				String stringToAppend = urlsMap.get("webserviceBaseURL");
				// The URL is the base URL, then "Assistant?sessionid=", then the token; with base
				// B and token T it becomes "BAssistant?sessionid=T".
				stringToAppend = stringToAppend.concat(kAssistantServiceParameter);
				stringToAppend = stringToAppend.concat(sessionToken);
				
				// create the proper hashed things
				AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_XAUTH_SECRET_KEY");
				String stringTimeStamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();
				String stringRandom = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();
				// The hash covers the xaid, nonce, timestamp and the full URL, so the URL must be
				// complete before this point.
				String stringHash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForGetRequest(SolnoNiaDefine.XAID, stringRandom, stringTimeStamp, stringToAppend);
				
				HashMap<String, String> dictToSendParametersInHeader = new HashMap<String, String>();
				dictToSendParametersInHeader.put("xauth_xaid", SolnoNiaDefine.XAID);
				dictToSendParametersInHeader.put("xauth_random", stringRandom);
				dictToSendParametersInHeader.put("xauth_timestamp",stringTimeStamp);
				dictToSendParametersInHeader.put("xauth_hash",stringHash);
				ConnectionManager.getInstance().executeGETRequest(stringToAppend, dictToSendParametersInHeader, this, kAssistantServiceTag);
			} else {
				// Clearing the flag here keeps later refreshes possible when no app settings are
				// loaded; no observers are notified in this case.
				loading = false;
			}
		}
	}
	
	/**
	 * Uses the stored assistant when there is one; the server message is overwritten only when no
	 * local copy exists.
	 */
	private void respondToFailedService(String theExtraInformation) {
		AssistantModel lastAssistant = AssistantModel.loadAssistantModelObject(SolnoNiaApplication.getContext());
		if ( lastAssistant != null ) {
			mAssistantInfo = lastAssistant;
			
			setState(AssistantManagerState.ASSISTANT_MANAGER_ERROR_WITH_LOCAL);
			
		} else {
			mAssistantInfo = null;
			
			setState(AssistantManagerState.ASSISTANT_MANAGER_ERROR_NO_LOCAL);
			mServerMessage = theExtraInformation;
		}
		
		//stop animations of loading...
		loading = false;
		this.setChanged();
		this.notifyObservers();
	}
	
	@Override
	protected void connectionFinishedWithString(String theStringResponse, int theTag) {
		
		// Cleared so a message from an earlier response cannot appear after this one.
		mServerMessage = "";
		
		try {
			// A response without "Status" keeps -1 and so ends in the failure handler.
			Integer statuscode = -1;
			
			JSONObject jsonObject = new JSONObject(theStringResponse);
			if (jsonObject.has("Status")) {
				statuscode = jsonObject.getInt("Status");
			}
			
			if (jsonObject.has("Message")) {
				mServerMessage = jsonObject.getString("Message");
			}
			
			// A 200 response without an "assistant" object also falls through to the failure
			// handler.
			if (statuscode == 200) {
				if (jsonObject.has("assistant")) {
					JSONObject theAssistantcode = jsonObject.getJSONObject("assistant");
					mAssistantInfo = new AssistantModel(theAssistantcode);
					
					setState(AssistantManagerState.ASSISTANT_MANAGER_SUCCESS);
					
					AssistantModel lastStoredAssistantModel =  AssistantModel.loadAssistantModelObject(SolnoNiaApplication.getContext());
					// IDs are compared as integers, so "07" and "7" count as the same assistant;
					// with no stored model, the state is NOT_CHANGED.
					if ( lastStoredAssistantModel != null && Integer.parseInt(lastStoredAssistantModel.getAssistantID()) != Integer.parseInt(mAssistantInfo.getAssistantID())) {
						mAssistantDataState = AssistantDataState.ASSISTANT_CHANGED;
					} else {
						mAssistantDataState = AssistantDataState.ASSISTANT_NOT_CHANGED;
					}
					// Saving comes after the comparison, so the comparison sees the previously
					// stored assistant.
					AssistantModel.saveAssistantModelObject(mAssistantInfo, SolnoNiaApplication.getContext());
					
					loading = false;
					this.setChanged();
					this.notifyObservers();
					
					return; // bypass the other, final failurehandler
				}
			} else if ( statuscode == 500 ) {
				// create a preferences object
				SharedPreferences comManagerSharedPreferences = SolnoNiaApplication.getContext().getSharedPreferences("SolnoNia-Assistent", Context.MODE_PRIVATE);
				// check to see if we haven't done anything similar
				String indicationStringVariable = String.format("hasFailedGettingAssistantWithEMail: %s", ClientModel.loadClientModelObject(SolnoNiaApplication.getContext()).getEmail());
				// did we already save that variable?
				if ( comManagerSharedPreferences.getBoolean(indicationStringVariable, false) == false) {
					// track the failure only once per e-mail address
					TMCAnalytics.getInstance(SolnoNiaApplication.getContext(), SolnoNiaAnalyticsDefine.class).trackEvent("Gebruikers", "PRA verkrijgen is mislukt", "", "");
					comManagerSharedPreferences.edit().putBoolean(indicationStringVariable, true).commit();
				}
			}
		} catch (JSONException e) {
			// A parse error falls through to the failure handler with whatever message was read
			// before it.
			e.printStackTrace();
		}

		// for everything we can easily use the failure handler
		respondToFailedService(mServerMessage);
	}

	@Override
	protected void connectionFinishedWithImage(Bitmap theImageResponse, int theTag) {
		// for everything we can easily use the failure handler
		respondToFailedService("");
	}

	@Override
	protected void connectionFinishedWithData(byte[] theDataResponse, int theTag) {
		// for everything we can easily use the failure handler
		respondToFailedService("");
	}
	
	@Override
	protected void connectionFailed(ConnectionManager.ConnectionErrors eError, int theTag) {
		// for everything we can easily use the failure handler
		respondToFailedService("");
	}

	@Override
	public void update(Observable observable, Object data) {
		// The state is read from SessionManager at notification time; the data argument is not
		// used.
		if (observable instanceof SessionManager && SessionManager.getSharedInstance(SolnoNiaApplication.getContext()).getState() != SessionManager.SessionManagerState.SESSION_MANAGER_ERROR) {
			this.refreshAssistantInfo();
		}
	}
	
	public AssistantManagerState getState() {
		return mState;
	}

	public void setState(AssistantManagerState theState) {
		mState = theState;
	}

	public AssistantModel getAssistantInfo() {
		return mAssistantInfo;
	}
	
	//get last locally stored info if the current object is not initialised (upon startup)
	public AssistantModel getLastKnownAssistantInfo() {
		if (mAssistantInfo == null) {
			return AssistantModel.loadAssistantModelObject(SolnoNiaApplication.getContext());
		} else {
			return mAssistantInfo;
		}
	}

	public void setAssistantInfo(AssistantModel mAssistantInfo) {
		this.mAssistantInfo = mAssistantInfo;
	}
	
	/**
	 * After this, session changes no longer trigger refreshes for the life of the singleton.
	 */
	public void unregisterForUpdates() {
		SessionManager.getSharedInstance(SolnoNiaApplication.getContext()).deleteObserver(this);
	}
	
	public AssistantDataState getAssistantDataState() {
		return mAssistantDataState;
	}
}
