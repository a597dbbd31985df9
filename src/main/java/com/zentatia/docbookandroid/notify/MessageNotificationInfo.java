/*
 * Holds the message ids, text and subject behind a message notification, and builds one from an
 * XMPP message whose body is JSON. Subclasses override getTitle and supply their own fromJson; the
 * base fromJson returns null. The fields are protected so that the subclasses and the factory here
 * can fill them in directly.
 */
package com.zentatia.docbookandroid.notify;

import android.util.Log;

import com.zentatia.docbookandroid.utility.L;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing notification information from a sent message
 */
public class MessageNotificationInfo {
	
	protected static final String TAG = "ZentaTia.MessageNotification";

	protected Long [] mMessageIds;
	protected String 		mText;
	protected String 		mSubject;
	protected boolean		mExpired;
	
	/**
	 * Constructor
	 */
	protected MessageNotificationInfo() {}

	public Long [] getMessageIds() {
		return mMessageIds;
	}

	public String getSubject() {
		return mSubject;
	}
	
	public String getText() {
		return mText;
	}
	
	public String getTitle() {
		return "ZentaTia";
	}
	
	/**
	 * Base implementation; always returns null
	 * @param jsonArray array of message objects
	 */
	public static MessageNotificationInfo fromJson(JSONArray jsonArray)
	{
		return null;
	}
	
	/**
	 * Returns null when the body is null or cannot be parsed, including when "unreadCount" or
	 * "messageId" is missing. Otherwise the result carries exactly one message id.
	 */
	public static MessageNotificationInfo fromXmppMessage(Message xmppMessage)
	{
		MessageNotificationInfo msgInfo = null;

		String body = xmppMessage.getBody();
		if (body != null){

			L.d(body);

			try {
				JSONObject esJson = new JSONObject(body);
				// A body with "errorStatus" becomes an ExpiredMessageNotificationInfo, and the
				// status string is used verbatim as its text.
				if (esJson.has("errorStatus")){
					msgInfo = new ExpiredMessageNotificationInfo();
					msgInfo.mText = esJson.getString("errorStatus");
				}
				else {
					msgInfo = new UnreadMessageNotificationInfo();
					int unreadCount = esJson.getInt("unreadCount");
					// Example: unreadCount 3 gives "There are 3 unread patient related messages
					// from ZentaTia".
					if (unreadCount == 1){
						msgInfo.mText = "Patient Related Message from ZentaTia";
					}
					else {
						msgInfo.mText = "There are " + unreadCount + " unread patient related messages from ZentaTia";
					}
				}

				// Both branches take their single id from "messageId". If that key is missing, the
				// exception discards the half-built object and the method returns null.
				msgInfo.mMessageIds = new Long[1];
				msgInfo.mMessageIds[0] = esJson.getLong("messageId");

			} catch (JSONException e) {
				Log.w(TAG, "could not parse xmpp message body:" + body);
				return null;
			}
		}

		// The subject is copied only when a body was parsed; a null body leaves msgInfo null.
		if (msgInfo != null)
			msgInfo.mSubject = xmppMessage.getSubject();

		return msgInfo;

	}
}
