/*
 * Each instance serves HTTP or HTTPS on a port the system picks, with handlers on a cached thread
 * pool, so requests held by the gate don't block others. Each request is queued for next() before
 * its reply is chosen by path. A reply is a status, content type, optional body and header pairs.
 * Keystores are made with the JDK's keytool in one temporary directory per JVM and reused across
 * instances. The static helpers for trust managers, HMAC, PNG images and assets are also used by
 * the other tests.
 */
package com.velvira.framework.managers;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.AssetManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The tests' own server on 127.0.0.1: it answers each path as set ("ok" otherwise) and keeps the requests. Over
 * HTTPS it shows the certificate "server" and asks for the client's ("client"), both made at test time.
 */
public class LocalServer {

	public static final String PASSWORD = "secret123";
	/**
	 * Set on the first keyStore call and shared by all instances, so each name's keystore is
	 * generated once per run. The synchronized method guards this.
	 */
	private static File keyDir;

	public static class Request {
		/**
		 * client is set only for HTTPS requests and stays null over plain HTTP.
		 */
		public String method, uri, body, client;
		public Headers headers;
	}

	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
	/**
	 * Written by the test thread and read by handler threads, hence a concurrent map. Each value
	 * holds status, content type, body and header pairs, in that order.
	 */
	private final Map<String, Object[]> replies = new ConcurrentHashMap<String, Object[]>();
	private final HttpServer server;
	/** While set, every reply waits for it. */
	public volatile CountDownLatch gate;

	public LocalServer(boolean https) throws Exception {
		// Port 0 lets the system pick a free port, and url() reads it back.
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		if (https) {
			SSLContext tls = SSLContext.getInstance("TLS");
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(load(keyStore("server")), PASSWORD.toCharArray());
			tls.init(keys.getKeyManagers(), new TrustManager[] { trustManager("client") }, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters parameters = tls.getDefaultSSLParameters();
					// A client certificate is asked for, but the handshake does not fail when none
					// is sent.
					parameters.setWantClientAuth(true);
					params.setSSLParameters(parameters);
				}
			});
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		// Ten requests held at the gate need ten threads at once, which a fixed single thread
		// could not give.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Answers path (query aside) with status, content type, body (null: none) and header name/value pairs. */
	public void answer(String path, int status, String contentType, byte[] body, String... headers) {
		replies.put(path, new Object[] { status, contentType, body, headers });
	}

	public String url(String pathAndQuery) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
	}

	/** The next request the server got, waiting for it up to 10 s. */
	public Request next() throws InterruptedException {
		Request request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request arrived", request);
		return request;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.uri = exchange.getRequestURI().toString();
		request.headers = exchange.getRequestHeaders();
		request.body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		if (exchange instanceof HttpsExchange) {
			request.client = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
		}
		// Queued before the gate wait, so next() returns a request even while its reply is held.
		// The cancel test relies on this.
		requests.add(request);
		try {
			if (gate != null) {
				gate.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// The lookup uses the path without the query, so "/config.aspx?xaid=" gets the reply set
		// for "/config.aspx".
		Object[] reply = replies.getOrDefault(exchange.getRequestURI().getPath(), new Object[] { 200, "text/plain", "ok".getBytes(), new String[0] });
		byte[] body = (byte[]) reply[2];
		String[] headers = (String[]) reply[3];
		exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
		// The varargs must come in name and value pairs. An odd count would index past the end.
		for (int i = 0; i < headers.length; i += 2) {
			exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
		}
		// For HttpServer, -1 means no body, while 0 would mean chunked. An empty array therefore
		// goes out chunked with no bytes, not without a body.
		exchange.sendResponseHeaders((Integer) reply[0], body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null) {
			out.write(body);
		}
		// Closing the response stream ends the exchange.
		out.close();
	}

	/** A PKCS#12 file (password {@link #PASSWORD}) of a key and a self-signed certificate CN=name for 127.0.0.1. */
	public static synchronized File keyStore(String name) throws Exception {
		if (keyDir == null) {
			keyDir = Files.createTempDirectory("keys").toFile();
		}
		File file = new File(keyDir, name + ".p12");
		if (!file.exists()) {
			// The EC key's certificate is valid for 2 days and carries SAN ip:127.0.0.1. It uses
			// keytool from the running JDK.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name,
					"-keyalg", "EC", "-dname", "CN=" + name, "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", file.getPath(), "-storepass", PASSWORD).redirectErrorStream(true).start();
			// keytool's output is read to the end before waitFor, so the process cannot stall on a
			// full pipe.
			keytool.getInputStream().readAllBytes();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		return file;
	}

	private static KeyStore load(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		store.load(in, PASSWORD.toCharArray());
		in.close();
		return store;
	}

	public static X509Certificate certificate(String name) throws Exception {
		return (X509Certificate) load(keyStore(name)).getCertificate(name);
	}

	/** A trust manager that trusts the certificate of {@link #keyStore}(name) alone. */
	public static X509TrustManager trustManager(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null makes an empty store to hold the single certificate.
		store.load(null, null);
		store.setCertificateEntry(name, certificate(name));
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		return (X509TrustManager) factory.getTrustManagers()[0];
	}

	/** The lower-case hex HmacSHA1 of data under key, as the xauth_hash header carries it. */
	public static String hmac(String key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		// BigInteger with sign 1 reads the 20-byte digest as positive. %040x pads it to 40 hex
		// digits, so a digest starting with byte 0x0a still begins "0a".
		return String.format("%040x", new BigInteger(1, mac.doFinal(data.getBytes("UTF-8"))));
	}

	/** A PNG image of width x height pixels. */
	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black, and only its size matters here.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	/** Puts a file among the app's assets, as packaging would: in an asset package added to the AssetManager. */
	public static void installAsset(Context context, String name, byte[] content) throws Exception {
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
		out.putNextEntry(new ZipEntry("assets/" + name));
		out.write(content);
		out.close();
		// addAssetPath is not part of the public AssetManager API, so it is called by reflection.
		// The entry lies under "assets/", where an APK keeps its assets.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), apk.getPath());
	}
}
