/*
 * Turns a TMCRequestType into a new request object whose constructor fixes the HTTP method; each
 * call returns a fresh instance that the caller then configures with setupRequest.
 */
package com.velvira.tools.tmcconnectionmanager.utils.request;

/**
 * Creates TMCRequest by using TMCRequestType
 * 
 */

public class TMCRequestFactory {

	/**
	 * The values that will be used to create one request.
	 * 
	 */
	public static enum TMCRequestType {
		TMC_REQUEST_TYPE_GET, TMC_REQUEST_TYPE_PUT, TMC_REQUEST_TYPE_POST, TMC_REQUEST_TYPE_DELETE
	}

	public static TMCRequestRunnable createRequest(TMCRequestType pRequestType) {

		TMCRequestRunnable requestRunnable;
		// A null pRequestType throws NullPointerException here rather than reaching the default
		// branch.
		switch (pRequestType) {

		case TMC_REQUEST_TYPE_GET:
			requestRunnable = new TMCRequestGETRunnable();
			break;

		case TMC_REQUEST_TYPE_PUT:
			requestRunnable = new TMCRequestPUTRunnable();
			break;

		case TMC_REQUEST_TYPE_POST:
			requestRunnable = new TMCRequestPOSTRunnable();
			break;

		case TMC_REQUEST_TYPE_DELETE:
			requestRunnable = new TMCRequestDELETERunnable();
			break;

		// Not reached by the four current constants; it falls back to GET.
		default:
			requestRunnable = new TMCRequestGETRunnable();
			break;
		}

		return requestRunnable;
	}
}
