/*
 * Carries one attachment's id, owning message id, MIME type, caption and base URL, and renders
 * them in two forms: toHtml builds a fragment of "<br />"-separated lines with each text field
 * escaped, and toJson builds a JSONObject. Both forms derive the attachment link by appending
 * "/file" to baseUrl. baseUrl has a setter but no getter, so these two renderers are its only
 * readers. Message embeds both outputs in its own HTML and JSON.
 */
package com.zentatia.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment
{
	private String baseUrl;
	private String caption;
	private String filename;
	/**
	 * id starts at 0 rather than null, so both renderers print 0 until setId is called.
	 */
	private Integer id = 0;
	private Integer messageId;
	private String mimeType;
	
	public Attachment()
	{
	}
	
	public String getCaption()
	{
		return caption;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	public Integer getId()
	{
		return id;
	}
	
	
	public Integer getMessageId()
	{
		return messageId;
	}
	
	
	public String getMimeType()
	{
		return mimeType;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}
	
	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}
	
	public void setMessageId(Integer messageId)
	{
		this.messageId = messageId;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	public String toHtml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<br />id:" + id);
		builder.append("<br />messageId: " + messageId);
		builder.append("<br />mimeType:" + escapeHtml(mimeType));
		builder.append("<br />caption:" + escapeHtml(caption));
		// escapeHtml turns a null baseUrl into the text "null", so the link then reads
		// "null/file".
		builder.append("<br />attachmentUrl: <a href='" + escapeHtml(baseUrl) + "/file'>" + escapeHtml(baseUrl) + "/file</a>");
		
		return builder.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, one char at a time, so a<b & 'c'
	 * becomes a&lt;b &amp; &#39;c&#39;. A null input yields the literal text "null", which matches
	 * how concatenation prints the null numbers beside it.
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
	 * Null fields are handed to put as null. If baseUrl is null, the concatenation still produces
	 * the string "null/file". A JSONException is printed and the partly filled object is still
	 * returned.
	 */
	public JSONObject toJson()
	{
		JSONObject object = new JSONObject();
		
		try
		{
			object.put("id", id);
			object.put("messageId", messageId);
			object.put("mimeType", mimeType);
			object.put("caption", caption);
			object.put("attachmentUrl", baseUrl + "/file");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
}
