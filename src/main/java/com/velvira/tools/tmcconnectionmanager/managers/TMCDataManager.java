package com.velvira.tools.tmcconnectionmanager.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulate the connection manager to deal with a simple way to handle the responses. It also provides a useful methods that converts the byte array response also, it is in this child classes where the developer can handle the data.
 * 
 * 
 */

public abstract class TMCDataManager extends Observable {

	private Context mCtx;

	public enum TMCResponseKeys {
		TAG("Tag"), DATA("Data");

		private final String mText;

		private TMCResponseKeys(String text) {
			mText = text;
		}

		@Override
		public String toString() {
			return mText;
		}
	}

	/**
	 * A null context or one that is not an Activity makes observers get notified on the thread
	 * that reports the result.
	 */
	protected TMCDataManager(Context pCtx) {
		mCtx = pCtx;
	}

	/**
	 * Override to return false when the subclass handles results itself; no observer then gets a
	 * map.
	 */
	protected boolean shouldNotifyResponseToObservers() {
		return true;
	}

	/**
	 * Whatever connectionFinished returns, including null, becomes the DATA entry sent to
	 * observers.
	 */
	public final void handleConnectionFinished(byte[] dataResponse, final int tag) {
		notifyResponseToObserverIfNeeded(connectionFinished(dataResponse, tag), tag);
	}

	public final void handleConnectionFailed(TMCConnectionDefines.TMCConnectionErrors errorCode, final int tag) {
		notifyResponseToObserverIfNeeded(connectionFailed(errorCode, tag), tag);
	}

	// Factoring of Observable code to a single method
	private void notifyResponseToObserverIfNeeded(Object dataObject, final int requestTag) {
		// Observers get a map with TAG (the request tag, boxed as Integer) and DATA (the subclass
		// result).
		if (shouldNotifyResponseToObservers()) {
			final HashMap<TMCResponseKeys, Object> responseMap = new HashMap<TMCResponseKeys, Object>(2);
			responseMap.put(TMCResponseKeys.TAG, requestTag);
			responseMap.put(TMCResponseKeys.DATA, dataObject);
			// On an Activity, observers run on the UI thread so they can touch views directly.
			if (mCtx != null && mCtx instanceof Activity) {
				((Activity) mCtx).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Observable ignores notifyObservers unless setChanged was called first,
						// so this order is required.
						setChanged();
						notifyObservers(responseMap);
					}
				});
			} else {
				setChanged();
				notifyObservers(responseMap);
			}
		}
	}

	// These methods will be implemented by the subclass. This way the subclass
	// has the byte array as it is and the tag of the request should it want to
	// discriminate its actions based on this.
	protected abstract Object connectionFinished(byte[] dataResponse, int tag);

	protected abstract Object connectionFailed(TMCConnectionDefines.TMCConnectionErrors errorCode, int tag);

	// Utility methods used to convert the byte array to useful data types
	protected String responseToString(byte[] response) {
		// Decodes with the platform default charset; use the Charset overload when the server's
		// encoding differs.
		return new String(response);
	}

	protected String responseToString(byte[] response, Charset encoding) {
		return new String(response, encoding);
	}

	protected JSONObject responseToJSONObject(byte[] response) throws JSONException {
		return new JSONObject(responseToString(response));
	}

	protected JSONObject responseToJSONObject(byte[] response, Charset encoding)
			throws JSONException {
		return new JSONObject(responseToString(response, encoding));
	}
	
	protected Bitmap responseToBitmap(byte[] response, BitmapFactory.Options options){
		// BitmapFactory returns null when the bytes cannot be decoded; a null array throws on
		// response.length.
		return BitmapFactory.decodeByteArray(response, 0, response.length, options);
	}
	
	protected Bitmap responseToBitmap(byte[] response){
		return BitmapFactory.decodeByteArray(response, 0, response.length);
	}
}
