package com.velvira.tools.configengine.engine;

import android.content.Context;

import com.velvira.tools.configengine.utils.TMCEngineBroadcastHelper;

import java.io.Serializable;
import java.util.Observable;

/**
 * Base class which offers a way to inform the user by broadcast
 */
public class TMCEngineBase extends Observable implements Serializable
{
    /**
     * Only messages containing this prefix are also sent as broadcasts.
     */
    private static final String kBroadcastFormat = "com.velvira.configengine.";

    protected Context externalContext;

    /**
     * Main constructor of the class, it expect the outer activity/context to leverage the UI and Broadcast capabilities
     * @param aContext Context to get the Application context
     */
    public TMCEngineBase(Context aContext)
    {
        // Keeps the application context, so a long-lived engine does not hold on to an Activity.
        externalContext = aContext.getApplicationContext();
    }

    /**
     * Main method to interact with de UI and app. The engine uses this method to notify the update of the class to any listening: observers and activities based in Broadcast
     * @param message String defining the message itself
     */
    public void notifyObserverAndRiseNotification(String message)
    {
        // setChanged() must come first; otherwise Observable.notifyObservers does nothing.
        setChanged();
        notifyObservers(message);

        // Change notification by intent
        if (message.contains(kBroadcastFormat))
            TMCEngineBroadcastHelper.sendTMCEngineBroadcast(externalContext, message, getSubengineId());
    }

    // Each subengine overloads this method if needed
    public String getSubengineId(){return "";}

    /**
     * Always stores the application context, as the constructor does.
     */
    public void setUsingContext(Context aContext)
    {
        externalContext = aContext.getApplicationContext();
    }
}
