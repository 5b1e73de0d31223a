/*
 * Drives the config engine's popups through a full app start. Each test adds config sections to
 * the backend, starts the app in a fresh process through AppHost, and steps the main looper until
 * a dialog shows on the engine's empty activity or MainActivity comes up. start() and next()
 * collect the popup's texts (title, message, then button labels) and record each title in
 * shownTitles; tap() clicks a row by label and steps once. Preferences outlive each simulated
 * process, so repeated start() calls show how repeat counts and rating sessions carry over.
 */
package com.velvira.tools.configengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvira.tools.configengine.activities.TMCEmptyActivity;
import com.velvira.tools.configengine.definitions.TMCAlertDefine;
import com.velvira.tools.configengine.definitions.TMCEngineDefine;
import com.velvira.tools.configengine.interfaces.TMCSubEngineResponse;
import com.velvira.tools.configengine.manager.TMCNotificationManager;
import com.velvira.tools.configengine.utils.TMCEngineUserDefaultsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.WithBackend;
import nl.solnonia.mijnassistent.MainActivity;
import nl.solnonia.mijnassistent.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The config engine's popups, driven in the app's host from the start with the stand-in's config holding them.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest extends WithBackend {

	private static final String kUpdateUrl = "https://example.nl/mijnassistent/bijwerken";

	private AppHost host;
	/**
	 * Titles of every popup next() read in this test, in order, across starts.
	 */
	private final List<String> shownTitles = new ArrayList<String>();

	/**
	 * Builds one section's JSON after a fixed issuedDateID; scheduling is pasted right after it,
	 * so it is empty or starts with a comma. For example, title Welkom with the button {"label":
	 * "OK"} gives the message "Bericht van Welkom" and one OK button under the "nl" key.
	 */
	private static String section(String scheduling, String title, String buttons) {
		return "{\"issuedDateID\": \"01/01/2015 00:00:00\"" + scheduling + ", \"popupConfiguration\": {\"nl\": {\"title\": \""
				+ title + "\", \"message\": \"Bericht van " + title + "\", \"buttons\": [" + buttons + "]}}}";
	}

	/** @return the engine's popup showing on the empty activity on top, or null. */
	private DialogFragment popup() {
		if (!(host.top() instanceof TMCEmptyActivity) || host.top().isDestroyed()) {
			return null;
		}
		DialogFragment popup = (DialogFragment) host.top().getFragmentManager().findFragmentByTag("DialogFragment");
		// A fragment still found by its tag counts only while its dialog exists and is showing.
		return popup != null && popup.getDialog() != null && popup.getDialog().isShowing() ? popup : null;
	}

	/**
	 * Collects non-empty TextView texts depth first; a ListView gives each adapter item through
	 * String.valueOf and its row views are not visited, so each button label is taken once.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ListView) {
			for (int index = 0; index < ((ListView) view).getAdapter().getCount(); index++) {
				texts.add(String.valueOf(((ListView) view).getAdapter().getItem(index)));
			}
		} else if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				collectTexts(((ViewGroup) view).getChildAt(index), texts);
			}
		}
	}

	/** Starts the app and runs until it shows the next popup (then its texts) or MainActivity (then null). */
	private List<String> start() throws Exception {
		// Clears singletons and re-creates the application, so each start is cold while stored
		// preferences carry over.
		AppHost.newProcess();
		host = AppHost.startApp();
		return next();
	}

	private List<String> next() {
		// Stops at whichever comes first; runUntil fails after its time limit if neither happens.
		host.runUntil(() -> popup() != null || host.top() instanceof MainActivity);
		if (popup() == null) {
			return null;
		}
		List<String> texts = new ArrayList<String>();
		collectTexts(popup().getDialog().getWindow().getDecorView(), texts);
		// The first collected text is the title; this throws if the popup shows no text.
		shownTitles.add(texts.get(0));
		return texts;
	}

	/** Taps the popup's row with this label. */
	private void tap(String label) {
		// Each button is a row of this list; every row whose adapter item equals the label is
		// clicked, with a null view.
		ListView rows = (ListView) popup().getDialog().findViewById(com.velvira.configengine.R.id.dialog_default_list);
		for (int index = 0; index < rows.getAdapter().getCount(); index++) {
			if (label.equals(rows.getAdapter().getItem(index))) {
				rows.performItemClick(null, index, index);
			}
		}
		// One step lets the click's posted work run and any activity it starts or finishes be
		// handled.
		host.step();
	}

	@Test
	public void forcedUpdateShowsItsTextsAndItsUrlButtonBlocksTheSplash() throws Exception {
		backend.addConfigSection("forcedUpdate", section("", "Nieuwe versie",
				"{\"label\": \"Bijwerken\", \"action\": \"url\", \"target\": \"" + kUpdateUrl + "\"}, {\"label\": \"Later\"}"));

		List<String> texts = start();
		assertEquals(List.of("Nieuwe versie", "Bericht van Nieuwe versie", "Bijwerken", "Later"), texts);

		tap("Bijwerken");
		// The url button sends the app back to the splash, hands the browser intent outside the
		// app, marks the engine blocked and never launches MainActivity.
		host.runUntil(() -> host.top() instanceof SplashActivity);
		Intent browser = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(kUpdateUrl, browser.getDataString());
		assertTrue(TMCEngine.getSharedInstance(RuntimeEnvironment.getApplication()).isBlockedDueToForceUpdate());
		assertFalse(host.launched.contains(".MainActivity"));
	}

	@Test
	public void startupMessageOkContinuesAndRepeatDisplayOneShowsItOnce() throws Exception {
		backend.addConfigSection("startupMessage", section(", \"repeatDisplay\": 1", "Welkom", "{\"label\": \"OK\"}"));

		assertEquals("Welkom", start().get(0));
		tap("OK");
		// OK lets the run reach MainActivity; with repeatDisplay 1 the next cold start shows
		// nothing.
		assertNull(next());
		assertNull(start());
	}

	@Test
	public void ratingShowsOnTheSecondStartAskLaterWaitsTwoStartsAndSkipEndsIt() throws Exception {
		backend.addConfigSection("rating", section(", \"numberOfSessions\": \"2\", \"numberOfDays\": \"30\"", "Beoordeel ons",
				"{\"label\": \"Later\", \"action\": \"askLater\"}, {\"label\": \"Nee, bedankt\", \"action\": \"skip\"}"));

		// One session is short of numberOfSessions 2, so the popup first shows on the second
		// start.
		assertNull(start());
		assertEquals("Beoordeel ons", start().get(0));
		tap("Later");
		assertNull(next());
		// After askLater the third start shows nothing and the fourth shows it again, the same
		// two-start wait as at first.
		assertNull(start());
		assertEquals("Beoordeel ons", start().get(0));
		tap("Nee, bedankt");
		assertNull(next());
		// After skip no later start shows it.
		assertNull(start());
		assertNull(start());
	}

	@Test
	public void threeSectionsShowInOrderAndOneWhoseEndDisplayPassedDoesNot() throws Exception {
		backend.addConfigSection("forcedUpdate", section("", "Nieuwe versie", "{\"label\": \"Later\"}"));
		backend.addConfigSection("startupMessage", section("", "Welkom", "{\"label\": \"OK\"}"));
		// This rating has numberOfSessions 5 but numberOfDays 0, and still shows in the first run
		// after the other two.
		backend.addConfigSection("rating", section(", \"numberOfSessions\": \"5\", \"numberOfDays\": \"0\"", "Beoordeel ons",
				"{\"label\": \"Nee, bedankt\", \"action\": \"skip\"}"));

		start();
		tap("Later");
		next();
		tap("OK");
		next();
		tap("Nee, bedankt");
		assertNull(next());
		// The three titles appear in this order, each only after the previous one's button.
		assertEquals(List.of("Nieuwe versie", "Welkom", "Beoordeel ons"), shownTitles);

		// A forcedUpdate whose endDisplay is past is skipped, so the next start opens on the
		// startup message, which sets no repeatDisplay.
		backend.addConfigSection("forcedUpdate", section(", \"endDisplay\": \"01/01/2016 00:00:00\"", "Oude versie", "{\"label\": \"Later\"}"));
		assertEquals("Welkom", start().get(0));
	}

	/** A startup message whose button opens a url, then a rating that is due at once. */
	private void addUrlStartupMessageAndRating() {
		backend.addConfigSection("startupMessage", section("", "Welkom",
				"{\"label\": \"Lees meer\", \"action\": \"url\", \"target\": \"https://example.nl/nieuws\"}"));
		backend.addConfigSection("rating", section(", \"numberOfSessions\": \"5\", \"numberOfDays\": \"0\"", "Beoordeel ons",
				"{\"label\": \"Nee, bedankt\", \"action\": \"skip\"}"));
	}

	@Test
	public void aUrlButtonPausesTheRunAndItResumesOnANewEmptyActivityOnReturn() throws Exception {
		addUrlStartupMessageAndRating();

		assertEquals("Welkom", start().get(0));
		tap("Lees meer");
		assertEquals("https://example.nl/nieuws", host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
		host.runUntil(() -> host.top() instanceof SplashActivity);
		// Coming back from the covering app resumes the paused run, which then shows the rating on
		// an empty activity.
		host.coverAndReturn();
		assertEquals("Beoordeel ons", next().get(0));
		tap("Nee, bedankt");
		assertNull(next());
	}

	@Test
	public void inTestModeAUrlAnswerPausesAndStartGoesOnToTheRatingWithoutAnEmptyActivity() throws Exception {
		addUrlStartupMessageAndRating();
		Context context = RuntimeEnvironment.getApplication();
		List<Object> responses = new ArrayList<Object>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// Each broadcast carries a map under broadcastHelperDataKey; only its subengine
				// response entry is kept.
				responses.add(((Map<?, ?>) intent.getSerializableExtra("broadcastHelperDataKey")).get(TMCEngineDefine.kTMCNotificationUserInfo_subEngineResponseTag));
			}
		}, new IntentFilter(TMCEngineDefine.kTMCSubEngineWasShow));
		TMCAlertDefine.kTest = true;
		// In test mode popups are answered by title with a button index instead of being shown; 0
		// picks the url button for Welkom and skip for the rating.
		TMCNotificationManager.getInstance().setTestAnswers(Map.of("Welkom", 0, "Beoordeel ons", 0));
		try {
			TMCEngine engine = TMCEngine.getSharedInstance(context);
			host = new AppHost();
			assertTrue(engine.start());
			// The url answer makes the startup message report Pause.
			host.runUntil(() -> responses.contains(TMCSubEngineResponse.TMCSubEngineResponsePause));

			// Starting again goes on to the rating, whose skip answer stores TMCDontAsk, and no
			// activity of the app is launched.
			assertTrue(engine.start());
			host.step();
			assertEquals(TMCEngineDefine.TMCRatingStatus.TMCDontAsk, TMCEngineUserDefaultsUtils.getRatingStatus(context));
			assertTrue(host.launched.isEmpty());
		} finally {
			// kTest is static, so it is reset even when an assertion fails.
			TMCAlertDefine.kTest = false;
		}
	}

	@Test
	public void anEmptyActivityDestroyedByARecreateNoLongerHearsTheEngine() {
		ActivityController<TMCEmptyActivity> controller = Robolectric.buildActivity(TMCEmptyActivity.class).setup();
		TMCEmptyActivity destroyed = controller.get();
		controller.recreate();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(TMCEngineDefine.kTMCEngineFinished));
		// Idling the main looper delivers the broadcast; only the live instance finishes, so the
		// destroyed one no longer receives it.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(destroyed.isFinishing());
		assertTrue(controller.get().isFinishing());
	}
}
