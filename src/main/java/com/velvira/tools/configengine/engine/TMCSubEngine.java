/*
 * Runs one configured sub engine: startSubengine checks the issue date, display window and
 * repetition limit, then a subclass check, lets the subclass start, broadcasts, raises the stored
 * display count and asks the notification manager to show a dialog. When the dialog answers,
 * update gets its parameters, stops observing the manager, handles a call or url action by opening
 * the dialer or browser, then passes the same parameters to the subclass. The configuration map,
 * the per-id stored count and issue date, and the response and shown fields are the state these
 * steps share. The three protected hooks throw unless a subclass overrides them.
 */
package com.velvira.tools.configengine.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.velvira.tools.configengine.definitions.TMCAlertDefine;
import com.velvira.tools.configengine.interfaces.TMCSubEngineResponse;
import com.velvira.tools.configengine.manager.TMCNotificationManager;
import com.velvira.tools.configengine.utils.TMCEngineUserDefaultsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.MethodNotSupportedException;

/**
 *
 * This class should be extended to implement every new sub engine.
 * This will allow a common process for every engine but also, giving
 * the freedom of having specific behaviour on every implementation.
 *
 */
public class TMCSubEngine extends TMCEngineBase implements Observer {

    // CONSTANTS
    //
    public static final String kDateFormat                  = "dd/MM/yyyy HH:mm:ss";
    /**
     * These three prefixes are matched with contains, not startsWith, so a target only has to hold
     * the prefix somewhere in its text.
     */
    private static final String kHttpString                 = "http://";
    private static final String kHttpSecureString           = "https://";
    private static final String kTelephoneString            = "tel://";

    // VARS
    protected int mSubengineResponse;
    // * programic headers to determine if subengine was ended correctly
    protected boolean mSubengineDidShow;

    // * data of the subengine set by the config-engine
    protected Map<String, Object> mSubengineConfiguration;
    /**
     * Parses the issue, start and end dates with kDateFormat in the device's default time zone and
     * locale.
     */
    protected SimpleDateFormat mDateFormatter;

    public TMCSubEngine(Map<String, Object> subengineConfiguration, Context context) {
        super(context);

        // Stays NotSpecified (0) until startSubengine fails validation or doExecuteActions handles
        // a dialog answer.
        this.mSubengineResponse = TMCSubEngineResponse.TMCSubEngineResponseNotSpecified;
        this.mSubengineDidShow = false;

        this.mSubengineConfiguration = subengineConfiguration;

        // Set here because every later call (stored counts, dialog, starting activities) uses this
        // inherited field.
        this.externalContext = context;

        this.mDateFormatter = new SimpleDateFormat(kDateFormat);

    }

    public void startSubengine() throws MethodNotSupportedException {

        // The && short-circuits, so the subclass check runs only after the dates and repetition
        // count pass.
        if (this.checkValidityForEngine() && this.checkSpecificValidity()) {

            this.startSpecificEngine();

            this.notifyObserverAndRiseNotification("com.velvira.configengine.TMCSubEngineWillShowBroadcast");

            // Add one to subengine display count
            int publishedSubEnginePresentationCount = TMCEngineUserDefaultsUtils.getCurrentRepetitionsForSubEngineId(getSubengineId(),
                    this.externalContext);
            // The count is raised before the dialog appears, so a display counts toward
            // repeatDisplay whether or not the user answers it.
            TMCEngineUserDefaultsUtils.setCurrentRepetitionsForSubEngineId(publishedSubEnginePresentationCount + 1,
                    getSubengineId(),
                    this.externalContext);

            // Registers before showDialog so that this instance observes the manager when the
            // answer for this dialog is sent.
            TMCNotificationManager.getInstance().addObserver(this);
            TMCNotificationManager.getInstance().showDialog(this.externalContext,
                    this.mSubengineConfiguration,
                            TMCEngine.getNotificationType());

        }
        else {

            // A skipped sub engine reports Continue with shown false, and the finish broadcast
            // goes out at once.
            this.mSubengineResponse = TMCSubEngineResponse.TMCSubEngineResponseContinue;
            this.mSubengineDidShow = false;

            this.notifyObserverAndRiseNotification("com.velvira.configengine.TMCSubEngineDidFinishProcessBroadcast");
        }

    }

    @Override
    public String getSubengineId() {
        // Throws ClassCastException if the configuration holds a non-string under this key.
        return (String) this.mSubengineConfiguration.get("subEngineId");
    }

    @Override
    public void update(Observable observable, Object data) {

        // An exact class match, so notifications from a subclass of the manager are ignored.
        if ((observable.getClass()).equals(TMCNotificationManager.class)) {

            // Removing itself first means one dialog answer is handled only once, even if the
            // manager notifies again.
            TMCNotificationManager.getInstance().deleteObserver(this);

            @SuppressWarnings("unchecked") Map<Object, Object> notificationParams = (Map<Object, Object>) data;
            try {

                // Generic action handling runs before the subclass hook and may already send the
                // finish broadcast.
                this.doExecuteActions(notificationParams);
                this.doSpecificAction(notificationParams);

            } catch (MethodNotSupportedException e) {

                // Only a missing doSpecificAction override lands here; it is printed and not
                // rethrown.
                e.printStackTrace();
            }
        }

    }

    private void doExecuteActions(Map<Object, Object> params) {

        boolean shouldCancel = false;

        if (params != null && params.get("action") != null) {

            String actionToExecuteString = (String) params.get("action");
            String targetActionString = (String) params.get("target");

            if ("call".equalsIgnoreCase(actionToExecuteString)) {

                if (!targetActionString.contains(kTelephoneString)) {
                    Log.d("TMCEngine", "ERROR: wrong value received in target field. Module : %@ Action: " + actionToExecuteString);
                    shouldCancel = true;
                }
            }
            else if ("url".equalsIgnoreCase(actionToExecuteString)) {

                if (!targetActionString.contains(kHttpString) && !targetActionString.contains(kHttpSecureString)) {
                    Log.d("TMCEngine", "ERROR: wrong value received in target field. Module : %@ Action: " + actionToExecuteString );
                    shouldCancel = true;
                }
            }
            else {
                // Any other action returns here with no change to the response or shown flag and
                // no finish broadcast.
                return;
            }

            Uri parsedUri = Uri.parse(targetActionString);

            if (parsedUri == null) {
                shouldCancel = true;
            }

            // A rejected target still counts as shown, but reports Continue instead of Pause.
            if (shouldCancel) {

                this.mSubengineResponse = TMCSubEngineResponse.TMCSubEngineResponseContinue;
                this.mSubengineDidShow = true;
            }
            else {

                // Pause is reported even when kTest stops the activity from starting.
                this.mSubengineResponse = TMCSubEngineResponse.TMCSubEngineResponsePause;
                this.mSubengineDidShow = true;

                if (actionToExecuteString.equalsIgnoreCase("call")) {

                    if (!TMCAlertDefine.kTest) {

                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        Intent dialIntent = new Intent(android.content.Intent.ACTION_DIAL, parsedUri);
                        // NEW_TASK lets the dialer start from a context that is not an Activity.
                        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.externalContext.startActivity(dialIntent);
                    }
                }
                else if (actionToExecuteString.equalsIgnoreCase("url")) {

                    if (!TMCAlertDefine.kTest) {

                        // Get the final document and launch the viewing
                        // Create the magic intent for opening the url and send it
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(parsedUri);
                        // Needed because externalContext may not be an Activity, like the dial
                        // intent above.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        this.externalContext.startActivity(browserIntent);
                    }
                }
            }
            // show Observers Subengine finished
            this.notifyObserverAndRiseNotification("com.velvira.configengine.TMCSubEngineDidFinishProcessBroadcast");
        }
        else {

            // A null map or no "action" key, for example a plain dismiss, finishes with Continue
            // and shown true.
            this.mSubengineResponse = TMCSubEngineResponse.TMCSubEngineResponseContinue;
            this.mSubengineDidShow = true;

            this.notifyObserverAndRiseNotification("com.velvira.configengine.TMCSubEngineDidFinishProcessBroadcast");
        }
    }

    private boolean checkValidityForEngine() {

        boolean response = false;

        // Get the engine initial date
        String storedIssueDateString = TMCEngineUserDefaultsUtils.getIssuedDateForSubEngineId(getSubengineId(), this.externalContext);
        // Compared as plain text with the stored value below, so a change in format alone counts
        // as a new issue.
        String receivedIssueDateString = (String) this.mSubengineConfiguration.get("issuedDateID");

        // Read as Double, the type Gson gives JSON numbers in an untyped map; any other type
        // throws ClassCastException.
        Double receivedRepeatDisplayNumber = (Double) this.mSubengineConfiguration.get("repeatDisplay");
        String receivedInitialDateString = (String) this.mSubengineConfiguration.get("startDisplay");
        String receivedEndDateString = (String) this.mSubengineConfiguration.get("endDisplay");

        // Get dates to initiate engine
        Date parsedIssueDate = null;
        try {
            if (receivedIssueDateString != null) {
                parsedIssueDate = this.mDateFormatter.parse(receivedIssueDateString);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If the initial date is not well defined then force it to be setted
        if ((receivedIssueDateString == null) || (receivedIssueDateString.equalsIgnoreCase("")) || (parsedIssueDate == null)) {

            // Without a parsable issue date the sub engine never runs, whatever its display dates
            // are.
            response = false;
        }
        else {

            // Look for an old userdefault for the engine and check if the engine is being executed again
            if (!receivedIssueDateString.equalsIgnoreCase(storedIssueDateString)) {

                // If it is a new installation we need to initiate the newIssueDateString with the new date
                TMCEngineUserDefaultsUtils.resetSubengineState(getSubengineId(),
                        receivedIssueDateString,
                        this.mDateFormatter,
                        this.externalContext);
            }

            // The repetition check reads the stored count after any reset above, so a new issue
            // date is checked against the reset state.
            response = ((this.isValidSubengineDate(receivedInitialDateString, receivedEndDateString)) && this.isValidRepetitionCount(receivedRepeatDisplayNumber, this.getSubengineId()));

        }

        return response;
    }

    @SuppressLint("SimpleDateFormat")
    private boolean isValidSubengineDate(String receivedInitialDateString, String receivedEndDateString) {

        Date currentDate = new Date();

        // Null and "" both count as absent for either bound.
        boolean checkStartingDate = ((receivedInitialDateString != null) && (!receivedInitialDateString.equalsIgnoreCase("")));
        boolean checkEndingDate = ((receivedEndDateString != null) && (!receivedEndDateString.equalsIgnoreCase("")));

        boolean response = false;

        if (checkEndingDate || checkStartingDate) {

            try {

                if (checkStartingDate && !checkEndingDate) {
                    // Check to see if StartDate is prior to CurrentDate
                    Date initialDate = this.mDateFormatter.parse(receivedInitialDateString);
                    // Strictly before: a start equal to the current millisecond fails. A start an
                    // hour ago gives true.
                    response = (initialDate.compareTo(currentDate) < 0);
                }
                else if (!checkStartingDate && checkEndingDate) {
                    // Check to see if EndDate is after CurrentDate
                    Date finalDate = this.mDateFormatter.parse(receivedEndDateString);
                    // An end an hour ahead gives true; an end that has passed gives false.
                    response = (finalDate.compareTo(currentDate) > 0);
                }
                else {
                    // Check to see if StartDate is prior and EndDate is after CurrentDate

                    Date initialDate = this.mDateFormatter.parse(receivedInitialDateString);
                    Date finalDate = this.mDateFormatter.parse(receivedEndDateString);

                    // Both bounds are exclusive; with a start an hour ago and an end an hour
                    // ahead, the result is true.
                    if ((initialDate.compareTo(currentDate) < 0) && (finalDate.compareTo(currentDate) > 0))
                        response = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A bound that does not match kDateFormat closes the window instead of being
                // ignored.
                response = false;
            }

        }
        else {
            // None of the dates are available, verification is valid.
            response = true;
        }

        return response;
    }

    private boolean isValidRepetitionCount(Double receivedRepeatCount, String subengineId) {

        int currentRepetitionCount = TMCEngineUserDefaultsUtils.getCurrentRepetitionsForSubEngineId(subengineId,
                this.externalContext);

        // A null limit means unlimited. With repeatDisplay 3.0, stored counts 0, 1 and 2 pass and
        // 3 fails, so with the increment in startSubengine it shows at most three times per count.
        return ((receivedRepeatCount == null) || (receivedRepeatCount > currentRepetitionCount));
    }

    // Methods to be implemented by specific subengine classes
    //
    protected boolean checkSpecificValidity() throws MethodNotSupportedException {

        // Called from startSubengine outside any catch, so a subclass without an override makes
        // startSubengine throw to its caller.
        throw new MethodNotSupportedException("ERROR: 'checkSpecificValidity' method must be implemented by every specific sub engine " +
                "implementation");
    }

    protected void startSpecificEngine() throws MethodNotSupportedException {

        // Runs before the WillShow broadcast and the count increment, so throwing here leaves the
        // stored count unchanged.
        throw new MethodNotSupportedException("ERROR: 'startSpecificEngine' method must be implemented by every specific sub engine " +
                "implementation");
    }

    protected void doSpecificAction(Map<Object, Object> params) throws MethodNotSupportedException {

        // Reached from update after doExecuteActions; the exception is caught and printed there.
        throw new MethodNotSupportedException("ERROR: 'doSpecificAction' method must be implemented by every specific sub engine " +
                "implementation");

    }

    public int getSubengineResponse() {
        return mSubengineResponse;
    }

    /**
     * False after validation fails; true once a dialog answer is handled, including rejected
     * targets and dismissals without an action.
     */
    public boolean isSubengineDidShow() {
        return mSubengineDidShow;
    }
}
