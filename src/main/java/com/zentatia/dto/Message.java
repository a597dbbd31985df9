/*
 * Holds one message between users or physicians, with patient details, read and priority state,
 * per-side saved and deleted flags, and its Attachment list. toHtml and toJson render the fields
 * for output, calling each Attachment's renderer of the same kind for the nested items.
 * toJsonForRecipient layers the recipient's saved flag onto toJson. The attachment list and
 * attachmentCount are separate state. Both renderers require timeCreated to be set and attachments
 * to be non-null.
 */
package com.zentatia.dto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message
{
	private Integer id = 0;
	private Integer replyingToId;
	private String subject;
	private String body;
	private Integer fromUserId;
	private Integer fromPhysicianId;
	private Integer toUserId;
	private Integer toPhysicianId;
	/**
	 * hasReply starts false and pushCount starts 0, so they are never null unless a setter passes
	 * null.
	 */
	private Boolean hasReply = false;
	
	private Integer pushCount = 0;
	
	/**
	 * isEncrypted stays null until set. Unboxing the result of isEncrypted() in a boolean context
	 * then throws NullPointerException.
	 */
	private Boolean isEncrypted;
	private Date timeCreated;
	private String patientName;
	private String patientMedRec;
	private String patientRoom;
	
	private Date timeRead;
	private String priority;
	
	private String errorStatus;
	
	// Sender specific
	private boolean senderSaved;
	private boolean senderDeleted;
	
	// Recipient specific
	private boolean recipientSaved;
	private boolean recipientDeleted;
	/**
	 * Starts as an empty list. toHtml and toJson iterate it without a null check, so
	 * setAttachments(null) makes both throw.
	 */
	private List<Attachment> attachments = new ArrayList<Attachment>();
	
	/**
	 * Set only through setAttachmentCount. Nothing keeps it equal to attachments.size(), so a
	 * list-only summary can report a count while the list is empty.
	 */
	private Integer attachmentCount = 0;
	
	
	public Integer getAttachmentCount()
	{
		return attachmentCount;
	}
	
	/**
	 * Returns the field itself, so items added through this list appear in later toHtml and toJson
	 * output.
	 */
	public List<Attachment> getAttachments()
	{
		return attachments;
	}
	
	public String getBody()
	{
		return body;
	}

	public String getErrorStatus()
	{
		return errorStatus;
	}

	public Integer getFromPhysicianId()
	{
		return fromPhysicianId;
	}
	
	public Integer getFromUserId()
	{
		return fromUserId;
	}

	public Boolean getHasReply()
	{
		return hasReply;
	}
	
	public Integer getId()
	{
		return id;
	}
	
	public String getPatientMedRec()
	{
		return patientMedRec;
	}
	
	public String getPatientName()
	{
		return patientName;
	}
	
	public String getPatientRoom()
	{
		return patientRoom;
	}
	
	public String getPriority()
	{
		return priority;
	}
	
	public Integer getPushCount()
	{
		return pushCount;
	}
	
	public Integer getReplyingToId()
	{
		return replyingToId;
	}

	
	public String getSubject()
	{
		return subject;
	}
	
	public Date getTimeCreated()
	{
		return timeCreated;
	}
	
	public Date getTimeRead()
	{
		return timeRead;
	}

	public Integer getToPhysicianId()
	{
		return toPhysicianId;
	}
	
	public Integer getToUserId()
	{
		return toUserId;
	}
	
	public Boolean isEncrypted()
	{
		return isEncrypted;
	}

	public boolean isRecipientDeleted()
	{
		return recipientDeleted;
	}
	
	public boolean isRecipientSaved()
	{
		return recipientSaved;
	}
	
	public boolean isSenderDeleted()
	{
		return senderDeleted;
	}
	
	public boolean isSenderSaved()
	{
		return senderSaved;
	}
	
	public void setAttachmentCount(Integer attachmentCount)
	{
		this.attachmentCount = attachmentCount;
	}
	
	public void setAttachments(List<Attachment> attachments)
	{
		this.attachments = attachments;
	}
	
	public void setBody(String body)
	{
		this.body = body;
	}
	
	public void setEncrypted(Boolean isEncrypted)
	{
		this.isEncrypted = isEncrypted;
	}

	public void setErrorStatus(String errorStatus)
	{
		this.errorStatus = errorStatus;
	}
	
	public void setFromPhysicianId(Integer fromPhysicianId)
	{
		this.fromPhysicianId = fromPhysicianId;
	}

	public void setFromUserId(Integer fromUserId)
	{
		this.fromUserId = fromUserId;
	}
	
	public void setHasReply(Boolean hasReply)
	{
		this.hasReply = hasReply;
	}
	
	public void setId(Integer id)
	{
		this.id = id;
	}
	
	public void setPatientMedRec(String patientMedRec)
	{
		this.patientMedRec = patientMedRec;
	}

	public void setPatientName(String patientName)
	{
		this.patientName = patientName;
	}
	
	public void setPatientRoom(String patientRoom)
	{
		this.patientRoom = patientRoom;
	}
	
	public void setPriority(String priority)
	{
		this.priority = priority;
	}
	
	public void setPushCount(Integer pushCount)
	{
		this.pushCount = pushCount;
	}

	public void setRecipientDeleted(boolean recipientDeleted)
	{
		this.recipientDeleted = recipientDeleted;
	}

	public void setRecipientSaved(boolean recipientSaved)
	{
		this.recipientSaved = recipientSaved;
	}

	public void setReplyingToId(Integer replyingToId)
	{
		this.replyingToId = replyingToId;
	}
	
	public void setSenderDeleted(boolean senderDeleted)
	{
		this.senderDeleted = senderDeleted;
	}
	
	public void setSenderSaved(boolean senderSaved)
	{
		this.senderSaved = senderSaved;
	}
	
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	public void setTimeCreated(Date timeCreated)
	{
		this.timeCreated = timeCreated;
	}
	
	public void setTimeRead(Date timeRead)
	{
		this.timeRead = timeRead;
	}
	
	public void setToPhysicianId(Integer toPhysicianId)
	{
		this.toPhysicianId = toPhysicianId;
	}

	public void setToUserId(Integer toUserId)
	{
		this.toUserId = toUserId;
	}

	/**
	 * Builds one "<br />"-prefixed line per field. Text fields go through escapeHtml, while ids
	 * and flags are concatenated directly, so nulls print as "null". Each attachment's own HTML
	 * sits between the square brackets.
	 */
	public String toHtml()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("<br />messageId:" + id);
		builder.append("<br />replyingToMessageId:" + replyingToId);
		builder.append("<br />hasReply:" + hasReply);
		builder.append("<br />from: {physicianId:" + fromPhysicianId + ", userId:" + fromUserId + " }");
		builder.append("<br />to: {physicianId:" + toPhysicianId + ", userId:" + toUserId + " }");
		builder.append("<br />subject:" + escapeHtml(subject));
		builder.append("<br />body:" + escapeHtml(body));
		builder.append("<br />patientInfo: {name: \"" + escapeHtml(patientName) + "\", medRecNum: \"" + escapeHtml(patientMedRec) + "\", room: \"" + escapeHtml(patientRoom) + "\" }");
		builder.append("<br />attachments: [");
		
		
		// Append attachments
		for (Attachment attachment : attachments)
		{
			builder.append(attachment.toHtml());
		}
		builder.append("]");
		
		builder.append("<br />errorStatus:" + escapeHtml(errorStatus));
		// unread is derived rather than stored: true exactly when timeRead is null.
		builder.append("<br />unread:" + (getTimeRead() == null));
		builder.append("<br />priority:" + escapeHtml(priority));
		// Renders timeCreated as year.month.day hour:minute:second plus a zone offset such as
		// +0100. A null timeCreated makes format throw NullPointerException, which escapes this
		// method.
		builder.append("<br />timeCreated:" + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z").format(timeCreated));
		builder.append("<br />recipientSaved: " + recipientSaved);
		builder.append("<br />senderSaved: " + senderSaved);
		
		

		return builder.toString();
	}
	
	/**
	 * Same entity mapping as Attachment's helper, so "&" becomes "&amp;" and a null value becomes
	 * the text "null".
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
		{
			return "null";
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Nests the sender and recipient ids in "from" and "to" objects and the patient details in
	 * "patientInfo". "unread" is derived from timeRead. Only JSONException is caught; it is
	 * printed and the partly built object is returned.
	 */
	public JSONObject toJson()
	{
		JSONObject object = new JSONObject();

		try
		{
			object.put("messageId", id);
			object.put("replyingToId", replyingToId);
			object.put("hasReply", hasReply);
			
			JSONObject from = new JSONObject();
			from.put("physicianId", fromPhysicianId);
			from.put("userId", fromUserId);
			
			object.put("from", from);
			
			JSONObject to = new JSONObject();
			to.put("physicianId", toPhysicianId);
			to.put("userId", toUserId);
			
			object.put("to", to);
			
			object.put("subject", subject);
			object.put("body", body);
			
			JSONObject patientInfo = new JSONObject();
			
			// Each patient field is added only when non-null and non-empty. With none of the three
			// set, "patientInfo" is an empty object.
			if (patientName != null && !patientName.equals("")) {
				patientInfo.put("name", patientName);
			}
			
			if (patientMedRec != null && !patientMedRec.equals("")) {
				patientInfo.put("medRecNum", patientMedRec);
			}
			
			if (patientRoom != null && !patientRoom.equals("")) {
				patientInfo.put("room", patientRoom);
			}
			
			object.put("patientInfo", patientInfo);
			
			// The array is always filled from the list, but it is only attached when the list has
			// at least one element.
			JSONArray attachmentArray = new JSONArray();
			for (Attachment attachment : attachments)
			{
				attachmentArray.put(attachment.toJson());
			}
			
			// attachmentCount is written whenever it is non-null, independently of whether
			// "attachments" is present.
			if (attachmentCount != null)
			{
				object.put("attachmentCount", attachmentCount);
			}
			
			if (attachments.size() > 0)
			{
				object.put("attachments", attachmentArray);	
			}
			
			object.put("errorStatus", errorStatus);
			object.put("unread", getTimeRead() == null);
			object.put("priority", priority);
			// A fresh SimpleDateFormat per call means no formatter instance is shared between
			// threads. A null timeCreated throws NullPointerException here.
			object.put("timeCreated", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z").format(timeCreated));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		
		return object;
	}
	
	/**
	 * Starts from toJson's full object and adds "saved" from recipientSaved. No sender flags are
	 * included.
	 */
	public JSONObject toJsonForRecipient()
	{
		JSONObject object = toJson();
		try
		{
			object.put("saved", recipientSaved);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * Priority labels as String constants. The priority field accepts any string, and both
	 * renderers output it as given.
	 */
	public  static class Priority
	{
		public static String NORMAL = "normal";
		public static String URGENT = "urgent";
		public static String EMERGENT = "emergent";
		
	}

}
