/*
 * Lists the three kinds of versioned data: physicians, pharmacies and specialties.
 */
package com.zentatia.dto;

public enum VersioningType {
	PHYSICIANS,
	PHARMACIES,
	SPECIALTIES
}
