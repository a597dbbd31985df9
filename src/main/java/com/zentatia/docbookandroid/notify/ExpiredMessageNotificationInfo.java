package com.zentatia.docbookandroid.notify;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of MessageNotificationInfo that handles JSON with expired JSON information
 *
 */
public class ExpiredMessageNotificationInfo extends MessageNotificationInfo {

	
	@Override
	public String getTitle() {
		return "ZentaTia Expired Message";
	}

	/**
	 * Creates a new instance of ExpiredMessageNotificationInfo populated from the json array
	 * @param jsonArray array of expired message objects
	 */
	public static MessageNotificationInfo fromJson(JSONArray jsonArray)
	{
		// Expired notifications take subject and recipient name from the first entry only, and the
		// ids from every entry.
		MessageNotificationInfo msg = new ExpiredMessageNotificationInfo();
		try
		{
			int count = jsonArray.length();
			// An empty array produces no notification.
			if (count == 0) return null;
			
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			msg.mSubject = jsonObj.getString("subject");
			String toName = jsonObj.getString("toName");
			msg.mMessageIds = new Long[count];
			for (int iCount = 0; iCount < count; iCount++)
			{
				msg.mMessageIds[iCount] = jsonArray.getJSONObject(iCount).getLong("id");
			}
			
			int expire = jsonObj.optInt("expired", 0);
			// A missing or zero "expired" value means there is nothing to report, so null is
			// returned rather than a notification without text.
			if (expire > 0)
					msg.mText = "Your message to " + toName + " has NOT been viewed within "+ expire + " minutes ";
			else {
				return null;
			}
			
	    } catch (JSONException e) {
			// On a parse error the partly filled object is still returned, possibly with null text
			// or ids.
			Log.e(TAG, "error in reading json MessageNotification", e);
	    } 
		
		return msg;
	}


}
