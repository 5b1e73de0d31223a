/*
 * Sends app analytics to Google Analytics and Flurry through one process-wide object. getInstance
 * builds it once from a context and a TMCAnalyticsDefine subclass that supplies keys and settings.
 * startSession records which of the two services are enabled and opens their sessions, and the
 * public tracking methods reuse those two flags. Each public call passes into a private overload
 * that takes explicit flags. That overload builds a GA hit with MapBuilder and sends it through
 * ganTrackPage, and it logs the matching Flurry event. Both flags start false, so nothing is sent
 * until startSession runs.
 */
package com.velvira.framework.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.velvira.framework.model.TMCApplication;
import com.velvira.framework.utils.TMCLog;

import java.util.HashMap;
import java.util.Map;

public class TMCAnalytics {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile TMCAnalytics mInstance;
    private Context mContext;
    private TMCAnalyticsDefine mDefines;
    private boolean mShouldTrackFlurry;
    private boolean mShouldTrackGAN;
    /**
     * Both stay null until ganStartSession runs, and every GA hit is sent through mGaTracker.
     */
    public GoogleAnalytics mGaInstance;
    public Tracker mGaTracker;

    /**
     * Only the first successful call uses its arguments, and later calls return the same object
     * and ignore context and defines. If the defines class cannot be instantiated, the exception
     * is printed, mInstance stays null and null is returned, so the next call tries again.
     */
    public static TMCAnalytics getInstance(Context context, Class<? extends TMCAnalyticsDefine> defines) {
        if (mInstance == null) {
            synchronized (TMCAnalytics.class) {
                if (mInstance == null) {
                    try {
                        mInstance = new TMCAnalytics(context, defines);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Call this before tracking: it stores the flags that the flag-free tracking methods use and,
     * for GA, creates the tracker. Calling it again overwrites the flags and reopens each enabled
     * session.
     */
    public void startSession(boolean trackGAN, boolean trackFlurry) {
        this.mShouldTrackGAN = trackGAN;
        this.mShouldTrackFlurry = trackFlurry;
        if (this.mShouldTrackGAN) {
            ganStartSession();
        }
        if (this.mShouldTrackFlurry) {
            flurryStartSession();
        }
    }

    /**
     * Uses the flags from the last startSession; for GA this only logs, since ganStopSession sends
     * nothing.
     */
    public void stopSession() {
        if (this.mShouldTrackGAN) {
            ganStopSession();
        }
        if (this.mShouldTrackFlurry) {
            flurryStopSession();
        }
    }

    public void trackPageView(String pageName) {
        trackPageView(this.mShouldTrackGAN, this.mShouldTrackFlurry, pageName);
    }

    /**
     * The int is passed on as text, so 5 becomes "5" and is parsed back to 5L for the GA event
     * value.
     */
    public void trackEvent(String category, String action, String label, int value) {
        trackEvent(this.mShouldTrackGAN, this.mShouldTrackFlurry, category, action, label, String.valueOf(value));
    }

    public void trackEvent(String category, String action, String label, String value) {
        trackEvent(this.mShouldTrackGAN, this.mShouldTrackFlurry, category, action, label, value);
    }

    public void trackEvent(String category, String action, String label, Map<String, String> values) {
        trackEvent(this.mShouldTrackGAN, this.mShouldTrackFlurry, category, action, label, values);
    }

    private TMCAnalytics(Context context, Class<? extends TMCAnalyticsDefine> defines) throws InstantiationException, IllegalAccessException {
        this.mDefines = defines.newInstance();
        this.mContext = context;
        this.mShouldTrackGAN = false;
        this.mShouldTrackFlurry = false;
    }

    private void trackPageView(boolean trackGAN, boolean trackFlurry, String pageName) {
        if (trackGAN) {
            // The '&cd' field is set on the tracker for this one app-view hit only and is cleared
            // right after, so later events are not sent with the page name.
            this.mGaTracker.set("&cd", pageName);
            ganTrackPage(MapBuilder.createAppView().build());
            this.mGaTracker.set("&cd", null);
        }
        if (trackFlurry) {
            // Flurry gets no separate page-view call here, so the page name is logged as an event
            // name.
            flurryTrackEvent(pageName);
        }
    }

    private void trackEvent(boolean trackGAN, boolean trackFlurry, String category, String action, String label, String value) {
        HashMap<String, String> params = new HashMap<>();
        // Flurry receives the value as text under the define's value key, whether or not it is
        // numeric.
        params.put(this.mDefines.kTMC_AM_FlurryValueKey, value);
        if (trackGAN) {
            // GA takes only a whole-number value: "42" is sent as 42, while "abc", "4.2" or null
            // send the event without one.
            Long longValue = null;
            if (value != null) {
                try {
                    longValue = Long.valueOf(Long.parseLong(value));
                } catch (NumberFormatException e) {
                    // non-numeric values are sent without a value
                }
            }
            ganTrackPage(MapBuilder.createEvent(category, action, label, longValue).build());
        }
        if (trackFlurry) {
            flurryTrackEvent(action, params);
        }
    }

    /**
     * With a map, GA gets one event per entry and Flurry gets the whole map. For example, label
     * "score_" with {"level1": "42"} sends GA the label "score_level1" with value 42. A null map
     * sends a single GA event with no value and passes null params to Flurry.
     */
    private void trackEvent(boolean trackGAN, boolean trackFlurry, String category, String action, String label, Map<String, String> values) {
        if (trackGAN) {
            if (values == null) {
                ganTrackPage(MapBuilder.createEvent(category, action, label, (Long) null).build());
            } else {
                // one GA event per entry, the key appended to the label
                for (String key : values.keySet()) {
                    String value = values.get(key);
                    Long longValue = null;
                    if (value != null) {
                        try {
                            longValue = Long.valueOf(Long.parseLong(value));
                        } catch (NumberFormatException e) {
                            // non-numeric values are sent without a value
                        }
                    }
                    ganTrackPage(MapBuilder.createEvent(category, action, label + key, longValue).build());
                }
            }
        }
        if (trackFlurry) {
            flurryTrackEvent(action, values);
        }
    }

    private void flurryStartSession() {
        FlurryAgent.onStartSession(this.mContext, this.mDefines.getFlurryKey());
        TMCLog.d(TMCApplication.TAG, TMCAnalytics.class.getName(), "flurryStartSession", "start session");
    }

    private void flurryStopSession() {
        FlurryAgent.onEndSession(this.mContext);
        TMCLog.d(TMCApplication.TAG, TMCAnalytics.class.getName(), "flurryStopSession", "stopped session");
    }

    private void flurryTrackEvent(String action) {
        FlurryAgent.logEvent(action);
        TMCLog.d(TMCApplication.TAG, TMCAnalytics.class.getName(), "flurryTrackEvent", String.format("Flurry tracked page view with name '%s'", action));
    }

    private void flurryTrackEvent(String action, Map<String, String> params) {
        FlurryAgent.logEvent(action, params);
        // Reads back the single value that the String overload put in, so a map without that key,
        // or null params, logs null.
        String value = params != null ? params.get(this.mDefines.kTMC_AM_FlurryValueKey) : null;
        TMCLog.d(TMCApplication.TAG, TMCAnalytics.class.getName(), "flurryTrackEvent", String.format("Flurry tracked event '%s' with value'%s'", action, value));
    }

    private void ganStartSession() {
        // The dispatch period and log level come from the defines: debug mode logs verbosely, and
        // otherwise only errors are logged.
        GAServiceManager.getInstance().setLocalDispatchPeriod(this.mDefines.getDispatchPeriod());
        this.mGaInstance = GoogleAnalytics.getInstance(this.mContext);
        if (this.mDefines.getIsDebug()) {
            this.mGaInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        } else {
            this.mGaInstance.getLogger().setLogLevel(Logger.LogLevel.ERROR);
        }
        this.mGaTracker = this.mGaInstance.getTracker(this.mDefines.getGANAccountID());
        TMCLog.d(TMCApplication.TAG, TMCAnalytics.class.getName(), "ganStartSession", "start session");
    }

    private void ganStopSession() {
        TMCLog.d(TMCApplication.TAG, TMCAnalytics.class.getName(), "ganStopSession", "stopped session");
    }

    /**
     * Every key and value of the hit is joined into one debug line before the hit is sent through
     * the tracker.
     */
    private void ganTrackPage(Map<String, String> params) {
        String message = "GAN tracked event with: ";
        for (String key : params.keySet()) {
            message = message + "Key: " + key + " and value: " + params.get(key) + ". ";
        }
        TMCLog.d(TMCApplication.TAG, TMCAnalytics.class.getName(), "ganTrackPage", message);
        this.mGaTracker.send(params);
    }
}
