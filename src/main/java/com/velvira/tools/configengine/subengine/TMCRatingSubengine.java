/*
 * Decides whether the rating prompt should appear and records what the user chose.
 * checkSpecificValidity reads issuedDateID, numberOfSessions and numberOfDays from the subengine
 * configuration and rejects a missing or unparsable issue date. It then reads the rating status,
 * session counter and last-appearing date that TMCEngineUserDefaultsUtils keeps in preferences.
 * doSpecificAction writes back to that same store. mDateFormatter formats the date stamp written
 * on askLater and parses it again in didDaysElapse, so both sides share one format.
 */
package com.velvira.tools.configengine.subengine;

import android.content.Context;
import android.util.Log;

import com.velvira.tools.configengine.definitions.TMCEngineDefine;
import com.velvira.tools.configengine.engine.TMCSubEngine;
import com.velvira.tools.configengine.interfaces.TMCSubEngineResponse;
import com.velvira.tools.configengine.utils.TMCEngineUserDefaultsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.http.MethodNotSupportedException;

public class TMCRatingSubengine extends TMCSubEngine {

    //Constants

    public static final String kNumberOfDaysKey = "numberOfDays";
    /**
     * Both thresholds arrive in the configuration as strings and are parsed with Integer.parseInt
     * in checkSpecificValidity.
     */
    public static final String kNumberOfSessionsKey = "numberOfSessions";
    private static final String kAskLaterAction = "askLater";
    private static final String kSkipAction = "skip";

    //Methods

    public TMCRatingSubengine(Map<String, Object> subengineConfiguration, Context anExternalContext) {

        super(subengineConfiguration, anExternalContext);
    }

    /**
     * Only the non-url actions set the Continue response, mark the subengine as shown and raise
     * the finish broadcast; the url action only stores the rated status.
     */
    protected void doSpecificAction(Map<Object, Object> actionParams) throws MethodNotSupportedException {

        String actionToExecuteString = (String) actionParams.get("action");
        // Comparing from the literal avoids a null dereference, so a missing action falls through
        // to the else branch and is logged as not handled.
        if ("url".equalsIgnoreCase(actionToExecuteString))
        {
            // TMCRated makes checkSpecificValidity return false on later checks, until
            // resetSubengineState for the "rating" id stores TMCNotRated again.
            TMCEngineUserDefaultsUtils.saveRatingStatus(externalContext, TMCEngineDefine.TMCRatingStatus.TMCRated);
        }
        else
        {
            if (kSkipAction.equalsIgnoreCase(actionToExecuteString))
            {
                TMCEngineUserDefaultsUtils.saveRatingStatus(externalContext, TMCEngineDefine.TMCRatingStatus.TMCDontAsk);
            }
            else if (kAskLaterAction.equalsIgnoreCase(actionToExecuteString))
            {
                // Zeroes the session counter and stamps the current time, so both the session
                // threshold and the day threshold start counting again from now.
                TMCEngineUserDefaultsUtils.resetRatingCounters(externalContext, mDateFormatter.format(new Date()));
            }
            else
            {
                // Unknown actions are only logged but still finish the subengine with Continue,
                // the same as skip and ask later.
                Log.w("TMCRatingSubengine", "action not handled: " + actionToExecuteString);
            }

            mSubengineResponse = TMCSubEngineResponse.TMCSubEngineResponseContinue;
            mSubengineDidShow = true;

            this.notifyObserverAndRiseNotification("com.velvira.configengine.TMCSubEngineDidFinishProcessBroadcast");
        }
    }

    /*
    Override this function to do specific engine start
     */
    public void startSubengine() throws MethodNotSupportedException {

        super.startSubengine();
    }


    @Override
    protected void startSpecificEngine() throws MethodNotSupportedException {

    }

    @Override
    protected boolean checkSpecificValidity() throws MethodNotSupportedException {
        String receivedIssueDateString = (String) mSubengineConfiguration.get("issuedDateID");
        // Integer.parseInt throws NumberFormatException if either value is missing or not numeric,
        // and that happens before the issue date is checked.
        Integer numberOfSessions = Integer.parseInt((String) mSubengineConfiguration.get(kNumberOfSessionsKey));
        Integer numberOfDays = Integer.parseInt((String) mSubengineConfiguration.get(kNumberOfDaysKey));

        Date parsedIssueDate = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // A missing date or a parse failure leaves parsedIssueDate null, which the following
            // check reports as a configuration error.
            if (receivedIssueDateString != null) {
                parsedIssueDate = dateFormatter.parse(receivedIssueDateString);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (receivedIssueDateString == null || receivedIssueDateString.equalsIgnoreCase("") || parsedIssueDate == null) {

            //Config error
            return false;
        }

        boolean showPanel = false;

        // getRatingStatus needs a status to have been saved already, because valueOf cannot map an
        // absent value.
        TMCEngineDefine.TMCRatingStatus ratingStatus = TMCEngineUserDefaultsUtils.getRatingStatus(this.externalContext);
        // Null when no date was ever stored, which didDaysElapse treats as elapsed.
        String lastValidatedDate = TMCEngineUserDefaultsUtils.getRatingLastDateAppearing(this.externalContext);
        if (ratingStatus == TMCEngineDefine.TMCRatingStatus.TMCDontAsk || ratingStatus == TMCEngineDefine.TMCRatingStatus.TMCRated) {
            //already rated or the user declined
            return false;
        } else {

            int elapsedSessions = TMCEngineUserDefaultsUtils.getRatingElapsedSessionsCounter(externalContext);
            // This session counts too. Example with numberOfSessions 5: checks 1 to 4 raise the
            // counter from 0 to 4, and the fifth check shows the panel. The counter is not reset
            // when the panel shows.
            if ((elapsedSessions + 1 >= numberOfSessions) || didDaysElapse(lastValidatedDate, numberOfDays)) {
                showPanel = true;
            } else {
                elapsedSessions++;
                // The counter is only advanced and saved on checks that do not show the panel.
                TMCEngineUserDefaultsUtils.saveRatingElapsedSessionCounter(this.externalContext, elapsedSessions);
            }
        }

        return showPanel;
    }

    /**
     * Returns true when lastAppearingDateString is null, and false when the string cannot be
     * parsed.
     */
    private boolean didDaysElapse(String lastAppearingDateString, Integer numberOfDays) {

        if (lastAppearingDateString == null) {

            return true;
        }

        boolean elapsed = false;

        try {

            Date lastAppearingDate = mDateFormatter.parse(lastAppearingDateString);
            if (lastAppearingDate != null) {

                long lastAppearingDateMillis = lastAppearingDate.getTime();
                long currentDateMillis = new Date().getTime();

                //whole days elapsed since the last appearing date
                long elapsedDays = (currentDateMillis - lastAppearingDateMillis) / 1000 / 24 / 60 / 60;
                // Integer division truncates to whole days. With numberOfDays 3, a stamp 71 hours
                // old gives 2 and stays false, while one 72 hours old gives 3 and returns true.
                if (elapsedDays >= numberOfDays) {

                    elapsed = true;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return elapsed;
    }
}
