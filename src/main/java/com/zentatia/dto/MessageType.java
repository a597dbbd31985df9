/*
 * Two message-kind constants with no fields or methods.
 */
package com.zentatia.dto;

public enum MessageType {
	
	PATIENT,

	INTRAPHYSICIAN
}
