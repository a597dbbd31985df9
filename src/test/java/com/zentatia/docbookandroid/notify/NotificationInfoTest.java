/*
 * Runs plain unit tests, with no server, of how server notices become alert texts, subjects and
 * message ids. A notice arrives either as an XMPP chat message with a JSON body, read by
 * `MessageNotificationInfo.fromXmppMessage`, or as a JSON array given to the `fromJson` of the
 * unread or expired subclass. Each factory returns null when there is nothing to report.
 */
package com.zentatia.docbookandroid.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How server notices become alert texts and message ids. */
@RunWith(RobolectricTestRunner.class)
public class NotificationInfoTest {

	/**
	 * Only the body varies; the sender and subject are fixed, so subject checks expect "Lab
	 * results".
	 */
	private static MessageNotificationInfo xmpp(String body) {
		Message m = new Message("101@localhost", Message.Type.chat);
		m.setSubject("Lab results");
		m.setBody(body);
		return MessageNotificationInfo.fromXmppMessage(m);
	}

	@Test
	public void xmppNoticeGivesTextSubjectAndMessageId() {
		// A body with `unreadCount` gives an unread notice: a count of 1 uses the single-message
		// text, and 3 uses the counted form.
		MessageNotificationInfo one = xmpp("{\"unreadCount\":1,\"messageId\":7}");
		assertTrue(one instanceof UnreadMessageNotificationInfo);
		assertEquals("Patient Related Message from ZentaTia", one.getText());
		assertEquals("Lab results", one.getSubject());
		assertArrayEquals(new Long[] { 7L }, one.getMessageIds());
		assertEquals("There are 3 unread patient related messages from ZentaTia", xmpp("{\"unreadCount\":3,\"messageId\":9}").getText());

		// A body with `errorStatus` gives an expired notice whose text is that status as given.
		MessageNotificationInfo expired = xmpp("{\"errorStatus\":\"Not viewed\",\"messageId\":4}");
		assertTrue(expired instanceof ExpiredMessageNotificationInfo);
		assertEquals("Not viewed", expired.getText());
		assertArrayEquals(new Long[] { 4L }, expired.getMessageIds());

		// A body that is not JSON, or one that lacks `messageId`, gives null instead of throwing.
		assertNull(xmpp("not json"));
		assertNull(xmpp("{\"unreadCount\":1}"));
	}

	@Test
	public void unreadListNamesTheSenderOfASingleMessageAndCountsSeveral() throws Exception {
		// A single entry adds its sender's name after the fixed text. Several entries give a
		// count, with their ids in array order.
		MessageNotificationInfo one = UnreadMessageNotificationInfo.fromJson(
				new JSONArray("[{\"id\":5,\"subject\":\"Lab results\",\"fromName\":\"Robert Brooks, MD\"}]"));
		assertEquals("Patient Related Message from ZentaTia / Robert Brooks, MD", one.getText());
		assertEquals("Lab results", one.getSubject());
		MessageNotificationInfo two = UnreadMessageNotificationInfo.fromJson(
				new JSONArray("[{\"id\":5,\"subject\":\"A\"},{\"id\":6,\"subject\":\"B\"}]"));
		assertEquals("There are 2 unread patient related messages from ZentaTia", two.getText());
		assertArrayEquals(new Long[] { 5L, 6L }, two.getMessageIds());
		assertNull(UnreadMessageNotificationInfo.fromJson(new JSONArray()));
	}

	@Test
	public void expiredListSaysWhoHasNotReadItOnlyOnceTimeIsUp() throws Exception {
		// The expired text uses the recipient name and the `expired` minutes. An entry without
		// `expired` gives null, as does an empty array.
		MessageNotificationInfo expired = ExpiredMessageNotificationInfo.fromJson(
				new JSONArray("[{\"id\":5,\"subject\":\"Lab results\",\"toName\":\"Robert Brooks, MD\",\"expired\":30}]"));
		assertEquals("Your message to Robert Brooks, MD has NOT been viewed within 30 minutes ", expired.getText());
		assertEquals("ZentaTia Expired Message", expired.getTitle());
		assertArrayEquals(new Long[] { 5L }, expired.getMessageIds());
		assertNull(ExpiredMessageNotificationInfo.fromJson(
				new JSONArray("[{\"id\":5,\"subject\":\"Lab results\",\"toName\":\"Robert Brooks, MD\"}]")));
		assertNull(ExpiredMessageNotificationInfo.fromJson(new JSONArray()));
	}
}
