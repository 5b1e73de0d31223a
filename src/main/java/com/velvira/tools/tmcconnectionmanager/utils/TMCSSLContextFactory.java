package com.velvira.tools.tmcconnectionmanager.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS context of a request that authenticates with a client certificate.
 */
public class TMCSSLContextFactory {

	private static TMCSSLContextFactory mSharedInstance;

	public static synchronized TMCSSLContextFactory getInstance() {
		if (mSharedInstance == null) {
			mSharedInstance = new TMCSSLContextFactory();
		}
		return mSharedInstance;
	}

	/**
	 * @param clientCertificate PKCS#12 file holding the client's key and certificate
	 * @param password password of that file
	 * @param caCertificate PEM text of the CA to trust, or null
	 * @param customTrust trust manager to use instead of the CA, or null
	 * @return a TLS context offering the client certificate. Without customTrust and caCertificate it trusts what
	 *         the platform trusts.
	 */
	public SSLContext makeContext(File clientCertificate, String password, String caCertificate,
			X509TrustManager customTrust) throws Exception {
		char[] passwordChars = password == null ? new char[0] : password.toCharArray();
		KeyStore clientStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(clientCertificate);
		try {
			clientStore.load(in, passwordChars);
		} finally {
			in.close();
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(clientStore, passwordChars);

		TrustManager[] trustManagers = null;
		if (customTrust != null) {
			trustManagers = new TrustManager[] { customTrust };
		} else if (caCertificate != null) {
			KeyStore caStore = KeyStore.getInstance(KeyStore.getDefaultType());
			caStore.load(null, null);
			caStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(caCertificate.getBytes("UTF-8"))));
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(caStore);
			trustManagers = trustManagerFactory.getTrustManagers();
		}

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
		return context;
	}
}
