package com.velvira.tools.tmcconnectionmanager.utils.request;

import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines;

/**
 * To create one PUT type request, this should be called after {@link TMCRequestFactory.createRequest}
 * Use this method, {@link setupPUTParameters} to initialize the attributes
 * 
 */

public class TMCRequestPUTRunnable extends TMCRequestRunnable {

	/* Body and content type sent with the request */
	private Object mPUTObject;
	private TMCConnectionDefines.TMCContentType mContentType;

	/**
	 * The body stays null and the content type stays TEXT_PLAIN until setupPUTParameters is
	 * called.
	 */
	public TMCRequestPUTRunnable() {

		mRequestType = TMCConnectionDefines.TMCRequestMethod.PUT;
		mContentType = TMCConnectionDefines.TMCContentType.TEXT_PLAIN;
		mPUTObject = null;
	}

	/**
	 * Returns this so the call can be chained after createRequest and setupRequest.
	 */
	public TMCRequestPUTRunnable setupPUTParameters(TMCConnectionDefines.TMCContentType contentType, Object putObject) {

		mContentType = contentType;
		mPUTObject = putObject;

		return this;
	}

	public Object getPUTObject() {
		return mPUTObject;
	}

	public TMCConnectionDefines.TMCContentType getContentType() {
		return mContentType;
	}
}
