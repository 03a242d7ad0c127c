/*
 * Creates, fetches and looks up secret keys by alias in a KeyStore that CryptoKeyStore loads and
 * saves.
 */
package com.weltevan.crypto;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptoKey {
	String newline = System.getProperty("line.separator");

	/**
	 * Generates a key with algorithm keyAlgo and size kks, stores it under keyAlias protected by
	 * keyPass, and saves the KeyStore. kks is unboxed, so it must not be null. Afterwards both of
	 * the caller's passphrase arrays are overwritten with '0' characters, so the caller cannot
	 * reuse them.
	 */
	public void createKey(String keyStorePath, char[] keyStorePass, String keyAlgo, Integer kks, char[] keyPass, String keyAlias) throws Exception {
		KeyStore ks = CryptoKeyStore.loadKeyStore(keyStorePath, keyStorePass);
		KeyGenerator kg = KeyGenerator.getInstance(keyAlgo);

		kg.init(kks);
		SecretKey key = kg.generateKey();

		// A null certificate chain is accepted because the entry is a secret key, not a private
		// key.
		ks.setKeyEntry(keyAlias, key, keyPass, null);
		CryptoKeyStore.saveKeyStore(ks, keyStorePass, keyStorePath);

		for (int i = 0; i < keyStorePass.length; i++) { keyStorePass[i] = 0x30; }
		for (int j = 0; j < keyPass.length; j++) { keyPass[j] = 0x30; }


	}

	public Key getKey(CryptoFile f) throws Exception {
		KeyStore ks = CryptoKeyStore.loadKeyStore(f.getKsName(), f.getKsPass());
		if (ks.containsAlias(f.getKeyAlias())) {
			// This can still return null if the alias names an entry that is not a key.
			return ks.getKey(f.getKeyAlias(), f.getKeyPass());
		} else {
			return null;
		}
	}

	public int checkKeyExists(String keyStorePath, char[] keyStorePass, String keyAlias) throws Exception {
		KeyStore ks = CryptoKeyStore.loadKeyStore(keyStorePath, keyStorePass);
		if (ks.containsAlias(keyAlias)) {
			return 0;  // Key exists.
		} else {
			return 1;  // Key does not exist.
		}
	}

	private static String formatKey(Key key) {
		StringBuffer buf = new StringBuffer();
		String algorithm = key.getAlgorithm();
		String format = key.getFormat();
		byte[] bytes = key.getEncoded();
		buf.append("Key[algorithm=" + algorithm + ", format=" + format + ", bytes=" + bytes.length + "]\n");
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = 0x30;
		}
		return buf.toString();
	}

}
