/*
 * Tests SessionManager checking a session, replacing an unknown one and re-sending the
 * verification mail against a running Backend. It also provides callAndAwait, which the other
 * manager tests use to wait for asynchronous calls. Session data lives in default shared
 * preferences under keys such as SessionKey and SessionStatusKey.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.WithBackend;
import nl.solnonia.mijnassistent.manager.SessionManager.ReSendVerificationEmailState;
import nl.solnonia.mijnassistent.manager.SessionManager.SessionManagerState;
import nl.solnonia.mijnassistent.model.ClientModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest extends WithBackend {

	private final Context context = RuntimeEnvironment.getApplication();
	private SessionManager sessions;

	@Before
	public void setUp() throws Exception {
		sessions = SessionManager.getSharedInstance(context);
	}

	/**
	 * Makes the call and waits until the manager notifies its observers (on a thread of the connection pool).
	 */
	static void callAndAwait(Observable manager, Runnable call) throws InterruptedException {
		// The observer is added before the call, so a notification that arrives quickly on another
		// thread cannot be missed. The latch lets the test thread block until that notification
		// comes.
		CountDownLatch notified = new CountDownLatch(1);
		Observer observer = (observable, data) -> notified.countDown();
		manager.addObserver(observer);
		call.run();
		// No notification within 15 seconds fails the test. The observer is removed afterwards, so
		// later waits on the same shared manager don't count it.
		assertTrue(notified.await(15, TimeUnit.SECONDS));
		manager.deleteObserver(observer);
	}

	@Test
	public void checkReadsTheVerificationAndKeepsTheSavedStateWhenUnreachable() throws Exception {
		// A fresh registration reads as NONVERIFIED. After backend.verify, the same check reads
		// VERIFIED.
		AppHost.registerClient(backend, "a@example.nl", "1234AB");
		callAndAwait(sessions, sessions::checkLastKnownSession);
		assertEquals(SessionManagerState.SESSION_MANAGER_NONVERIFIED, sessions.getState());

		backend.verify("a@example.nl");
		callAndAwait(sessions, sessions::checkLastKnownSession);
		assertEquals(SessionManagerState.SESSION_MANAGER_VERIFIED, sessions.getState());

		// With the backend stopped, the ERROR state set by hand is expected to give way to the
		// saved VERIFIED state instead of remaining.
		backend.stop();
		sessions.setState(SessionManagerState.SESSION_MANAGER_ERROR);
		callAndAwait(sessions, sessions::checkLastKnownSession);
		assertEquals(SessionManagerState.SESSION_MANAGER_VERIFIED, sessions.getState());
	}

	@Test
	public void unknownSessionIsAnErrorThatForgetsTheSessionAndTheStoredClient() throws Exception {
		// The backend doesn't know "onbekend", so the check gives ERROR. The last known session is
		// emptied, the stored client is deleted, and the state name is saved under
		// SessionStatusKey.
		ClientModel.saveClientModelObject(new ClientModel(), context);
		callAndAwait(sessions, () -> sessions.checkNewSession("onbekend"));

		assertEquals(SessionManagerState.SESSION_MANAGER_ERROR, sessions.getState());
		assertEquals("", sessions.getLastKnownSession());
		assertNull(ClientModel.loadClientModelObject(context));
		assertEquals("SESSION_MANAGER_ERROR", PreferenceManager.getDefaultSharedPreferences(context).getString("SessionStatusKey", null));
	}

	@Test
	public void resendAnswersSuccessExpiredOrError() throws Exception {
		AppHost.registerClient(backend, "a@example.nl", "1234AB");
		// For the registered session, the resend succeeds and exactly one resend request reaches
		// the backend.
		callAndAwait(sessions, sessions::resendSessionVerificationEmail);
		assertEquals(ReSendVerificationEmailState.RE_SEND_EMAIL_SUCCESS, sessions.getReSendEmailState());
		assertEquals(1, backend.getRequestCount("GET", "/api/session/do/resendemail"));

		// An unknown id in SessionKey makes the backend answer 404, which is read as
		// RE_SEND_EMAIL_RESPONSE_SESSION_EXPIRED. A stopped backend gives RE_SEND_EMAIL_ERROR
		// instead.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SessionKey", "onbekend").commit();
		callAndAwait(sessions, sessions::resendSessionVerificationEmail);
		assertEquals(ReSendVerificationEmailState.RE_SEND_EMAIL_RESPONSE_SESSION_EXPIRED, sessions.getReSendEmailState());

		backend.stop();
		callAndAwait(sessions, sessions::resendSessionVerificationEmail);
		assertEquals(ReSendVerificationEmailState.RE_SEND_EMAIL_ERROR, sessions.getReSendEmailState());
	}
}
