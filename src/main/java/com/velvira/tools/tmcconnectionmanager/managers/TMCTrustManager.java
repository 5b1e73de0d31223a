/*
 * Decides whether a certificate chain is trusted by asking up to two standard trust managers. The
 * first is the platform's default one. The second, added only when the given KeyStore has entries,
 * is built from that store. A chain passes if either manager accepts it. The accepted issuers are
 * both managers' issuers joined together.
 */
package com.velvira.tools.tmcconnectionmanager.managers;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts, plus the entries of the given KeyStore when that store is loaded.
 */
public class TMCTrustManager implements X509TrustManager {

	/**
	 * Holds the platform manager first and the KeyStore manager second. The constructor always
	 * adds the first, so the list is never empty.
	 */
	private final List<X509TrustManager> mTrustManagers = new ArrayList<X509TrustManager>();

	public TMCTrustManager(KeyStore keyStore) throws Exception {
		mTrustManagers.add(defaultTrustManager(null));
		if (isLoaded(keyStore)) {
			mTrustManagers.add(defaultTrustManager(keyStore));
		}
	}

	/**
	 * A null store, or a loaded store with no entries, counts as not loaded, so no second manager
	 * is made for it.
	 */
	private static boolean isLoaded(KeyStore keyStore) {
		try {
			return keyStore != null && keyStore.size() > 0;
		} catch (KeyStoreException e) {
			// Thrown while the store has not been loaded
			return false;
		}
	}

	/**
	 * init(null) gives the platform's default trust store. A non-null store gives a manager that
	 * trusts only that store's entries.
	 */
	private static X509TrustManager defaultTrustManager(KeyStore keyStore) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				return (X509TrustManager) trustManager;
			}
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType, false);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType, true);
	}

	/**
	 * The chain is trusted when one of the trust managers trusts it.
	 */
	private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
		// Tries the managers in list order and returns at the first that accepts. For example, a
		// server chain signed by a CA that exists only in the KeyStore fails the platform check,
		// then passes the second check. If every manager rejects the chain, the last rejection is
		// rethrown. That rejection is always set by then, because the list is never empty.
		CertificateException lastError = null;
		for (X509TrustManager trustManager : mTrustManagers) {
			try {
				if (server) {
					trustManager.checkServerTrusted(chain, authType);
				} else {
					trustManager.checkClientTrusted(chain, authType);
				}
				return;
			} catch (CertificateException e) {
				lastError = e;
			}
		}
		throw lastError;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Issuers are appended without removing duplicates, so a CA present in both stores appears
		// twice.
		List<X509Certificate> issuers = new ArrayList<X509Certificate>();
		for (X509TrustManager trustManager : mTrustManagers) {
			issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
		}
		return issuers.toArray(new X509Certificate[issuers.size()]);
	}
}
