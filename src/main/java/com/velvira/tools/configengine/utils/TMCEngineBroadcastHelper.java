package com.velvira.tools.configengine.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.Serializable;

/**
 * Sends engine events through LocalBroadcastManager, so only receivers registered with it in this
 * app process get them.
 */
public class TMCEngineBroadcastHelper {

    /**
     * Method to send a local broadcast message starting from the given context and with
     * the provided action
     *
     * @param externalContext: context using the TMCEngine
     * @param broadcastAction: action to broadcast
     */
    private static void sendTMCEngineBroadcast(Context externalContext, String broadcastAction)
    {
        Intent tmcEngineIntent = new Intent();
        tmcEngineIntent.setAction(broadcastAction);
        Log.d("TMCEngine", "Sending broadcast action: " + broadcastAction);

        // Delivery is asynchronous; the receivers run after this call returns.
        LocalBroadcastManager.getInstance(externalContext).sendBroadcast(tmcEngineIntent);
    }

    /**
     * Method to send a local broadcast message starting from the given context and with
     * the provided action and object data
     *
     * @param externalContext: context using the TMCEngine
     * @param broadcastAction: action to broadcast
     * @param dataToSend: Serializable data to send
     */
    public static void sendTMCEngineBroadcast(Context externalContext, String broadcastAction, Serializable dataToSend)
    {
        Intent tmcEngineIntent = new Intent();
        tmcEngineIntent.setAction(broadcastAction);
        // Receivers must read the payload with this same extra key.
        tmcEngineIntent.putExtra("broadcastHelperDataKey", dataToSend);
        Log.d("TMCEngine", "Sending broadcast action: " + broadcastAction);

        LocalBroadcastManager.getInstance(externalContext).sendBroadcast(tmcEngineIntent);
    }
}
