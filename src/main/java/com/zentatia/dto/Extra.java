package com.zentatia.dto;

/**
 * A named free-form value attached to a physician or user.
 */
public class Extra
{
	private String name;
	private String value;
	private boolean visible;

	/**
	 * Fields are set only here; name and value can be read back but never changed.
	 */
	public Extra(String name, String value, boolean visible)
	{
		this.name = name;
		this.value = value;
		this.visible = visible;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
