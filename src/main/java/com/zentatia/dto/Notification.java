/*
 * Records one notification attempt: its type, a device token, a message id, a failure flag with
 * error message and stack-trace text, a creation time and a context label. The nested Type and
 * Context classes supply string values for the type and context fields. Nothing checks that the
 * fields hold one of those values.
 */
package com.zentatia.dto;

import java.util.Date;

public class Notification
{
	/**
	 * id starts at 0 rather than null. failed and every other field stay null until set.
	 */
	private Integer id = 0;
	private String type;
	private String recipientDeviceToken;
	private Integer messageId;
	private Boolean failed;
	private String errorMessage;
	private String stackTrace;
	private Date timeCreated;
	private String context;
	
	public Notification() {}
	
	/**
	 * Sets only the type. context and the failure fields remain null.
	 */
	public Notification(String type) {
		this.type = type;
	}
	
	/**
	 * Sets type and context together, for example Type.SMS with Context.MESSAGE.
	 */
	public Notification(String type, String context) {
		this.type = type;
		this.context = context;
	}
	
	public String getContext()
	{
		return context;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public Boolean getFailed()
	{
		return failed;
	}
	
	public Integer getId()
	{
		return id;
	}
	
	public Integer getMessageId()
	{
		return messageId;
	}
	
	public String getRecipientDeviceToken()
	{
		return recipientDeviceToken;
	}
	
	public String getStackTrace()
	{
		return stackTrace;
	}
	
	public Date getTimeCreated()
	{
		return timeCreated;
	}
	
	public String getType()
	{
		return type;
	}
	
	/**
	 * Returns the same field as getFailed, so both give null before setFailed runs.
	 */
	public Boolean isFailed()
	{
		return failed;
	}
	
	public void setContext(String context)
	{
		this.context = context;
	}
	
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
	
	public void setFailed(Boolean failed)
	{
		this.failed = failed;
	}
	
	public void setId(Integer id)
	{
		this.id = id;
	}
	
	public void setMessageId(Integer messageId)
	{
		this.messageId = messageId;
	}
	
	public void setRecipientDeviceToken(String recipientDeviceToken)
	{
		this.recipientDeviceToken = recipientDeviceToken;
	}
	
	public void setStackTrace(String stackTrace)
	{
		this.stackTrace = stackTrace;
	}
	
	public void setTimeCreated(Date timeCreated)
	{
		this.timeCreated = timeCreated;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * Context labels as String constants.
	 */
	public static class Context
	{
		public static String MESSAGE = "message";
		public static String TIME_2_READ_EXPIRED = "time to read expired";
	}
	
	/**
	 * Notification type labels as String constants.
	 */
	public static class Type
	{
		public static String APN = "apn";
		public static String SMS = "sms";
	}
}
