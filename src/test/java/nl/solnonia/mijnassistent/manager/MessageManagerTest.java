/*
 * Tests how MessageManager parses the messages reply, keeps the messages sorted by date and stored
 * across a new process, and counts unread ones. It also checks that observers are told after every
 * reply, whether good or bad. Replies go straight into the connection callbacks with kMessages as
 * their tag, and notified counts the observer calls.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velvira.framework.managers.ConnectionManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.utils.TMCHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.model.MessageModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

	/** The tag of the messages request */
	private static final int kMessages = 674;

	private MessageManager manager;
	private final AtomicInteger notified = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		manager = MessageManager.getSharedInstance(RuntimeEnvironment.getApplication());
		manager.addObserver((observable, data) -> notified.incrementAndGet());
	}

	/**
	 * The read value is inserted raw, so callers pass either a JSON boolean or a quoted string.
	 */
	private static String message(String id, String date, String read) {
		return "{\"messageID\":\"" + id + "\",\"subject\":\"s" + id + "\",\"read\":" + read + ",\"date\":\"" + date + "\"}";
	}

	/**
	 * Collects the message ids in list order, so the assertions can check sorting.
	 */
	private List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (MessageModel message : manager.getAllMessages()) {
			ids.add(message.getMessageID());
		}
		return ids;
	}

	@Test
	public void aReplyIsKeptOldestFirstAndCountsItsUnreadMessages() throws Exception {
		// Message 3's +0200 offset puts it at 08:00 UTC on the middle day, so the oldest-first
		// order is 1, 3, 2. The string "false" and the string "null" both count as unread while
		// true counts as read, which gives 2 unread messages.
		manager.connectionFinishedWithString("{\"Status\":200,\"pramessages\":[" + message("2", "2024-05-03 10:00:00+0000", "\"false\"") + ","
				+ message("1", "2024-05-01 10:00:00+0000", "true") + "," + message("3", "2024-05-02 10:00:00+0200", "\"null\"") + "]}", kMessages);

		assertEquals(List.of("1", "3", "2"), ids());
		assertEquals(2, manager.getAmountOfUnreadMessages());
		assertEquals(1, notified.get());

		// After a new process, the list is expected to come back from storage in the same order.
		AppHost.newProcess();
		manager = MessageManager.getSharedInstance(RuntimeEnvironment.getApplication());
		assertEquals(List.of("1", "3", "2"), ids());
	}

	@Test
	public void aFailedRefreshKeepsTheListAndTellsTheObservers() {
		manager.connectionFinishedWithString("{\"Status\":200,\"pramessages\":[" + message("1", "2024-05-01 10:00:00+0000", "false") + "]}", kMessages);
		// Each following reply is bad in its own way: status 500, no pramessages, a non-object
		// element 7, non-JSON text, empty data, and a connection failure. None of them replaces
		// the list, yet each one notifies: 1 good reply plus 6 bad ones gives 7.
		manager.connectionFinishedWithString("{\"Status\":500,\"pramessages\":[]}", kMessages);
		manager.connectionFinishedWithString("{\"Status\":200}", kMessages);
		manager.connectionFinishedWithString("{\"Status\":200,\"pramessages\":[" + message("2", "2024-05-02 10:00:00+0000", "false") + ",7]}", kMessages);
		manager.connectionFinishedWithString("<html>", kMessages);
		manager.connectionFinishedWithData(new byte[0], kMessages);
		manager.connectionFailed(ConnectionManager.ConnectionErrors.ERROR_CONNECTION, kMessages);

		assertEquals(List.of("1"), ids());
		assertEquals(7, notified.get());
	}

	@Test
	public void aRefreshWithoutAppSpecificsEndsAtOnce() {
		// Hydrating the config with an empty map leaves it without app specifics. Each refresh
		// then ends at once without loading, and each of the two calls still notifies, giving 2.
		TMCEngine.getSharedInstance(RuntimeEnvironment.getApplication()).testGetConfigModel().hydrateConfigModel(new TMCHashMap());
		manager.refreshMessagesArray();
		assertFalse(manager.isLoading());
		manager.refreshMessagesArray();

		assertEquals(2, notified.get());
	}
}
