/*
 * Checked exception that UpdateAlarmReceiver catches from an update; it adds no fields.
 */
package com.zentatia.docbookandroid.data;

public class UpdateException extends Exception {
	private static final long serialVersionUID = 1L;
}
