package com.velvira.tools.tmcconnectionmanager.utils.request;

import com.velvira.tools.tmcconnectionmanager.managers.TMCConnectionManager;
import com.velvira.tools.tmcconnectionmanager.managers.TMCDataManager;
import com.velvira.tools.tmcconnectionmanager.models.TMCAuthenticationParameters;
import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines;
import java.util.UUID;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.net.ssl.X509TrustManager;

/**
 * Base class for connection requests.
 * It implements a method, {@link setupRequest} which init all attributes, its subclasses can override this method to initialize theirs.
 * Invokes {@link TMCConnectionManager} to process the request
 * 
 */
public abstract class TMCRequestRunnable implements Runnable {

	protected String mURLString;
	protected HashMap<String, String> mHTTPHeaders;
	/**
	 * A weak reference, so a pending request does not keep its data manager alive.
	 */
	protected WeakReference<TMCDataManager> mListener;
	protected int mTag;

	protected TMCConnectionDefines.TMCRequestMethod mRequestType;

	/* Parameters for SSL */
	protected boolean mUseSSLTrust = false;
	private X509TrustManager mCustomTrustManager;
	private TMCAuthenticationParameters mAuthParameters;

	/* Parameters for xauth */
	protected boolean mUseTMCXAuth = false;
	private String mTimeStamp;
	private String mRandomParameter;
	private String mPrivateKey;

	protected TMCRequestRunnable() {
	}

	/**
	 * Setup the common attributes that uses all connections
	 * 
	 * @param urlString
	 *            URL a launch the connection
	 * @param httpHeaders
	 *            custom HTTP headers
	 * @param listener
	 *            {@link TMCDataManager} that will be notified
	 * @param tag
	 *            Identify the connection request
	 */
	public TMCRequestRunnable setupRequest(String urlString, HashMap<String, String> httpHeaders, TMCDataManager listener, int tag) {

		mURLString = urlString;
		// The caller's map is kept as is, and setupTMCHeaders writes its xauth entries into that
		// same map.
		mHTTPHeaders = httpHeaders;
		mListener = new WeakReference<TMCDataManager>(listener);
		mTag = tag;

		return this;
	}

	public TMCRequestRunnable setupSSLParameters(TMCAuthenticationParameters pAuthParameters, X509TrustManager pCustomTrustManager) {

		// Calling this method is the only way the SSL flag becomes true.
		mUseSSLTrust = true;
		mCustomTrustManager = pCustomTrustManager;
		mAuthParameters = pAuthParameters;

		return this;
	}

	/**
	 * Adds the xauth headers (app id, random value and time stamp) to the request
	 * and keeps the private key for signing it.
	 * 
	 * @param xaid
	 *            ID of the app from TMC backend
	 * @param privateKey
	 *            private key used for the request signature
	 */
	public TMCRequestRunnable setupTMCHeaders(String xaid, String privateKey) {

		// Call this after setupRequest with a non-null header map, or the puts below throw
		// NullPointerException.
		mUseTMCXAuth = true;

		/* Time stamp in epoch seconds */
		mTimeStamp = getCurrentTimeStamp();

		mRandomParameter = getRandomGUID();

		mPrivateKey = privateKey;

		/* Add params to http headers */
		mHTTPHeaders.put("xauth_xaid", xaid);
		mHTTPHeaders.put("xauth_random", mRandomParameter);
		mHTTPHeaders.put("xauth_timestamp", mTimeStamp);

		return this;
	}

	private String getCurrentTimeStamp() {
		// Integer division drops the milliseconds: 1234567 ms becomes "1234".
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	private String getRandomGUID() {
		return UUID.randomUUID().toString();
	}

	public String getURLString() {
		return mURLString;
	}
	public HashMap<String, String> getHTTPHeaders() {
		return mHTTPHeaders;
	}
	public TMCDataManager getListener() {
		// Returns null once the manager has been garbage collected, and throws if setupRequest was
		// never called.
		return mListener.get();
	}
	public int getTag() {
		return mTag;
	}
	public boolean isUseSSLTrust() {
		return mUseSSLTrust;
	}
	public TMCConnectionDefines.TMCRequestMethod getRequestType() {
		return mRequestType;
	}
	public TMCAuthenticationParameters getAuthParameters() {
		return mAuthParameters;
	}
	public X509TrustManager getCustomTrustManager() {
		return mCustomTrustManager;
	}
	public boolean isUseTMCXAuth() {
		return mUseTMCXAuth;
	}
	public String getTimeStamp() {
		return mTimeStamp;
	}
	public String getRandomParameter() {
		return mRandomParameter;
	}
	public String getPrivateKey() {
		return mPrivateKey;
	}

	/**
	 * Hands this request to {@link TMCConnectionManager} for execution.
	 */
	@Override
	public void run() {

		// Runs on whichever thread executes this Runnable, for example a pool thread.
		TMCConnectionManager.getInstance().executeHTTPURLConnection(this);
	}
}
