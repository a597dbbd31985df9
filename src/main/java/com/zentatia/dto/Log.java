/*
 * Plain holder for one log row: the acting user id, an IP address string, a table name, a
 * primary-key value together with the key column's name, and a change timestamp. It has only
 * getters and setters. No field is validated, and every field except id stays null until its
 * setter runs.
 */
package com.zentatia.dto;

import java.util.Date;

public class Log
{
	/**
	 * id starts at 0 rather than null.
	 */
	private Integer id = 0;
	private Integer byUserId;
	private String ipAddress;
	private String tableName;
	private Integer tablePrimaryId;
	private String tablePrimaryIdName;
	private Date timeChanged;
	
	public Integer getByUserId()
	{
		return byUserId;
	}
	
	
	public Integer getId()
	{
		return id;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public String getTableName()
	{
		return tableName;
	}
	
	public Integer getTablePrimaryId()
	{
		return tablePrimaryId;
	}
	
	public String getTablePrimaryIdName()
	{
		return tablePrimaryIdName;
	}
	
	public Date getTimeChanged()
	{
		return timeChanged;
	}
	
	public void setByUserId(Integer byUserId)
	{
		this.byUserId = byUserId;
	}
	
	public void setId(Integer id)
	{
		this.id = id;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}
	
	public void setTablePrimaryId(Integer tablePrimaryId)
	{
		this.tablePrimaryId = tablePrimaryId;
	}
	
	public void setTablePrimaryIdName(String tablePrimaryIdName)
	{
		this.tablePrimaryIdName = tablePrimaryIdName;
	}
	
	public void setTimeChanged(Date timeChanged)
	{
		this.timeChanged = timeChanged;
	}

}
