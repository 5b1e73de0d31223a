/*
 * Loads the application configuration on a background thread when the process starts and announces
 * its completion once with a "configLoaded" broadcast. onCreate registers the application as an
 * observer of the shared ConfigurationManager, resets the static state that activities read, and
 * starts the loading thread. The first notification from that manager sets a volatile flag and
 * sends the broadcast. The static fields are shared with TMCBaseFragmentActivity, which uses them
 * to tell a return from background apart from a move between activities. The class also checks the
 * package signing certificate and keeps a persisted first-launch flag.
 */
package com.velvira.framework.model;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.velvira.framework.define.TMCDefine;
import com.velvira.framework.managers.ConfigurationManager;
import com.velvira.framework.parser.ConfigXMLParser;
import com.velvira.framework.utils.TMCLog;

import java.util.Observable;
import java.util.Observer;

public abstract class TMCApplication extends Application implements Observer {

	protected static final String FIRST_LOAD = "FIRST_LOAD";
	/**
	 * Written by update, which may run off the main thread, and read through
	 * configDidFinishLoading from other threads, so the field is volatile.
	 */
	protected static volatile boolean mConfigDidFinishLoading;
	/**
	 * Starts as true in onCreate, so the first activity resume after launch is also treated as a
	 * return from background.
	 */
	protected static boolean mComesFromBackground;
	protected static Object mCurrentActivity;
	public static Context applicationContext;

	public static String TAG = "TMC_APPLICATION";

	protected Class<? extends TMCDefine> mDefineSubclass = TMCDefine.class;
	protected Class<? extends ConfigXMLParser> mConfigXMLParserSubclass = ConfigXMLParser.class;

	/**
	 * Runs initiateMethod off the main thread so that loading configuration does not block
	 * onCreate.
	 */
	Thread mApplicationInitiationThread = new Thread (new Runnable(){
		@Override
		public void run() {
			initiateMethod();
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();

		// The observer is registered before the thread starts, so a notification from a load that
		// finishes quickly is not missed.
		ConfigurationManager.getSharedConfigurationManagerInstance().addObserver(this);

		applicationContext = this;
		mComesFromBackground = true;
		mCurrentActivity = null;
		mConfigDidFinishLoading = false;

		mApplicationInitiationThread.start();

		try {
			TMCLog.d(TAG, this.getClass().getName(), "onCreate", "Config file URL: " + mDefineSubclass.newInstance().getURLConfigFile());
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		ConfigurationManager.getSharedConfigurationManagerInstance().deleteObserver(this);
	}

	public static boolean doesComeFromBackground() {
		return mComesFromBackground;
	}

	public static void setComesFromBackground(boolean comesFromBackground) {
		mComesFromBackground = comesFromBackground;
	}

	public static Object getCurrentActivity() {
		return mCurrentActivity;
	}

	public static void setCurrentActivity(Object currentActivity) {
		mCurrentActivity = currentActivity;
	}

	public static boolean configDidFinishLoading() {
		return mConfigDidFinishLoading;
	}

	/**
	 * Returns true only when the first signing certificate of the package that owns cls, as a
	 * character string, equals checkSigningKey; every certificate is logged, and an unknown
	 * package gives false.
	 */
	public static boolean isSignedWithKey(String checkSigningKey, Context context, Class<?> cls) {
		boolean signed = false;

		try {
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] sigs = pinfo.signatures;
			for (int i = 0; i < sigs.length; i++) {
				TMCLog.d(TAG, TMCApplication.class.getName(), "isSignedWithKey", sigs[i].toCharsString());
			}
			String signingKey = sigs[0].toCharsString();

			if (checkSigningKey.equals(signingKey)) signed = true;
		} catch (PackageManager.NameNotFoundException e) {
			// Package not found: treated as not signed
		}
		return signed;
	}
	
	/**
	 * On the first launch the bundled local configuration is loaded and the flag is cleared, and
	 * then loadConfigFile runs on every launch.
	 */
	protected void loadConfigFiles(Context ctx) {
		boolean isAppFirstLoad = isAppFirstLoad(ctx);
		if (isAppFirstLoad) {
			ConfigurationManager.getSharedConfigurationManagerInstance().loadLocalConfigFile(ctx, mDefineSubclass, mConfigXMLParserSubclass);
			setIsNotAppFirstLoad(ctx);
		}
		ConfigurationManager.getSharedConfigurationManagerInstance().loadConfigFile(ctx, mDefineSubclass, mConfigXMLParserSubclass);
	}

	
	protected static boolean isAppFirstLoad(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		// A missing key reads as true, so a fresh install counts as a first load.
		return settings.getBoolean(FIRST_LOAD, true);
	}

	
	protected static void setIsNotAppFirstLoad(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean(FIRST_LOAD, false);
		// commit writes synchronously, so the flag is saved before loading goes on.
		preferencesEditor.commit();

	}

	public abstract void showNetworkUnreachableMessage ();

	protected void initiateMethod () {
		loadConfigFiles(applicationContext);
	}

	@Override
	public synchronized void update(Observable observable, Object data) {
		if (observable == ConfigurationManager.getSharedConfigurationManagerInstance() && !mConfigDidFinishLoading){
			mConfigDidFinishLoading = true;
			Intent intent = new Intent("configLoaded");
			getBaseContext().sendBroadcast(intent);
		}
	}
}
