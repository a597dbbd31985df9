package com.zentatia.dto;

/**
 * A medical association (society) that physicians and subscriptions belong to.
 */
public class Association
{
	/**
	 * Boxed, so an association that has no id yet holds null rather than 0.
	 */
	private Integer id;
	private String name;

	public Integer getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
