package nl.solnonia.mijnassistent.definitions;

import com.velvira.framework.analytics.TMCAnalyticsDefine;

/**
 * Analytics settings of the app.
 */
public class SolnoNiaAnalyticsDefine extends TMCAnalyticsDefine {

	/**
	 * The app's Google Analytics property; the real id is not part of this project.
	 */
	@Override
	public String getGANAccountID() {
		return "UA-00000000-0";
	}
}
