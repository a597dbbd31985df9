/*
 * Device-type names held as public static String constants, each equal to its own field name.
 */
package com.zentatia.dto;

public class DeviceType
{
	public static String IPHONE = "IPHONE";
	public static String IPAD = "IPAD";
	public static String IPOD_TOUCH = "IPOD_TOUCH";
	public static String UNKNOWN_IOS = "UNKNOWN_IOS";
	public static String BLACKBERRY = "BLACKBERRY";
}
