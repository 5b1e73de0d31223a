// Stand-in for Google Analytics v3's GAServiceManager (not served by any registry): keeps the
// dispatch period; hits stay with the stand-in Tracker, so nothing is dispatched.
package com.google.analytics.tracking.android;

public class GAServiceManager
{
	private static GAServiceManager sInstance;
	private int mLocalDispatchPeriod = 1800;

	private GAServiceManager()
	{
	}

	public static synchronized GAServiceManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GAServiceManager();
		}
		return sInstance;
	}

	public synchronized void setLocalDispatchPeriod(int dispatchPeriodInSeconds)
	{
		mLocalDispatchPeriod = dispatchPeriodInSeconds;
	}

	/**
	 * The period last set, in seconds; for tests.
	 */
	public synchronized int getLocalDispatchPeriod()
	{
		return mLocalDispatchPeriod;
	}
}
