/*
 * Keeps one process-wide list of shop models, parsed from a JSON array, and tells observers when a
 * fresh download replaces it. refreshShopList reads the shop list URL from the engine's
 * app-specific settings. On a background thread it signs a HEAD request and compares the returned
 * ETag with the one kept in shared preferences, and only a new or changed ETag leads to a GET. A
 * download that parses is written to private storage, its ETag stored and observers notified.
 * getListOfShops loads lazily from the stored copy, then the bundled asset, then an empty list, so
 * readers never get null.
 */
package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.ShopModel;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListManager extends Observable
{

    /**
     * Created on the first getSharedInstance call; later calls return it and ignore the context
     * they pass.
     */
    private static ShopListManager sharedInstance = null;
    /**
     * Preference key for the ETag of the last download that parsed; isFileModified compares the
     * server's tag against it.
     */
    private static final String SHOP_LIST_ETAG_KEY = "shop_list_etag_key";
    private Context mContext;
    /**
     * Null until first loaded; afterwards it is replaced as a whole, never refilled, by
     * getListOfShops or a parsed download.
     */
    private List<ShopModel> mListOfShops;
    /**
     * Set while a refresh runs, so a second refreshShopList call in that window returns at once;
     * cleared when the worker thread ends or when no settings map is available.
     */
    private boolean loading = false;

    // Private Constructor
    private ShopListManager(Context aContext)
    {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // an activity for the life of the process.
        this.mContext = aContext.getApplicationContext();
    }

    /**
     * Get a shared instance
     * 
     * @param externalContext
     * @return
     */
    public synchronized static ShopListManager getSharedInstance(Context externalContext)
    {
        // The method is synchronized, so the null check and the creation happen together and two
        // threads cannot build two instances.
        if (sharedInstance == null)
        {
            sharedInstance = new ShopListManager(externalContext);
        }
        return sharedInstance;
    }

    /**
     * Returns at once and does the network work on a new thread; observers hear of a change only
     * through connectionFinishedWithString. Without a settings map it just makes sure a list is
     * loaded on the calling thread.
     */
    public void refreshShopList()
    {
        if (!loading)
        {
            loading = true;

            // Read on the calling thread and held in a final local so the worker thread can use
            // it.
            final Map<String, Object> mapWithAppspecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();

            if (mapWithAppspecifics != null && mapWithAppspecifics instanceof Map<?, ?>)
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // A null URL skips the network and loads the stored or bundled list
                        // instead.
                        String shopListUrl = (String) ((Map<String, Object>) mapWithAppspecifics.get("urls")).get("shopListURL");

                        if (shopListUrl != null)
                        {
                            AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
                            // Timestamp, random value and URL are passed to the hash, so each
                            // request gets its own signature, sent with them as the four xauth
                            // headers below.
                            String solnoNiaTimestamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();
                            String random = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();

                            String hash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForGetRequest(SolnoNiaDefine.XAID, random, solnoNiaTimestamp, shopListUrl);

                            HashMap<String, String> headersHashMap = new HashMap<String, String>();
                            headersHashMap.put("xauth_xaid", SolnoNiaDefine.XAID);
                            headersHashMap.put("xauth_random", random);
                            headersHashMap.put("xauth_timestamp", solnoNiaTimestamp);
                            headersHashMap.put("xauth_hash", hash);

                            // Only a new or changed ETag downloads the body; otherwise the cached
                            // list is loaded if it isn't already.
                            if (isFileModified(shopListUrl, headersHashMap))
                            {
                                downloadFile(shopListUrl, headersHashMap);
                            }
                            else
                            {
                                getListOfShops();
                            }
                        }
                        else
                        {
                            getListOfShops();
                        }

                        // Reached on every path through the worker, so the next refresh can start.
                        loading = false;
                    }
                }).start();

            }
            else
            {
                loading = false;
                getListOfShops();
            }

        }

    }

    /**
     * Linear scan that compares IDs ignoring case and returns the first match, or null when none
     * matches. It loads the list first if needed, so it may read files on the calling thread.
     */
    public ShopModel getShopWithID(String shopID)
    {
        ShopModel result = null;
        for (ShopModel aShopModel : getListOfShops())
        {
            if (aShopModel.getShopID().equalsIgnoreCase(shopID))
            {
                result = aShopModel;
                break;
            }
        }

        return result;
    }

    /**
     * Tries the stored download first, then the bundled asset, then an empty list; a stored file
     * that is missing or does not parse falls through to the asset.
     */
    public List<ShopModel> getListOfShops()
    {
        // Loads only once; later calls return that list until a download replaces it.
        if (mListOfShops == null)
        {

            boolean succes = false;
            try
            {
                String jsonFromFile = readFromFile();
                if (jsonFromFile != null)
                {
                    mListOfShops = parseJsonString(jsonFromFile);
                    succes = true;
                }

            }
            catch (JSONException e)
            {}

            if (!succes)
            {
                String jsonFromFile = readFromAssetsFile();
                if (jsonFromFile != null && jsonFromFile != null)
                {
                    try
                    {
                        mListOfShops = parseJsonString(jsonFromFile);
                        succes = true;
                    }
                    catch (JSONException e)
                    {}

                }
            }

            // The empty list is cached too, so later calls do not retry the files until a download
            // replaces it.
            if (!succes)
            {
                mListOfShops = new ArrayList<ShopModel>();
            }
        }

        return mListOfShops;
    }

    // ------ PRIVATE METHODS --------

    private boolean isFileModified(String url, HashMap<String, String> headersHashMap)
    {
        // Stays false when the request fails or the server sends no ETag, so a failed check loads
        // the local list instead of downloading.
        boolean fileModified = false;

        // This is a static setting, so it applies to every HttpURLConnection created afterwards in
        // the process.
        HttpURLConnection.setFollowRedirects(true);

        HttpURLConnection con = null;
        try
        {

            con = (HttpURLConnection) new URL(url).openConnection();

            for (Map.Entry<String, String> entry : headersHashMap.entrySet())
            {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // HEAD asks only for headers, so the ETag is read without fetching the body.
            con.setRequestMethod("HEAD");
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        String eTag = con != null ? con.getHeaderField("ETag") : null;

        SharedPreferences prefs = mContext.getSharedPreferences("SolnoNia-Assistent", Context.MODE_PRIVATE);

        // The comparison ignores case: a stored "abc" against a server "ABC" counts as unchanged,
        // while a missing stored key counts as changed.
        if (eTag != null && (!prefs.contains(SHOP_LIST_ETAG_KEY) || !prefs.getString(SHOP_LIST_ETAG_KEY, "").equalsIgnoreCase(eTag)))
        {
            fileModified = true;
        }

        return fileModified;
    }

    private void downloadFile(String url, HashMap<String, String> headersHashMap)
    {
        HttpURLConnection con = null;
        try
        {
            // The GET carries the same signed headers as the HEAD check.
            con = (HttpURLConnection) new URL(url).openConnection();

            for (Map.Entry<String, String> entry : headersHashMap.entrySet())
            {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }

            con.setRequestMethod("GET");

            // Let's start the actual work...
            InputStream response = con.getInputStream();

            // Read the data from the stream
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int read = 0;
            // Reads in 1024-byte chunks into a growable buffer; its 50-byte start size only sets
            // the first capacity.
            int bufSize = 1024;
            byte[] buffer = new byte[bufSize];
            while (true)
            {
                read = response.read(buffer);
                // read returns -1 at end of stream; a read of 0 appends nothing and loops again.
                if (read < 0)
                {
                    break;
                }
                baf.append(buffer, 0, read);
            }
            // closing the stream
            response.close();

            // The body is decoded as UTF-8, and the ETag is saved only when the body parses, so an
            // unparsable body is fetched again on the next refresh.
            if (connectionFinishedWithString(new String(baf.toByteArray(), "UTF-8")))
            {
                // Taken from the GET response, not the HEAD one, so the stored tag belongs to the
                // body just parsed.
                String eTag = con.getHeaderField("ETag");

                SharedPreferences prefs = mContext.getSharedPreferences("SolnoNia-Assistent", Context.MODE_PRIVATE);
                prefs.edit().putString(SHOP_LIST_ETAG_KEY, eTag).apply();
            }
        }
        catch (ClientProtocolException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Also closes the stream and the connection when reading failed
            if (con != null)
            {
                con.disconnect();
            }
        }

    }

    /**
     * Returns false for null or for JSON that is not an array of objects; then the current list,
     * the stored file and the observers are left untouched.
     */
    private boolean connectionFinishedWithString(String stringResponse)
    {

        boolean succes = false;

        if (stringResponse != null)
        {

            try
            {
                // The new list replaces the old instance instead of refilling it, so a caller
                // going through the old list on another thread is not disturbed.
                mListOfShops = parseJsonString(stringResponse);

                // The raw text is stored unchanged so readFromFile can parse it on a later start.
                writeToFile(stringResponse);
                succes = true;

                // setChanged must come first, or notifyObservers sends nothing; observers are
                // called on the download thread.
                setChanged();
                notifyObservers();

            }
            catch (JSONException e)
            {
                succes = false;
                e.printStackTrace();
            }

        }

        return succes;

    }

    /**
     * Throws on the first bad element, so a partly parsed array never replaces the list. For
     * example, an array of two objects gives a two-item list and "[]" gives an empty one.
     */
    private List<ShopModel> parseJsonString(String json) throws JSONException
    {

        ShopModel shop;
        List<ShopModel> listOfTemporaryShops = new ArrayList<ShopModel>();

        JSONArray jsonArrayOfShops = new JSONArray(json);

        for (int index = 0; index < jsonArrayOfShops.length(); index++)
        {
            JSONObject shopJSONObject = jsonArrayOfShops.getJSONObject(index);
            shop = new ShopModel(shopJSONObject);
            listOfTemporaryShops.add(shop);
        }

        return listOfTemporaryShops;
    }

    // -------- FILE READ/WRITE METHODS ---------
    private boolean writeToFile(String data)
    {
        boolean succes = false;

        try
        {
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput("97.ShopList.json", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            succes = true;
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return succes;
    }

    /**
     * Returns null when the file is absent or unreadable, which sends getListOfShops on to the
     * asset.
     */
    private String readFromFile()
    {

        String ret = null;

        try
        {
            InputStream inputStream = mContext.openFileInput("97.ShopList.json");

            if (inputStream != null)
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks, so the lines are joined without them.
                while ((receiveString = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e("login activity", "File not found: " + e.toString());
        }
        catch (IOException e)
        {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Same read as readFromFile, but from the packaged assets; it returns null on any I/O failure.
     */
    private String readFromAssetsFile()
    {
        String json = null;

        try
        {
            StringBuilder buf = new StringBuilder();
            InputStream json_stream = mContext.getAssets().open("97.ShopList.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(json_stream));

            String str;

            while ((str = in.readLine()) != null)
            {
                buf.append(str);
            }

            in.close();

            json = buf.toString();
        }
        catch (IOException ex)
        {
            return null;
        }

        return json;
    }

}
