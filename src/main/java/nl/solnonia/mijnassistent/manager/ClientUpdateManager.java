package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvira.framework.managers.ConnectionManager;
import com.velvira.framework.managers.DataManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.util.HashMap;
import java.util.Map;

import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that posts edited client details to the webservice and notifies its Observers with a
 * success or error state.
 */
public class ClientUpdateManager extends DataManager {
    static private ClientUpdateManager sharedInstance = null;
    private Context mContext;

    /**
     * Webservice parameters
     */
    static private String kClientUpdaterServiceParameter = "Client";
    /**
     * Keys are unquoted. Each %s sits inside quotes, and all values except the session id go
     * through escapeJson first.
     */
    static private String kClientUpdaterPostParameter    = "{SessionID:\"%s\",ClientDetails:{FirstName:\"%s\",Infix:\"%s\",LastName:\"%s\",PhoneNumber:\"%s\",Gender:\"%s\"}}";
    static private int kClientUpdaterServiceTag = 957;

    /**
     * Guards against overlapping updates. It is cleared by every callback path.
     */
    private boolean loading = false;

    /**
     * Manager states which are returned to its listeners
     */
    public enum ClientUpdateManagerState {
        CLIENTUPDATE_MANAGER_ERROR,
        CLIENTUPDATE_MANAGER_SUCCESS
    }

    private ClientUpdateManagerState mState;
    private String mServerMessage;



    /**
     * Get shared instance function
     * @param externalContetxt - The Android application context
     * @return - The ClientUpdateManager singleton object
     */
    static synchronized public ClientUpdateManager getSharedInstance(Context externalContetxt) {
        if(sharedInstance==null) {
            sharedInstance = new ClientUpdateManager(externalContetxt);
        }
        return sharedInstance;
    }



    /**
     * Constructor
     * @param externalContetxt - The Android application context to be used
     */
    private ClientUpdateManager(Context externalContetxt) {
        mContext = externalContetxt.getApplicationContext();
    }



    /**
     * Escape a value for use inside a quoted JSON string
     * @param value - The value to escape
     * @return - The escaped value without surrounding quotes, or null for a null value
     */
    private static String escapeJson(String value) {
        if (value == null) {
            // String.format writes a null argument as the text null, so that field is sent as the
            // string "null".
            return null;
        }
        // quote() escapes the value and adds surrounding quotes, which the substring removes. For
        // example, a"b becomes "a\"b" and then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }



    /**
     * Update the client information
     * @param firstName - The first name of the client
     * @param infix - The insert
     * @param lastName - The last name of the client
     * @param phoneNumber - The local phone number
     * @param gender - The gender of the client
     */
    public void updateClientInfo(String firstName,
                                 String infix,
                                 String lastName,
                                 String phoneNumber,
                                 String gender) {

        // A call made while an update is still running is dropped. Its caller gets no notification
        // for it.
        if (!loading) {
            loading = true;
            // First get the last used session string
            String sessionString = SessionManager.getSharedInstance(SolnoNiaApplication.getContext()).getLastKnownSession();

            Map<String, Object> theAppspecifics = TMCEngine.getSharedInstance(SolnoNiaApplication.getContext()).getAppspecificsInfo();
            if(theAppspecifics != null) {
                // Attach the base URL with the correct resource wrapped for the specified WebSerive
                String tempString = (String) ((Map) theAppspecifics.get("urls")).get("webserviceBaseURL");
                tempString = tempString.concat(kClientUpdaterServiceParameter);

                // Create the POST string
                String postData = String.format(kClientUpdaterPostParameter,
                        sessionString,
                        escapeJson(firstName),
                        escapeJson(infix),
                        escapeJson(lastName),
                        escapeJson(phoneNumber),
                        escapeJson(gender));

                // Create a timestamp and generate a random UUID
                AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
                String timestamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();
                String UUID = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();

                // Create a hash for this POST request
                String hash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForPostRequest(SolnoNiaDefine.XAID,
                                                                                                                   UUID,
                                                                                                                   timestamp,
                                                                                                                   postData);
                HashMap<String, String> headersHashMap = new HashMap<String,String>();
                // The header values must be the ones used to compute the hash.
                headersHashMap.put("xauth_xaid",SolnoNiaDefine.XAID);
                headersHashMap.put("xauth_random",UUID);
                headersHashMap.put("xauth_timestamp",timestamp);
                headersHashMap.put("xauth_hash",hash);

                ConnectionManager.getInstance().executePOSTRequest(tempString,
                        headersHashMap,
                        ConnectionManager.ContentType.APPLICATION_JSON,
                        postData,
                        this,
                        kClientUpdaterServiceTag);
            } else loading = false;
        }

    }



    /**
     * The webservice gave some resonse, but it was not right for our activities. Send a correct error back
     * @param theServerMessage - The message which provides more detail to the end user
     */
    private void respondToFailedService(String theServerMessage) {
        setState(ClientUpdateManagerState.CLIENTUPDATE_MANAGER_ERROR);
        mServerMessage = theServerMessage;
        loading = false;
        setChanged();
        notifyObservers();
    }



    /**
     * Parse the webservice response and notify the listeners
     * @param stringResponse - The response from the webservice
     * @param connectionTag - The tag used for querying
     */
    @Override
    protected void connectionFinishedWithString(String stringResponse, int connectionTag) {
        Integer theServerStatus = -1;
        // The message is reset first so a message from an earlier response is never reported with
        // this one.
        mServerMessage = "";

        try {
            JSONObject mainObject = new JSONObject(stringResponse);
            //==============================================================================================
            // Get all the parts out of the received jsonstring
            //==============================================================================================
            if (mainObject.has("Status")) {
                theServerStatus = mainObject.getInt("Status");
            }
            if (mainObject.has("Message")) {
                mServerMessage = mainObject.getString("Message");
            }

            // Only status 200 counts as success. A missing "Status" keeps the default -1 and ends
            // in respondToFailedService.
            if (theServerStatus == 200) {
                setState(ClientUpdateManagerState.CLIENTUPDATE_MANAGER_SUCCESS);
                loading = false;
                setChanged();
                notifyObservers();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        respondToFailedService(mServerMessage);
    }



    /**
     * An image is not a valid response. Send an error back
     * @param imageResponse - The response from the webservice
     * @param connectionTag - The tag used for querying
     */
    @Override
    protected void connectionFinishedWithImage(Bitmap imageResponse, int connectionTag) {
        respondToFailedService("");
    }



    /**
     * Raw data is not a valid response. Send an error back
     * @param dataResponse - The response from the webservice
     * @param connectionTag - The tag used for querying
     */
    @Override
    protected void connectionFinishedWithData(byte[] dataResponse, int connectionTag) {
        respondToFailedService("");
    }



    /**
     * The querying has gone wrong. Send an error message matching the failure back
     * @param theErrorCode - The error that occured
     * @param connectionTag - The tag used for querying
     */
    @Override
    protected void connectionFailed(ConnectionManager.ConnectionErrors theErrorCode, int connectionTag) {
        // Connection, IO and timeout errors show the no-internet text. Every other error shows the
        // generic sending-failed text.
        switch (theErrorCode) {
            case ERROR_CONNECTION:
            case ERROR_IO:
            case ERROR_TIMEOUT:
                respondToFailedService(SolnoNiaApplication.getContext().getString(R.string.general_no_internet));
                break;
            default:
                respondToFailedService(SolnoNiaApplication.getContext().getString(R.string.edit_my_data_sending_failed));
        }
    }



    /**
     * Getters and Setters
     */
    public ClientUpdateManagerState getState() {
        return mState;
    }

    public String getLastServerMessage() {
        // This never returns null, so callers can display the result directly.
        return (mServerMessage != null) ? mServerMessage : "";
    }

    /**
     * The state is changed only by this manager's own result handling.
     */
    private void setState(ClientUpdateManagerState theState) {
        mState = theState;
    }
}
