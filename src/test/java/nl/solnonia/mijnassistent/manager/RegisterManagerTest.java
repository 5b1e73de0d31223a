/*
 * Tests RegisterManager registering a user against a running Backend. It checks the session token
 * returned, the push token sent along, and that the earlier session and stored client are cleared.
 * It also covers an unreachable backend and push registration without any session. Every
 * asynchronous call waits through SessionManagerTest.callAndAwait.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.WithBackend;
import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.manager.RegisterManager.RegisterManagerState;
import nl.solnonia.mijnassistent.manager.SessionManager.SessionManagerState;
import nl.solnonia.mijnassistent.model.ClientModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RegisterManagerTest extends WithBackend {

	private final Context context = RuntimeEnvironment.getApplication();
	private RegisterManager register;

	@Before
	public void setUp() throws Exception {
		register = RegisterManager.getSharedInstance(context);
	}

	@Test
	public void successGivesTheNewSessionWithThePushTokenAndForgetsTheEarlierOne() throws Exception {
		// Prepares an earlier verified session for another address, which SessionManager then
		// holds. It also stores a client model and makes push available with "token-1" in
		// preferences.
		AppHost.registerClient(backend, "oud@example.nl", "1234AB");
		backend.verify("oud@example.nl");
		SessionManagerTest.callAndAwait(SessionManager.getSharedInstance(context), SessionManager.getSharedInstance(context)::checkLastKnownSession);
		ClientModel.saveClientModelObject(new ClientModel(), context);
		SolnoNiaApplication.setPlayServiceIsAvailable(true);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GCMRegistrationID", "token-1").commit();

		SessionManagerTest.callAndAwait(register, () -> register.registerNewUser("a@example.nl", "1234AB"));

		assertEquals(RegisterManagerState.REGISTER_MANAGER_SUCCEED, register.getState());
		// The backend's current session for the new address must match the manager's token and
		// carry "token-1". The earlier session is then expected to be forgotten: SessionManager in
		// ERROR, an empty last-known session, and no stored client.
		Backend.Session session = backend.getClient("a@example.nl").getSession();
		assertEquals(session.getID(), register.getSessionToken());
		assertEquals("token-1", session.getPushToken());
		assertTrue(PushRegistrationManager.getSharedInstance(context).getPushIdWasSentToServer());
		assertEquals(SessionManagerState.SESSION_MANAGER_ERROR, SessionManager.getSharedInstance(context).getState());
		assertEquals("", SessionManager.getSharedInstance(context).getLastKnownSession());
		assertNull(ClientModel.loadClientModelObject(context));
	}

	@Test
	public void unreachableBackendIsAnErrorWithoutMessageOrSession() throws Exception {
		// Stopping the backend first makes the connection fail. Both the server message and the
		// session token are expected to be null rather than empty.
		backend.stop();
		SessionManagerTest.callAndAwait(register, () -> register.registerNewUser("a@example.nl", "1234AB"));
		assertEquals(RegisterManagerState.REGISTER_MANAGER_ERROR, register.getState());
		assertNull(register.getServerMessage());
		assertNull(register.getSessionToken());
	}

	@Test
	public void pushRegistrationWithoutSessionReportsItsEnd() throws Exception {
		SolnoNiaApplication.setPlayServiceIsAvailable(true);
		PushRegistrationManager push = PushRegistrationManager.getSharedInstance(context);
		// With no session at all, registerForPush still notifies its observers, but the push id is
		// not marked as sent.
		SessionManagerTest.callAndAwait(push, push::registerForPush);
		assertFalse(push.getPushIdWasSentToServer());
	}
}
