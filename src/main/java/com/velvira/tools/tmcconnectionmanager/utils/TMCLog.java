/*
 * Wraps android.util.Log so that a call writes only when the shared, mutable static logLevel
 * allows it, and every message is formatted as "className - methodName - msg" under the given tag.
 */
package com.velvira.tools.tmcconnectionmanager.utils;

import android.util.Log;

/**
 * Use this instead of default {@link android.util.Log}
 * 
 */

public class TMCLog {

	public static enum LogLevel {

		/**
		 * Order is the contract: each level enables every method whose threshold ordinal is at or
		 * below its own, so reordering constants changes what gets logged.
		 */
		NONE, ERRORS, ERRORS_WARNINGS, ERRORS_WARNING_INFO, ERRORS_WARNING_INFO_DEBUG, VERBOSE
	}

	/** Manually change this value to establish the log level. Default = {@link LogLevel.ERRORS_WARNING_INFO_DEBUG} */
	public static LogLevel logLevel = LogLevel.ERRORS_WARNING_INFO_DEBUG;

	public static void e(String tag, String className, String methodName,
			String msg) {
		// NONE has ordinal 0 and ERRORS has 1, so NONE silences every method; the default, ordinal
		// 4, lets e, w, i and d through.
		if (logLevel.ordinal() >= LogLevel.ERRORS.ordinal())
			Log.e(tag, className + " - " + methodName + " - " + msg);
	}

	public static void e(String tag, String className, String methodName,
			String msg, Exception e) {
		if (logLevel.ordinal() >= LogLevel.ERRORS.ordinal())
			Log.e(tag, className + " - " + methodName + " - " + msg, e);
	}

	public static void w(String tag, String className, String methodName,
			String msg) {
		if (logLevel.ordinal() >= LogLevel.ERRORS_WARNINGS.ordinal())
			Log.w(tag, className + " - " + methodName + " - " + msg);
	}

	public static void i(String tag, String className, String methodName,
			String msg) {
		if (logLevel.ordinal() >= LogLevel.ERRORS_WARNING_INFO.ordinal())
			Log.i(tag, className + " - " + methodName + " - " + msg);
	}

	public static void d(String tag, String className, String methodName,
			String msg) {
		if (logLevel.ordinal() >= LogLevel.ERRORS_WARNING_INFO_DEBUG.ordinal())
			Log.d(tag, className + " - " + methodName + " - " + msg);
	}

	public static void v(String tag, String className, String methodName,
			String msg) {
		// Only VERBOSE, ordinal 5, reaches this threshold, so the default level of 4 drops these
		// calls.
		if (logLevel.ordinal() >= LogLevel.VERBOSE.ordinal())
			Log.v(tag, className + " - " + methodName + " - " + msg);
	}
}
