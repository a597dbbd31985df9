package com.zentatia.docbookandroid.exceptions;

/**
 * Exception with optional coded reason why.
 * 
 * <p>
 * The reason might be used to fetch a message, or the caller could use the
 * reason.
 */
public class LoginException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Null when the exception was built without a reason; callers must check before using it to
	 * look up a message.
	 */
	public final String reason;

	/**
	 * Carries a cause but no reason code, so reason stays null.
	 */
	public LoginException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.reason = null;
	}
	
	public LoginException(String detailMessage, String reason, Throwable throwable) {
		super(detailMessage, throwable);
		this.reason = reason;
	}

	public LoginException(String detailMessage, String reason) {
		super(detailMessage);
		this.reason = reason;
	}

	public LoginException(String detailMessage) {
		super(detailMessage);
		this.reason = null;
	}
}
