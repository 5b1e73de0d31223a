package com.velvira.framework.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velvira.framework.utils.TMCLog;
import com.velvira.tools.tmcconnectionmanager.models.TMCAuthenticationParameters;
import com.velvira.tools.tmcconnectionmanager.utils.TMCSSLContextFactory;
import com.velvira.tools.tmcconnectionmanager.utils.TMCStreamUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * This class manages the application's HTTP connections.
 * 
 * Plain requests are executed using {@link ConnectionManager#executePOSTRequest(String, HashMap, ContentType, Object, DataManager, int)}, {@link ConnectionManager#executeGETRequest(String, HashMap, DataManager, int)} or {@link ConnectionManager#executePUTRequest(String, HashMap, ContentType, Object, DataManager, int)}.
 * To authenticate the connection using XAID, a private key, a random value, a timestamp and a hash, use one of the following methods:
 * - {@link ConnectionManager#executePOSTWithTMCAuthRequest(String, HashMap, ContentType, Object, DataManager, int, String, String)}
 * - {@link ConnectionManager#executeGETWithTMCAuthRequest(String, HashMap, DataManager, int, String, String)}
 * - {@link ConnectionManager#executePUTWithTMCAuthRequest(String, HashMap, ContentType, Object, DataManager, int, String, String)}
 * 
 * Use {@link ConnectionManager#loadClientCertificateFromAssets(Context, String, String)} to load a client certificate.
 */
public class ConnectionManager {
	/**
	 * Headers, timeouts, client certificate and trust manager are static and shared by every
	 * request. They are read when a request starts running on a pool thread, so a change also
	 * reaches requests still waiting in the queue.
	 */
	private static final String TAG = "CONNECTION_MANAGER";
	
	//Core number of threads of the thread pool executor and capacity of the work queue
	private static final int EXECUTING_TASKS = 10;
	//Max threads to be able to execute in parallel
	private static final int MAX_CORE_POOLSIZE = 30;
	//Keep alive time for idle threads above the core size
    private static final long KEEP_ALIVE_TIME = 10000;//10 seconds    
    
    //Queue of pending requests, bounded to EXECUTING_TASKS elements
    private static final BlockingQueue<Runnable> mPoolWorkQueue = new LinkedBlockingQueue<Runnable>(EXECUTING_TASKS);
    //Executor running the requests
    private static ThreadPoolExecutor mRequestsExecutor;    
    
    private static HashMap<String,String> mHttpHeaders;
	private static final String HASH_TYPE = "HmacSHA1";
	
	private static final String HTTP_HEADER_ACCEPT = "Accept";
	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
	private static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
	
	private static final int DEFAULT_READ_TIMEOUT = (15 * 1000); // milliseconds
	
	private static ConnectionManager mSharedConnectionManagerInstance;
	private static TMCAuthenticationParameters mAuthParameters;
    private static X509TrustManager mCustomTrustManager;
	
	private ConnectionManager()
    {
        // Threads above the 10 core threads are only created once the 10-slot queue is full. So
        // requests 1–10 start threads, 11–20 wait in the queue, 21–40 start extra threads up to
        // 30, and a 41st arriving while all are busy is rejected. Requests 21–40 therefore run
        // before the queued 11–20, so submission order is not execution order.
        mRequestsExecutor = new ThreadPoolExecutor(EXECUTING_TASKS, MAX_CORE_POOLSIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, mPoolWorkQueue);
    }
	
	/**
	 * The static access to get the instance of this manager
	 */
	public static ConnectionManager getInstance()
	{
		if (mSharedConnectionManagerInstance == null)
		{
			mSharedConnectionManagerInstance = new ConnectionManager();
		}
		
		return mSharedConnectionManagerInstance;
	}
	
	/**
	 * Add a generic HTTP header
	 * @param headerName
	 * @param headerValue
	 */
	public static synchronized void addGenericHttpHeader(String headerName, String headerValue)
	{
	    if (mHttpHeaders == null)
        {
	        mHttpHeaders = new HashMap<String,String>();
        }
	    
	    // A second call with the same name replaces the earlier value for all later requests.
	    mHttpHeaders.put(headerName, headerValue);
	}
	
	/**
     * Allows to establish an alternative X509TrustManager to be set to the SSLSocketFactory
     * @param trustManager Custom TrustManager
     */
    public static void loadCustomTrustManager(X509TrustManager trustManager){
        mCustomTrustManager = trustManager;
    }
	
	
	/**
	 * Load client certificate from a path into assets directory to perform an HTTPS connection
	 * @param certificateNameString Certificate filename located in assets folder of the project
	 * @param certificatePasswordString Password of the certificate provided to be validated in the server
	 */
	public static void loadClientCertificateFromAssets(Context ctx, String certificateNameString, String certificatePasswordString){
		AssetManager assetManager = ctx.getAssets();
		InputStream certificateInputStream;
		try {
			certificateInputStream = assetManager.open(certificateNameString);
			
			
			// The certificate is copied into the app's private files directory because the SSL
			// setup takes a File. A file with the same name is overwritten.
			FileOutputStream fos = ctx.openFileOutput(certificateNameString, Context.MODE_PRIVATE);

            byte[] buf = new byte[1024];
            int len;
            
            while((len=certificateInputStream.read(buf))>0)
                {
                   fos.write(buf,0,len);
                }
            fos.close();
			certificateInputStream.close();
			
			File certificateFile = new File(ctx.getFilesDir() + "/" + certificateNameString);
			
			//Assign filepath
			mAuthParameters = new TMCAuthenticationParameters();
			mAuthParameters.setClientCertificate(certificateFile);
			mAuthParameters.setClientCertificatePassword(certificatePasswordString);
		} catch (IOException e) {
			// The certificate parameters are only replaced after a full copy, so on failure any
			// previously loaded certificate stays in use.
			TMCLog.e(TAG, ctx.getClass().getName(), "loadClientCertificateFromAssets", "Couldn't open target certificate from assets.");
			e.printStackTrace();
		}
	}
	
	/**
	 * The time to wait for connection to the target host, in miliseconds.
	 * While it is -1 no connect timeout is set on the connection.
	 */
	private static int mConnectTimeout = -1;
	
	/**
	 * Time allowed to wait for a "read" call from the InputStream to complete.
	 * This value is user definable.
	 */
	private static int mReadTimeout = DEFAULT_READ_TIMEOUT;
	
	/**
	 * Sets the connect timeout in miliseconds used by all following connections.
	 * A value of -1 leaves the connection's default connect timeout.
	 * 
	 * @param miliSeconds - connection timeout in miliseconds.
	 */
	public static void setConnectTimeout(int miliSeconds){
		// Applies to every request that starts running after this call.
		mConnectTimeout = miliSeconds;
	}
	
	/**
	 * Sets the read timeout to a specified timeout, in milliseconds. A non-zero value specifies the timeout when reading from Input stream when a connection is established to a resource
	 * @param miliSeconds Timeout in milliseconds to read from Input stream. A non-zero value specifies the timeout, a timeout of zero is interpreted as an infinite timeout.
	 * Default Read timeout is set up to {@link ConnectionManager#DEFAULT_READ_TIMEOUT}
	 */
	public static void setReadTimeout(int miliSeconds){
		mReadTimeout = miliSeconds;
	}

	/**
	 * A simple call to check for Internet connection. It is recommended that methods using the ConnectionManager
	 * to check Internet connection before starting a connection.
	 * @param ctx This param is used to get the system service CONNECTIVITY_SERVICE.
	 * @return true if there is Internet connection, false if there isn't
	 */
	public static boolean isInternetConnectionAlive(Context ctx){

		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network.
		if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()){
			return true;
		}
		else{
			return false;
		}

	}
	
	/**
	 * Asynchronous method to use to execute a HTTP connection using PUT method.
	 * @param urlString webservice url to perform the PUT
	 * @param httpHeaders Headers to add to the http connection
	 * @param listener Object that receives the result of the request.
	 * @param tag - Optional - This param can be used to identify the request.
	 * @param useSSLTrust stored with the request; currently not used by the connection.
	 */
	public void executePUTRequest(final String urlString, 
			final HashMap<String,String> httpHeaders,
			final ContentType requestContentType,
			final Object PUTObject,
			final DataManager listener, 
			final int tag,
			final boolean useSSLTrust)
	{
	    RequestPUTRunnable putRunnable = new RequestPUTRunnable(urlString, httpHeaders, requestContentType, PUTObject, listener, tag, useSSLTrust);
	    
        try
        {
            // A rejected request is only logged: the listener is never called and the caller gets
            // no exception. The POST and GET variants behave the same.
            mRequestsExecutor.execute(putRunnable);
        }
        catch (RejectedExecutionException ree)
        {
            ree.printStackTrace();
            TMCLog.e(TAG, this.getClass().getName(), "executePUTRequest", "The thread couldn't be added to the queue because the queue exceeded its limits");
        }
	}
	
	/**
	 * Asynchronous method to use to execute a HTTP connection using PUT method.
	 * @param urlString webservice url to perform the PUT
	 * @param httpHeaders Headers to add to the http connection
	 * @param listener Object that receives the result of the request.
	 * @param tag - Optional - This param can be used to identify the request.
	 */
	public void executePUTRequest(final String urlString, 
			final HashMap<String,String> httpHeaders,
			final ContentType requestContentType,
			final Object PUTObject,
			final DataManager listener, 
			final int tag)
	{
	    executePUTRequest(urlString, httpHeaders, requestContentType, PUTObject, listener, tag, false);
	}
	
	/**
	 * Asynchronous method to use to execute a HTTP connection using PUT method.
	 * @param urlString webservice url to perform the PUT
	 * @param httpHeaders Headers to add to the http connection
	 * @param listener Object that receives the result of the request.
	 * @param tag - Optional - This param can be used to identify the request.
	 * @param xaid XAID of the application.
	 * @param privateKey Private key used to sign the request.
	 * @param useSSLTrust stored with the request; currently not used by the connection.
	 */
	public void executePUTWithTMCAuthRequest(final String urlString, 
			final HashMap<String,String> httpHeaders,
			final ContentType requestContentType,
			final Object PUTObject,
			final DataManager listener, 
			final int tag,
			final String xaid,
			final String privateKey,
			final boolean useSSLTrust)
	{
		
		// The headers are signed and copied here, before queuing, so the timestamp is the time of
		// the call, not the time the request runs.
		HashMap<String,String> httpHeadersWithTMCAuth = getHTTPHeadersWithTMCAuth(httpHeaders, PUTObject, xaid, privateKey);
        
        executePUTRequest(urlString, httpHeadersWithTMCAuth, requestContentType, PUTObject, listener, tag, useSSLTrust);
	}
	
	/**
	 * Asynchronous method to use to execute a HTTP connection using PUT method.
	 * @param urlString webservice url to perform the PUT
	 * @param httpHeaders Headers to add to the http connection
	 * @param listener Object that receives the result of the request.
	 * @param tag - Optional - This param can be used to identify the request.
	 * @param xaid XAID of the application.
	 * @param privateKey Private key used to sign the request.
	 */
	public void executePUTWithTMCAuthRequest(final String urlString, 
			final HashMap<String,String> httpHeaders,
			final ContentType requestContentType,
			final Object PUTObject,
			final DataManager listener, 
			final int tag,
			final String xaid,
			final String privateKey)
	{
		executePUTWithTMCAuthRequest(urlString, httpHeaders, requestContentType, PUTObject, listener, tag, xaid, privateKey, false);
	}
	
	/**
	 * Asynchronous method to use to execute a HTTP connection using POST method.
	 * @param urlString webservice url to perform the POST
	 * @param httpHeaders Headers to add to the http connection
	 * @param listener Object that receives the result of the request.
	 * @param tag - Optional - This param can be used to identify the request.
	 * @param useSSLTrust stored with the request; currently not used by the connection.
	 */
	public void executePOSTRequest(final String urlString, 
			final HashMap<String,String> httpHeaders,
			final ContentType requestContentType,
			final Object POSTObject,
			final DataManager listener, 
			final int tag,
			final boolean useSSLTrust)
	{
	    RequestPOSTRunnable postRunnable = new RequestPOSTRunnable(urlString, httpHeaders, requestContentType, POSTObject, listener, tag, useSSLTrust);
	    
        try
        {
            mRequestsExecutor.execute(postRunnable);
        }
        catch (RejectedExecutionException ree)
        {
            ree.printStackTrace();
            TMCLog.e(TAG, this.getClass().getName(), "executePOSTRequest", "The thread couldn't be added to the queue because the queue exceeded its limits");
        }
	}
	
	/**
	 * Asynchronous method to use to execute a HTTP connection using POST method.
	 * @param urlString webservice url to perform the POST
	 * @param httpHeaders Headers to add to the http connection
	 * @param listener Object that receives the result of the request.
	 * @param tag - Optional - This param can be used to identify the request.
	 */
	public void executePOSTRequest(final String urlString, 
			final HashMap<String,String> httpHeaders,
			final ContentType requestContentType,
			final Object POSTObject,
			final DataManager listener, 
			final int tag)
	{
	    executePOSTRequest(urlString, httpHeaders, requestContentType, POSTObject, listener, tag, false);
	}
	
	/**
	 * Asynchronous method to use to execute a HTTP connection using POST method.
	 * @param urlString webservice url to perform the POST
	 * @param httpHeaders Headers to add to the http connection
	 * @param listener Object that receives the result of the request.
	 * @param tag - Optional - This param can be used to identify the request.
	 * @param xaid XAID of the application.
	 * @param privateKey Private key used to sign the request.
	 * @param useSSLTrust stored with the request; currently not used by the connection.
	 */
	public void executePOSTWithTMCAuthRequest(final String urlString, 
			final HashMap<String,String> httpHeaders,
			final ContentType requestContentType,
			final Object POSTObject,
			final DataManager listener, 
			final int tag,
			final String xaid,
			final String privateKey,
			final boolean useSSLTrust)
	{
		
        HashMap<String,String> httpHeadersWithTMCAuth = getHTTPHeadersWithTMCAuth(httpHeaders, POSTObject, xaid, privateKey);
        
        executePOSTRequest(urlString, httpHeadersWithTMCAuth, requestContentType, POSTObject, listener, tag, useSSLTrust);
	}
	
	/**
	 * Asynchronous method to use to execute a HTTP connection using POST method.
	 * @param urlString webservice url to perform the POST
	 * @param httpHeaders Headers to add to the http connection
	 * @param listener Object that receives the result of the request.
	 * @param tag - Optional - This param can be used to identify the request.
	 * @param xaid XAID of the application.
	 * @param privateKey Private key used to sign the request.
	 */
	public void executePOSTWithTMCAuthRequest(final String urlString, 
			final HashMap<String,String> httpHeaders,
			final ContentType requestContentType,
			final Object POSTObject,
			final DataManager listener, 
			final int tag,
			final String xaid,
			final String privateKey)
	{
		executePOSTWithTMCAuthRequest(urlString, httpHeaders, requestContentType, POSTObject, listener, tag, xaid, privateKey, false);
	}
	
	/**
     * Asynchronous method to use to execute a HTTP connection using GET method.
     * @param urlString webservice url to perform the GET
     * @param httpHeaders Headers to add to the http connection
     * @param listener Object that receives the result of the request.
     */
    public void executeGETRequest(final String urlString, 
            final HashMap<String, String> httpHeaders, 
            final DataManager listener, 
            final int tag,
            final boolean useSSLTrust)
    {
        RequestGETRunnable getRunnable = new RequestGETRunnable(urlString, httpHeaders, listener, tag, useSSLTrust);
        
        try
        {
            mRequestsExecutor.execute(getRunnable);
        }
        catch (RejectedExecutionException ree)
        {
            ree.printStackTrace();
            TMCLog.e(TAG, this.getClass().getName(), "executeGETRequest", "The thread couldn't be added to the queue because the queue exceeded its limits");
        }
    }
    
    /**
     * Asynchronous method to use to execute a HTTP connection using GET method.
     * @param urlString webservice url to perform the GET
     * @param httpHeaders Headers to add to the http connection
     * @param listener Object that receives the result of the request.
     */
    public void executeGETRequest(final String urlString, 
            final HashMap<String, String> httpHeaders, 
            final DataManager listener, 
            final int tag)
    {
        executeGETRequest(urlString, httpHeaders, listener, tag, false);
    }
    
    /**
     * Asynchronous method to use to execute a HTTP connection using GET method.
     * @param urlString webservice url to perform the GET
     * @param httpHeaders Headers to add to the http connection
     * @param listener Object that receives the result of the request.
     * @param tag - Optional - This param can be used to identify the request.
     */
    public void executeGETWithTMCAuthRequest(final String urlString,
            final HashMap<String, String> httpHeaders, 
            final DataManager listener, 
            final int tag,
            final String xaid,
            final String privateKey,
            final boolean useSSLTrust)
    {
        // For GET the full URL string, including any query, is what gets signed.
        HashMap<String,String> httpHeadersWithTMCAuth = getHTTPHeadersWithTMCAuth(httpHeaders, urlString, xaid, privateKey);
        
        executeGETRequest(urlString, httpHeadersWithTMCAuth, listener, tag, useSSLTrust);
    }
    
    /**
     * Asynchronous method to use to execute a HTTP connection using GET method.
     * @param urlString webservice url to perform the GET
     * @param httpHeaders Headers to add to the http connection
     * @param listener Object that receives the result of the request.
     * @param tag - Optional - This param can be used to identify the request.
     */
    public void executeGETWithTMCAuthRequest(final String urlString, 
            final HashMap<String, String> httpHeaders,
            final DataManager listener, 
            final int tag,
            String xaid, 
            String privateKey)
    {
        executeGETWithTMCAuthRequest(urlString, httpHeaders, listener, tag, xaid, privateKey, false);
    }
	
	/**
	 * Method to get information about the last modified status returned by the target resource.
	 * @param URLString URL of the target resource we would like to check for last modified date.
     * @return Date containing last modified status of the target resource
     * NULL if there is no last-modified header on response, or an error occur when getting the url or the connection is wrong
	 */
	public static Date getLastModifiedDate(String URLString) {
		Date result = null;
		
		// setFollowRedirects is JVM-wide; it is switched off so the first response's own header is
		// read, then restored below.
		boolean followRedirects = HttpURLConnection.getFollowRedirects();
        HttpURLConnection.setFollowRedirects(false);
		
		try {
			URL url = new	URL(URLString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			// This opens the connection itself. It returns 0 when the header is missing or can't
			// be parsed, which leaves the result null.
			long lastModifiedInMillis = connection.getLastModified();
			
			if (lastModifiedInMillis != 0){
				result = new Date(lastModifiedInMillis);
			}
			connection.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//Turn again setFollowRedirects with it's previous value
		HttpURLConnection.setFollowRedirects(followRedirects);

		return result;
	}
	
	@Deprecated
	public Object executeTMCPOSTRequestWithJSON(String xaid, String privateKey, String webserviceUrl, JSONObject objectToSend, DataManager listener)
	{
		// Tag -1 makes this request impossible to cancel with cancelRequest.
		executePOSTWithTMCAuthRequest(webserviceUrl, null, ContentType.APPLICATION_JSON, objectToSend, listener, -1, xaid, privateKey);
		return null;
	}
	
	@Deprecated
	public Object executePOSTRequestWithJSON(String webserviceUrl, JSONObject objectToSend, DataManager listener)
	{
		executePOSTRequest(webserviceUrl, null, ContentType.APPLICATION_JSON, objectToSend, listener, -1);
		return null;
	}
	
	@Deprecated
	public Object executePOSTRequestWithXML(String webserviceUrl, String objectToSend, DataManager listener)
	{
		executePOSTRequest(webserviceUrl, null, ContentType.APPLICATION_XML, objectToSend, listener, -1);
		return null;
	}
	
	@Deprecated
	public void executeTMCGETRequestWithJSONResponse(String xaid, String privateKey, String webserviceUrl, DataManager listener)
	{
		executeGETWithTMCAuthRequest(webserviceUrl, null, listener, -1, xaid, privateKey);
	}
	
	@Deprecated
	public void executeGETRequestWithJSONResponse(String webserviceUrl, DataManager listener)
	{
		executeGETRequest(webserviceUrl, null, listener, -1);
	}
	
	/**
	 * @return the last modified time in milliseconds of the target resource, or 0 if it is unknown
	 */
	@Deprecated
	public static long lastModified(String url)
	{
		Date lastModifiedDate = getLastModifiedDate(url);
		// 0 covers both a missing header and any failure.
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0L;
	}
	
	/**
	 * Method to use to cancel queued requests. Requests that are already running are not affected.
	 * Every queued request with a matching tag is removed from the queue.
	 * @param tag the tag set to any connection request. If this tag is 0, will discard the operation as it can't be identified
	 * @return true if at least one request was queued and removed or false otherwise.
	 */
	public boolean cancelRequest(int tag)
	{
	    boolean requestCanceledAndUnqueued = false;
	    
	    // Tag 0 is refused outright.
	    if (tag == 0)
	    {
	        return requestCanceledAndUnqueued;
	    }
	    
	    //Matching runnables are collected first and removed after iterating the queue.
	    List<Runnable> listOfRunnableToUnQueue = new ArrayList<Runnable>();
	    
	    BlockingQueue<Runnable> queueOfRequests = mRequestsExecutor.getQueue();
	    
	    Runnable runnableToCheck = null;
	    int runnableTag = -1;
	    for(Iterator<Runnable> runnableIterator = queueOfRequests.iterator(); runnableIterator.hasNext();)
	    {
	        runnableToCheck = runnableIterator.next();
	        runnableTag = -1;
	        
	        //Get the tag to compare according to the runnable type
	        if (runnableToCheck.getClass() == RequestPOSTRunnable.class)
	        {
	            RequestPOSTRunnable postRunnable = (RequestPOSTRunnable) runnableToCheck;
	            runnableTag = postRunnable.mTag;
	        }
	        else if (runnableToCheck.getClass() == RequestGETRunnable.class)
	        {
	            RequestGETRunnable getRunnable = (RequestGETRunnable) runnableToCheck;
	            runnableTag = getRunnable.mTag;
	        }
	        else if (runnableToCheck.getClass() == RequestPUTRunnable.class)
	        {
	            RequestPUTRunnable putRunnable = (RequestPUTRunnable) runnableToCheck;
	            runnableTag = putRunnable.mTag;
	        }
	        
	        // -1 marks "no tag found". Requests submitted with tag -1, as the deprecated methods
	        // do, can therefore never be cancelled.
	        if (runnableTag != -1)
	        {
	            //Compare the tag
	            if (runnableTag == tag)
	            {
	                listOfRunnableToUnQueue.add(runnableToCheck);
	            }
	        }
	    }
	    
	    if (listOfRunnableToUnQueue.size() > 0)
	    {
	        boolean successCancel;
	        
	        for(Runnable runnableToUnQueue : listOfRunnableToUnQueue)
	        {
	            // Removal fails if a worker took the runnable after the scan; that request then
	            // runs normally.
	            successCancel = mRequestsExecutor.remove(runnableToUnQueue);
	            
	            if (successCancel)
	            {
	                requestCanceledAndUnqueued = true;
	                Log.v("TAG", "Unqueuing " + runnableToUnQueue.getClass() + " with tag: " + tag + ". Current active count: " + mRequestsExecutor.getActiveCount());
	            }
	            else
	            {
	                Log.v("TAG", "UNABLE to unqueue " + runnableToUnQueue.getClass() + " with tag: " + tag + ". Current active count: " + mRequestsExecutor.getActiveCount());
	            }
	        }
	        
	        //Clean the queue
	        mRequestsExecutor.purge();
	    }
	    else
	    {
	        Log.v("TAG", "Tag: " + tag + " not found in the list of Runnables. Current active count: " + mRequestsExecutor.getActiveCount());
	    }
	    
	    
	    return requestCanceledAndUnqueued;
	}
	
	/***
	 * Auxiliary to store the connection's information
	 */
	private class RequestPOSTRunnable implements Runnable 
	{
		String mURLString;
	    HashMap<String,String> mHTTPHeaders;
	    ContentType mContentType;
	    Object mPOSTObject;
	    WeakReference<DataManager> mListener;
	    int mTag;
	    boolean mUseSSLTrust;
	    
	    public RequestPOSTRunnable(String urlString,  HashMap<String,String> httpHeaders, ContentType contentType, Object postObject, DataManager listener, int tag, boolean useSSLTrust)  
	    {  
	        mURLString = urlString;
	        mHTTPHeaders = httpHeaders;
	        mContentType = contentType;
	        mPOSTObject = postObject;
	        // Held weakly, so a queued request does not keep its listener alive.
	        mListener = new WeakReference<DataManager>(listener);
	        mTag = tag;
	        mUseSSLTrust = useSSLTrust;
	    }

		@Override
		public void run() {
			// The listener is looked up once here. If it was already collected the request still
			// runs but its result goes nowhere.
			executeHTTPURLConnection(mURLString, RequestMethod.POST, mContentType, mPOSTObject, mHTTPHeaders, mListener.get(), mTag, mUseSSLTrust);
		}
	}
	
	/***
	 * Auxiliary to store the connection's information
	 */
	private class RequestPUTRunnable implements Runnable 
	{
		String mURLString;
	    HashMap<String,String> mHTTPHeaders;
	    ContentType mContentType;
	    Object mPUTObject;
	    WeakReference<DataManager> mListener;
	    int mTag;
	    boolean mUseSSLTrust;
	    
	    public RequestPUTRunnable(String urlString,  HashMap<String,String> httpHeaders, ContentType contentType, Object putObject, DataManager listener, int tag, boolean useSSLTrust)  
	    {  
	        mURLString = urlString;
	        mHTTPHeaders = httpHeaders;
	        mContentType = contentType;
	        mPUTObject = putObject;
	        mListener = new WeakReference<DataManager>(listener);
	        mTag = tag;
	        mUseSSLTrust = useSSLTrust;
	    }

		@Override
		public void run() {
			executeHTTPURLConnection(mURLString, RequestMethod.PUT, mContentType, mPUTObject, mHTTPHeaders, mListener.get(), mTag, mUseSSLTrust);
		}
	}
	
	/***
	 * Aux class for GET requests
	 */
	private class RequestGETRunnable implements Runnable 
	{
	    private final String mURLString;
	    private final HashMap<String,String> mHTTPHeaders;
	    private final WeakReference<DataManager> mListener;
	    private final int mTag;
	    boolean mUseSSLTrust;
	    
	    public RequestGETRunnable(String urlString,  HashMap<String,String> httpHeaders, DataManager listener, int tag, boolean useSSLTrust)  
	    {  
	        mURLString = urlString;
	        mHTTPHeaders = httpHeaders;
	        mListener = new WeakReference<DataManager>(listener);
	        mTag = tag;
	        mUseSSLTrust = useSSLTrust;
	    }

		@Override
		public void run() {
			executeHTTPURLConnection(mURLString, RequestMethod.GET, null, null, mHTTPHeaders, mListener.get(), mTag, mUseSSLTrust);
		}
	}
	
	/**
	 * Builds a new header map with the four xauth headers. For GET the signed data is the URL, for
	 * POST and PUT it is the body object. A null body throws NullPointerException here on the
	 * caller's thread before anything is queued, so a signed PUT needs a body even though an
	 * unsigned PUT does not.
	 */
	private HashMap<String,String> getHTTPHeadersWithTMCAuth(HashMap<String,String> httpHeaders, Object urlOrPOSTObject, String xaid, String privateKey)
	{
	    // Seconds since the epoch, truncated: 12345678 ms becomes "12345".
	    String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String random = UUID.randomUUID().toString();
        
        //Auth headers, signed with the private key
        HashMap<String,String> httpHeadersWithTMCAuth;
        
        if (httpHeaders == null)
        {
            httpHeadersWithTMCAuth = new HashMap<String,String>();
        }
        else
        {
            // The caller's map is copied, not changed. The xauth entries put below replace any
            // caller header with the same name.
            httpHeadersWithTMCAuth = new HashMap<String,String>(httpHeaders);
        }
        
        httpHeadersWithTMCAuth.put("xauth_xaid", xaid);
        httpHeadersWithTMCAuth.put("xauth_random", random);
        httpHeadersWithTMCAuth.put("xauth_timestamp", timestamp);
        //The hashed data is the URL or the sent object as a string
        httpHeadersWithTMCAuth.put("xauth_hash", getHash(timestamp, random, privateKey, (urlOrPOSTObject.getClass() == String.class ? (String) urlOrPOSTObject : urlOrPOSTObject.toString())));
        
        return httpHeadersWithTMCAuth;
	}
	
	private String getHash(String timestamp, String random, String privateKey, String postData) {
        // The three parts are joined with no separator. For example, timestamp "12345", a UUID and
        // body "{}" give "12345" + UUID + "{}", and the receiver has to rebuild exactly this
        // string.
        String data = timestamp + random + postData;
        String result = "";
        
        try {
            // get an hmac_sha1 key from the raw key bytes
            Mac mac = Mac.getInstance(HASH_TYPE);
            // A null key throws NullPointerException and an empty key makes SecretKeySpec throw
            // IllegalArgumentException. Neither is caught here, so either reaches the caller of
            // the execute method.
            SecretKeySpec secret = new SecretKeySpec(privateKey.getBytes(), HASH_TYPE);
            mac.init(secret);
            // getBytes uses the platform default charset, the same as the body write in
            // executeHTTPURLConnection, so signed and sent bytes match.
            byte[] digest = mac.doFinal(data.getBytes());

            StringBuilder sb = new StringBuilder( digest.length * 2 );
            for( int i = 0; i < digest.length; i++ ) {
                // The mask stops sign extension: byte 0xFF alone would print as "ffffffff", masked
                // it prints "ff". A single digit such as "a" is padded to "0a", so a 20-byte SHA1
                // digest always becomes 40 lowercase hex characters.
                String s = Integer.toHexString( digest[i] & 0xFF );
                if( s.length() == 1 )
                    sb.append( '0' );
                sb.append( s );
            }

            result = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Both exceptions are only logged; the request is still sent with the empty result as
            // its hash.
            Log.v("TAG", "Exception [" + ex.getMessage() + "]", ex);
        } catch (InvalidKeyException ex) {
            Log.v("TAG", "Exception [" + ex.getMessage() + "]", ex);
        }

        return result;
    }
	
	public enum ContentType
	{
	    APPLICATION_JSON("application/json"),
	    APPLICATION_XML("application/xml"),
        TEXT_PLAIN("text/plain");

	    private final String mText;
	    private ContentType(final String text) {
	        this.mText = text;
	    }
	    
	    @Override
        public String toString() {
	        return mText;
	    }
	    
	    /**
	     * True for every current constant and false for null.
	     */
	    public static boolean isString(ContentType contentType)
	    {
	    	boolean conditionJSON = (contentType == ContentType.APPLICATION_JSON);
	    	boolean conditionText = (contentType == ContentType.TEXT_PLAIN);
	    	boolean conditionXML = (contentType == ContentType.APPLICATION_XML);
	    	
	    	return (conditionJSON || conditionText || conditionXML);
	    }
	    
	}
	
	public enum RequestMethod
	{
		GET("GET"),
		POST("POST"),
		PUT("PUT");
			
		private final String mText;
		private RequestMethod(final String text) {
			this.mText = text;
		}
		    
		@Override
		public String toString() {
			return mText;
		}
	}
	
	public enum ConnectionErrors 
	{
		ERROR_MALFORMED_URL,
		ERROR_REQUEST_SETUP,
		ERROR_EMPTY_RESPONSE,
		ERROR_CONNECTION,
		ERROR_IO,
		ERROR_WRONG_RESPONSE_CONTENT_TYPE,
		ERROR_TIMEOUT;	
	}
	
	private boolean isContentTypeStringFormat(String contentTypeString)
	{
		boolean result = false;
		
		if (contentTypeString != null)
		{
		
			// Matching is by case-sensitive substring and text, json and xml are tested before
			// image. "image/svg+xml" is therefore delivered as a string, and "Text/Plain" or a
			// missing header fall through to raw bytes.
			if (contentTypeString.contains("text"))
			{
				result = true;
			}
			else if (contentTypeString.contains("json"))
			{
				result = true;
			}
			else if (contentTypeString.contains("xml"))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	private boolean isContentTypeImageFormat(String contentTypeString)
	{
		boolean result = false;
		
		if (contentTypeString != null && contentTypeString.contains("image"))
		{
			result = true;
		}

		return result;
	}
	
	public class CMException extends Exception
	{
        private static final long serialVersionUID = 4831010977831640151L;

        public CMException(String message)
        {
            super(message);
        }
	}
	
    public class CMRequestContentTypeNotSupportedException extends CMException
    {
        private static final long serialVersionUID = 6464883164826694864L;

        public CMRequestContentTypeNotSupportedException(String message)
        {
            super(message);
        }
    }
    
    public class CMPOSTObjectException extends CMException
    {
        private static final long serialVersionUID = -951597458737415985L;

        public CMPOSTObjectException(String message)
        {
            super(message);
        }
    }
    
	public class CMEmptyResponseException extends CMException
	{
		private static final long serialVersionUID = 6170745201113661052L;

		public CMEmptyResponseException(String message)
		{
			super(message);
		}
	}
	
    
	//This method sets up the connection for the request, sends it, and passes the response to the listener.
	private void executeHTTPURLConnection(final String urlString, final RequestMethod requestMethod, final ContentType requestContentType, final Object sendingObject, HashMap<String, String> httpHeaders,DataManager listener, int tag, boolean useSSLTrust)
	{
		Log.d("TAG", "Executing HTTP connection with TAG: " + tag);
		
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		DataOutputStream out = null;

		try
		{
			//Create the URL
			URL url = new URL(urlString);
			
			urlConnection = (HttpURLConnection) url.openConnection();
			
			// If https with a loaded client certificate, set up the SSL socket factory
			if (urlConnection instanceof HttpsURLConnection && mAuthParameters != null)
			{
				SSLContext sslContext = TMCSSLContextFactory.getInstance().makeContext(
						mAuthParameters.getClientCertificate(), 
						mAuthParameters.getClientCertificatePassword(), 
						mAuthParameters.getCaCertificate(),
						mCustomTrustManager);

				((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			
			urlConnection.setUseCaches(false);
			
			// -1 keeps the connection's own connect timeout. The read timeout below is always
			// applied, and 0 means wait forever.
			if (mConnectTimeout != -1)
			{
				urlConnection.setConnectTimeout(mConnectTimeout);
			}
			
			urlConnection.setReadTimeout(mReadTimeout);
			
			
			//Set the request's main method 
			if (requestMethod == RequestMethod.POST)
			{
				// setDoOutput(true) is required before getOutputStream; without it writing the
				// body fails with a ProtocolException.
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
			}
			else if (requestMethod == RequestMethod.PUT)
			{
				urlConnection.setDoOutput(true);
			}
			
			// The per-instance setting overrides the JVM-wide flag that getLastModifiedDate
			// switches off for a moment, so requests running meanwhile still follow redirects.
			urlConnection.setInstanceFollowRedirects(true);
			
			//Initial HTTP headers
			String requestContentTypeString;
			
			// The method, timeouts, SSL factory and headers must all be set before getOutputStream
			// or connect, since a connection can't be reconfigured once connected.
			urlConnection.setRequestMethod(requestMethod.toString());
			
			if (requestContentType != null)
            {
                requestContentTypeString = requestContentType.toString();
                
                if (requestContentTypeString == null)
                {
                    throw new CMRequestContentTypeNotSupportedException("Request content type not supported: " + requestContentTypeString);
                }
                
                // Content-Type and Accept both take the request content type. An entry with either
                // name in the header map replaces it below, because a later setRequestProperty
                // overrides an earlier one.
                urlConnection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, requestContentTypeString);
                urlConnection.setRequestProperty(HTTP_HEADER_ACCEPT, requestContentTypeString);
            }
			
			//Generic HTTP headers for all connections
            if (mHttpHeaders != null)
            {
                if (httpHeaders == null)
                {
                    httpHeaders = new HashMap<String,String>();
                }
                
                // putAll runs on a copy of the per-request headers, so the caller's map, which other
                // requests may share, stays as it was; a generic header replaces a per-request
                // header with the same name.
                synchronized (ConnectionManager.class)
                {
                    httpHeaders = new HashMap<String,String>(httpHeaders);
                    httpHeaders.putAll(mHttpHeaders);
                }
            }

			if (httpHeaders != null)
			{
				for (Map.Entry<String, String> entry : httpHeaders.entrySet())
				{
				    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

            String jsonStringResponse;
			
			String postString;
			
            //Send the data
			if (requestMethod == RequestMethod.POST)
			{
			    // A POST always needs a body; a null one ends as ERROR_REQUEST_SETUP.
			    if (sendingObject == null)
			    {
			        throw new CMPOSTObjectException("The POST object is null");
			    }
			    
			    // This must stay the same String conversion used when signing in
			    // getHTTPHeadersWithTMCAuth. Otherwise the bytes sent differ from the bytes
			    // hashed.
			    postString = (sendingObject.getClass() == String.class ? (String) sendingObject : sendingObject.toString());
			    
			    out = new DataOutputStream(urlConnection.getOutputStream());
	            out.write(postString.getBytes());
	            out.flush();
	            out.close();
			}
			else if (requestMethod == RequestMethod.PUT)
			{
			    //A PUT request without object sends no body
			    if (sendingObject != null)
                {
                    postString = (sendingObject.getClass() == String.class ? (String) sendingObject : sendingObject.toString());
                    
                    out = new DataOutputStream(urlConnection.getOutputStream());
                    out.write(postString.getBytes());
                    out.flush();
                    out.close();
                    urlConnection.connect();
                }
			}
			else if (requestMethod == RequestMethod.GET)
            {
                urlConnection.connect();
            }
			
			is = urlConnection.getInputStream();
			
			urlConnection.getResponseCode();
			
			// For HTTP status 400 and above, getInputStream has already thrown IOException. Error
			// responses therefore end as ERROR_IO and their body is never read.
			if (is == null)
			{
				throw new CMEmptyResponseException("The server did not respond.");
			}
			else
			{
				String contentEncoding = urlConnection.getHeaderField(HTTP_HEADER_CONTENT_ENCODING);
				
				// The stream is only unzipped when the server declares gzip, compared
				// case-insensitively.
				if( (contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip") ) 
				{
					is = new GZIPInputStream(is);
				}                               
				
				String responseContentTypeString = urlConnection.getHeaderField(HTTP_HEADER_CONTENT_TYPE);
				
				boolean responseIsFormatString =  isContentTypeStringFormat(responseContentTypeString);
				boolean responseIsFormatImage = isContentTypeImageFormat(responseContentTypeString);
				
				// With no listener the response body is never read.
				if (listener != null)
				{
					// Callbacks run on the pool thread, not the main thread, so a listener that
					// touches views must switch threads itself.
					if (responseIsFormatString)
					{
						jsonStringResponse = TMCStreamUtils.convertStreamToString(is);
						listener.connectionFinishedWithString(jsonStringResponse, tag);
					}
					else if (responseIsFormatImage)
					{
						// BitmapFactory returns null for data it can't decode, so the listener can
						// get a null bitmap.
						Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
						listener.connectionFinishedWithImage(bitmap, tag);
					}
					else
					{
						//Any other content type is passed as raw bytes
						byte[] dataResponse = TMCStreamUtils.convertStreamToByteArray(is);
						
						listener.connectionFinishedWithData(dataResponse, tag);
					}
				}
			}
			
			is.close();
		}
		catch (MalformedURLException mue)
		{
		    // MalformedURLException and SocketTimeoutException are subclasses of IOException, so
		    // these two catches must stay above the IOException catch or they would never be
		    // reached.
		    mue.printStackTrace();
		    
		    if (listener != null)
            {
                listener.connectionFailed(ConnectionErrors.ERROR_MALFORMED_URL, tag);
            }
		}
		catch (SocketTimeoutException ste)
		{
		    ste.printStackTrace();
		    
		    if (listener != null)
		    {
			    listener.connectionFailed(ConnectionErrors.ERROR_TIMEOUT, tag);
		    }
		}
		catch (IOException ioe)
		{
		    ioe.printStackTrace();
		    
		    if (listener != null)
            {
                listener.connectionFailed(ConnectionErrors.ERROR_IO, tag);
            }
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace();
			
			if (listener != null)
			{
				listener.connectionFailed(ConnectionErrors.ERROR_REQUEST_SETUP, tag);
			}
		}
		catch (CMRequestContentTypeNotSupportedException crct)
		{
		    crct.printStackTrace();
		    
		    if (listener != null)
		    {
			    listener.connectionFailed(ConnectionErrors.ERROR_REQUEST_SETUP, tag);
		    }
		}
		catch (CMPOSTObjectException postOE)
		{
		    postOE.printStackTrace();
		    
		    if (listener != null)
            {
                listener.connectionFailed(ConnectionErrors.ERROR_REQUEST_SETUP, tag);
            }
		}
		catch (CMEmptyResponseException cmere)
		{
			cmere.printStackTrace();
			
			if (listener != null)
	        {
	            listener.connectionFailed(ConnectionErrors.ERROR_EMPTY_RESPONSE, tag);
	        }
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    
		    // This also catches runtime exceptions thrown from inside the listener callbacks
		    // above. A listener whose success callback throws then also gets connectionFailed for
		    // the same tag.
		    if (listener != null)
            {
                listener.connectionFailed(ConnectionErrors.ERROR_REQUEST_SETUP, tag);
            }
		}
		finally
		{
		    //In the finally we always disconnect the connection and close it's inputs and outputs
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
			
			try
			{
				if (is != null)
				{
					is.close();
				}
				
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException ioe)
			{
			    ioe.printStackTrace();
			}
		}
	}
}
