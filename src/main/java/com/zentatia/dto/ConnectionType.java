/*
 * Lists three connection-kind constants. DataSync's field uses its own nested enum instead.
 */
package com.zentatia.dto;

public enum ConnectionType {
	OBDC,
	JDBC,
	CSV
}
