// Stand-in for Google Analytics v3's GoogleAnalytics (not served by any registry): hands out one
// stand-in Tracker per tracking id and a Logger keeping its level.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics
{
	private static GoogleAnalytics sInstance;
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
	private final Logger mLogger = new Logger() {
		private LogLevel mLevel = LogLevel.WARNING;

		@Override
		public void setLogLevel(LogLevel level)
		{
			mLevel = level;
		}

		@Override
		public LogLevel getLogLevel()
		{
			return mLevel;
		}
	};

	private GoogleAnalytics()
	{
	}

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Logger getLogger()
	{
		return mLogger;
	}

	public synchronized Tracker getTracker(String trackingId)
	{
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null)
		{
			tracker = new Tracker(trackingId);
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
