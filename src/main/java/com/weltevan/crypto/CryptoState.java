/*
 * Holds an id, a cancel flag and an exception for one operation; a new instance is not canceled
 * and has no exception.
 */
package com.weltevan.crypto;

public class CryptoState {

	int id;

	boolean canceled;
	Exception exception;


	public CryptoState() {
		canceled = false;
		exception = null;
	}


	int getId() {
		return id;
	}

	void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	boolean getCanceled() {
		return canceled;
	}

	void setException(Exception exception) {
		this.exception = exception;
	}

	Exception getException() {
		return exception;
	}
}
