/*
 * Tests app start against the test backend. The checks cover which screen opens with and without a
 * session, and how often the config is fetched and the config engine runs. They also cover the
 * menu built from the bundled config and installation tracking through Google Analytics. shows is
 * the wait condition other tests use for a fragment on the main screen. installations collects the
 * labels of sent hits whose event action is Installaties.
 */
package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.solnonia.mijnassistent.definitions.SolnoNiaAnalyticsDefine;
import nl.solnonia.mijnassistent.fragments.NewClientFragment;
import nl.solnonia.mijnassistent.fragments.PRAFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithBackend {

	/**
	 * False unless MainActivity is on top and the fragment with this tag exists and is visible, so
	 * it can be polled while other activities are on top.
	 */
	static boolean shows(AppHost host, String fragmentTag) {
		if (!(host.top() instanceof MainActivity)) {
			return false;
		}
		Fragment fragment = ((MainActivity) host.top()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
		return fragment != null && fragment.isVisible();
	}

	@Test
	public void startDownloadsTheConfigAndOpensRegistrationWithoutSession() {
		AppHost host = AppHost.startApp();
		host.runUntil(() -> shows(host, NewClientFragment.TAG));

		// A start with no session must fetch the config once and launch MainActivity once.
		assertEquals(1, backend.getRequestCount("GET", "/config"));
		assertEquals(1, Collections.frequency(host.launched, ".MainActivity"));
	}

	@Test
	public void startWithAKnownSessionOpensTheAssistantScreen() throws Exception {
		AppHost.registerClient(backend, "a@example.nl", "1234AB");

		AppHost host = AppHost.startApp();
		host.runUntil(() -> shows(host, PRAFragment.TAG));
	}

	@Test
	public void startWithoutBackendRunsTheEngineOnceOnTheBundledConfig() {
		// With the backend stopped, the app must run on its bundled config and launch the engine's
		// empty activity exactly once.
		backend.stop();

		AppHost host = AppHost.startApp();
		host.runUntil(() -> shows(host, NewClientFragment.TAG));

		assertEquals(1, Collections.frequency(host.launched, "com.velvira.tools.configengine.activities.TMCEmptyActivity"));
		// The menu lists the bundled config's extra options
		ViewGroup options = (ViewGroup) host.top().findViewById(R.id.menu_extra_options_layout);
		// The bundled config gives two extra options, in this order.
		assertEquals(2, options.getChildCount());
		assertEquals("Reistips", ((TextView) options.getChildAt(0)).getText().toString());
		assertEquals("Veelgestelde vragen", ((TextView) options.getChildAt(1)).getText().toString());
	}

	/** The labels of the installation events the app sent to Google Analytics so far. */
	private static List<String> installations() {
		List<String> labels = new ArrayList<String>();
		// Hits sent by the tracker for the app's account; in a hit, &ea is the event action and
		// &el the event label.
		for (Map<String, String> hit : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication())
				.getTracker(new SolnoNiaAnalyticsDefine().getGANAccountID()).getSentHits()) {
			if ("Installaties".equals(hit.get("&ea"))) {
				labels.add(hit.get("&el"));
			}
		}
		return labels;
	}

	@Test
	public void aFirstStartIsTrackedAsANewInstallationAndOneOverOlderDataAsAnUpdateOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> labels = installations();
		// Before anything in this test, the last installation label must already be the
		// new-installation one.
		assertEquals("Installatie is een nieuwe installatie.", labels.get(labels.size() - 1));

		// Data of an older version, found by a first start
		context.getSharedPreferences(SolnoNiaApplication.TAG, Context.MODE_PRIVATE).edit().clear().commit();
		// The app's own preferences are cleared while a preferences file with older data remains,
		// so the next start is a first start over older data.
		context.getSharedPreferences("person", Context.MODE_PRIVATE).edit().putString("name", "Anna").commit();
		AppHost.newProcess();
		// Two new processes: only the first may send the update event, so exactly one label is
		// added.
		AppHost.newProcess();

		List<String> after = installations();
		assertEquals(labels.size() + 1, after.size());
		assertEquals("Installatie is een update.", after.get(after.size() - 1));
	}
}
