/*
 * Robolectric tests for the messages flow, run through AppHost against the WithBackend server, for
 * a client registered and verified on the backend. start registers the client and waits until
 * PRAFragment's badge shows the expected unread count. openMessages opens MessagesActivity,
 * subjects reads its list below the header row and pull drags the list as a finger does. The tests
 * check list order, reading, deleting, following links, pull-to-refresh with and without the
 * backend, and that the push token is sent once per session.
 */
package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.solnonia.mijnassistent.fragments.PRAFragment;
import nl.solnonia.mijnassistent.model.MessageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends WithBackend {

	private static final String kEmail = "anna@example.nl";
	/**
	 * Subjects of the two messages that a verified client gets from the backend.
	 */
	private static final String kWelcome = "Welkom bij Mijn Assistent";
	private static final String kDeparture = "Klaar voor vertrek?";
	/**
	 * Set by startApp and shared with the test bodies and helpers.
	 */
	private AppHost host;
	private TextView badge;

	/** Registers and verifies the client, which gives it the stand-in's two messages. */
	private void register() throws Exception {
		AppHost.registerClient(backend, kEmail, "1012AB");
		backend.verify(kEmail);
	}

	/** Starts the app for the verified client and waits for the badge to count its messages. */
	private void start() throws Exception {
		register();
		startApp("2");
	}

	/**
	 * unread is the badge text to wait for, for example "2" for the two default messages or "3"
	 * after one is added.
	 */
	private void startApp(String unread) {
		host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, PRAFragment.TAG));
		badge = (TextView) ((MainActivity) host.top()).getPRAFragment().getView().findViewById(R.id.pra_messages_envelope_badge);
		host.runUntil(() -> badge.isShown() && badge.getText().toString().equals(unread));
	}

	private PullToRefreshListView openMessages() {
		((MainActivity) host.top()).getPRAFragment().getView().findViewById(R.id.pra_messages_relativeLayout).performClick();
		host.runUntil(() -> host.top() instanceof MessagesActivity);
		return (PullToRefreshListView) host.top().findViewById(R.id.pull_refresh_list_messages);
	}

	/** The subjects the list shows, top down, after its header row. */
	private static List<String> subjects(PullToRefreshListView list) {
		List<String> subjects = new ArrayList<String>();
		ListView listView = list.getRefreshableView();
		// Starts at position 1 because position 0 is the list's header row.
		for (int position = 1; position < listView.getAdapter().getCount(); position++) {
			subjects.add(((MessageModel) listView.getAdapter().getItem(position)).getMessageSubject());
		}
		return subjects;
	}

	/** Pulls the list down from its top, as a finger does. */
	private static void pull(PullToRefreshListView list) {
		long time = SystemClock.uptimeMillis();
		// A press near the top (y=10), a move to y=400 and a release make a downward pull from the
		// top of the list.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	@Test
	public void badgeCountsTheMessagesAndTheListShowsThemNewestFirst() throws Exception {
		start();
		PullToRefreshListView list = openMessages();

		assertEquals(Arrays.asList(kDeparture, kWelcome), subjects(list));
	}

	@Test
	public void tappingAMessageOpensItAndMarksItRead() throws Exception {
		start();
		PullToRefreshListView list = openMessages();
		// Position 1 is the first message below the header, kDeparture. Opening it lowers the
		// badge from 2 to 1, and in the backend's own order that message is at index 1.
		list.getRefreshableView().performItemClick(null, 1, 1);
		host.runUntil(() -> host.top() instanceof MessageDetailActivity);

		assertTrue(host.shownTexts().contains(kDeparture));
		assertEquals("1", badge.getText().toString());
		host.runUntil(() -> backend.getMessages(kEmail).get(1).isRead());
		assertFalse(backend.getMessages(kEmail).get(0).isRead());
	}

	@Test
	public void aLinkInAMessageOpensInTheBrowser() throws Exception {
		register();
		String link = backend.getBaseUrl() + "/pages/reistips.html";
		// The added message makes three, so the badge is awaited at "3", and as the newest it
		// appears at position 1.
		backend.addMessage(kEmail, "Reistips", "Lees " + link + " voor je vertrekt.");
		startApp("3");
		openMessages().getRefreshableView().performItemClick(null, 1, 1);
		host.runUntil(() -> host.top() instanceof MessageDetailActivity);
		host.top().findViewById(R.id.message_detail_link_textview).performClick();
		host.runUntil(() -> host.top() instanceof BrowserFragmentActivity);

		assertEquals(link, shadowOf((WebView) host.top().findViewById(R.id.browser_webview)).getLastLoadedUrl());
	}

	@Test
	public void longPressDeletesAMessage() throws Exception {
		start();
		PullToRefreshListView list = openMessages();
		ListView listView = list.getRefreshableView();
		// Position 2 is kWelcome, the second message below the header. Confirming the delete
		// leaves only kDeparture, both in the list and later on the backend.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();

		assertEquals(Arrays.asList(kDeparture), subjects(list));
		host.runUntil(() -> backend.getMessages(kEmail).size() == 1);
		assertEquals(kDeparture, backend.getMessages(kEmail).get(0).getSubject());
	}

	@Test
	public void pullingShowsANewMessage() throws Exception {
		start();
		PullToRefreshListView list = openMessages();
		backend.addMessage(kEmail, "Nieuw", "Je reis is bevestigd.");
		pull(list);

		assertTrue(list.isRefreshing());
		host.runUntil(() -> !list.isRefreshing());
		assertEquals(Arrays.asList("Nieuw", kDeparture, kWelcome), subjects(list));
	}

	@Test
	public void pullingWithoutBackendEndsTheRefreshAndKeepsTheList() throws Exception {
		start();
		PullToRefreshListView list = openMessages();
		// With the backend stopped, the refresh must still end and the list must keep its two
		// messages.
		backend.stop();
		pull(list);

		assertTrue(list.isRefreshing());
		host.runUntil(() -> !list.isRefreshing());
		assertEquals(Arrays.asList(kDeparture, kWelcome), subjects(list));
	}

	@Test
	public void startSendsThePushTokenForTheSessionOnce() throws Exception {
		start();
		host.runUntil(() -> backend.getClient(kEmail).getSession().getPushToken() != null);
		// The token stored in the default preferences must equal the one the backend's session
		// holds.
		String registered = PreferenceManager.getDefaultSharedPreferences(host.top()).getString("GCMRegistrationID", null);
		assertEquals(registered, backend.getClient(kEmail).getSession().getPushToken());

		MainActivity main = (MainActivity) host.top();
		host.leaveAndReturn();
		// After leaving and returning, the session is fetched a second time, but SetPNDetails is
		// sent only once.
		host.runUntil(() -> host.top() == main && backend.getRequestCount("GET", "/api/Session") == 2);
		assertEquals(1, backend.getRequestCount("PUT", "/api/Session/do/SetPNDetails"));
	}
}
