package com.velvira.tools.configengine.manager;

import android.content.Context;

import com.velvira.tools.tmcconnectionmanager.managers.TMCConnectionManager;

import java.util.UUID;

/**
 * Makes the xauth values of a signed request: timestamp, random value and hash. The hash is the HmacSHA1, in
 * lowercase hex, of timestamp + random + the signed data (the full URL of a GET, the body of a POST or PUT) under
 * the private secret key. The xaid is sent beside it but not signed.
 */
public class AuthenticationManager {

	private static AuthenticationManager mInstance;
	/**
	 * Callers set the key right before hashing, from the UI thread and from worker threads alike, so each thread
	 * keeps its own.
	 */
	private final ThreadLocal<String> mPrivateSecretKey = new ThreadLocal<String>();

	public static synchronized AuthenticationManager getSharedAuthenticationManager(Context context) {
		if (mInstance == null) {
			mInstance = new AuthenticationManager();
		}
		return mInstance;
	}

	public void setPrivateSecretKey(String privateSecretKey) {
		mPrivateSecretKey.set(privateSecretKey);
	}

	/**
	 * @return the seconds since the epoch.
	 */
	public String getTimeStamp() {
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	public String generateRandomUUID() {
		return UUID.randomUUID().toString();
	}

	public String getHashForGetRequest(String xaid, String random, String timestamp, String url) {
		return TMCConnectionManager.getXAuthHash(timestamp, random, mPrivateSecretKey.get(), url);
	}

	public String getHashForPostRequest(String xaid, String random, String timestamp, String body) {
		return TMCConnectionManager.getXAuthHash(timestamp, random, mPrivateSecretKey.get(), body);
	}
}
