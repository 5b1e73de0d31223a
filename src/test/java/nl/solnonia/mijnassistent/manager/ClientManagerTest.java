/*
 * Tests how ClientManager merges the client record from the backend with the copy stored through
 * ClientModel, letting the Updated time decide which copy wins. It also checks how errors are
 * reported and how the age of the stored copy decides whether to fetch. Most tests feed reply JSON
 * straight into the connection callbacks. One test starts a Backend, registers a client and lets
 * the manager fetch over HTTP, waiting through SessionManagerTest.callAndAwait.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velvira.framework.managers.ConnectionManager.ConnectionErrors;

import java.util.Date;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.manager.ClientManager.ClientDataState;
import nl.solnonia.mijnassistent.manager.ClientManager.ClientManagerState;
import nl.solnonia.mijnassistent.model.ClientModel;
import nl.solnonia.mijnassistent.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {

	/** 2024-05-01 10:00:00 UTC */
	private static final long kTenOClock = 1714557600000L;

	private final Context context = RuntimeEnvironment.getApplication();
	private ClientManager clients;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		clients = ClientManager.getSharedInstance(context);
	}

	/**
	 * Builds a successful reply for a complete client whose Updated value is the argument, in the
	 * yyyy-MM-dd HH:mm:ssZ form the backend also uses.
	 */
	private static String reply(String updated) {
		return "{\"Status\":200,\"Message\":\"\",\"client\":{\"ClientID\":\"4711\",\"Email\":\"a@example.nl\",\"Lat\":52.1,\"Lon\":4.9,\"FirstName\":\"Anna\","
				+ "\"LastName\":\"Server\",\"Verified\":\"true\",\"ShopID\":97,\"AssistantID\":17,\"Updated\":\"" + updated + "\"}}";
	}

	/**
	 * Only the last name and Updated are set, so any other field found after a merge must have
	 * come from the server.
	 */
	private static ClientModel stored(String lastName, Date updated) {
		ClientModel client = new ClientModel();
		client.setLastName(lastName);
		client.setUpdated(updated);
		return client;
	}

	@Test
	public void serverCopyReplacesAnOlderStoredOneButNotAnEquallyNewOne() {
		// The local copy is stamped kTenOClock, the same instant as the Updated value in the first
		// reply below.
		ClientModel.saveClientModelObject(stored("Lokaal", new Date(kTenOClock)), context);

		// With both copies equally new, the stored last name "Lokaal" is kept. Fields the local
		// copy lacked (assistant 17, Lat 52.1, Verified) are expected to be filled in from the
		// server, and the data state is CLIENT_DATA_LOCAL.
		clients.connectionFinishedWithString(reply("2024-05-01 10:00:00+0000"), 188);
		ClientModel kept = ClientModel.loadClientModelObject(context);
		assertEquals("Lokaal", kept.getLastName());
		assertEquals(Long.valueOf(17), kept.getAssistantID());
		assertEquals(52.1, kept.getLat(), 0);
		assertEquals("true", kept.getVerified());
		assertEquals(ClientDataState.CLIENT_DATA_LOCAL, clients.getClientDataState());
		assertEquals(ClientManagerState.CLIENT_MANAGER_SUCCESS, clients.getState());

		// A reply one second newer is expected to replace the stored last name with "Server" and
		// to switch the data state to CLIENT_DATA_SERVER.
		clients.connectionFinishedWithString(reply("2024-05-01 10:00:01+0000"), 188);
		assertEquals("Server", ClientModel.loadClientModelObject(context).getLastName());
		assertEquals(ClientDataState.CLIENT_DATA_SERVER, clients.getClientDataState());
	}

	@Test
	public void firstLoadStoresTheServerCopyAndFailuresKeepIt() {
		clients.connectionFinishedWithString(reply("2024-05-01 10:00:00+0000"), 188);
		assertEquals("a@example.nl", ClientModel.loadClientModelObject(context).getEmail());
		assertEquals(ClientManagerState.CLIENT_MANAGER_SUCCESS, clients.getState());

		// A 404 reply gives CLIENT_MANAGER_ERROR and exposes the reply's Message. The client model
		// kept from the earlier success is still returned.
		clients.connectionFinishedWithString("{\"Status\":404,\"Message\":\"Onbekend\"}", 188);
		assertEquals(ClientManagerState.CLIENT_MANAGER_ERROR, clients.getState());
		assertEquals("Onbekend", clients.getServerMessage());
		assertEquals("Server", clients.getClientModel().getLastName());

		// A connection failure carries no server message, so the message is expected to become an
		// empty string rather than stay "Onbekend".
		clients.connectionFailed(ConnectionErrors.ERROR_IO, 188);
		assertEquals(ClientManagerState.CLIENT_MANAGER_ERROR, clients.getState());
		assertEquals("", clients.getServerMessage());
		assertEquals("Server", clients.getClientModel().getLastName());
	}

	@Test
	public void aStoredCopyUnderTwoMinutesOldIsReportedAndAnOlderOneIsFetched() throws Exception {
		// This test needs a real fetch, so it starts its own Backend and stops it in finally even
		// when an assertion fails.
		Backend backend = Backend.start();
		try {
			AppHost.registerClient(backend, "a@example.nl", "1234AB");
			// The copy was saved just now, so it counts as fresh. The test expects
			// CLIENT_MANAGER_LOCAL and no GET /api/client request at all.
			ClientModel.saveClientModelObject(stored("Lokaal", null), context);
			SessionManagerTest.callAndAwait(clients, () -> clients.getNewClientInformation(false));
			assertEquals(ClientManagerState.CLIENT_MANAGER_LOCAL, clients.getState());
			assertEquals("Lokaal", clients.getClientModel().getLastName());
			assertEquals(0, backend.getRequestCount("GET", "/api/client"));

			// This copy is written straight to "ClientFileName" with its storedLocally time set
			// 121000 ms back, just over two minutes. The test then expects one fetch, a SUCCESS
			// state and the server's e-mail address.
			ClientModel old = stored("Lokaal", null);
			old.setStoredLocally(new Date(System.currentTimeMillis() - 121000));
			FileUtils.writeObjectToFile(context, old, "ClientFileName");
			SessionManagerTest.callAndAwait(clients, () -> clients.getNewClientInformation(false));
			assertEquals(ClientManagerState.CLIENT_MANAGER_SUCCESS, clients.getState());
			assertEquals("a@example.nl", clients.getClientModel().getEmail());
			assertEquals(1, backend.getRequestCount("GET", "/api/client"));
		} finally {
			backend.stop();
		}
	}

	@Test
	public void aServerCopyWithoutCoordinatesStillUpdatesTheStoredOne() {
		ClientModel.saveClientModelObject(stored("Lokaal", new Date(kTenOClock)), context);
		// Removes Lat and Lon from an equally new reply. The test expects success anyway, with the
		// stored Lat left null.
		clients.connectionFinishedWithString(reply("2024-05-01 10:00:00+0000").replace("\"Lat\":52.1,\"Lon\":4.9,", ""), 188);

		assertEquals(ClientManagerState.CLIENT_MANAGER_SUCCESS, clients.getState());
		assertNull(ClientModel.loadClientModelObject(context).getLat());
	}
}
