/*
 * Checks the JSON and HTML forms of one message: field names and nesting, the recipient-only saved
 * flag, the date text, attachment links and the escaping of markup characters.
 */
package com.zentatia.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MessageFormsTest {

	/**
	 * Builds a message whose text holds characters that HTML must escape, with an empty room,
	 * recipientSaved set and one attachment.
	 */
	private static Message message() {
		Message m = new Message();
		m.setId(7);
		m.setFromPhysicianId(2);
		m.setToPhysicianId(1);
		m.setSubject("Labs <K+>");
		m.setBody("K & Na \"high\"");
		m.setPriority("urgent");
		m.setPatientName("Pat O'Neil");
		// The expected patientInfo holds only the name, so an empty room is not written.
		m.setPatientRoom("");
		m.setTimeCreated(new Date(1700000000000L));
		m.setRecipientSaved(true);
		Attachment a = new Attachment();
		a.setId(0);
		a.setMessageId(7);
		a.setMimeType("image/jpeg");
		a.setBaseUrl("http://localhost:8765/rest/messages/7/attachments/0");
		List<Attachment> attachments = new ArrayList<Attachment>();
		attachments.add(a);
		m.setAttachments(attachments);
		return m;
	}

	@Test
	public void jsonFormHoldsWhatTheAppReads() throws Exception {
		JSONObject json = message().toJson();
		assertEquals(7, json.getInt("messageId"));
		assertEquals(2, json.getJSONObject("from").getInt("physicianId"));
		assertEquals(1, json.getJSONObject("to").getInt("physicianId"));
		assertEquals("Labs <K+>", json.getString("subject"));
		assertEquals("K & Na \"high\"", json.getString("body"));
		assertEquals("urgent", json.getString("priority"));
		// Neither a reply nor a read time is set, so hasReply is false and unread is true.
		assertFalse(json.getBoolean("hasReply"));
		assertTrue(json.getBoolean("unread"));
		// timeCreated is text with a zone, and parsing it back must give the same milliseconds.
		assertEquals(1700000000000L, new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ZZZZ").parse(json.getString("timeCreated")).getTime());
		assertEquals("{\"name\":\"Pat O'Neil\"}", json.getJSONObject("patientInfo").toString());
		// The attachment link is the base URL plus /file.
		assertEquals("http://localhost:8765/rest/messages/7/attachments/0/file",
				json.getJSONArray("attachments").getJSONObject(0).getString("attachmentUrl"));
		// saved appears only in the recipient form, where it is true from setRecipientSaved.
		assertFalse(json.has("saved"));
		assertTrue(message().toJsonForRecipient().getBoolean("saved"));
	}

	@Test
	public void htmlFormEscapesText() {
		String html = message().toHtml();
		assertTrue(html, html.contains("<br />subject:Labs &lt;K+&gt;"));
		assertTrue(html, html.contains("<br />body:K &amp; Na &quot;high&quot;"));
		assertTrue(html, html.contains("name: \"Pat O&#39;Neil\""));
		assertTrue(html, html.contains("<br />mimeType:image/jpeg"));
		assertTrue(html, html.contains("<a href='http://localhost:8765/rest/messages/7/attachments/0/file'>"));
		assertTrue(html, html.contains("<br />unread:true"));
	}
}
