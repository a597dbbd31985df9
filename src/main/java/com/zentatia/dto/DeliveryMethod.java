/*
 * Three delivery-method constants that carry no fields or behaviour.
 */
package com.zentatia.dto;

public enum DeliveryMethod {
	PUSH, SMS, EMAIL	
}
