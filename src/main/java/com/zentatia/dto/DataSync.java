/*
 * Describes a sync setup and its latest run: an association id, a connection kind, and the
 * message, success flag and time of the last sync. Inside this class, the simple name
 * ConnectionType resolves to the nested enum declared at the bottom. That enum has a PHP constant
 * and shadows the package-level ConnectionType.
 */
package com.zentatia.dto;

import java.util.Date;

public class DataSync
{
	private Integer id = 0;
	private Integer associationId;
	private ConnectionType connectionType;
	private String lastSyncMessage;
	private Boolean lastSyncSuccess;
	private Date lastSyncedAt;
	
	public Integer getAssociationId()
	{
		return associationId;
	}
	
	public ConnectionType getConnectionType()
	{
		return connectionType;
	}
	
	/**
	 * Returns the constant's name, for example "JDBC". Throws NullPointerException while
	 * connectionType is unset.
	 */
	public String getConnectionTypeName()
	{
		return getConnectionType().name();
	}
	
	public Integer getId()
	{
		return id;
	}
	
	public String getLastSyncMessage()
	{
		return lastSyncMessage;
	}

	public Boolean getLastSyncSuccess()
	{
		return lastSyncSuccess;
	}
	
	public Date getLastSyncedAt()
	{
		return lastSyncedAt;
	}
	
	public void setAssociationId(Integer associationId)
	{
		this.associationId = associationId;
	}
	
	public void setConnectionType(ConnectionType connectionType)
	{
		this.connectionType = connectionType;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public void setLastSyncMessage(String lastSyncMessage)
	{
		this.lastSyncMessage = lastSyncMessage;
	}

	public void setLastSyncSuccess(Boolean lastSyncSuccess)
	{
		this.lastSyncSuccess = lastSyncSuccess;
	}
	
	public void setLastSyncedAt(Date lastSyncedAt)
	{
		this.lastSyncedAt = lastSyncedAt;
	}
	
	
	
	/**
	 * The member enum takes precedence over the same-named top-level enum for every use of the
	 * simple name within DataSync.
	 */
	public enum ConnectionType {
		ODBC,
		JDBC,
		CSV,
		PHP
	}
	
}
