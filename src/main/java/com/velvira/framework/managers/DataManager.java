package com.velvira.framework.managers;

import android.graphics.Bitmap;

import java.util.Observable;

/**
 * Class used for networking communication with a server.<br />
 * Extend this class and implement {@linkplain DataManager#connectionFinishedWithData(byte[], int)}, 
 * {@link DataManager#connectionFinishedWithString(String, int)}, {@link DataManager#connectionFinishedWithImage(Bitmap, int)}
 * and {@link DataManager#connectionFailed(ConnectionManager.ConnectionErrors, int)} to be called when the server's response is processed
 * or when the communication failed. You can interpret the raw server's response inside DataManager subclass.
 */

public abstract class DataManager extends Observable{
	
	/**
	 * Method called when the connection finished successfully with a raw response.<br /><br />
	 * 
	 * This method should always call <b>notifyObservers</b> so the view can be updated.
	 * @param data The response data received as byte array.
	 * @param requestId The id set on the request.
	 */
	
	abstract protected void connectionFinishedWithData(byte[] data, int requestId);
	
	/**
	 * Method called when the connection finished successfully with a text response.<br /><br />
	 * 
	 * This method should always call <b>notifyObservers</b> so the view can be updated.
	 * @param data The response data received as String.
	 * @param requestId The id set on the request.
	 */
	
	abstract protected void connectionFinishedWithString(String data, int requestId);
	
	/**
	 * Method called when the connection finished successfully with an image response.<br /><br />
	 * 
	 * This method should always call <b>notifyObservers</b> so the view can be updated.
	 * @param data The response data received as Bitmap.
	 * @param requestId The id set on the request.
	 */
	
	abstract protected void connectionFinishedWithImage(Bitmap data, int requestId);
	
	/**
	 * Method called when the connection failed with an error.<br /><br />
	 * This method should always call <b>notifyObservers</b> so the view can be updated.
	 * @param error The error received.
	 * @param requestId The id set on the request.
	 */
	
	abstract protected void connectionFailed(ConnectionManager.ConnectionErrors error, int requestId);
}
