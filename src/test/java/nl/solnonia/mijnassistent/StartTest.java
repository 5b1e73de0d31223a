package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.velvira.tools.configengine.engine.TMCEngine;

import java.util.Collections;
import java.util.Map;

import nl.solnonia.mijnassistent.fragments.NewClientFragment;
import nl.solnonia.mijnassistent.fragments.PRAFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithBackend {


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
		backend.stop();

		AppHost host = AppHost.startApp();
		host.runUntil(() -> shows(host, NewClientFragment.TAG));

		assertEquals(1, Collections.frequency(host.launched, "com.velvira.tools.configengine.activities.TMCEmptyActivity"));
		Map<String, Object> urls = (Map<String, Object>) TMCEngine.getSharedInstance(RuntimeEnvironment.getApplication()).getAppspecificsInfo().get("urls");
		assertTrue(((String) urls.get("webserviceBaseURL")).endsWith("/api/"));
	}
}
