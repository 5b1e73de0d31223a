/*
 * Tests the ConnectionManager singleton against LocalServer: signed and plain GET, POST and PUT,
 * replies turned into text, image or bytes by content type, failures reported as ConnectionErrors,
 * HTTPS with a client certificate, Last-Modified, cancelling a queued request and the network
 * check. Requests finish on other threads, so results reach a Listener and the test waits on them
 * with next(tag), which matches each result to the tag it was sent with. tearDown stops the server
 * and clears three static fields of the manager by reflection, so headers, auth parameters or a
 * trust manager set by one test don't carry into the next.
 */
package com.velvira.framework.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.velvira.framework.managers.ConnectionManager.ConnectionErrors;
import com.velvira.framework.managers.ConnectionManager.ContentType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

	/** Keeps what reaches it, with its tag. */
	static class Listener extends DataManager {
		private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();

		@Override
		protected void connectionFinishedWithData(byte[] data, int tag) {
			results.add(new Object[] { tag, data });
		}

		@Override
		protected void connectionFinishedWithString(String data, int tag) {
			results.add(new Object[] { tag, data });
		}

		@Override
		protected void connectionFinishedWithImage(Bitmap data, int tag) {
			results.add(new Object[] { tag, data });
		}

		@Override
		protected void connectionFailed(ConnectionErrors error, int tag) {
			results.add(new Object[] { tag, error });
		}

		Object next(int tag) throws InterruptedException {
			Object[] result = results.poll(10, TimeUnit.SECONDS);
			assertNotNull("nothing reached the listener", result);
			assertEquals(tag, result[0]);
			return result[1];
		}
	}

	private final ConnectionManager connections = ConnectionManager.getInstance();
	private final Listener listener = new Listener();
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer(false);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		for (String name : new String[] { "mHttpHeaders", "mAuthParameters", "mCustomTrustManager" }) {
			Field field = ConnectionManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void signedGetCarriesTheHashOfTimestampRandomAndUrl() throws Exception {
		server.answer("/config", 200, "application/json; charset=utf-8", "{\"a\":1}".getBytes());
		String url = server.url("/config?xaid=app");

		// Tag 5 is sent with "app" as the xaid value and "private" as the key. The test expects
		// the manager to sign the request with headers built from these.
		connections.executeGETWithTMCAuthRequest(url, null, listener, 5, "app", "private");

		assertEquals("{\"a\":1}", listener.next(5));
		LocalServer.Request request = server.next();
		assertEquals("GET", request.method);
		assertEquals("app", request.headers.getFirst("xauth_xaid"));
		// The signed text joins timestamp, random value and the full URL with no separator. Its
		// HmacSHA1 under "private" must equal the xauth_hash header.
		String signed = request.headers.getFirst("xauth_timestamp") + request.headers.getFirst("xauth_random") + url;
		assertEquals(LocalServer.hmac("private", signed), request.headers.getFirst("xauth_hash"));
	}

	@Test
	public void postAndPutBodiesArriveAsSentWithTheirHeaders() throws Exception {
		ConnectionManager.addGenericHttpHeader("X-App", "mijn");
		JSONObject client = new JSONObject().put("FirstName", "Jan");
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Call", "read");

		connections.executeTMCPOSTRequestWithJSON("app", "private", server.url("/Client"), client, listener);
		// This call takes no tag, and the listener is expected to see -1 for it.
		assertEquals("ok", listener.next(-1));
		LocalServer.Request post = server.next();
		assertEquals("POST", post.method);
		assertEquals(client.toString(), post.body);
		assertEquals("application/json", post.headers.getFirst("Content-Type"));
		assertEquals("mijn", post.headers.getFirst("X-App"));
		// For a POST the signed text ends with the body, not the URL.
		assertEquals(LocalServer.hmac("private", post.headers.getFirst("xauth_timestamp") + post.headers.getFirst("xauth_random") + post.body),
				post.headers.getFirst("xauth_hash"));

		connections.executePUTRequest(server.url("/read"), headers, ContentType.TEXT_PLAIN, "message 7", listener, 8);
		assertEquals("ok", listener.next(8));
		LocalServer.Request put = server.next();
		assertEquals("PUT", put.method);
		assertEquals("message 7", put.body);
		assertEquals("text/plain", put.headers.getFirst("Content-Type"));
		assertEquals("read", put.headers.getFirst("X-Call"));
		assertEquals("mijn", put.headers.getFirst("X-App"));
		// The generic header reaches the request without being added to the map the caller passed
		// in.
		assertFalse("the caller's map took the generic header", headers.containsKey("X-App"));
	}

	@Test
	public void failuresReachTheListenerAsTheirErrors() throws Exception {
		server.answer("/missing", 404, "application/json", "{\"Status\":404}".getBytes());

		// The test expects a 404 to come back as ERROR_IO, a URL with an unknown scheme as
		// ERROR_MALFORMED_URL, and a POST with a null body as ERROR_REQUEST_SETUP.
		connections.executeGETRequest(server.url("/missing"), null, listener, 1);
		assertEquals(ConnectionErrors.ERROR_IO, listener.next(1));
		connections.executeGETRequest("nohttp:/missing", null, listener, 2);
		assertEquals(ConnectionErrors.ERROR_MALFORMED_URL, listener.next(2));
		connections.executePOSTRequest(server.url("/Client"), null, ContentType.APPLICATION_JSON, null, listener, 3);
		assertEquals(ConnectionErrors.ERROR_REQUEST_SETUP, listener.next(3));
	}

	@Test
	public void repliesReachTheListenerAsTextImageOrBytesByContentType() throws Exception {
		// The text is gzipped and served with Content-Encoding gzip, so the listener must get the
		// unpacked string.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write("hallo\nwereld".getBytes());
		gzip.close();
		server.answer("/logo", 200, "image/png", LocalServer.png(3, 2));
		server.answer("/file", 200, "application/octet-stream", new byte[] { 0, 1, 2 });
		server.answer("/text", 200, "text/plain", zipped.toByteArray(), "Content-Encoding", "gzip");

		connections.executeGETRequest(server.url("/logo"), null, listener, 1);
		// The PNG is 3 by 2 pixels, so a Bitmap of exactly that size shows the reply was decoded
		// as an image.
		Bitmap logo = (Bitmap) listener.next(1);
		assertEquals(3, logo.getWidth());
		assertEquals(2, logo.getHeight());
		connections.executeGETRequest(server.url("/file"), null, listener, 2);
		assertArrayEquals(new byte[] { 0, 1, 2 }, (byte[]) listener.next(2));
		connections.executeGETRequest(server.url("/text"), null, listener, 3);
		assertEquals("hallo\nwereld", listener.next(3));
	}

	@Test
	public void httpsOffersTheClientCertificateFromAssetsAndTrustsTheCustomTrustManager() throws Exception {
		LocalServer https = new LocalServer(true);
		Context context = RuntimeEnvironment.getApplication();
		// The client keystore is copied into assets, because the manager loads the certificate
		// from there with PASSWORD. The server asks for a client certificate and records its
		// subject, so "CN=client" shows it was offered. The custom trust manager trusts the
		// server's self-signed certificate.
		LocalServer.installAsset(context, "client.p12", java.nio.file.Files.readAllBytes(LocalServer.keyStore("client").toPath()));
		ConnectionManager.loadCustomTrustManager(LocalServer.trustManager("server"));
		ConnectionManager.loadClientCertificateFromAssets(context, "client.p12", LocalServer.PASSWORD);

		connections.executeGETRequest(https.url("/secure"), null, listener, 9);

		assertEquals("ok", listener.next(9));
		assertEquals("CN=client", https.next().client);
		https.stop();
	}

	@Test
	public void lastModifiedIsReadFromTheHeaderAndIsZeroWithoutIt() throws Exception {
		server.answer("/shops", 200, "text/plain", "x".getBytes(), "Last-Modified", "Tue, 15 Nov 1994 12:45:26 GMT");

		// 784903526000 is the header's date, Tue, 15 Nov 1994 12:45:26 GMT, in milliseconds since
		// the epoch. /other sends no Last-Modified header, which must give 0.
		assertEquals(784903526000L, ConnectionManager.getLastModifiedDate(server.url("/shops")).getTime());
		assertEquals(0L, ConnectionManager.lastModified(server.url("/other")));
	}

	@Test
	public void cancelRequestTakesAQueuedRequestOutOfTheQueue() throws Exception {
		// The gate holds every reply. Each of the ten tag-100 requests is confirmed at the server
		// before the next is sent, and the test relies on these ten leaving request 42 waiting in
		// the manager, where cancelRequest can remove it.
		server.gate = new CountDownLatch(1);
		for (int i = 1; i <= 10; i++) {
			connections.executeGETRequest(server.url("/busy"), null, listener, 100);
			server.next();
		}
		connections.executeGETRequest(server.url("/queued"), null, listener, 42);

		assertTrue(connections.cancelRequest(42));
		server.gate.countDown();
		// After the gate opens, the ten held replies arrive. next(43) would fail if a result for
		// 42 came first, and the server's next request being /after shows /queued was never sent.
		for (int i = 1; i <= 10; i++) {
			assertEquals("ok", listener.next(100));
		}
		connections.executeGETRequest(server.url("/after"), null, listener, 43);
		assertEquals("ok", listener.next(43));
		assertEquals("/after", server.next().uri);
	}

	@Test
	public void internetConnectionIsAliveOnlyWithAConnectedNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric starts with a connected active network. Setting it to null must make the
		// check false.
		assertTrue(ConnectionManager.isInternetConnectionAlive(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(ConnectionManager.isInternetConnectionAlive(context));
	}
}
