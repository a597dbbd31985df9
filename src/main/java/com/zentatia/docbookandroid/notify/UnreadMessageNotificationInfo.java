package com.zentatia.docbookandroid.notify;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of MessageNotificationInfo that handles JSON with unread message information
 *
 */
public class UnreadMessageNotificationInfo extends MessageNotificationInfo {

	
	@Override
	public String getTitle() {
		return "ZentaTia Unread Message";
	}

	/**
	 * Creates a new instance of UnreadMessageNotificationInfo populated from the json array
	 * @param jsonArray array of unread message objects
	 */
	public static MessageNotificationInfo fromJson(JSONArray jsonArray)
	{
		MessageNotificationInfo msg = new UnreadMessageNotificationInfo();
		try
		{
			int count = jsonArray.length();
			// An empty array produces no notification.
			if (count == 0) return null;
			
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			msg.mSubject = jsonObj.getString("subject");
			// Only the sender of the first entry is shown, and only when a single message is
			// unread.
			String fromName = jsonObj.optString("fromName", "unknown");
			msg.mMessageIds = new Long[count];
			for (int iCount = 0; iCount < count; iCount++)
			{
				msg.mMessageIds[iCount] = jsonArray.getJSONObject(iCount).getLong("id");
			}
			
			if (count == 1)
				msg.mText = "Patient Related Message from ZentaTia / " + fromName;
			else
				msg.mText = "There are " + count + " unread patient related messages from ZentaTia";
	    } catch (JSONException e) {
			// On a parse error the partly filled object is still returned, possibly with null text
			// or ids.
			Log.e(TAG, "error in reading json MessageNotification", e);
	    } 
		
		return msg;
	}


}
