// Stand-in for Google Analytics v3's Tracker (not served by any registry): keeps every hit it was
// sent, each with the tracker's own fields, in a list a test can read.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
	private final Map<String, String> mFields = new HashMap<String, String>();
	private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId)
	{
		mFields.put("&tid", trackingId);
	}

	/**
	 * Sets a field sent with every later hit; a null value removes it.
	 */
	public synchronized void set(String key, String value)
	{
		if (value == null)
			mFields.remove(key);
		else
			mFields.put(key, value);
	}

	public synchronized String get(String key)
	{
		return mFields.get(key);
	}

	/**
	 * Keeps the hit: the tracker's fields overlaid with the given ones.
	 */
	public synchronized void send(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(mFields);
		if (params != null)
			hit.putAll(params);
		mSentHits.add(hit);
	}

	/**
	 * The hits sent so far, oldest first; for tests.
	 */
	public synchronized List<Map<String, String>> getSentHits()
	{
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(mSentHits));
	}
}
