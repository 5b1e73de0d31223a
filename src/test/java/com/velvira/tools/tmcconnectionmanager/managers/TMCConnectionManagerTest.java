/*
 * Runs requests through TMCConnectionManager against a local server and checks what the server
 * received and what reached the listener's observers. The Listener turns reply bytes into a
 * JSONObject, or a Bitmap for the tag IMAGE, and passes failures on as their error value. Its
 * observer puts each notification map into a blocking queue, which run() polls for up to ten
 * seconds and checks against the request's tag. The tests cover signed POST and PUT, DELETE, an
 * image GET, error mapping, and HTTPS with a client certificate and a given trust.
 */
package com.velvira.tools.tmcconnectionmanager.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.velvira.framework.managers.LocalServer;
import com.velvira.tools.tmcconnectionmanager.models.TMCAuthenticationParameters;
import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines.TMCConnectionErrors;
import com.velvira.tools.tmcconnectionmanager.utils.TMCConnectionDefines.TMCContentType;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestFactory;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestFactory.TMCRequestType;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestPOSTRunnable;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestPUTRunnable;
import com.velvira.tools.tmcconnectionmanager.utils.request.TMCRequestRunnable;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TMCConnectionManagerTest {

	/**
	 * Tag value that makes the listener decode the reply as a bitmap.
	 */
	static final int IMAGE = 2;

	/** Reads replies as JSON, or as a bitmap for the tag IMAGE, through TMCDataManager's helpers. */
	static class Listener extends TMCDataManager {
		Listener() {
			super(null);
		}

		@Override
		protected Object connectionFinished(byte[] data, int tag) {
			try {
				return tag == IMAGE ? responseToBitmap(data) : responseToJSONObject(data);
			} catch (JSONException e) {
				// A parse error is handed on as the exception object, so the test sees it as the
				// data.
				return e;
			}
		}

		@Override
		protected Object connectionFailed(TMCConnectionErrors error, int tag) {
			// A failure gives its TMCConnectionErrors value as the data run() returns.
			return error;
		}
	}

	private final Listener listener = new Listener();
	/**
	 * Notifications may arrive on another thread; the test thread waits for them in poll.
	 */
	private final BlockingQueue<Map<TMCDataManager.TMCResponseKeys, Object>> notified = new LinkedBlockingQueue<Map<TMCDataManager.TMCResponseKeys, Object>>();
	private LocalServer server;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		server = new LocalServer(false);
		// Each notification's data is the response map holding TAG and DATA.
		listener.addObserver((observable, data) -> notified.add((Map<TMCDataManager.TMCResponseKeys, Object>) data));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Object run(TMCRequestRunnable request, int tag) throws InterruptedException {
		TMCConnectionManager.getInstance().executeRequest(request);
		Map<TMCDataManager.TMCResponseKeys, Object> response = notified.poll(10, TimeUnit.SECONDS);
		// A null poll means no notification came within ten seconds.
		assertNotNull("the observers got nothing", response);
		// The tag ties the notification to this request.
		assertEquals(tag, response.get(TMCDataManager.TMCResponseKeys.TAG));
		return response.get(TMCDataManager.TMCResponseKeys.DATA);
	}

	private TMCRequestRunnable request(TMCRequestType type, String path, int tag) {
		// An empty header map, with the Listener to notify and the tag to echo back.
		return TMCRequestFactory.createRequest(type).setupRequest(server.url(path), new HashMap<String, String>(), listener, tag);
	}

	@Test
	public void signedPostPutAndDeleteArriveAsSent() throws Exception {
		server.answer("/messages", 200, "application/json", "{\"Status\":0}".getBytes());

		// Adds the app id and the secret that signs the request.
		TMCRequestRunnable post = request(TMCRequestType.TMC_REQUEST_TYPE_POST, "/messages", 1).setupTMCHeaders("app", "private");
		((TMCRequestPOSTRunnable) post).setupPOSTParameters(TMCContentType.APPLICATION_JSON, "{\"naam\":\"Zoë\"}");
		assertEquals(0, ((JSONObject) run(post, 1)).getInt("Status"));
		LocalServer.Request received = server.next();
		assertEquals("POST", received.method);
		assertEquals("{\"naam\":\"Zoë\"}", received.body);
		assertEquals("application/json", received.headers.getFirst("Content-Type"));
		assertEquals("app", received.headers.getFirst("xauth_xaid"));
		// LocalServer.hmac recomputes the signature from the secret over timestamp, random and
		// body as received, so a body whose ë was encoded differently would not match.
		String signed = received.headers.getFirst("xauth_timestamp") + received.headers.getFirst("xauth_random") + received.body;
		assertEquals(LocalServer.hmac("private", signed), received.headers.getFirst("xauth_hash"));

		TMCRequestRunnable put = request(TMCRequestType.TMC_REQUEST_TYPE_PUT, "/messages/7", 3).setupTMCHeaders("app", "private");
		((TMCRequestPUTRunnable) put).setupPUTParameters(TMCContentType.APPLICATION_JSON, "{\"status\":\"gelezen, dé\"}");
		run(put, 3);
		received = server.next();
		assertEquals("PUT {\"status\":\"gelezen, dé\"} application/json", received.method + " " + received.body + " " + received.headers.getFirst("Content-Type"));
		signed = received.headers.getFirst("xauth_timestamp") + received.headers.getFirst("xauth_random") + received.body;
		assertEquals(LocalServer.hmac("private", signed), received.headers.getFirst("xauth_hash"));

		// DELETE sets no TMC headers; only method and path are checked.
		run(request(TMCRequestType.TMC_REQUEST_TYPE_DELETE, "/messages/7", 4), 4);
		received = server.next();
		assertEquals("DELETE /messages/7", received.method + " " + received.uri);
	}

	@Test
	public void getBringsAnImageThroughTheBitmapHelper() throws Exception {
		// A 3 by 2 PNG; the size must survive decoding through responseToBitmap.
		server.answer("/logo.png", 200, "image/png", LocalServer.png(3, 2));

		Bitmap logo = (Bitmap) run(request(TMCRequestType.TMC_REQUEST_TYPE_GET, "/logo.png", IMAGE), IMAGE);

		assertEquals(3, logo.getWidth());
		assertEquals(2, logo.getHeight());
	}

	@Test
	public void errorStatusesReachTheListenerAsTheCodeMapsThem() throws Exception {
		server.answer("/missing", 404, "application/json", "{\"Status\":404}".getBytes());
		server.answer("/broken", 500, "text/plain", null);

		// A 404 with a JSON body still reaches connectionFinished and is parsed.
		assertEquals(404, ((JSONObject) run(request(TMCRequestType.TMC_REQUEST_TYPE_GET, "/missing", 1), 1)).getInt("Status"));
		// A 500 without a body maps to ERROR_EMPTY_RESPONSE.
		assertEquals(TMCConnectionErrors.ERROR_EMPTY_RESPONSE, run(request(TMCRequestType.TMC_REQUEST_TYPE_GET, "/broken", 2), 2));
		// A POST whose parameters were never set up fails as ERROR_REQUEST_SETUP.
		assertEquals(TMCConnectionErrors.ERROR_REQUEST_SETUP, run(request(TMCRequestType.TMC_REQUEST_TYPE_POST, "/messages", 3), 3));
		server.stop();
		// With the server stopped the connection fails, giving ERROR_IO.
		assertEquals(TMCConnectionErrors.ERROR_IO, run(request(TMCRequestType.TMC_REQUEST_TYPE_GET, "/missing", 4), 4));
	}

	@Test
	public void httpsUsesTheClientCertificateAndCaOrElseOnlyWhatThePlatformTrusts() throws Exception {
		LocalServer https = new LocalServer(true);
		https.answer("/secure", 200, "application/json", "{\"Status\":0}".getBytes());
		Context context = RuntimeEnvironment.getApplication();
		LocalServer.installAsset(context, "tmc-client.p12", Files.readAllBytes(LocalServer.keyStore("client").toPath()));
		TMCAuthenticationParameters parameters = TMCConnectionManager.loadClientCertificateFromAssets(context, "tmc-client.p12", LocalServer.PASSWORD);
		// The server's certificate is given as PEM text, its DER bytes in Base64 between the BEGIN
		// and END lines.
		parameters.setCaCertificate("-----BEGIN CERTIFICATE-----\n"
				+ Base64.encodeToString(LocalServer.certificate("server").getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n");

		TMCRequestRunnable secure = TMCRequestFactory.createRequest(TMCRequestType.TMC_REQUEST_TYPE_GET)
				.setupRequest(https.url("/secure"), null, listener, 1).setupSSLParameters(parameters, null);
		assertEquals(0, ((JSONObject) run(secure, 1)).getInt("Status"));
		// The server saw the client's certificate, whose subject is CN=client.
		assertEquals("CN=client", https.next().client);

		TMCRequestRunnable plain = TMCRequestFactory.createRequest(TMCRequestType.TMC_REQUEST_TYPE_GET)
				.setupRequest(https.url("/secure"), null, listener, 2).setupSSLParameters(null, null);
		// Without parameters only platform-trusted certificates count, and the local server's is
		// not one, so the request fails with ERROR_IO.
		assertEquals(TMCConnectionErrors.ERROR_IO, run(plain, 2));
		https.stop();
	}

	@Test
	public void eachRequestKeepsItsOwnSslParameters() throws Exception {
		LocalServer https = new LocalServer(true);
		https.answer("/secure", 200, "application/json", "{\"Status\":0}".getBytes());
		TMCAuthenticationParameters client = new TMCAuthenticationParameters();
		client.setClientCertificate(LocalServer.keyStore("client"));
		client.setClientCertificatePassword(LocalServer.PASSWORD);
		TMCRequestRunnable secure = TMCRequestFactory.createRequest(TMCRequestType.TMC_REQUEST_TYPE_GET)
				.setupRequest(https.url("/secure"), null, listener, 1).setupSSLParameters(client, LocalServer.trustManager("server"));
		// This request gets no SSL parameters and is never run; the first still succeeds, so
		// setting up one request leaves the other's parameters as they were.
		TMCRequestFactory.createRequest(TMCRequestType.TMC_REQUEST_TYPE_GET).setupRequest(https.url("/secure"), null, listener, 2)
				.setupSSLParameters(null, null);
		assertEquals(0, ((JSONObject) run(secure, 1)).getInt("Status"));
		https.stop();
	}
}
