/*
 * Plain holder for the client certificate file, its password and a CA certificate string, each
 * null until set; setters store the given values without any checks and getters return them as
 * stored.
 */
package com.velvira.tools.tmcconnectionmanager.models;

import java.io.File;

public class TMCAuthenticationParameters {

	private File mClientCertificate = null;
	private String mClientCertificatePassword = null;
	/**
	 * Unlike the client certificate, this is kept as a String rather than a File.
	 */
	private String mCaCertificate = null;
	
	public File getClientCertificate() {
		return mClientCertificate;
	}
	public void setClientCertificate(File mClientCertificate) {
		this.mClientCertificate = mClientCertificate;
	}
	public String getClientCertificatePassword() {
		return mClientCertificatePassword;
	}
	public void setClientCertificatePassword(String mClientCertificatePassword) {
		this.mClientCertificatePassword = mClientCertificatePassword;
	}
	public String getCaCertificate() {
		return mCaCertificate;
	}
	public void setCaCertificate(String caCertificate) {
		this.mCaCertificate = caCertificate;
	}
}
