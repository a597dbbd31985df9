package com.zentatia.dto;

/**
 * Kind of a purchasable service; Service also keeps it as a plain string.
 */
public enum ServiceType
{
}
