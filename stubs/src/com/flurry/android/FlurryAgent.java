// Stand-in for Flurry's FlurryAgent (not served by any registry): keeps the session's API key and
// the logged events in memory, where a test can read them.
package com.flurry.android;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
	private static final List<Map.Entry<String, Map<String, String>>> sLoggedEvents = new ArrayList<Map.Entry<String, Map<String, String>>>();
	private static String sSessionApiKey;

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		sSessionApiKey = apiKey;
	}

	public static synchronized void onEndSession(Context context)
	{
		sSessionApiKey = null;
	}

	public static void logEvent(String eventId)
	{
		logEvent(eventId, null);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters)
	{
		Map<String, String> copy = parameters != null ? new HashMap<String, String>(parameters) : null;
		sLoggedEvents.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(eventId, copy));
	}

	/**
	 * The API key of the open session, or null; for tests.
	 */
	public static synchronized String getSessionApiKey()
	{
		return sSessionApiKey;
	}

	/**
	 * The events logged so far, oldest first: name and parameters (null when none); for tests.
	 */
	public static synchronized List<Map.Entry<String, Map<String, String>>> getLoggedEvents()
	{
		return Collections.unmodifiableList(new ArrayList<Map.Entry<String, Map<String, String>>>(sLoggedEvents));
	}
}
