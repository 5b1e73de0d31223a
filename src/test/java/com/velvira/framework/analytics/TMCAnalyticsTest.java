/*
 * Checks that one analytics session sends page views and events to both Google Analytics and
 * Flurry. The test resets the TMCAnalytics singleton so its own Define settings apply. It records
 * a page view and two events, then checks the hits sent to the "UA-TEST-1" tracker and the last
 * three events logged to Flurry. It also checks that stopping the session clears Flurry's session
 * key.
 */
package com.velvira.framework.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TMCAnalyticsTest {

	public static class Define extends TMCAnalyticsDefine {
		@Override
		public String getFlurryKey() {
			return "flurry-key";
		}

		@Override
		public String getGANAccountID() {
			return "UA-TEST-1";
		}
	}

	/**
	 * Joins the values of the given keys with spaces, writing a missing key as "null". For
	 * example, an event hit with no "&cd" ends in " null".
	 */
	private static String fields(Map<String, String> hit, String... keys) {
		return Arrays.stream(keys).map(hit::get).map(String::valueOf).collect(Collectors.joining(" "));
	}

	@Test
	public void pagesAndEventsGoToGoogleAnalyticsAndFlurry() throws Exception {
		// A new instance, with this test's settings rather than the app's
		Field instance = TMCAnalytics.class.getDeclaredField("mInstance");
		// Clears the private static mInstance, so getInstance builds a new instance with Define
		// instead of reusing one made earlier.
		instance.setAccessible(true);
		instance.set(null, null);
		Context context = RuntimeEnvironment.getApplication();
		TMCAnalytics analytics = TMCAnalytics.getInstance(context, Define.class);

		analytics.startSession(true, true);
		assertEquals("flurry-key", FlurryAgent.getSessionApiKey());
		analytics.trackPageView("Afspraakmodule");
		analytics.trackEvent("PRA", "bellen", "assistent", 3);
		analytics.trackEvent("Winkels", "zoeken", "stad ", Collections.singletonMap("Utrecht", "twee"));
		analytics.stopSession();

		List<Map<String, String>> hits = GoogleAnalytics.getInstance(context).getTracker("UA-TEST-1").getSentHits();
		assertEquals("appview Afspraakmodule", fields(hits.get(0), "&t", "&cd"));
		// The event hit carries value 3 and no screen name.
		assertEquals("event PRA bellen assistent 3 null", fields(hits.get(1), "&t", "&ec", "&ea", "&el", "&ev", "&cd"));
		// Expects label "stad " followed by the map's key "Utrecht", with no value.
		assertEquals("event Winkels zoeken stad Utrecht null", fields(hits.get(2), "&t", "&ec", "&ea", "&el", "&ev"));
		List<Map.Entry<String, Map<String, String>>> events = FlurryAgent.getLoggedEvents();
		// Compares only the last three logged events, so any logged before them don't matter.
		events = events.subList(events.size() - 3, events.size());
		// Strips the surrounding brackets of List.toString. The page view is logged with no
		// parameters, the numeric value as {value=3}, and the map as given.
		assertEquals("Afspraakmodule=null, bellen={value=3}, zoeken={Utrecht=twee}", events.toString().replaceAll("^\\[|\\]$", ""));
		assertNull(FlurryAgent.getSessionApiKey());
	}
}
