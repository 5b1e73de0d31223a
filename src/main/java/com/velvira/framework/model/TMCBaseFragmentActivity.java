/*
 * Base activity that tracks when the app goes to background and comes back, and passes this to
 * subclasses through abstract onResume and onPause overloads. The app-wide flag in TMCApplication
 * and a persisted "lastTimeOnForeground" timestamp let onResume report how long the app was away,
 * and it then reloads configuration. The activity observes the shared ConfigurationManager only
 * between onResume and onPause, and passes each notification to mainThreadUpdate on the UI thread.
 * It also has keyboard helpers and a hook that runs a named method once on the first global
 * layout.
 */
package com.velvira.framework.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.github.ignition.core.activities.IgnitedActivities;
import com.velvira.framework.analytics.TMCAnalytics;
import com.velvira.framework.analytics.TMCAnalyticsDefine;
import com.velvira.framework.define.TMCDefine;
import com.velvira.framework.managers.ConfigurationManager;
import com.velvira.framework.parser.ConfigXMLParser;
import com.velvira.framework.utils.TMCLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public abstract class TMCBaseFragmentActivity extends FragmentActivity implements Observer {

	protected Class<? extends TMCDefine> mDefineSubclass;
	protected Class<? extends TMCAnalyticsDefine> mAnalyticsDefineSubclass;
	protected Class<? extends ConfigXMLParser> mConfigXMLParserClass;
	protected String mAnalyticsPageName;

	/**
	 * Set by the first global layout listener and cleared in onDestroy, so the deferred method in
	 * runMethodOnGlobalLayoutListener runs once per layout cycle of this instance.
	 */
	private boolean mLayoutDidFinish;
	
	protected abstract void onResume (boolean resumedFromBackground, long milliSecondsSinceLastTimeOnForeground);
	protected abstract void onPause (boolean goingToBackground);
	public abstract void mainThreadUpdate (Observable observable, Object data);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDefineSubclass = TMCDefine.class;
		mAnalyticsDefineSubclass = TMCAnalyticsDefine.class;
		mConfigXMLParserClass = ConfigXMLParser.class;
		mLayoutDidFinish = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		ConfigurationManager.getSharedConfigurationManagerInstance().addObserver(this);

		// Stays 0 when moving between activities inside the app.
		long millisSinceLastTimeOnForeground = 0;

		boolean doesComeFromBackground = TMCApplication.doesComeFromBackground();
		if (doesComeFromBackground) {
			// The flag is cleared at once, so later activity switches are not counted as returns
			// from background.
			TMCApplication.setComesFromBackground(false);

			Date now = new Date ();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to now when no timestamp was saved, so the first run reports 0; a pause at
			// 1,000 ms and a resume at 61,000 ms gives 60,000.
			Long lastTimeOnForegroundLong = settings.getLong("lastTimeOnForeground", now.getTime());
			millisSinceLastTimeOnForeground = now.getTime()-lastTimeOnForegroundLong;
			
			TMCLog.d(TMCApplication.TAG, this.getClass().getName(), "onResume", "Coming from background. Milliseconds passed after last time on foreground: " + millisSinceLastTimeOnForeground);
			
			// Configuration is reloaded after each return from background, and this activity is
			// already registered to hear the result.
			ConfigurationManager.getSharedConfigurationManagerInstance().loadConfigFile(this, mDefineSubclass, mConfigXMLParserClass);
		}

		onResume(doesComeFromBackground, millisSinceLastTimeOnForeground);
		
		if (mAnalyticsPageName != null) {
            TMCAnalytics.getInstance(this, mAnalyticsDefineSubclass).trackPageView(mAnalyticsPageName);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the observer here means a paused activity gets no configuration callbacks.
		ConfigurationManager.getSharedConfigurationManagerInstance().deleteObserver(this);

		boolean appBroughtToBackground = isApplicationBroughtToBackground ();
		if (appBroughtToBackground) {
			TMCLog.d(TMCApplication.TAG, this.getClass().getName(), "onResume", "Going to background.");
			TMCApplication.setComesFromBackground(true);

			Date now = new Date ();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor preferencesEditor = settings.edit();
			// This timestamp is what onResume subtracts from the current time.
			preferencesEditor.putLong("lastTimeOnForeground", now.getTime());
			preferencesEditor.commit();
		}

		onPause(appBroughtToBackground);
		
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TMCLog.d(TMCApplication.TAG, this.getClass().getName(), "onDestroy", "Destroying activity.");
		
		setLayoutDidFinish(false); 
	}

	public boolean isApplicationBroughtToBackground () {
		return IgnitedActivities.isApplicationBroughtToBackground(this);
	}

	@Override
	public void update(Observable observable, Object data) {

		// configLoadFinished runs on the notifying thread, before and apart from the posting to
		// the UI thread.
		if (observable.equals(ConfigurationManager.getSharedConfigurationManagerInstance())) {
			configLoadFinished ();
		}

		// Every notification, configuration ones included, also reaches mainThreadUpdate on the UI
		// thread.
		TMCBaseFragmentActivity.UpdateRunnable updateRunnable = new UpdateRunnable();
		updateRunnable.setObservable(observable);
		updateRunnable.setData(data);
		runOnUiThread(updateRunnable);

	}

	private class UpdateRunnable implements Runnable {
		private Object mData;
		private Observable mObservable;

		@Override
		public void run() {
			mainThreadUpdate (mObservable, mData);
		}

		public void setObservable(Observable observable) {
			this.mObservable = observable;

		}

		public void setData(Object data) {

			this.mData = data;
		}

	}

	protected void configLoadFinished () {
	}
	
	protected void showVirtualKeyboard () {
		// Runs once, 500 ms later, on a Timer thread, which the task then ends. toggleSoftInput hides
		// the keyboard if it is already shown.
		final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
            	InputMethodManager inputManager = 
                        (InputMethodManager) TMCBaseFragmentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE); 
				if (inputManager != null)    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
				timer.cancel();
            }
        }, 500); 
	}
	
	/**
	 * Hides the keyboard for the window that holds editText, using its window token.
	 */
	protected void hideVirtualKeyboard (EditText editText) {
		
		InputMethodManager inputManager = 
                (InputMethodManager) TMCBaseFragmentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (inputManager != null)    inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 
                0); 
	}
	
	private void setLayoutDidFinish (boolean layoutDidFinish) {
		mLayoutDidFinish = layoutDidFinish;
	}
	
	public boolean layoutDidFinish () {
		return mLayoutDidFinish;
	}
	
	/**
	 * Returns false, without running anything, when layout has already finished; otherwise it
	 * returns true, and the named public no-argument method of receiver is called through
	 * reflection on the next global layout, if the observer is alive.
	 */
	public boolean runMethodOnGlobalLayoutListener (final View view, final Object receiver, final String strMethod) {
		boolean waitingFinishedLayout = true;
		
		if (layoutDidFinish()) waitingFinishedLayout = false;
		else {
			
			ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
			
			if (viewTreeObserver.isAlive()) {
			    
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Marked before the call, so later calls to this method return false
						// straight away.
						setLayoutDidFinish(true);

						Method method = null;
						try {
							method = receiver.getClass().getMethod(strMethod);
						} catch (SecurityException e1) {
							e1.printStackTrace();
							TMCLog.d(TMCApplication.TAG, this.getClass().getName(), "runMethodOnGlobalLayoutListener", "SecurityException: " + e1.getMessage());
						} catch (NoSuchMethodException e1) {
							e1.printStackTrace();
							TMCLog.d(TMCApplication.TAG, this.getClass().getName(), "runMethodOnGlobalLayoutListener", "NoSuchMethodException: " + e1.getMessage());
						}

						if (method != null) {
							try {
								method.invoke(receiver);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								TMCLog.d(TMCApplication.TAG, this.getClass().getName(), "runMethodOnGlobalLayoutListener", "IllegalArgumentException: " + e.getMessage());
							} catch (IllegalAccessException e) {
								e.printStackTrace();
								TMCLog.d(TMCApplication.TAG, this.getClass().getName(), "runMethodOnGlobalLayoutListener", "IllegalAccessException: " + e.getMessage());
							} catch (InvocationTargetException e) {
								e.printStackTrace();
								TMCLog.d(TMCApplication.TAG, this.getClass().getName(), "runMethodOnGlobalLayoutListener", "IllegalAccessException: " + e.getMessage());
							}
						}
						// Takes the view's current observer rather than the captured one, which
						// may have been replaced, and removes the listener so the method runs only
						// once.
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
			}
		}
		return waitingFinishedLayout;
	}
}
