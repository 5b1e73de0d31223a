// Stand-in for Google Analytics v3's ExceptionReporter (not served by any registry): sends an
// exception hit for an uncaught exception, then hands it on to the original handler.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler
{
	private final Tracker mTracker;
	private final Thread.UncaughtExceptionHandler mOriginalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager, Thread.UncaughtExceptionHandler originalHandler, Context context)
	{
		mTracker = tracker;
		mOriginalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "exception");
		hit.put("&exd", throwable.toString() + " {" + thread.getName() + "}");
		hit.put("&exf", "1");
		mTracker.send(hit);

		if (mOriginalHandler != null)
			mOriginalHandler.uncaughtException(thread, throwable);
	}
}
