/*
 * Builds startup-message and rating subengines straight from section maps, runs each once and
 * reads whether its popup showed. setUp starts a fresh process and turns the engine's test mode
 * on, with the answers map as the notification manager's test answers, so popups are answered by
 * title at once. tearDown turns test mode off. Shows within one test build on each other through
 * the stored repeat counts and rating counters.
 */
package com.velvira.tools.configengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import com.velvira.tools.configengine.definitions.TMCAlertDefine;
import com.velvira.tools.configengine.manager.TMCNotificationManager;
import com.velvira.tools.configengine.subengine.TMCRatingSubengine;
import com.velvira.tools.configengine.subengine.TMCStartupMessageSubEngine;
import com.velvira.tools.configengine.utils.TMCEngineUserDefaultsUtils;
import com.velvira.tools.configengine.utils.TMCHashMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.solnonia.mijnassistent.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Whether a subengine shows its popup: date window, repeat count, issued date, and the rating's counters. The
 * popups run in the engine's test mode, which answers them at once.
 */
@RunWith(RobolectricTestRunner.class)
public class TMCSubEngineTest {

	private static final String kIssued = "01/01/2015 00:00:00";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Button index per popup title, shared with the notification manager; filled only where a test
	 * needs an answer.
	 */
	private final Map<String, Integer> answers = new HashMap<String, Integer>();

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		TMCAlertDefine.kTest = true;
		TMCNotificationManager.getInstance().setTestAnswers(answers);
	}

	@After
	public void tearDown() {
		TMCAlertDefine.kTest = false;
	}

	private static String day(int offset) {
		// Now moved by whole days and formatted as the subengines parse dates; day(-1) is this
		// time yesterday.
		return new SimpleDateFormat(TMCSubEngine.kDateFormat).format(new Date(System.currentTimeMillis() + offset * DateUtils.DAY_IN_MILLIS));
	}

	/**
	 * The id doubles as the title, so answers are keyed by id; the varargs are key, value pairs
	 * and an odd count throws.
	 */
	private static Map<String, Object> section(String id, String issued, Object... keysAndValues) {
		Map<String, Object> section = new HashMap<String, Object>();
		section.put("subEngineId", id);
		section.put("title", id);
		section.put("issuedDateID", issued);
		for (int index = 0; index < keysAndValues.length; index += 2) {
			section.put((String) keysAndValues[index], keysAndValues[index + 1]);
		}
		return section;
	}

	private boolean shows(Map<String, Object> section) throws Exception {
		// Any id other than rating, forcedUpdate included, gets a startup-message subengine.
		TMCSubEngine subengine = "rating".equals(section.get("subEngineId")) ? new TMCRatingSubengine(section, context)
				: new TMCStartupMessageSubEngine(section, context);
		subengine.startSubengine();
		return subengine.isSubengineDidShow();
	}

	@Test
	public void showsOnlyInsideItsDateWindow() throws Exception {
		assertTrue(shows(section("startupMessage", kIssued, "startDisplay", day(-1))));
		assertFalse(shows(section("startupMessage", kIssued, "startDisplay", day(1))));
		assertTrue(shows(section("startupMessage", kIssued, "endDisplay", day(1))));
		assertFalse(shows(section("startupMessage", kIssued, "endDisplay", day(-1))));
		assertTrue(shows(section("startupMessage", kIssued, "startDisplay", day(-2), "endDisplay", day(1))));
		assertFalse(shows(section("startupMessage", kIssued, "startDisplay", day(-2), "endDisplay", day(-1))));
		// A startDisplay that does not parse as a date keeps the popup hidden.
		assertFalse(shows(section("startupMessage", kIssued, "startDisplay", "morgen")));
	}

	@Test
	public void showsRepeatDisplayTimesPerIssuedDateAndNeverWithoutAValidOne() throws Exception {
		Map<String, Object> twice = section("startupMessage", kIssued, "repeatDisplay", 2.0);
		assertTrue(shows(twice));
		assertTrue(shows(twice));
		// repeatDisplay is a Double, as JSON numbers come out of Gson; the third show is refused.
		assertFalse(shows(twice));

		twice.put("issuedDateID", "01/02/2015 00:00:00");
		// A new issuedDateID starts the count again.
		assertTrue(shows(twice));

		assertFalse(shows(section("forcedUpdate", null)));
		// A missing or unparseable issuedDateID never shows.
		assertFalse(shows(section("forcedUpdate", "1 januari 2015")));
	}

	@Test
	public void ratingCountsDaysFromItsResetAndOnceRatedWaitsForANewIssuedDate() throws Exception {
		List<Map<String, String>> buttons = new ArrayList<Map<String, String>>();
		buttons.add(Map.of("label", "Beoordelen", "action", "url", "target", "https://example.nl/app"));
		Map<String, Object> rating = section("rating", kIssued, "numberOfSessions", "100", "numberOfDays", "3", "buttons", buttons);
		// Answer 0 picks the rating's only button, the url one.
		answers.put("rating", 0);

		// With 100 sessions never reached only the days count: 2 days since the reset is short of
		// numberOfDays 3, and 3 days reaches it.
		assertFalse(shows(rating));
		TMCEngineUserDefaultsUtils.resetRatingCounters(context, day(-2));
		assertFalse(shows(rating));
		TMCEngineUserDefaultsUtils.resetRatingCounters(context, day(-3));
		assertTrue(shows(rating));

		TMCEngineUserDefaultsUtils.resetRatingCounters(context, day(-3));
		// Once the url button was answered, even a reset three days back shows nothing for the
		// same issuedDateID.
		assertFalse(shows(rating));

		rating.put("issuedDateID", "01/02/2015 00:00:00");
		rating.put("numberOfDays", "0");
		// A new issuedDateID with numberOfDays 0 shows it again.
		assertTrue(shows(rating));
	}

	@Test
	public void aCallButtonDialsFromANonActivityContext() throws Exception {
		TMCSubEngine subengine = new TMCStartupMessageSubEngine(section("startupMessage", kIssued), context);
		// Test mode goes off after construction, so update takes the real path and starts the dial
		// intent from the application context.
		TMCAlertDefine.kTest = false;
		subengine.update(TMCNotificationManager.getInstance(), Map.of("action", "call", "target", "tel://0201234567"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void aKeyPathEndingOnABooleanGivesItAsText() {
		TMCHashMap config = new Gson().fromJson("{\"appSpecifics\": {\"shops\": true}}", TMCHashMap.class);
		// The slash-separated key path reaches the nested boolean, which comes back as the string
		// true.
		assertEquals("true", config.objectForStringKeyPath("appSpecifics/shops"));
	}
}
