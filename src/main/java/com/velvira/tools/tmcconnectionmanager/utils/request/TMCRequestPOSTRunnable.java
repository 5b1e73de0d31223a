package com.velvira.tools.tmcconnectionmanager.utils.request;

import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines;

/**
 * To create one POST type request, this should be called after {@link TMCRequestFactory.createRequest}
 * Use this method, {@link setupPOSTParameters} to initialize the attributes
 * 
 */

public class TMCRequestPOSTRunnable extends TMCRequestRunnable {

	/* Body and content type sent with the request */
	private Object mPOSTObject;
	private TMCConnectionDefines.TMCContentType mContentType;

	/**
	 * The body stays null and the content type stays TEXT_PLAIN until setupPOSTParameters is
	 * called.
	 */
	public TMCRequestPOSTRunnable() {

		mRequestType = TMCConnectionDefines.TMCRequestMethod.POST;
		mContentType = TMCConnectionDefines.TMCContentType.TEXT_PLAIN;
		mPOSTObject = null;
	}

	/**
	 * Returns this so the call can be chained after createRequest and setupRequest.
	 */
	public TMCRequestPOSTRunnable setupPOSTParameters(TMCConnectionDefines.TMCContentType contentType, Object postObject) {

		mContentType = contentType;
		mPOSTObject = postObject;

		return this;
	}

	public Object getPOSTObject() {
		return mPOSTObject;
	}

	public TMCConnectionDefines.TMCContentType getContentType() {
		return mContentType;
	}
}
