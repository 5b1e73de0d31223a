/*
 * Tests registration from NewClientFragment and holds helpers that the other tests use. type sets
 * a text view's text, click taps a view and then idles the main looper for 100 ms, message reads
 * the notification panel, and showsMessage polls it. setUp starts the app with no session and
 * waits for the registration screen. The tests cover registering, resending and verifying by the
 * link, replacing an address by a second registration, and an address the backend refuses.
 */
package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import nl.solnonia.mijnassistent.fragments.MyDataFragment;
import nl.solnonia.mijnassistent.fragments.NewClientFragment;
import nl.solnonia.mijnassistent.fragments.NoClientDataFragment;
import nl.solnonia.mijnassistent.fragments.PRAFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends WithBackend {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = AppHost.startApp();
		// With no session stored, the app must open on the registration screen.
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
	}

	/** Types into a view of the screen on top. */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Clicks a view of the screen on top, then lets the app's delayed work of the click run. */
	static void click(AppHost host, int id) {
		host.top().findViewById(id).performClick();
		// Advancing the main looper's clock 100 ms runs the runnables the click posted with a
		// delay up to that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The text of the notification panel of the screen on top, or "" before any. */
	static String message(AppHost host) {
		// Looked up from the window's decor view, so it finds the panel wherever the screen places
		// it.
		TextView text = (TextView) host.top().getWindow().getDecorView().findViewById(R.id.messageView_Text_TextView);
		return text == null ? "" : text.getText().toString();
	}

	/**
	 * Whether the panel shows the text; if not yet, a second passes on the main looper's clock, as the panel shows
	 * one message at a time for a few seconds.
	 */
	static boolean showsMessage(AppHost host, String text) {
		if (message(host).equals(text)) {
			return true;
		}
		// Returns false after advancing the clock, so a runUntil over this moves time forward one
		// second per try until the panel shows the text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return false;
	}

	private void register(String email, String postcode) {
		type(host.top(), R.id.edittext_email, email);
		type(host.top(), R.id.edittext_postalcode, postcode);
		click(host, R.id.textview_submit);
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private String sessionKey() {
		// Stored session key, or "" when none is stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("SessionKey", "");
	}

	@Test
	public void registerResendAndVerifyByTheLink() throws Exception {
		// Postcode typed with a space and in lower case; the backend must store it as 1234AB.
		register("a@example.nl", "1234 ab");
		host.runUntil(() -> showsMessage(host, string(R.string._registration_view_verification_mail_sent)));
		Backend.Client client = backend.getClient("a@example.nl");
		assertEquals("1234AB", client.getPostalCode());
		assertFalse(client.getSession().isVerified());
		// The app's stored key must equal the ID of the backend's session for this client.
		assertEquals(client.getSession().getID(), sessionKey());

		click(host, R.id.menu_my_data);
		host.runUntil(() -> StartTest.shows(host, NoClientDataFragment.TAG));
		// The no-data screen must show the registered address.
		assertTrue(host.shownTexts().toString().contains("a@example.nl"));

		click(host, R.id.no_client_data_button_resend_verification);
		host.runUntil(() -> showsMessage(host, string(R.string.no_client_data_screen_email_resend)));

		// Follows the last verification link over HTTP; 200 means the backend accepted it.
		HttpURLConnection link = (HttpURLConnection) new URL(backend.getLastVerificationLink()).openConnection();
		assertEquals(200, link.getResponseCode());
		// After leaving and returning, the app must find the session verified and open My data.
		host.leaveAndReturn();
		// My data opens, and with no name yet it opens the edit screen; closing that shows My data
		host.runUntil(() -> host.top() instanceof EditMyInfoActivity);
		host.back();
		host.runUntil(() -> StartTest.shows(host, MyDataFragment.TAG));
	}

	@Test
	public void registerAnotherAddressReplacesTheFirst() {
		register("a@example.nl", "1234AB");
		host.runUntil(() -> showsMessage(host, string(R.string._registration_view_verification_mail_sent)));
		click(host, R.id.menu_my_data);
		host.runUntil(() -> StartTest.shows(host, NoClientDataFragment.TAG));

		click(host, R.id.no_client_data_button_register_new_email);
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		register("b@example.nl", "5678CD");
		// Waits until the backend knows b and the app's stored key is b's session, so the second
		// registration has replaced the first one locally.
		host.runUntil(() -> backend.getClient("b@example.nl") != null && sessionKey().equals(backend.getClient("b@example.nl").getSession().getID()));
		host.runUntil(() -> StartTest.shows(host, PRAFragment.TAG));
		click(host, R.id.menu_my_data);
		host.runUntil(() -> StartTest.shows(host, NoClientDataFragment.TAG));
		// Only the second address may be shown; the first must be gone.
		assertTrue(host.shownTexts().toString().contains("b@example.nl"));
		assertFalse(host.shownTexts().toString().contains("a@example.nl"));
	}

	@Test
	public void refusedAddressShowsTheBackendsMessageAndEnablesTheForm() {
		// The backend refuses this address; the form must become enabled again once its answer
		// arrives.
		register("geen adres", "1234AB");
		host.runUntil(() -> host.top().findViewById(R.id.textview_submit).isEnabled());
		// The panel shows the backend's message text as sent.
		assertEquals("Vul een geldig e-mailadres in.", message(host));
		assertTrue(host.top().findViewById(R.id.edittext_email).isEnabled());
		// A refusal stores no session key.
		assertEquals("", sessionKey());
	}
}
