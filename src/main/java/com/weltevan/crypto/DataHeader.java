/*
 * A serializable header stored ahead of the data, recording the version, the format (kBINARY or
 * kDIRECTORY), the key store path, the key alias and the IV. The path is converted by
 * StateObject.pathToState when set and by pathToDisplay when read.
 */
package com.weltevan.crypto;

import java.io.Serializable;

class DataHeader implements Serializable {

	/**
	 * The fixed UID lets headers serialized before iv existed still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	int version;
	int dataFormat;

	String ksName;
	String keyAlias;

	/**
	 * The Base64 IV of the data that follows; null in headers written before it was stored.
	 */
	String iv;

	DataHeader() {
		// Deserialization does not run this constructor, so a read header keeps its stored version
		// and only new headers start at 2.
		version = 2;
	}

	public static final int kBINARY = 0;
	public static final int kDIRECTORY = 1;

	void setVersion(int version) {
		this.version = version;
	}

	int getVersion() {
		return this.version;
	}

	void setDataFormat(int dataFormat) {
		this.dataFormat = dataFormat;
	}

	int getDataFormat() {
		return dataFormat;
	}

	void setKsPathAndName(String name) {
		this.ksName = StateObject.pathToState(name, false);
	}

	String getKsPathAndName() {
		return StateObject.pathToDisplay(ksName, false);
	}

	void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	String getKeyAlias() {
		return keyAlias;
	}

	void setIv(String iv) {
		this.iv = iv;
	}

	String getIv() {
		return iv;
	}

}
