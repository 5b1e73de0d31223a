/*
 * Wraps android.util.Log so every message is prefixed with class and method names. A message is
 * written only when the shared static logLevel is at or above the level of the method called.
 */
package com.velvira.framework.utils;

import android.util.Log;

public class TMCLog {

    /**
     * The default lets errors, warnings, info and debug through, so only v is filtered out.
     */
    public static LogLevel logLevel = LogLevel.ERRORS_WARNING_INFO_DEBUG;

    /**
     * Declaration order is the filter, because each method compares ordinals. The levels must stay
     * ordered from least to most output, or calls will be let through or dropped wrongly.
     */
    public enum LogLevel {
        NONE,
        ERRORS,
        ERRORS_WARNINGS,
        ERRORS_WARNING_INFO,
        ERRORS_WARNING_INFO_DEBUG,
        VERBOSE
    }

    public static void e(String tag, String theClass, String theMethod, String message) {
        if(logLevel.ordinal() >= LogLevel.ERRORS.ordinal()) {
            // The message becomes "class - method - text", for example "Foo - load - failed".
            Log.e(tag, theClass + " - " + theMethod + " - " + message);
        }
    }

    public static void e(String tag, String theClass, String theMethod, String message, Exception e) {
        if(logLevel.ordinal() >= LogLevel.ERRORS.ordinal()) {
            Log.e(tag, theClass + " - " + theMethod + " - " + message, e);
        }
    }

    public static void w(String tag, String theClass, String theMethod, String message) {
        if(logLevel.ordinal() >= LogLevel.ERRORS_WARNINGS.ordinal()) {
            Log.w(tag, theClass + " - " + theMethod + " - " + message);
        }
    }

    public static void i(String tag, String theClass, String theMethod, String message) {
        if(logLevel.ordinal() >= LogLevel.ERRORS_WARNING_INFO.ordinal()) {
            Log.i(tag, theClass + " - " + theMethod + " - " + message);
        }
    }

    public static void d(String tag, String theClass, String theMethod, String message) {
        if(logLevel.ordinal() >= LogLevel.ERRORS_WARNING_INFO_DEBUG.ordinal()) {
            Log.d(tag, theClass + " - " + theMethod + " - " + message);
        }
    }

    public static void v(String tag, String theClass, String theMethod, String message) {
        if(logLevel.ordinal() >= LogLevel.VERBOSE.ordinal()) {
            Log.v(tag, theClass + " - " + theMethod + " - " + message);
        }
    }

}
