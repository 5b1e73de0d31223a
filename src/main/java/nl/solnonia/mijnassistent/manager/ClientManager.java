package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvira.framework.managers.ConnectionManager;
import com.velvira.framework.managers.DataManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.ClientModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that loads the client data from the webservice or from file and notifies its Observers
 * after each result. It also observes SessionManager so that a newly verified session triggers a
 * fresh load.
 */
public class ClientManager extends DataManager implements Observer {
    static private ClientManager        sharedInstance                      = null;

    /**
     * Webservice parameters
     */
    static private String kClientServiceParameter                           = "Client?sessionid=";
    static private Integer kClientServiceTag                                = 188;
    private Context mContext;

    /**
     * Stays LOCAL until a server response actually replaces a stored client that has an update
     * date.
     */
    private ClientDataState mClientDataState = ClientDataState.CLIENT_DATA_LOCAL;

    /**
     * Member which holds a copy of the user information
     */
    private ClientModel mClientInformation;

    private String mServerMessage;

    /**
     * True from the moment a request is sent until a connectionFinished or connectionFailed
     * callback clears it. While it is set, no second request is started.
     */
    private boolean loading;


    /**
     * Manager states which are returned to its listeners
     */
    public enum ClientManagerState {
        CLIENT_MANAGER_LOCAL, //for recent data on file
        CLIENT_MANAGER_ERROR,
        CLIENT_MANAGER_SUCCESS
    }
    private ClientManagerState                   mState;

    public enum ClientDataState {
        CLIENT_DATA_LOCAL, //for data on file
        CLIENT_DATA_SERVER,
    }



    /**
     * Get shared instance function
     * @param externalContetxt - The Android application context
     * @return - The ClientManager singleton object
     */
    static synchronized public ClientManager getSharedInstance(Context externalContetxt) {
        // The SessionManager observer is registered only here, so it is added once per process.
        if (sharedInstance == null) {
            sharedInstance = new ClientManager(externalContetxt);
            // Get the sessionmanager object and observe it
            SessionManager.getSharedInstance(sharedInstance.mContext).addObserver(sharedInstance);
        }
        return sharedInstance;
    }



    /**
     * Ask the webservice for client information, unless recent local data may be used
     * @param forced - Always query the webservice, even when recent local data is available
     * @return false - The local client data is used or the webservice settings are missing
     */
    public boolean getNewClientInformation(boolean forced) {
        boolean requestSucceeded = true;
        boolean useLocalData = true;

        // timediggerence check between now and local import
        ClientModel tempClientModel = ClientModel.loadClientModelObject(mContext);
        // The default of -1000 seconds is below the -120 threshold, so a missing file or a missing
        // stored date always leads to a request.
        long diff = -1000; // if first use there is nothing imported, so diff is small than -120 secs, we need data
        if((tempClientModel != null) && (tempClientModel.getStoredLocally() != null)) {
            long date1 = tempClientModel.getStoredLocally().getTime();
            Date currentDate = new Date(System.currentTimeMillis());
            // Stored time minus now is negative for data saved in the past. For example, data
            // saved 300 s ago gives -300 and is refreshed, while data saved 60 s ago gives -60 and
            // is reused.
            long difference = date1 - currentDate.getTime();
            diff = TimeUnit.MILLISECONDS.toSeconds(difference);
        }

        // When a request is due but one is already running, nothing is sent. The method still
        // returns true and the local data is not applied.
        if(forced || (diff <= -120)) {
            useLocalData = false;
            if (!loading) {
                loading = true;
                // First get the last used session string
                String sessionString = SessionManager.getSharedInstance(mContext).getLastKnownSession();

                Map<String, Object> theAppspecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
                if(theAppspecifics != null) {

                    // Attach the base URL with the correct resource wrapped for the specified WebSerive
                    String tempString = (String)((Map)theAppspecifics.get("urls")).get("webserviceBaseURL");




                    // The session id must be in the URL before hashing, because the hash covers
                    // the full URL.
                    tempString = tempString.concat(kClientServiceParameter).concat(sessionString);

                    // Create a timestamp and generate a random UUID
                    AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
                    String timestamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();
                    String UUID = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();

                    // Create a hash for this GET request
                    String hash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForGetRequest(SolnoNiaDefine.XAID,
                            UUID,
                            timestamp,
                            tempString);

                    // The headers must carry the same XAID, UUID and timestamp that went into the
                    // hash.
                    HashMap<String, String> headersHashMap = new HashMap<String,String>();
                    headersHashMap.put("xauth_xaid",SolnoNiaDefine.XAID);
                    headersHashMap.put("xauth_random",UUID);
                    headersHashMap.put("xauth_timestamp",timestamp);
                    headersHashMap.put("xauth_hash",hash);



                    // The result comes back through the connectionFinished and connectionFailed
                    // callbacks, which also reset loading.
                    ConnectionManager.getInstance().executeGETRequest(tempString,
                                                                      headersHashMap,
                                                                      this,
                                                                      kClientServiceTag.intValue());
                }
                else {
                    // With no app-specific settings nothing is sent, so loading is cleared here.
                    // mState is left unchanged.
                    requestSucceeded=false;
                    loading = false;
                }
            }
        }

        // This is reached only when no request was due. The stored model, which may be null,
        // becomes the current data and is reported to the observers as LOCAL.
        if(useLocalData && !forced){
            mClientInformation = tempClientModel;
            mState = ClientManagerState.CLIENT_MANAGER_LOCAL;
            requestSucceeded = false;
            setChanged();
            notifyObservers();
        }

        return requestSucceeded;
    }



    /**
     * The webservice could not be queried or parsing failed. Send the last known local client
     * object to the listeners and reset
     * @param theServerMessage - The message which provides more detail to the end user
     */
    private void respondErrorWithLocalClientModel(String theServerMessage) {
        // This reloads from file instead of keeping mClientInformation, so observers get whatever
        // is stored, possibly null.
        mClientInformation = ClientModel.loadClientModelObject(mContext);  // fill data with (Probably bad) local data and pass on as error
        mServerMessage = theServerMessage;
        mState = ClientManagerState.CLIENT_MANAGER_ERROR;
        mClientDataState = ClientDataState.CLIENT_DATA_LOCAL;
        loading = false;
        setChanged();
        notifyObservers();
    }



    /**
     * Receive data from the WebService, parse it into a ClientModel object, store it and notify
     * the listeners
     * @param stringResponse - The response from the webservice
     * @param connectionTag - The tag used for querying
     */
    @Override
    protected void connectionFinishedWithString(String stringResponse, int connectionTag) {
        // -1 means a response without "Status" is treated as a failure.
        Integer theServerStatus = -1;
        String theServerMessage = "";

        try {
            JSONObject mainObject = new JSONObject(stringResponse);
            //==============================================================================================
            // Get all the parts out of the received jsonstring
            //==============================================================================================
            if (mainObject.has("Status")) {
                theServerStatus = mainObject.getInt("Status");
            }
            if (mainObject.has("Message")) {
                theServerMessage = mainObject.getString("Message");
            }


            // if status is good we get the user information
            if(theServerStatus == 200) {
                if (mainObject.has("client")) {
                    JSONObject clientObject = mainObject.getJSONObject("client");
                    ClientModel newClientInfo = new ClientModel(clientObject);

                    // latest version stays in memory and is stored

                    ClientModel tempClientModel =  ClientModel.loadClientModelObject(mContext);

                    // If the server copy is not newer than the stored one, the stored model is
                    // kept and only its update-independent fields are taken from the response.
                    if((tempClientModel != null) && (tempClientModel.getUpdated() != null) &&
                       (!newClientInfo.getUpdated().after(tempClientModel.getUpdated()))){

                        // update data independent
                        tempClientModel.copyUpdateIndependantData(newClientInfo); // alleen updateindependant verder gebruiken
                        ClientModel.saveClientModelObject(tempClientModel, mContext);
                        mClientInformation = tempClientModel;
                        mClientDataState = ClientDataState.CLIENT_DATA_LOCAL;
                    } else {
                        mClientInformation = newClientInfo;
                        ClientModel.saveClientModelObject(mClientInformation,mContext);
                        // On a first load with no stored date, mClientDataState keeps its previous
                        // value.
                        if ((tempClientModel != null) && (tempClientModel.getUpdated() != null))
                            mClientDataState = ClientDataState.CLIENT_DATA_SERVER;
                    }

                    loading = false;
                    mState = ClientManagerState.CLIENT_MANAGER_SUCCESS;
                    mServerMessage = theServerMessage;
                    setChanged();
                    notifyObservers();
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is reached for any status other than 200, a missing "client" object, or a JSON
        // parse error. A "Message" parsed before the failure is still passed on.
        respondErrorWithLocalClientModel(theServerMessage);
    }



    /**
     * An image is not a valid response. Send an error back
     * @param imageResponse - The response from the webservice
     * @param connectionTag - The tag used for querying
     */
    @Override
    protected void connectionFinishedWithImage(Bitmap imageResponse, int connectionTag) {
        respondErrorWithLocalClientModel("");
    }



    /**
     * Raw data is not a valid response. Send an error back
     * @param dataResponse - The response from the webservice
     * @param connectionTag - The tag used for querying
     */
    @Override
    protected void connectionFinishedWithData(byte[] dataResponse, int connectionTag) {
        respondErrorWithLocalClientModel("");
    }



    /**
     * The querying has gone wrong. Send an error back to the activities
     * @param theErrorCode - The error that occured
     * @param connectionTag - The tag used for querying
     */
    @Override
    protected void connectionFailed(ConnectionManager.ConnectionErrors theErrorCode, int connectionTag) {
        respondErrorWithLocalClientModel("");
    }


    /**
     * Constructor
     * @param externalContetxt - The Android application context to be used
     */
    private ClientManager(Context externalContetxt) {
        // The application context is kept so the singleton does not hold on to an Activity.
        mContext = externalContetxt.getApplicationContext();
        loading = false;
    }

    /**
     * Getters and Setters
     */

    public ClientModel getClientModel() {
        return mClientInformation;
    }

    public void setClientModel(ClientModel clientInfo) {
        mClientInformation = clientInfo;
    }

    public ClientManagerState getState() {
        return mState;
    }

    public void setState(ClientManagerState state) {
        this.mState = state;
    }

    public String getServerMessage() {return mServerMessage;}

    public void setServerMessage(String mServerMessage) {
        this.mServerMessage = mServerMessage;
    }

    public boolean isLoading() { return loading;}

    public ClientDataState getClientDataState() {return mClientDataState;}

    @Override
    public void update(Observable observable, Object data ) {
        // Only a transition to VERIFIED triggers a forced reload. Other session states are
        // ignored.
        if (observable instanceof SessionManager) { // the session has changed
            if (SessionManager.getSharedInstance(SolnoNiaApplication.getContext()).getState() == SessionManager.SessionManagerState.SESSION_MANAGER_VERIFIED) {
                getNewClientInformation(true);
            }
        }
    }
}
