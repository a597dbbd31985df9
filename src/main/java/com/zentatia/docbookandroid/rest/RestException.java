/*
 * Signals a failed REST call; reason holds the server's reason header for non-200 replies and is
 * null when a constructor without it is used.
 */
package com.zentatia.docbookandroid.rest;

public class RestException extends Exception {
	private static final long serialVersionUID = 1L;
	public final String reason;
	
	public RestException (String msg, Throwable cause) {
		super (msg, cause);
		reason = null;
	}
	
	public RestException(String msg, String reason, Throwable cause) {
		super(msg, cause);
		this.reason = reason;
	}
	
	public RestException(String msg, String reason) {
		super(msg);
		this.reason = reason;
	}

	public RestException(String msg) {
		super(msg);
		reason = null;
	}
}
