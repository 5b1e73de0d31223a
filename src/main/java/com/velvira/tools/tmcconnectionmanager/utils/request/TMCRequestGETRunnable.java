package com.velvira.tools.tmcconnectionmanager.utils.request;

import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines;

/**
 * Only a simple connection with a GET method type
 * 
 */

public class TMCRequestGETRunnable extends TMCRequestRunnable {

	/**
	 * The subclass only sets the verb; the rest comes from setupRequest.
	 */
	public TMCRequestGETRunnable() {
		super();

		mRequestType = TMCConnectionDefines.TMCRequestMethod.GET;
	}
}
