package com.velvira.tools.configengine.manager;

import java.io.IOException;

/**
 * Encryption of the stored config, used only when config_engine.json says usesEncryption. The settings this
 * project ships leave it off, and the cipher and key of an encrypted config are not part of this project, so
 * this class holds no cipher: decrypt reports failure with null and encrypt with an IOException, the ways its
 * caller handles.
 */
public class EncryptionManager {

	private static EncryptionManager mInstance;

	public static synchronized EncryptionManager getSharedInstance() {
		if (mInstance == null) {
			mInstance = new EncryptionManager();
		}
		return mInstance;
	}

	public String decrypt(String cipherText) {
		return null;
	}

	public String encrypt(String plainText) throws IOException {
		throw new IOException("No cipher for the config in this build");
	}
}
