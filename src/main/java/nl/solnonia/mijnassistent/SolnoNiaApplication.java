package nl.solnonia.mijnassistent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.velvira.framework.analytics.TMCAnalytics;
import com.velvira.framework.managers.ConnectionManager;

import nl.solnonia.mijnassistent.definitions.SolnoNiaAnalyticsDefine;
import nl.solnonia.mijnassistent.manager.AssistantManager;
import nl.solnonia.mijnassistent.manager.MessageManager;

/**
 * Application class that sets up connection timeouts, analytics, the exception reporter and the message manager, and
 * tracks the first startup of the app.
 */

public class SolnoNiaApplication extends Application {
	// ***********************************************************************************
	// TAGS
	// ***********************************************************************************
	public static final String TAG = "SolnoNia-Assistent";

	/**
	 * Singleton instance to use the context on the outside the Application Class.
	 */
	private static SolnoNiaApplication instance;
	/**
	 * Default connection and read timeout in milliseconds.
	 */
	private static final int DEFUALT_CONNECTION_TIMEOUT = 10000;
	/**
	 * The key that will be used for checking if the app was launched earlier
	 * on this device.
	 */
	private static final String firstTimeStartupKey = "SolnoNia-isFirstTimeStartup";
	/**
	 * Boolean that will indicate if the Google Play services are installed.
	 */
	private static boolean IS_PLAY_SERVICE_AVAILABLE = false;

	/**
	 * This method will return if the play services are installed or not.
	 */
	public static boolean getPlayServiceIsAvailable() {
		return IS_PLAY_SERVICE_AVAILABLE;
	}

	/**
	 * Sets whether the play services are installed.
	 */
	public static void setPlayServiceIsAvailable(boolean available) {
		IS_PLAY_SERVICE_AVAILABLE = available;
	}

	/**
	 * Global boolean that will know if we need to show play service messages.
	 */
	public static boolean SHOULD_SHOW_PLAY_MESSAGES = true;

	/**
	 * Constructor of the SolnoNiaApplication, we set the instance to the this instance so we can make use of the context
	 * in static methods.
	 */
	public SolnoNiaApplication() {
		super();
		// The instance is set in the constructor, before onCreate, so getContext returns a value
		// as soon as the Application object exists.
		instance = this;
	}

	/**
	 * Sets up timeouts, analytics, the exception reporter and the message manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set connection timeout on going through an HTTP post
		ConnectionManager.setConnectTimeout(DEFUALT_CONNECTION_TIMEOUT);
		// Set read timeout on wait for response after an HTTP post
		ConnectionManager.setReadTimeout(DEFUALT_CONNECTION_TIMEOUT);

		TMCAnalytics analytics = TMCAnalytics.getInstance(this, SolnoNiaAnalyticsDefine.class);
		analytics.startSession(true, false);

		// Initiate the exception reporter
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(GoogleAnalytics.getInstance(this).getTracker(
				new SolnoNiaAnalyticsDefine().getGANAccountID()),
				GAServiceManager.getInstance(),
				Thread.getDefaultUncaughtExceptionHandler(), this);
		// The previous default handler is passed to ExceptionReporter, so crashes are reported and
		// then still reach it. The reporter must be built before this call replaces the default.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);

		// Now the check on the first time startup, if first time startup and any local data is available
		// we need to handle as an update, otherwise we will know that this is a new installation.
		ifFirstTimeTrackStartup();
		
		// The message manager is created eagerly at application start.
		MessageManager.getSharedInstance(this);
	}

	/**
	 * Getter method for returning the context when requested.
	 * 
	 * @return Context of the application.
	 */
	public static Context getContext() {
		return instance;
	}

	/**
	 * Clean up method that unregisters the updates and stops the analytics session.
	 */
	@Override
	public void onTerminate() {
		// Unregister the AssistantManager from updates.
		AssistantManager.getSharedInstance(this).unregisterForUpdates();
		// Stop the session tracking analytics.
		TMCAnalytics analytics = TMCAnalytics.getInstance(instance, SolnoNiaAnalyticsDefine.class);
		// Android does not call onTerminate on production devices, so this cleanup cannot be
		// relied on there.
		analytics.stopSession();

		super.onTerminate();
	}

	/**
	 * Tracks once whether this startup is a new installation or an update.
	 */

	private void ifFirstTimeTrackStartup() {

		// This code should be run always , but only sends an event if there is no setting stored
		SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// A missing key reads as false, so the first run always enters this block. Once the flag
		// is stored, it never runs again.
		if (!settings.getBoolean(firstTimeStartupKey, false)) {

			// Update or install?
			// search for state in packlist and/or name in person
			SharedPreferences pl = getSharedPreferences("packlist", Context.MODE_PRIVATE);
			boolean pack = pl.contains("state");
			SharedPreferences p = getSharedPreferences("person", Context.MODE_PRIVATE);
			boolean person = p.contains("name");

			// Existing local data in "packlist" or "person" marks this run as an update. Without
			// it, the run counts as a new installation. The event is sent once per installation.
			String label = (pack || person) ? "Installatie is een update." : "Installatie is een nieuwe installatie.";
			TMCAnalytics analytics = TMCAnalytics.getInstance(this, SolnoNiaAnalyticsDefine.class);
			analytics.trackEvent("App", "Installaties", label, "");

			// Make sure that this code will not be run again
			settings.edit().putBoolean(firstTimeStartupKey, true).commit();
		}
	}
}
