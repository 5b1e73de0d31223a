/*
 * Keeps the engine's state in the app's default SharedPreferences. Values for each subengine, such
 * as its repeat count and issued date, are stored under keys built from a field name and the
 * subengine id, such as "currentRepeatDisplay_rating". Rating values use fixed keys that do not
 * depend on the id. Every setter saves with commit, which writes synchronously, so a read made
 * right after a save sees the new value. resetSubengineState puts a subengine back to its starting
 * values and, for the "rating" id, also resets the rating counters and status.
 */
package com.velvira.tools.configengine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvira.tools.configengine.definitions.TMCEngineDefine;

import java.text.DateFormat;
import java.util.Date;

/**
 * TMCEngineUserDefaultsUtils: class to manage Android preferences to save and validate the different necessary values
 * for a correct work.
 */
public class TMCEngineUserDefaultsUtils {

    /**
     * Joins the field name and the subengine id in tmcPreferencesKey.
     */
    private static String kSeparator = "_";

    //Getter and setters

    public static Integer getCurrentRepetitionsForSubEngineId(String subengineID, Context externalContext) {

        // The default preferences file is named from the package, so the application context used
        // here and the plain context used in getIssuedDateForSubEngineId reach the same values.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        String key = tmcPreferencesKey("currentRepeatDisplay", subengineID);
        // A subengine that was never counted reads as 0 repetitions.
        return prefs.getInt(key, 0);
    }

    public static String getIssuedDateForSubEngineId(String subengineID, Context externalContext) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext);
        String key = tmcPreferencesKey("issuedDateID", subengineID);
        // Returns an empty string, not null, when no issued date has been stored for this id.
        return prefs.getString(key, "");
    }

    public static void setCurrentRepetitionsForSubEngineId(Integer newRepetitions, String subengineID, Context externalContext) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        String key = tmcPreferencesKey("currentRepeatDisplay", subengineID);
        editor.putInt(key, newRepetitions);
        // commit finishes the write before returning, so a following read in the same flow sees
        // the new count.
        editor.commit();
    }

    public static void setIssuedDateForSubEngineId(String subengineID, String newIssuedDate, Context externalContext) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        String key = tmcPreferencesKey("issuedDateID", subengineID);
        editor.putString(key, newIssuedDate);
        editor.commit();
    }

    /**
     * Method to reset common user defaults values related to an specific subengine
     *
     * @param subengineID: subengine id
     * @param newIssuedDate: reset issued date of the given subengine
     * @param dateFormatter: date formatter used to manage all formats
     * @param externalContext: Context
     */
    public static void resetSubengineState(String subengineID, String newIssuedDate, DateFormat dateFormatter, Context externalContext)
    {
        // Stores the new issued date and clears the repetition count for this subengine id before
        // any rating-specific reset.
        TMCEngineUserDefaultsUtils.setIssuedDateForSubEngineId(subengineID, newIssuedDate, externalContext);
        TMCEngineUserDefaultsUtils.setCurrentRepetitionsForSubEngineId(0, subengineID, externalContext);

        //Specifics (only for rating engine)

        if("rating".equals(subengineID))
        {
            // The stamp uses the caller's dateFormatter, and TMCRatingSubengine parses it back
            // with its mDateFormatter. The two formats have to agree for the day check to read the
            // stamp.
            TMCEngineUserDefaultsUtils.resetRatingCounters(externalContext, dateFormatter.format(new Date()));
            // Storing TMCNotRated reopens the prompt and also makes sure getRatingStatus finds a
            // saved value.
            TMCEngineUserDefaultsUtils.saveRatingStatus(externalContext, TMCEngineDefine.TMCRatingStatus.TMCNotRated);
        }
    }

    // Specifics subengine

    //Rating

    public static void resetRatingCounters(Context externalContext, String dateTimeToSave) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // The counter and the date are written in one commit, so they are saved together.
        editor.putInt("ElapsedNumberOfSessionsPrefsKey", 0);
        editor.putString("LastValidDateRatingPrefsKey", dateTimeToSave);
        editor.commit();
    }

    public static int getRatingElapsedSessionsCounter(Context externalContext) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        return prefs.getInt("ElapsedNumberOfSessionsPrefsKey", 0);
    }

    public static void saveRatingElapsedSessionCounter(Context externalContext, int numberOfSessions) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ElapsedNumberOfSessionsPrefsKey", numberOfSessions);
        editor.commit();
    }

    public static String getRatingLastDateAppearing(Context externalContext) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        // The null default means no date has been stored yet. TMCRatingSubengine's day check
        // treats that case as elapsed.
        return prefs.getString("LastValidDateRatingPrefsKey", null);
    }

    public static void saveRatingLastDateAppearing(Context externalContext, String dateTimeToSave) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastValidDateRatingPrefsKey", dateTimeToSave);
        editor.commit();
    }

    public static TMCEngineDefine.TMCRatingStatus getRatingStatus(Context externalContext) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        // valueOf throws NullPointerException when no status is stored and
        // IllegalArgumentException for an unknown name, so a status must be saved before this is
        // read.
        return TMCEngineDefine.TMCRatingStatus.valueOf(prefs.getString("RatingStatus", null));
    }

    public static void saveRatingStatus(Context externalContext, TMCEngineDefine.TMCRatingStatus status)
    {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(externalContext.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Saved as the enum's text and read back by getRatingStatus through valueOf, which expects
        // the constant name.
        editor.putString("RatingStatus", status.toString());
        editor.commit();
    }

    private static String tmcPreferencesKey(String field, String subEngineId) {
        // For example, field "issuedDateID" with id "rating" gives "issuedDateID_rating".
        return field + kSeparator + subEngineId;
    }
}
