/*
 * Loads, creates and saves Java KeyStore files, and lists a store's entries as creation-date and
 * alias pairs. loadKeyStore takes the store type from the file extension; when the file is missing
 * it shows a warning dialog and returns null, and getKeyStore then returns null too.
 * createKeyStore builds an empty store of the given type and writes it through saveKeyStore.
 */
package com.weltevan.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

class CryptoKeyStore {

	String newline = System.getProperty("line.separator");

	static KeyStore loadKeyStore(String location, char[] password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

		// The type is the text after the last dot, so "keys.jks" gives "jks"; with no dot,
		// lastIndexOf returns -1 and the whole location is used as the type.
		KeyStore keyStore = KeyStore.getInstance(location.substring(location.lastIndexOf(".") + 1));

		File file = new File(location);
		if (file.exists()) {
			// If we get to here, keystore exists. Open it and check for password
			// reliability by letting the Java Virtual machine check it.
			FileInputStream fileInputStream = new FileInputStream(file);
			try {
				// load verifies the password and throws IOException when it is wrong; the finally
				// block closes the stream in either case.
				keyStore.load(fileInputStream, password);
			} finally {
				fileInputStream.close();
			}
		} else {
			System.out.println("Error: KeyStore was not found!");
			JOptionPane.showMessageDialog(new JFrame(), "Application error:: KeyStore was not found.", "KeyStore not found", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		return keyStore;
	}

	static boolean saveKeyStore(KeyStore ks, char[] password, String location) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

		File file = new File(location);
		// Opening the stream creates or truncates the file before store runs; store failures are
		// printed and reported as false rather than thrown.
		FileOutputStream fos = new FileOutputStream(file);
		boolean saved = true;

		try {
			ks.store(fos, password);
		} catch (Exception e) {
			System.out.println("Error writing KeyStore: " + e);
			return false;
		} finally {
			fos.close();
		}

		return saved;
	}

	boolean createKeyStore(String type, char[] password, String location) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		// Loading from a null stream initialises an empty store, which must happen before store
		// can be called on it.
		keyStore.load((InputStream) null, password);
		return saveKeyStore(keyStore, password, location);
	}

	String[][] getKeyStore(String location, char[] storepass) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

		KeyStore keyStore = loadKeyStore(location, storepass);
		if (keyStore == null) return null;
		int keys = keyStore.size();
		Enumeration<String> enumeration = keyStore.aliases();
		// There is one row per entry, holding the creation date text at index 0 and the alias at
		// index 1.
		String[][] contents = new String[keys][2];
		int index = 0;
		while (enumeration.hasMoreElements()) {
			contents[index][1] = enumeration.nextElement();
			contents[index][0] = keyStore.getCreationDate(contents[index][1]).toString();
			index++;
		}

		return contents;
	}
}
