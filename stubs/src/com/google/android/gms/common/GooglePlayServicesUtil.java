// Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): the
// stand-in services are always present, and the error dialog is a plain AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
	/**
	 * The stand-in services ship with the app, so they are always available.
	 */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	/**
	 * A plain dialog describing the error code. The request code is not used, as the dialog
	 * starts no activity.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		String message;
		switch (errorCode)
		{
			case ConnectionResult.SERVICE_MISSING:
				message = "Google Play services is missing.";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				message = "Google Play services needs an update.";
				break;
			case ConnectionResult.SERVICE_DISABLED:
				message = "Google Play services is disabled.";
				break;
			default:
				message = "Google Play services error " + errorCode + ".";
				break;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle("Google Play services");
		dialog.setMessage(message);
		return dialog;
	}
}
