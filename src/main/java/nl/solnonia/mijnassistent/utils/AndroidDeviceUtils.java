package nl.solnonia.mijnassistent.utils;

import android.content.Context;

import nl.solnonia.mijnassistent.R;

/**
 * Facts about the device.
 */
public class AndroidDeviceUtils {

	/**
	 * True where the tablet layouts apply (the smallest screen width is 600dp or more).
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.is_tablet);
	}
}
