/*
 * Sends HTTP and HTTPS requests and hands the response bytes, or an error code, to a
 * TMCDataManager listener. executeRequest puts a TMCRequestRunnable on a shared thread pool.
 * executeHTTPURLConnection does the whole exchange for one request: it sets up TLS, timeouts, the
 * method and body, then headers (the request's own, generic ones and an optional xauth_hash made
 * by getXAuthHash), and finally reads the response. The timeouts, generic headers and executor are
 * static and shared by every caller. The executor exists only after getInstance has built the
 * instance.
 */
package com.velvira.tools.tmcconnectionmanager.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velvira.tools.tmcconnectionmanager.models.TMCAuthenticationParameters;
import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines;
import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines.TMCContentType;
import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines.TMCRequestMethod;
import com.velvira.tools.tmcconnectionmanager.utils.TMCLog;
import com.velvira.tools.tmcconnectionmanager.utils.TMCSSLContextFactory;
import com.velvira.tools.tmcconnectionmanager.utils.TMCStreamUtils;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestPOSTRunnable;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestPUTRunnable;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestRunnable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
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
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TMCConnectionManager {
	
	// Shared Instance
	private static TMCConnectionManager mSharedInstance;
	
	// Manager Tag
	private static final String kManagerTag = "CONNECTION_MANAGER";
	
	// Connection Timeouts
	private static int mReadTimeout = TMCConnectionDefines.DEFAULT_READ_TIMEOUT;
	private static int mConnectTimeout = -1; //if it is -1 the read timeout is used
	
	// Thread pool executor
	private static ThreadPoolExecutor mRequestsExecutor;
	/**
	 * The capacity is EXECUTING_TASKS. ThreadPoolExecutor starts threads beyond the core size only
	 * when this queue is full, and it rejects a task once the queue is full and MAX_CORE_POOLSIZE
	 * threads are busy.
	 */
	private final static BlockingQueue<Runnable>	mPoolWorkQueue	= new LinkedBlockingQueue<Runnable>(TMCConnectionDefines.EXECUTING_TASKS);
	
	// HTTP GET/POST/PUT Generic Headers
	private static HashMap<String, String> mHttpHeaders;
	
	// Hash Type
	private static final String kHashType ="HmacSHA1";
	
	private TMCConnectionManager(){
		// The static executor is assigned here, so it is null until the first getInstance call.
		// Threads above the core count end after 10000 ms idle.
		mRequestsExecutor = new ThreadPoolExecutor(TMCConnectionDefines.EXECUTING_TASKS, TMCConnectionDefines.MAX_CORE_POOLSIZE, 10000, TimeUnit.MILLISECONDS, mPoolWorkQueue);
	}
	
	public static TMCConnectionManager getInstance(){
		// The instance is created lazily on the first call. Every later call returns the same
		// object and therefore the same executor.
		if(mSharedInstance == null){
			mSharedInstance = new TMCConnectionManager();
		}
		return mSharedInstance;
	}
	
	/**
	 * Set the connect timeout (this parameter is optional)
	 * -1 means the read timeout is used
	 * @param miliSeconds
	 */
	public static void setConnectTimeout(int miliSeconds){
		// The value is read each time a request is built, so it affects only requests that start
		// after this call. It is passed straight to setConnectTimeout, where 0 means no timeout.
		mConnectTimeout = miliSeconds;
	}
	
	/**
	 * Set the read timeout
	 * @param miliSeconds
	 */
	public static void setReadTimeout(int miliSeconds){
		mReadTimeout = miliSeconds;
	}
	
	/**
	 * Add a generic HTTP header
	 * @param key
	 * @param value
	 */
	public static synchronized void addGenericHttpHeader(String key, String value){
		// The map is created on first use. A repeated key replaces the older value. The lock is on
		// the class, the same lock executeHTTPURLConnection takes when it copies the map.
		if(mHttpHeaders == null){
			mHttpHeaders = new HashMap<String, String>();
		}
		mHttpHeaders.put(key, value);
	}
	
	/**
	 * Load certificates
	 * @param ctx our current context
	 * @param target the name of the resource file
	 * @param passwordStr the password used for the client certificate (optional)
	 */
	public static TMCAuthenticationParameters loadClientCertificateFromAssets(Context ctx, String target, String passwordStr) {
	    
		// This stays null if opening, copying or closing throws, so a missing asset gives the
		// caller null rather than an exception.
		TMCAuthenticationParameters authParams = null;
	    AssetManager am = ctx.getAssets();
	    try {
	        InputStream inCertificate = am.open(target);
	        FileOutputStream fos = ctx.openFileOutput(target, Context.MODE_PRIVATE);
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at the end of the stream, which ends the loop.
	        while((len=inCertificate.read(buf))>0){
	            fos.write(buf, 0, len);
	        }
	        fos.close();
	        inCertificate.close();
	        
	        File certificate = new File(ctx.getFilesDir()+"/"+target);
	        authParams = new TMCAuthenticationParameters();
	        authParams.setClientCertificate(certificate);
	        authParams.setClientCertificatePassword(passwordStr);
	    } catch (IOException e1) {
	        TMCLog.e(kManagerTag, ctx.getClass().getName(), "loadClientCertificateFromAssets", "Couldn't open target certificate from assets.");
	        e1.printStackTrace();
	    }
	    return authParams;
	}
	
	/**
	 * Check if an internet connection can be established by checking the NetworkInfo from the ConnectivityManager
	 * WARNING: getActiveNetworkinfo() may need the ACCESS_NETWORK_STATE permission
	 * @return true if the internet connection is available (or no ConnectivityManager exists) and false if it`s not
	 */
	public static boolean isInternetConnectionAlive(Context context) {
		ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	final NetworkInfo activeNetwork = conMgr == null ? null : conMgr.getActiveNetworkInfo();
        final boolean isConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
        // A device with no ConnectivityManager counts as online. Otherwise the result is true only
        // when there is an active network that is both connected and available, and no active
        // network gives false.
        return conMgr == null ? true : isConnected;
    }
	
	/**
	 * This method inserts the request into the connection manager queue.
	 * @param requestToExecute the request that needs to be processed
	 */
	public void executeRequest(TMCRequestRunnable requestToExecute){
		// A null request is ignored without a log entry.
		if(requestToExecute != null){
			try{
				// If the executor rejects the task, the request is dropped and only logged. Its
				// listener is never called.
				mRequestsExecutor.execute(requestToExecute);
			}catch(RejectedExecutionException reu){
				reu.printStackTrace();
				TMCLog.e(kManagerTag, this.getClass().getName(), "executeRequest", "The thread couldn't be added to the queue because the queue exceeded its limits");
			}
		}
	}
	
	/**
	 * This method will execute the HTTP request
	 * @param tmcRequestRunnable
	 */
	public void executeHTTPURLConnection(TMCRequestRunnable tmcRequestRunnable) {

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		DataOutputStream wr = null;
		
		// The tag and listener are read before the try block so that every catch block can report
		// to the same listener with the same tag.
		int tag = tmcRequestRunnable.getTag();
		TMCDataManager listener = tmcRequestRunnable.getListener();
		try {
			URL url = new URL(tmcRequestRunnable.getURLString());
			urlConnection =  (HttpURLConnection) url.openConnection();
			//If the connection is HTTPS set the custom socket factory
			
			if(urlConnection instanceof HttpsURLConnection){

				// With authentication parameters, TMCSSLContextFactory builds a context from the
				// client certificate, its password, the CA certificate and the custom trust
				// manager. Otherwise only trust managers are set, and init gets null key managers,
				// so no client certificate is offered.
				TMCAuthenticationParameters authParams = tmcRequestRunnable.getAuthParameters();
				X509TrustManager customTrust = tmcRequestRunnable.getCustomTrustManager();
				if(authParams != null){
					SSLContext customClientSSLContext = TMCSSLContextFactory.getInstance().makeContext(authParams.getClientCertificate(), 
							authParams.getClientCertificatePassword(), authParams.getCaCertificate(), customTrust);
					((HttpsURLConnection) urlConnection).setSSLSocketFactory(customClientSSLContext.getSocketFactory());
				}else{
					//If the custom trust manager is set use it
					TrustManager[] currentTrustManagers = null;
					if(customTrust != null){
						currentTrustManagers = new TrustManager[] {customTrust};
					}else{
						// A KeyStore of the default type is wrapped in TMCTrustManager only when
						// the request has no custom trust manager.
						KeyStore ourKS = KeyStore.getInstance(KeyStore.getDefaultType());
						// Create a TrustManager that trusts the CAs in our KeyStore
						currentTrustManagers = new TrustManager[] {new TMCTrustManager(ourKS)};
					}
					// Create an SSLContext that uses our TrustManager
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(null, currentTrustManagers, new SecureRandom());
					((HttpsURLConnection)urlConnection).setSSLSocketFactory(context.getSocketFactory());
				}
			}
			urlConnection.setUseCaches(false);
			// The connect timeout falls back to the read timeout. For example, with read 15000 and
			// connect -1 both timeouts are 15000; with connect 5000 they are 5000 and 15000.
			if(mConnectTimeout != -1)
			     urlConnection.setConnectTimeout(mConnectTimeout);
			else
			     urlConnection.setConnectTimeout(mReadTimeout);
			
			urlConnection.setReadTimeout(mReadTimeout);
			
			
			
			TMCRequestMethod requestType = tmcRequestRunnable.getRequestType();
			Object postObject = null;
			TMCContentType contentType = null;
			
			//If the method is POST or PUT set the output flag to true and get the object to send
			if(requestType == TMCRequestMethod.POST){
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				// These casts assume the runnable subclass matches the request type. A mismatch
				// throws ClassCastException, which the final catch reports as ERROR_REQUEST_SETUP.
				contentType = ((TMCRequestPOSTRunnable)tmcRequestRunnable).getContentType();
				postObject = ((TMCRequestPOSTRunnable)tmcRequestRunnable).getPOSTObject();
			}else if(requestType == TMCRequestMethod.PUT){
				urlConnection.setDoOutput(true);
				contentType = ((TMCRequestPUTRunnable)tmcRequestRunnable).getContentType();
				postObject = ((TMCRequestPUTRunnable)tmcRequestRunnable).getPUTObject();
			}
			urlConnection.setInstanceFollowRedirects(true);

			urlConnection.setRequestMethod(requestType.toString());
			int responseCode = -1;
			// Content-Type and Accept get the same value. Any header with the same key applied
			// later through setRequestProperty replaces it.
			if(contentType != null){
				String stringType = contentType.toString();
				if(stringType != null){
					//set the request and accept type
					urlConnection.setRequestProperty("Content-Type", stringType);
					urlConnection.setRequestProperty("Accept", stringType);
				}else{
					throw new CMRequestContentTypeNotSupportedException("Request content type not supported: "+stringType);
				}
			}
			
			//Add request headers if needed
			HashMap<String, String> headers = tmcRequestRunnable.getHTTPHeaders();
			
			if(mHttpHeaders != null){
				if(headers == null){
					headers = new HashMap<String, String>();
				}
				// Generic headers are added to a copy of the request's own, so the caller's map stays
				// as it was and a generic header overrides a per-request header with the same key.
				synchronized (TMCConnectionManager.class) {
					headers = new HashMap<String, String>(headers);
					headers.putAll(mHttpHeaders);
				}
			}
			//Setup the TMC X-Authentication
			if(tmcRequestRunnable.isUseTMCXAuth()){
				if(headers == null){
					headers = new HashMap<String, String>();
				}
				// The hash covers the body string, which is toString() for a non-String body, or
				// "" without a body. GET and DELETE never set postObject, so for them the hash
				// covers only the timestamp and random parameter.
				if(postObject != null){
					String postStr;
					if(postObject.getClass() == String.class){
						postStr = (String)postObject;
					}else{
						postStr = postObject.toString();
					}
					headers.put("xauth_hash", getXAuthHash(tmcRequestRunnable.getTimeStamp(), tmcRequestRunnable.getRandomParameter(), tmcRequestRunnable.getPrivateKey(), postStr));	
				}else{
					headers.put("xauth_hash", getXAuthHash(tmcRequestRunnable.getTimeStamp(), tmcRequestRunnable.getRandomParameter(), tmcRequestRunnable.getPrivateKey(), ""));
				}
			}
			
			// These headers are applied after Content-Type and Accept, so a header with the same
			// name wins over them.
			if(headers != null){
				for(Map.Entry<String, String> entry : headers.entrySet()){
					urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			
			if(requestType == TMCRequestMethod.POST){
				if(postObject != null){
					String postStr;
					if(postObject.getClass() == String.class){
						postStr = (String)postObject;
					}else{
						postStr = postObject.toString();
					}
					// Content-Length counts the bytes from getBytes(), which uses the platform
					// charset (UTF-8 on Android), so "é" counts 2, not 1. The body is written with
					// the same encoding, so the length matches what is sent.
					urlConnection.setRequestProperty("Content-Length", "" +Integer.toString(postStr.getBytes().length));
					wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.write(postStr.getBytes());
					wr.flush();
					wr.close();
				}else{
					// A POST without a body fails before anything is sent and is reported as
					// ERROR_REQUEST_SETUP.
					throw new CMPOSTObjectException("The POST object is null");
				}
			}else if(requestType == TMCRequestMethod.PUT){
				if(postObject != null){
					String postStr;
					if(postObject.getClass() == String.class){
						postStr = (String)postObject;
					}else{
						postStr = postObject.toString();
					}
					urlConnection.setRequestProperty("Content-Length", "" +Integer.toString(postStr.getBytes().length));
					wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.write(postStr.getBytes());
					wr.flush();
					wr.close();
					// A PUT without a body sends none. getResponseCode below still opens the
					// connection, because it connects implicitly.
					urlConnection.connect();
				}
			}else if(requestType == TMCRequestMethod.DELETE || requestType == TMCRequestMethod.GET){
				//Create the connection
				urlConnection.connect();
			}
			
			//Test the response
			responseCode = urlConnection.getResponseCode();
			
			/*
			 * The getInputStream() returns the input stream if the connection was successfull.
			 * If the response code is between 400-599 the getErrorStream() will return the error stream
			 */
			
			if(responseCode >= TMCConnectionDefines.HTTP_STATUS_4XX_MIN_CODE && responseCode <= TMCConnectionDefines.HTTP_STATUS_5XX_MAX_CODE){

				in = urlConnection.getErrorStream();
			}else{

				in = urlConnection.getInputStream();
			}
			
			// getErrorStream returns null when an error response has no body. A 404 with an empty
			// body therefore reaches this line and is reported as ERROR_EMPTY_RESPONSE.
			if(in == null){
				throw new CMEmptyResponseException("The server did not respond.");
			}
			
			String	contentEncoding = urlConnection.getHeaderField("Content-Encoding"); 
            // The stream is decompressed only when the server declares gzip. Any other encoding is
            // passed on as raw bytes.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                in = new GZIPInputStream(in); 
			
            //pass the data to the listener
            if(listener != null){
            	// The body is read fully into memory only when a listener exists. The status code
            	// is not passed on, so a 500 error body arrives in handleConnectionFinished just
            	// like a success body.
            	byte[] response = TMCStreamUtils.convertStreamToByteArray(in);
            	 
            	listener.handleConnectionFinished(response, tmcRequestRunnable.getTag());
            }
            in.close();
			
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so it has to be caught first to
			// get its own error code.
			e.printStackTrace();
			if(listener != null){
				listener.handleConnectionFailed(TMCConnectionDefines.TMCConnectionErrors.ERROR_MALFORMED_URL, tag);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			if(listener != null){
				listener.handleConnectionFailed(TMCConnectionDefines.TMCConnectionErrors.ERROR_IO, tag);
			}
		} catch (NullPointerException e){
			// This happens, for example, when the URL string or the request type is null.
			e.printStackTrace();
			if(listener != null){
				listener.handleConnectionFailed(TMCConnectionDefines.TMCConnectionErrors.ERROR_REQUEST_SETUP, tag);
			}
		}catch (CMRequestContentTypeNotSupportedException e) {
			e.printStackTrace();
			if(listener != null){
				listener.handleConnectionFailed(TMCConnectionDefines.TMCConnectionErrors.ERROR_REQUEST_SETUP, tag);
			}
		}catch (CMPOSTObjectException e){
			e.printStackTrace();
			if(listener != null){
				listener.handleConnectionFailed(TMCConnectionDefines.TMCConnectionErrors.ERROR_REQUEST_SETUP, tag);
			}
		}catch (CMEmptyResponseException e){
			e.printStackTrace();
			if(listener != null){
				listener.handleConnectionFailed(TMCConnectionDefines.TMCConnectionErrors.ERROR_EMPTY_RESPONSE, tag);
			}
		}catch (Exception e){
			e.printStackTrace();
			if(listener != null){
				listener.handleConnectionFailed(TMCConnectionDefines.TMCConnectionErrors.ERROR_REQUEST_SETUP, tag);
			}
		} finally {
			// This runs on every outcome, so a request that fails midway still disconnects and
			// closes its streams. Errors while closing are only printed.
			if(urlConnection != null){
				urlConnection.disconnect();
			}
			try {
				if(in != null){
					in.close();
				}
				if(wr != null){
					wr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Computes an HmacSHA1 over timestamp, random parameter and body, keyed with the private key,
	 * and returns it as lowercase hex.
	 */
	public static String getXAuthHash(String timeStamp, String randomParameter, String privateKey, String postBody) {

		// The parts are joined with no separator. For example, "123", "ab" and "" give "123ab", so
		// different splits of the same characters hash alike.
		String toBeHashed = timeStamp + randomParameter + postBody;

		try {
			Mac mac = Mac.getInstance( kHashType );
			// The key bytes come from the platform charset, the same one the body and
			// Content-Length use.
			SecretKeySpec secret = new SecretKeySpec( privateKey.getBytes(), kHashType );
			mac.init( secret );

			byte[] bytes = mac.doFinal( toBeHashed.getBytes() );
			StringBuilder sb = new StringBuilder( bytes.length * 2 );
			// Each byte is masked to 0 to 255 and padded to two hex digits. For example, -1
			// becomes "ff" and 10 becomes "0a". The 20-byte SHA1 MAC gives 40 characters.
			for( int i=0; i < bytes.length; i++ ) {
				String tempString = Integer.toHexString( bytes[i] & 0xFF );
				if( tempString.length() == 1 )
					sb.append( '0' );
				sb.append( tempString );
			}

			return sb.toString();

		} catch (NoSuchAlgorithmException e) {
			// Normally this should never happen
			Log.v( "TAG", "Exception [" + e.getMessage() + "]", e );

		} catch (InvalidKeyException e) {
			// Normally this should never happen
			Log.v( "TAG", "Exception [" + e.getMessage() + "]", e );

		}

		// If HmacSHA1 is unavailable or the key is refused, the method returns "", and that empty
		// string becomes the xauth_hash header.
		return "";
	}
	
	//Exception class
	public class CMException extends Exception {
		private static final long serialVersionUID = 4831010977831640151L;
		
		/**
		 * This is a non-static inner class, so each instance needs an enclosing manager, and
		 * executeHTTPURLConnection supplies its own. The description is only printed, while
		 * listeners get an error code.
		 */
		public CMException(String description){
			super(description);
		}
	}
	
	//Exception class
	public class CMRequestContentTypeNotSupportedException extends CMException{

		private static final long serialVersionUID = 6464883164826694864L;

		/**
		 * Thrown when the content type's string form is null, and reported as ERROR_REQUEST_SETUP.
		 */
		public CMRequestContentTypeNotSupportedException(String description) {
			super(description);
		}
	}
	
	//Exception class
	public class CMPOSTObjectException extends CMException{

		private static final long serialVersionUID = -951597458737415985L;

		/**
		 * Thrown for a POST with no body, and reported as ERROR_REQUEST_SETUP.
		 */
		public CMPOSTObjectException(String description) {
			super(description);
		}
	}
	
	//Exception class
	public class CMEmptyResponseException extends CMException{

		private static final long serialVersionUID = 6170745201113661052L;

		/**
		 * Thrown when neither the input stream nor the error stream is available, and reported as
		 * ERROR_EMPTY_RESPONSE.
		 */
		public CMEmptyResponseException(String description) {
			super(description);
		}
	}
}
