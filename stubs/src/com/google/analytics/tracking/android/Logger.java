// Stand-in for Google Analytics v3's Logger (not served by any registry): the log level setting.
package com.google.analytics.tracking.android;

public interface Logger
{
	void setLogLevel(LogLevel level);

	LogLevel getLogLevel();

	enum LogLevel
	{
		VERBOSE, INFO, WARNING, ERROR
	}
}
