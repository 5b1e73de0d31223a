package com.velvira.tools.configengine.subengine;

import android.content.Context;

import com.velvira.tools.configengine.engine.TMCSubEngine;
import com.velvira.tools.configengine.interfaces.TMCSubEngineResponse;

import java.util.Map;

import org.apache.http.MethodNotSupportedException;

/**
 * TMCStartupMessageSubEngine: class to manage the possible user actions displayed over the startup message view controller
 */
public class TMCStartupMessageSubEngine extends TMCSubEngine {

    /**
     * Constructor of the class with super terms
     */
    public TMCStartupMessageSubEngine(Map<String, Object> subengineConfiguration, Context anExternalContext) {

        // Passes the configuration map and context unchanged to the base subengine.
        super(subengineConfiguration, anExternalContext);
    }


    /**
     * Start setting to proceed with the startup subengine flow
     */
    public void startSubengine() throws MethodNotSupportedException {

        super.startSubengine();
    }

    ////////////////////////////
    //Methods to Override
    ///////////////////////////

    /*
      Override this function to do specific engine start
     */
    protected void startSpecificEngine() throws MethodNotSupportedException {

        //Do nothing to override. Only for specific behavior
    }

    /*
     Override this function to do to check on which criteria this engine should be fired
     */
    protected boolean checkSpecificValidity() throws MethodNotSupportedException {

        //Do nothing to override. Only for specific behavior
        return true;
    }

    /**
     * Override this function to do specific engine actions taken by the user
     *
     * @param actionParams: params available to proceed with the engine
     */
    protected void doSpecificAction(Map<Object, Object> actionParams) throws MethodNotSupportedException {

        // A null action means "proceed" and "exit" matches in any case. Any other action changes
        // no state and raises no notification.
        String actionToExecuteString = (String) actionParams.get("action");
        if (actionToExecuteString == null) {

            //Proceed, change state of subengine
            mSubengineResponse = TMCSubEngineResponse.TMCSubEngineResponseContinue;
            // Response and shown flag are set before the notification is raised, so anything
            // reacting to it sees the final values.
            mSubengineDidShow = true;
            notifyObserverAndRiseNotification("com.velvira.configengine.TMCSubEngineDidFinishProcessBroadcast");

        } else if (actionToExecuteString.equalsIgnoreCase("exit")) {

            //Exit
            mSubengineResponse = TMCSubEngineResponse.TMCSubEngineResponseStop;
            // Stop is kept apart from the proceed response Continue so the outcome can tell the two
            // actions apart.
            mSubengineDidShow = true;
            notifyObserverAndRiseNotification("com.velvira.configengine.TMCSubEngineDidFinishProcessBroadcast");
        }
    }

}
