package com.velvira.tools.tmcconnectionmanager.utils.request;

import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines;

/**
 * Only a simple connection with a Delete method type
 * 
 */

public class TMCRequestDELETERunnable extends TMCRequestRunnable {

	/**
	 * The subclass only sets the verb; the rest comes from setupRequest.
	 */
	public TMCRequestDELETERunnable() {
		super();

		mRequestType = TMCConnectionDefines.TMCRequestMethod.DELETE;
	}
}
