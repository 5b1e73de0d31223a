/*
 * Tests ClientUpdateManager sending edited client details to the Backend that WithBackend runs,
 * and how it reports success and failure. setUp registers a client so that a session exists. send
 * waits until the manager notifies its observers, so the assertions read a finished request. The
 * second test also calls the connection callbacks directly to check the messages given for
 * failures without a reply.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velvira.framework.managers.ConnectionManager.ConnectionErrors;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.WithBackend;
import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.manager.ClientUpdateManager.ClientUpdateManagerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientUpdateManagerTest extends WithBackend {

	private final Context context = RuntimeEnvironment.getApplication();
	private ClientUpdateManager updates;

	@Before
	public void setUp() throws Exception {
		AppHost.registerClient(backend, "a@example.nl", "1234AB");
		updates = ClientUpdateManager.getSharedInstance(context);
	}

	private void send(String firstName) throws InterruptedException {
		// Only the first name varies; the infix, last name, phone number and gender are fixed.
		SessionManagerTest.callAndAwait(updates, () -> updates.updateClientInfo(firstName, "", "Vries", "06", SolnoNiaDefine.kSolnoNiaGenderMan));
	}

	@Test
	public void detailsWithQuotesAndBackslashesArriveAsTyped() throws Exception {
		// The quote and the backslash must survive the request body, so the backend is expected to
		// store exactly the typed text.
		send("An\"na\\");
		assertEquals(ClientUpdateManagerState.CLIENTUPDATE_MANAGER_SUCCESS, updates.getState());
		assertEquals("An\"na\\", backend.getClient("a@example.nl").getFirstName());
	}

	@Test
	public void failuresGiveTheBackendsMessageOrSendingFailed() throws Exception {
		// Replacing SessionKey with an id the backend doesn't know makes it answer 404 with its
		// session-unknown text. The test expects the manager to pass that text on unchanged.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SessionKey", "verlopen").commit();
		send("Anna");
		assertEquals(ClientUpdateManagerState.CLIENTUPDATE_MANAGER_ERROR, updates.getState());
		assertEquals("Deze sessie is onbekend of verlopen. Meld je opnieuw aan.", updates.getLastServerMessage());

		// A connection failure is expected to give the app's own "sending failed" string. An empty
		// data reply gives CLIENTUPDATE_MANAGER_ERROR with an empty message.
		updates.connectionFailed(ConnectionErrors.ERROR_EMPTY_RESPONSE, 957);
		assertEquals(context.getString(R.string.edit_my_data_sending_failed), updates.getLastServerMessage());
		updates.connectionFinishedWithData(new byte[0], 957);
		assertEquals(ClientUpdateManagerState.CLIENTUPDATE_MANAGER_ERROR, updates.getState());
		assertEquals("", updates.getLastServerMessage());
	}
}
