/*
 * Tests the shared ConfigurationManager loading config XML from the app's assets or from a URL
 * served by LocalServer, parsed by KeyValueParser and read back by key. The observer added in
 * setUp turns each notification into a queue entry: a null payload becomes "loaded", anything
 * else, such as a connection error, is queued as it is. The local load is expected to notify no
 * one, while a download notifies once, on success or with its error. tearDown removes the observer
 * and stops the server, so the shared manager carries no listener into the next test.
 */
package com.velvira.framework.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velvira.framework.define.TMCDefine;
import com.velvira.framework.parser.ConfigXMLParser;

import java.io.InputStream;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.Attributes;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {

	/** A parser of the kind the base class asks for: each element's text is stored under its name. */
	public static class KeyValueParser extends ConfigXMLParser {
		public KeyValueParser(InputStream xml, Context context) throws Exception {
			super(xml, context);
		}

		public KeyValueParser(String xml, Context context) throws Exception {
			super(xml, context);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Clearing the buffer at each start keeps only a leaf element's text. For
			// <config><greeting>Welkom</greeting><version>2</version></config>, the ends of
			// greeting and version store their text. Nothing follows the last leaf, so config ends
			// with a null buffer and stores nothing.
			mCurrentElementValue = null;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (mCurrentElementValue != null) {
				mPreferencesEditor.putString(qName, mCurrentElementValue.toString());
			}
			mCurrentElementValue = null;
		}
	}

	/** Settings naming the config URL of the test's server. */
	public static class LocalDefine extends TMCDefine {
		/**
		 * Static because the manager is given the class LocalDefine.class, not an instance, so
		 * each test sets the URL before it loads.
		 */
		public static String url;

		@Override
		public String getURLConfigFile() {
			return url;
		}

		@Override
		public TMCDefine getSharedInstance() {
			return this;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final ConfigurationManager configuration = ConfigurationManager.getSharedConfigurationManagerInstance();
	private final BlockingQueue<Object> notified = new LinkedBlockingQueue<Object>();
	private final Observer observer = (observable, data) -> notified.add(data == null ? "loaded" : data);
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer(false);
		configuration.addObserver(observer);
	}

	@After
	public void tearDown() {
		configuration.deleteObserver(observer);
		server.stop();
	}

	@Test
	public void configInAssetsIsStoredAndReadBackByKey() throws Exception {
		LocalServer.installAsset(context, "config.xml", "<config><greeting>Welkom</greeting><version>2</version></config>".getBytes("UTF-8"));

		configuration.loadLocalConfigFile(context, TMCDefine.class, KeyValueParser.class);

		assertEquals("Welkom", ConfigurationManager.getStringForKey("greeting"));
		assertEquals("2", ConfigurationManager.getStringForKey("version"));
		// A key the XML never had reads as an empty string, not null.
		assertEquals("", ConfigurationManager.getStringForKey("missing"));
		// poll without waiting: the test expects the asset load to have queued no notification.
		assertNull(notified.poll());
	}

	@Test
	public void downloadedConfigIsStoredThenObserversAreNotified() throws Exception {
		server.answer("/config.aspx", 200, "text/xml", "<config><greeting>Hallo</greeting></config>".getBytes("UTF-8"));
		LocalDefine.url = server.url("/config.aspx?xaid=");

		configuration.loadConfigFile(context, LocalDefine.class, KeyValueParser.class);

		// The download finishes off the test thread, so the test waits up to 10 s for the
		// notification before it reads the stored value.
		assertEquals("loaded", notified.poll(10, TimeUnit.SECONDS));
		assertEquals("Hallo", ConfigurationManager.getStringForKey("greeting"));
		// The recorded URI shows the request used the configured URL as given, empty query
		// included.
		assertEquals("/config.aspx?xaid=", server.next().uri);
	}

	@Test
	public void aReplyThatIsNoTextReachesObserversAsAnError() throws Exception {
		server.answer("/config.aspx", 200, "application/octet-stream", new byte[] { 1 });
		LocalDefine.url = server.url("/config.aspx");

		configuration.loadConfigFile(context, LocalDefine.class, KeyValueParser.class);

		// A 200 reply whose content type is not text is expected to reach observers as the error
		// itself, not as "loaded".
		assertEquals(ConnectionManager.ConnectionErrors.ERROR_WRONG_RESPONSE_CONTENT_TYPE, notified.poll(10, TimeUnit.SECONDS));
	}
}
