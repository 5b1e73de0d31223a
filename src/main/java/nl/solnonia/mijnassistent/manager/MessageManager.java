/*
 * Keeps one app-wide list of messages that is fetched from a web service, saved to the app cache
 * directory with Java serialization, and announced to Observers whenever it changes. A refresh
 * starts from refreshMessagesArray or from any SessionManager notification and sends a signed GET
 * request. Its string callback replaces the list contents with the sorted response and saves them;
 * any other outcome for that request ends the refresh as failed. Marking a message read or deleted
 * changes the in-memory list first, then saves it and notifies, and then sends a signed PUT whose
 * response is not acted on. The list is loaded from the cache on first access.
 */
package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.velvira.framework.managers.ConnectionManager;
import com.velvira.framework.managers.DataManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton DataManager that gets connection callbacks, which it tells apart by the service tags,
 * and observes SessionManager so that a session change triggers a refresh.
 */
public class MessageManager extends DataManager implements Observer
{
    /**
     * File name inside getCacheDir(). The save and load methods both build the same path from it.
     */
    private final static String kMessagesArrayFileName = "MessagesArray.file";

    // DO NOT MODIFY kReadMessagePutDataStruture unless you know what youre doing!!!!
    // messageid  sessionid
    private final static String kReadMessagePutDataStruture = "{messageid:\"%s\",sessionid:\"%s\"}";
    /**
     * Only kMessagesServiceTag is handled in the callbacks. Callbacks for the read and delete tags
     * fall to the default branch and are ignored.
     */
    private final static int kMessagesServiceTag = 674;
    private final static int kReadMessagesServiceTag = 675;
    private final static int kDeletedMessagesServiceTag = 676;
    /**
     * The session id is appended straight after this text, so the URL becomes base +
     * "pramessages?sessionid=" + session.
     */
    private final static String kMessagesServiceParameter = "pramessages?sessionid=";
    private final static String kReadMessagesServiceParameter = "pramessages/do/markasread";
    private final static String kDeletedMessagesServiceParameter = "pramessages/do/delete";


    /**
     * Created lazily, once, by getSharedInstance.
     */
    private static MessageManager sharedInstance = null;
    private Context mContext;
    /**
     * Null until the first getArrayOfMessages call. After that, the same list object is cleared
     * and refilled rather than replaced, so every caller holding it sees the updates.
     */
    private List<MessageModel> arrayOfMessages;
    /**
     * True from the start of a refresh until its success or failure path runs.
     */
    private boolean loading = false;

    private MessageManager(Context aContext)
    {
        // Holding the application context keeps this long-lived singleton from referring to a
        // short-lived context such as an Activity.
        mContext = aContext.getApplicationContext();
    }

    public static synchronized MessageManager getSharedInstance(Context aContext)
    {
        if(sharedInstance == null)
        {
            sharedInstance = new MessageManager(aContext);
            // Registration happens only when the instance is created, so each later SessionManager
            // notification reaches update exactly once.
            SessionManager.getSharedInstance(sharedInstance.mContext).addObserver( sharedInstance );
        }
        return sharedInstance;
    }

    public List<MessageModel> getAllMessages()
    {
        // An expected size of 0 makes the first access load the saved list from the cache file.
        return getArrayOfMessages(0);
    }

    public int getAmountOfUnreadMessages()
    {
        int count = 0;
        // This may trigger the first load from the cache, through getAllMessages.
        for( MessageModel model : getAllMessages() )
        {
            if( model.isMessageRead() == false )
            {
                count++;
            }
        }
        return count;
    }

    public void refreshMessagesArray()
    {
        // At most one refresh runs at a time. loading is set back to false when a refresh ends, by
        // success or by refreshingMessagesFailed, which also ends it when there is no config.
        if( loading == false )
        {
            loading = true;
            // A null map means no configuration is available. That case is handled below as a
            // failed refresh.
            Map<String, Object> appSpecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
            if(appSpecifics != null)
            {
                Map<String, Object> admini_urls = (Map<String, Object>)appSpecifics.get("urls");
                // The path parameter is concatenated directly, so the base URL must already end
                // where the parameter begins.
                String baseURL = (String)admini_urls.get("webserviceBaseURL");
                baseURL = baseURL.concat(kMessagesServiceParameter);

                // The session id goes into the query as is. The full URL, including the query, is
                // what gets hashed below.
                baseURL = baseURL.concat(SessionManager.getSharedInstance(mContext).getLastKnownSession());

                AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
                // The timestamp and random UUID are sent as headers along with the hash computed
                // over them, so the server can recompute the hash from the same inputs.
                String timeStamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();

                String randomString = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();

                String xauthhash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForGetRequest(SolnoNiaDefine.XAID, randomString, timeStamp, baseURL);

                HashMap<String, String> headersHashMap = new HashMap<String, String>();
                headersHashMap.put("xauth_xaid", SolnoNiaDefine.XAID);
                headersHashMap.put("xauth_random", randomString);
                headersHashMap.put("xauth_timestamp", timeStamp);
                headersHashMap.put("xauth_hash", xauthhash);

                // Asynchronous. The result arrives in one of the connection callbacks with tag
                // 674, and loading stays true until then.
                ConnectionManager.getInstance().executeGETRequest(baseURL, headersHashMap, this, kMessagesServiceTag);
            }
            else
            {
                // Without configuration no request is made, so the refresh is ended here;
                // otherwise loading would stay true and block later refreshes.
                refreshingMessagesFailed();
            }
        }
    }

    public void markMessageAsRead(MessageModel msg)
    {
        List<MessageModel> array = getArrayOfMessages(0);
        for( int i = 0; i < array.size(); i++ )
        {
            MessageModel grabedMsg = array.get(i);
            // Messages are matched by id, ignoring case. Only the first match is handled, because
            // of the break.
            if(grabedMsg.getMessageID().equalsIgnoreCase( msg.getMessageID()))
            {
                // An already-read message causes no save, no notification and no server call.
                if(grabedMsg.isMessageRead() == false)
                {
                    grabedMsg.setIsMessageRead(true);
                    array.set(i, grabedMsg);
                    saveArrayOfMessagesToCache( array );
                    setChanged();
                    notifyObservers();
                    // The server call comes after the local change, and its outcome never undoes
                    // that change.
                    markMessageAsReadOnServer(msg);
                }
                break;
            }
        }
    }

    public void markMessageAsDeleted(MessageModel msg)
    {
        List<MessageModel> array = getArrayOfMessages(0);
        for( int i = 0; i < array.size(); i++ )
        {
            MessageModel grabedMsg = array.get(i);
            if(grabedMsg.getMessageID().equalsIgnoreCase( msg.getMessageID()))
            {
                // Removing and then breaking at once avoids the index shift that would otherwise
                // skip the next element. If no id matches, nothing is saved or sent.
                array.remove(i);
                saveArrayOfMessagesToCache( array );
                setChanged();
                notifyObservers();
                markMessageAsDeletedOnServer(msg);
                break;
            }
        }
    }


    //============================================================================================
    //====================================== Interface ===========================================
    //============================================================================================
    //region
    @Override
    public void update(Observable observable, Object data)
    {
        // Any notification from SessionManager starts a refresh, whatever data it carries. If a
        // refresh is already running, refreshMessagesArray ignores it.
        if(observable instanceof SessionManager )
        {
            //A new session id was set.
            refreshMessagesArray();
        }
    }

    public boolean isLoading()
    {
        return loading;
    }


    //endregion

    //============================================================================================
    //============================ Connection ====================================================
    //============================================================================================
    //region

    @Override
    protected void connectionFinishedWithString(String stringResponse, int tag)
    {
        switch (tag)
        {
            case kMessagesServiceTag:
                try
                {
                    JSONObject statusObject = new JSONObject(stringResponse);
                    // Starts at -1, so a response without "Status" counts as a failure.
                    Integer statusCode = -1;
                    if( statusObject.has("Status"))
                    {
                        statusCode = statusObject.getInt("Status");
                    }
                    if(statusCode == 200)
                    {
                        // A 200 response without a "pramessages" array also falls through to the
                        // failure path.
                        if(statusObject.has("pramessages"))
                        {
                            //messages
                            List<MessageModel> listOfTemporaryMessages = new ArrayList<>();
                            JSONArray jsonMessageArray = statusObject.getJSONArray("pramessages");
                            for (int i = 0; i < jsonMessageArray.length(); i++)
                            {
                                JSONObject messageJSONObject = jsonMessageArray.getJSONObject(i);
                                // All elements are parsed before the stored list is touched. A
                                // JSONException on any element therefore leaves the current list
                                // as it was.
                                MessageModel message = new MessageModel(messageJSONObject);
                                listOfTemporaryMessages.add(message);
                            }
                            // A nonzero size means that, if no list is in memory yet, an empty
                            // list with that capacity is created instead of reading the file that
                            // is about to be discarded. With 0 received messages, the cache is
                            // loaded and then cleared.
                            getArrayOfMessages(listOfTemporaryMessages.size()).clear();  // clear local cache

                            //sort before appending to local cache
                            Collections.sort(listOfTemporaryMessages);

                            getArrayOfMessages(listOfTemporaryMessages.size()).addAll(listOfTemporaryMessages);
                            saveArrayOfMessagesToCache(getArrayOfMessages(listOfTemporaryMessages.size()));
                            // The counts come from the list just filled, so no file read happens
                            // here.
                            Log.d("SolnoNia-Assistent", String.format("Messages refreshed. %d message(s) of which are %d unread message(s)", getAllMessages().size(), getAmountOfUnreadMessages() ));
                            // Cleared before notifying, so observers that call isLoading see
                            // false.
                            loading = false;
                            setChanged();
                            notifyObservers();
                            return;
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                //If we get here it means that some error happened.
                refreshingMessagesFailed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void connectionFinishedWithImage(Bitmap imageResponse, int tag)
    {
        switch (tag)
        {
            // An image response to the message request cannot be parsed, so it ends the refresh as
            // failed.
            case kMessagesServiceTag:
                refreshingMessagesFailed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void connectionFinishedWithData(byte[] dataResponse, int tag)
    {
        switch (tag)
        {
            // A raw data response to the message request is likewise treated as a failure.
            case kMessagesServiceTag:
                refreshingMessagesFailed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void connectionFailed(ConnectionManager.ConnectionErrors connectionErrorCode, int tag)
    {
        switch (tag)
        {
            // A failed read or delete request reaches the default branch, so the local change
            // stands.
            case kMessagesServiceTag:
                refreshingMessagesFailed();
                break;

            default:
                break;
        }
    }

    //endregion

    //============================================================================================
    //======================================= Private ============================================
    //============================================================================================
    //region

    private void markMessageAsReadOnServer(MessageModel msg)
    {
        Map<String, Object> appSpecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
        // Without configuration nothing is sent, and the message stays marked read only on this
        // device.
        if(appSpecifics != null)
        {
            Map<String, Object> admini_urls = (Map<String, Object>) appSpecifics.get("urls");
            String baseURL = (String) admini_urls.get("webserviceBaseURL");
            baseURL = baseURL.concat(kReadMessagesServiceParameter);

            // The JSON body is built from the template, with the message id first and the session
            // id second.
            String postString = String.format(kReadMessagePutDataStruture, msg.getMessageID(), SessionManager.getSharedInstance(mContext).getLastKnownSession());

            AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
            String timeStamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();

            String randomString = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();

            // Unlike the GET, the hash is computed over the request body rather than the URL.
            String xauthhash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForPostRequest( SolnoNiaDefine.XAID, randomString, timeStamp, postString );
            HashMap<String, String> headersHashMap = new HashMap<String, String>();
            headersHashMap.put("xauth_xaid", SolnoNiaDefine.XAID);
            headersHashMap.put("xauth_random", randomString);
            headersHashMap.put("xauth_timestamp", timeStamp);
            headersHashMap.put("xauth_hash", xauthhash);

            // Sent with the read tag, which no callback handles, so the reply is dropped.
            ConnectionManager.getInstance().executePUTRequest(baseURL, headersHashMap, ConnectionManager.ContentType.APPLICATION_JSON, postString, this, kReadMessagesServiceTag);
        }
    }

    private void markMessageAsDeletedOnServer(MessageModel msg)
    {
        Map<String, Object> appSpecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
        if(appSpecifics != null)
        {
            Map<String, Object> admini_urls = (Map<String, Object>) appSpecifics.get("urls");
            String baseURL = (String) admini_urls.get("webserviceBaseURL");
            baseURL = baseURL.concat(kDeletedMessagesServiceParameter);

            // Uses the same body template as marking read. Only the service path differs.
            String postString = String.format(kReadMessagePutDataStruture, msg.getMessageID(), SessionManager.getSharedInstance(mContext).getLastKnownSession());

            AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
            String timeStamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();

            String randomString = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();

            String xauthhash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForPostRequest( SolnoNiaDefine.XAID, randomString, timeStamp, postString );
            HashMap<String, String> headersHashMap = new HashMap<String, String>();
            headersHashMap.put("xauth_xaid", SolnoNiaDefine.XAID);
            headersHashMap.put("xauth_random", randomString);
            headersHashMap.put("xauth_timestamp", timeStamp);
            headersHashMap.put("xauth_hash", xauthhash);

            ConnectionManager.getInstance().executePUTRequest(baseURL, headersHashMap, ConnectionManager.ContentType.APPLICATION_JSON, postString, this, kDeletedMessagesServiceTag);
        }
    }


    /**
     * Ends the current refresh without new messages and notifies the observers.
     */
    private void refreshingMessagesFailed()
    {
        // Both the success and the failure path clear loading and notify. Failure leaves the list
        // unchanged.
        loading = false;
        setChanged();
        notifyObservers();
    }

    /**
     * expectedSize matters only while no list is in memory. Once the list exists, it is returned
     * as is.
     */
    private List<MessageModel> getArrayOfMessages(int expectedSize)
    {
        if( arrayOfMessages == null )
        {
            if(expectedSize == 0)
            {
                arrayOfMessages = loadArrayOfMessagesFromCache();
            }
            else
            {
                arrayOfMessages = new ArrayList<>(expectedSize);
            }
        }
        return arrayOfMessages;
    }

    private void saveArrayOfMessagesToCache(List<MessageModel> listToSave)
    {
        File cache_dir = mContext.getCacheDir();
        // The system may clear the cache directory. The loader then finds no file and starts with
        // an empty list.
        File suspend_f = new File(cache_dir.getAbsoluteFile() + File.separator + kMessagesArrayFileName);

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        boolean keep = true;
        try
        {
            fos = new FileOutputStream(suspend_f);
            oos = new ObjectOutputStream(fos);
            // Needs the list and every MessageModel to be Serializable. Any failure is caught
            // below.
            oos.writeObject( listToSave );
        }
        catch (Exception error)
        {
            keep = false;
            Log.e("SolnoNia-Assistent", "Failed to save messages to cache",error );
        }
        finally
        {
            try
            {
                // The object stream is closed before the file stream. Errors while closing are
                // ignored.
                if (oos != null) oos.close();
                if (fos != null) fos.close();
                // A partly written file is removed, so the next load finds no file and returns an
                // empty list instead of failing to read it.
                if (keep == false) suspend_f.delete();
            }
            catch (Exception e)
            {
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<MessageModel> loadArrayOfMessagesFromCache()
    {
        List<MessageModel> list = null;
        File cache_dir = mContext.getCacheDir();
        File suspend_f = new File(cache_dir.getAbsoluteFile() + File.separator + kMessagesArrayFileName);

        // No saved file yields an empty list, never null.
        if(suspend_f.exists() == false)
        {
            list = new ArrayList<MessageModel>();
        }
        else
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try
            {
                fis = new FileInputStream(suspend_f);
                ois = new ObjectInputStream(fis);

                // Unchecked cast. The element type is not verified here.
                list = (List<MessageModel>) ois.readObject();
            }
            catch (Exception e)
            {
                // Any read or cast failure yields an empty list. The file itself is left in place.
                list = new ArrayList<>();
                Log.e("SolnoNia-Assistent", "Failed to load messages from cache",e );
            }
            finally
            {
                try
                {
                    if (ois != null) ois.close();
                    if (fis != null) fis.close();
                }
                catch (Exception e) {}
            }
        }

        return  list;
    }

    //endregion

}
