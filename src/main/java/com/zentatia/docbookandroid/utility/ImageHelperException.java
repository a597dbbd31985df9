/*
 * Checked exception that resizeImageOnDisk throws, with a message and optionally the underlying
 * cause.
 */
package com.zentatia.docbookandroid.utility;

public class ImageHelperException extends Exception {
	
	private static final long serialVersionUID = 6137650330230094429L;

	public ImageHelperException(String msg) {
		super(msg);
	}
	
	public ImageHelperException(String msg, Throwable cause) {
		super(msg,cause);
	}
}
