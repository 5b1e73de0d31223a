/*
 * Tests how AssistantManager turns backend replies into its state and assistant data by handing
 * JSON strings straight to its connection callbacks, with no network involved. Each test begins
 * with AppHost.newProcess(), so the shared instance and any stored assistant start out empty. The
 * tests then check the state after successes, changed ids, failure replies and connection
 * failures.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.manager.AssistantManager.AssistantDataState;
import nl.solnonia.mijnassistent.manager.AssistantManager.AssistantManagerState;

import com.velvira.framework.managers.ConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantManagerTest {

	private AssistantManager manager;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		manager = AssistantManager.getSharedInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a successful reply whose assistant carries the given id, as a JSON string, and the
	 * given name.
	 */
	private void reply(String id, String name) {
		manager.connectionFinishedWithString("{\"Status\":200,\"assistant\":{\"AssistantID\":\"" + id + "\",\"Name\":\"" + name + "\"}}", 197);
	}

	@Test
	public void anotherAssistantIdIsReportedAsChanged() {
		reply("17", "Sanne");
		assertEquals(AssistantManagerState.ASSISTANT_MANAGER_SUCCESS, manager.getState());
		assertEquals(AssistantDataState.ASSISTANT_NOT_CHANGED, manager.getAssistantDataState());

		// The test expects "017" to count as the same assistant as "17", so the data state stays
		// ASSISTANT_NOT_CHANGED.
		reply("017", "Sanne");
		assertEquals(AssistantDataState.ASSISTANT_NOT_CHANGED, manager.getAssistantDataState());

		reply("23", "Daan");
		assertEquals(AssistantDataState.ASSISTANT_CHANGED, manager.getAssistantDataState());
		assertEquals("Daan", manager.getAssistantInfo().getName());
	}

	@Test
	public void aFailureShowsTheStoredAssistantOrNone() {
		// With nothing stored yet, a 404 reply is expected to give ERROR_NO_LOCAL and no assistant
		// info at all.
		manager.connectionFinishedWithString("{\"Status\":404,\"Message\":\"Sessie onbekend\"}", 197);
		assertEquals(AssistantManagerState.ASSISTANT_MANAGER_ERROR_NO_LOCAL, manager.getState());
		assertNull(manager.getAssistantInfo());

		reply("17", "Sanne");
		// After "Sanne" was stored by the successful reply, a connection failure gives
		// ERROR_WITH_LOCAL and still offers the stored assistant.
		manager.connectionFailed(ConnectionManager.ConnectionErrors.ERROR_CONNECTION, 197);
		assertEquals(AssistantManagerState.ASSISTANT_MANAGER_ERROR_WITH_LOCAL, manager.getState());
		assertEquals("Sanne", manager.getAssistantInfo().getName());

		// A status 200 reply without an "assistant" block is expected to count as a failure rather
		// than a success.
		manager.connectionFinishedWithString("{\"Status\":200}", 197);
		assertEquals(AssistantManagerState.ASSISTANT_MANAGER_ERROR_WITH_LOCAL, manager.getState());
	}
}
