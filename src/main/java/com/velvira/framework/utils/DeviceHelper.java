package com.velvira.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velvira.framework.model.TMCApplication;

/**
 * Static accessors for app and device info; none of them needs initialization.
 */
public class DeviceHelper {

	/**
	 * Returns the version number of the application
	 * @param context	Execution {@link Context}
	 * @return string describing the version
	 */
	public static String getAppVersion(Context context) {
		// Stays empty when the package lookup fails, so that failure never produces a null result.
		String sVersion = "";
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			sVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			TMCLog.e(TMCApplication.TAG, DeviceHelper.class.getName(), "getAppVersion", "Could not retrieve package name / version name");
		}
		return sVersion;
	}

	/**
	 * Returns the device's android version
	 * @return version of the android
	 */
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the device's name
	 * @return device's model
	 */
	public static String getDeviceName(){
		return Build.MODEL;
	}

}
