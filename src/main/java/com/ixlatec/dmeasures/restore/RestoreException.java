/*
 * Checked failure of a restore, thrown by the importer with its collected messages and wrapped in
 * a SAXException when raised during parsing.
 */
package com.ixlatec.dmeasures.restore;

public class RestoreException extends Exception {
	private static final long serialVersionUID = -6729013705641287252L;

	public RestoreException() {
		super();
	}
	
	public RestoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RestoreException(String detailMessage) {
		super(detailMessage);
	}

	public RestoreException(Throwable throwable) {
		super(throwable);
	}

}
