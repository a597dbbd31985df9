/*
 * Talks to the message endpoints of the REST server: sending a message and then its attachments,
 * fetching inbox, saved and sent lists or a single message, reading the unread and expired
 * summaries, deleting, marking read or saved, and downloading attachment images. Requests are
 * built by createRequest from the inherited base URL. They are then run here through a
 * TrustedHttpClient, handed to jsonHttpMessage, or passed to a RestTask. Incoming message JSON
 * flows from getMessages into parseJSONMessages and parseJSONMessage, which look up both
 * physicians in the local database and drop any message they cannot resolve. FlushedInputStream
 * wraps image downloads so that bitmap decoding can skip bytes reliably.
 */
package com.zentatia.docbookandroid.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.Patient;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.notify.ExpiredMessageNotificationInfo;
import com.zentatia.docbookandroid.notify.MessageNotificationInfo;
import com.zentatia.docbookandroid.notify.UnreadMessageNotificationInfo;
import com.zentatia.docbookandroid.utility.ImageHelper;
import com.zentatia.docbookandroid.utility.L;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRestClient extends RestClient {

	
	private static final String TAG = "ZentaTia.RestService";

	private static final int MAX_WIDTH = 1200;
	private static final int MAX_HEIGHT = 1200;
	private static final int JPEG_QUALITY_LEVEL = 80;

	public MessageRestClient(Context ctx, UserProfile userProfile,
			boolean compress) {
		super(ctx, userProfile, compress);
	}

	/**
	 * Replaces the mBaseUrl value left by the other constructor; the assignment has to come after
	 * this(), which runs first.
	 */
	public MessageRestClient(Context ctx, String baseUrl,
			UserProfile userProfile, boolean compress) {
		this(ctx, userProfile, compress);
		this.mBaseUrl = baseUrl;
	}
	
	/**
	 * Two phases: the JSON body is posted first to obtain a server id, and then each attachment is
	 * uploaded separately under that id. Any failure in the first phase is rethrown as a
	 * RestException.
	 */
	public void send(Message message) throws RestException {

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");

		// Look for any attachments and send these separately
		ArrayList<Message.Attachment> attachments = message.getAttachments();

		String url;
		// Id 0 is a placeholder in the path; the server assigns the real id and returns it as
		// messageId.
		url = mBaseUrl + "/messages/sent/0";

		HttpPost request = (HttpPost) createRequest(url, headers, "POST");
		try {
			HttpEntity entity = new StringEntity(message.toJson().toString(), "application/json", "UTF-8");
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Exception while encoding http POST entity");
		}
		int mid;
		try {
			HttpClient httpclient = new TrustedHttpClient();
			HttpResponse response = httpclient.execute(request);
			L.d(request.getMethod() + " Response: "
					+ response.getStatusLine());
			// Only 202 Accepted counts as success. This RestException is caught just below and
			// rewrapped as "Error sending message".
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_ACCEPTED) {
				throw new RestException(
						"Error while executing REST request " + url
								+ ", status: " + response.getStatusLine());
			} else {
				JSONObject result = RestHelper.parseResponse(response)
						.getObject();
				L.d(result.toString());
				mid = result.getInt("messageId");
			}
		} catch (Exception e) {
			throw new RestException("Error sending message", e);
		}

		// The sent time is the device clock when the server accepted the message, not a server
		// timestamp.
		message.setTimeSent(new Date());
		message.setId(mid);
		// The shared headers map is switched to multipart once, before the loop. The boundary here
		// must match the one given to MultipartEntity below.
		if (attachments.size() > 0) {
			headers.put("Content-Type",
					"multipart/form-data;boundary=\"01010\"");
		}
		L.d("We have " + attachments.size() + " attachments...");
		for (int x = 0; x < attachments.size(); x++) {
			Message.Attachment att = attachments.get(x);
			// Attachments are addressed by zero-based position. For example, the third attachment
			// of message 57 goes to /messages/sent/57/attachments/2.
			url = mBaseUrl + "/messages/sent/" + mid + "/attachments/" + x;
			request = (HttpPost) createRequest(url, headers,
					"POST");
			MultipartEntity multi = new MultipartEntity(
					HttpMultipartMode.STRICT, "01010", null);

			L.d("Processing Attachment # " + (x + 1));

			try {
				multi.addPart("attachmentFile", new FileBody(new File(att.data
						.getPath())));
			} catch (Exception e) {
				L.d("Image Compression Exception...");
				L.d(e.getLocalizedMessage());
				// Throwing here ends the loop after the message was created and earlier
				// attachments were uploaded, and the temp files are then not cleared.
				throw new RestException(e.getMessage());
			}

			// Send attachment
			L.d("Sending attachment");
			request.setEntity(multi);
			RestHelper.JSONReply response = jsonHttpMessage(url, request);
			L.d(response.getObject().toString());
		}
		// Reached only when every attachment was uploaded.
		ImageHelper.clearTempFiles(mContext);
		// Yes, we know the message was sent but we don't perform any operations
		// when success is returned
	}

	/**
	 * Expects an object holding "to" and "expired" arrays, and turns each array into one summary
	 * entry.
	 */
	public List<MessageNotificationInfo> getUnreadMessages()
			throws RestException {

		String url;

		url = mBaseUrl + "/secure/unreadMessages";

		RestHelper.JSONReply jsonResponse = jsonHttpMessage(url,
				new HashMap<String, String>(), "GET");

		JSONObject jsonObject = jsonResponse.getObject();

		ArrayList<MessageNotificationInfo> messages = new ArrayList<MessageNotificationInfo>();
		try {
			JSONArray jsonTo = jsonObject.getJSONArray("to");
			JSONArray jsonExpired = jsonObject.getJSONArray("expired");

			MessageNotificationInfo unreadMessages = UnreadMessageNotificationInfo
					.fromJson(jsonTo);
			MessageNotificationInfo expiredMessages = ExpiredMessageNotificationInfo
					.fromJson(jsonExpired);
			// Null results from fromJson are left out, so the list holds zero to two entries, with
			// unread before expired.
			if (unreadMessages != null)
				messages.add(unreadMessages);
			if (expiredMessages != null)
				messages.add(expiredMessages);
		} catch (JSONException e) {
			// Both arrays are read and both conversions done before any add, so a JSON error
			// yields an empty list rather than a partial one.
			Log.e(TAG, "Could not parse Message", e);
		}
		return messages;
	}

	/**
	 * Uses the first unread summary only. For example, a "to" summary with three message ids gives
	 * 3, and no unread summary gives 0.
	 */
	public int getUnreadMessageCount() throws RestException {
		
		List<MessageNotificationInfo> messages = getUnreadMessages();
		for (MessageNotificationInfo msgInfo : messages) {
			if (msgInfo instanceof UnreadMessageNotificationInfo) {
				return msgInfo.getMessageIds().length;
			} 
		}
		return 0;
	}
	
	public Message[] getInbox() throws RestException {
		return getMessages("/messages/inbox");
	}

	public Message[] getSaved() throws RestException {
		return getMessages("/messages/saved");
	}

	public Message[] getSent() throws RestException {
		return getMessages("/messages/sent");
	}

	/**
	 * Always reads from the inbox path. The result is null when parseJSONMessage rejects the
	 * message.
	 */
	public Message getMessage(long mMessageId) throws RestException {

		String url = mBaseUrl + "/messages/inbox/" + mMessageId;
		RestHelper.JSONReply jsonResponse = jsonHttpMessage(url,
				new HashMap<String, String>(), "GET");

		JSONObject jsonMessage = jsonResponse.getObject();

		return parseJSONMessage(jsonMessage);
	}

	/**
	 * Can issue up to two DELETEs. The sent copy is deleted if the user is the sender, and then
	 * either the saved copy or the inbox copy. A message the user sent to themselves and did not
	 * save is removed from both sent and inbox.
	 */
	public void deleteMessage(Message message) {

		if (message.getFromPhysician().getDbId() == mUserProfile
				.getPhysicianId()) {
			final String url = mBaseUrl + "/messages/sent/" + message.getId();
			final HttpDelete request = (HttpDelete) createRequest(url,
					new HashMap<String, String>(), "DELETE");
			new RestTask().execute(request);
		}
		// Saved takes precedence, so a saved message the user received is deleted from the saved
		// folder, not from the inbox.
		if (message.getSaved()) {
			final String url = mBaseUrl + "/messages/saved/" + message.getId();
			final HttpDelete request = (HttpDelete) createRequest(url,
					new HashMap<String, String>(), "DELETE");
			new RestTask().execute(request);
		} else if (message.getToPhysician().getDbId() == mUserProfile
				.getPhysicianId()) {
			final String url = mBaseUrl + "/messages/inbox/" + message.getId();
			final HttpDelete request = (HttpDelete) createRequest(url,
					new HashMap<String, String>(), "DELETE");
			new RestTask().execute(request);
		}
	}

	/**
	 * Fetches the attachment URL directly, requires 200 OK, and decodes the body into a Bitmap,
	 * downsampling when memory runs out.
	 */
	public Bitmap getImage(Message.Attachment attachment) throws RestException {
		String url = attachment.data.toString();
		HashMap<String, String> headers = new HashMap<String, String>();
		HttpRequestBase request = createRequest(url, headers, "GET");

		try {
			L.d(request.getMethod() + " " + url);
			HttpClient httpclient = new TrustedHttpClient();
			HttpResponse response = httpclient.execute(request);

			L.d(request.getMethod() + " Response: "
					+ response.getStatusLine());

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RestException("Error while executing REST request "
						+ url + ", status: " + response.getStatusLine());
			} else {
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				Bitmap bm = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// inSampleSize goes 1, 2, 4, 8, 16. An OutOfMemoryError at 16 raises it to 32,
				// which ends the loop, and null is returned.
				while (bm == null && options.inSampleSize <= 16) {
					try {
						bm = BitmapFactory.decodeStream(new FlushedInputStream(
								instream), null, options);
						break; // a null result is final; only an OutOfMemoryError resamples
					} catch (OutOfMemoryError e) {
						Log.w(TAG,
								"not enough memory to decode the image, resampling");
						// The old stream is already partly consumed, so it is closed and the image
						// downloaded again before decoding at the coarser sample size.
						options.inSampleSize = 2 * options.inSampleSize;
						instream.close();
						httpclient = new TrustedHttpClient();
						response = httpclient.execute(request);
						instream = response.getEntity().getContent();
					}
				}
				instream.close();
				return bm;
			}
		} catch (Exception e) {
			// OutOfMemoryError is an Error, so only the inner catch handles it. IOExceptions from
			// a re-download end up here and are rethrown as a RestException.
			Log.e(TAG, "Exception executing http request for " + url, e);
			throw new RestException("Error while executing REST request " + url,
					e);
		}
	}

	/**
	 * Sends PUT {"unread":false} to the inbox entry through a RestTask. Nothing is returned or
	 * thrown to the caller, and JSON or encoding failures are only logged.
	 */
	public void markMessageRead(int mid) {
		HashMap<String, String> headers = new HashMap<String, String>();
		String url = mBaseUrl + "/messages/inbox/" + mid;

		HttpPut request = (HttpPut) createRequest(url, headers, "PUT");
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("unread", false);
			HttpEntity entity = new StringEntity(jsonObj.toString());
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Exception while encoding http PUT entity", e);
		} catch (JSONException e) {
			Log.e(TAG, "Exception while encoding http PUT entity", e);
		}

		new RestTask().execute(request);
	}

	/**
	 * Same flow as markMessageRead, but the body is {"saved":true}.
	 */
	public void markMessageSaved(int mid) {
		HashMap<String, String> headers = new HashMap<String, String>();
		String url = mBaseUrl + "/messages/inbox/" + mid;

		HttpPut request = (HttpPut) createRequest(url, headers, "PUT");
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("saved", true);
			HttpEntity entity = new StringEntity(jsonObj.toString());
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Exception while encoding http PUT entity", e);
		} catch (JSONException e) {
			Log.e(TAG, "Exception while encoding http PUT entity", e);
		}

		new RestTask().execute(request);
	}

	
	////  =======  Private Helper Methods ============
	
	private Message[] getMessages(String messageType) throws RestException {
		
		// Expects a JSON array of messages at the base URL plus the given path, for example
		// /messages/inbox.
		String url = mBaseUrl + messageType;
		JSONArray jsonArray = jsonHttpMessage(url,
				new HashMap<String, String>(), "GET").getArray();
		return parseJSONMessages(jsonArray);
	}
	
	/**
	 * Returns null instead of throwing when a required field is missing or either physician is
	 * absent from the local database.
	 */
	private Message parseJSONMessage(JSONObject jsonMsg) throws RestException {
		// Server timestamps must match this pattern with a numeric zone offset. A mismatch leaves
		// the sent time null instead of rejecting the message.
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ZZZZ",
				Locale.getDefault());

		try {

			// A missing "from" object or physicianId throws JSONException, and the message is
			// dropped.
			Integer fromId = jsonMsg.getJSONObject("from").getInt("physicianId");
			Physician from = new Physician();
			try {
				from.fillFromDb(mContext, fromId.intValue());
			} catch (IllegalArgumentException e) {
				//Result will be null if the physician id isn't found in contacts
				Log.w(TAG, "physician id " + fromId + " not found in db, message not displayed");
				return null;
			}
			// The recipient falls back to the current user's physician id when "to" has no
			// physicianId, but "to" itself must be present.
			Integer toId = jsonMsg.getJSONObject("to").optInt("physicianId", mUserProfile.getPhysicianId());
			Physician to = new Physician();
			try {
				to.fillFromDb(mContext, toId.intValue());
			} catch (IllegalArgumentException e) {
				//Result will be null if the physician id isn't found in contacts
				Log.w(TAG, "physician id " + toId + " not found in db, message not displayed");
				return null;
			}
			
			Message msg = new Message(from);
			msg.setTo(to);
			L.d(jsonMsg.toString());
			// Unknown priority names fall back to "other", but a missing priority key throws
			// JSONException.
			Message.Priority p = Message.Priority.other;
			try {
				p = Message.Priority.valueOf(jsonMsg.getString("priority"));
			} catch (IllegalArgumentException e) {
				// This means we got an invalid Json priority
			}
			msg.setBody(jsonMsg.getString("body"));
			msg.setPriority(p);
			msg.setSubject(jsonMsg.getString("subject"));

			// Build saved status, read status and replied to status
			msg.setRead(!jsonMsg.optBoolean("unread"));
			msg.setSaved(jsonMsg.optBoolean("saved", false));
			msg.setHasReply(jsonMsg.getBoolean("hasReply"));
			msg.setId(jsonMsg.getInt("messageId"));

			// Set time of sending

			Date timeSent;
			try {
				timeSent = df.parse(jsonMsg.getString("timeCreated"));
			} catch (ParseException e) {
				timeSent = null;
				L.d(e.getMessage());
			}
			msg.setTimeSent(timeSent);

			// Process attachments
			if(jsonMsg.has("attachments") ) 	{
				JSONArray jsonAttachments = jsonMsg.getJSONArray("attachments");
				for (int j=0; j<jsonAttachments.length(); j++) 	{
					JSONObject jsonAttachment =  jsonAttachments.getJSONObject(j);					
					// Every attachment is recorded as image/jpeg, whatever its actual content.
					msg.addAttachment(Uri.parse(jsonAttachment.getString("attachmentUrl")), "image/jpeg");
				}
			}
			
			// Process patient info
			JSONObject jsonPatient = jsonMsg.optJSONObject("patientInfo");
			if (jsonPatient != null) {
				// Missing patient fields become empty strings.
				String name = jsonPatient.optString("name", "");
				String room = jsonPatient.optString("room", "");
				String birthday = jsonPatient.optString("birthday", "");
				Patient patient = new Patient(name, birthday, room);
				msg.setPatient(patient);
			}
			return msg;
			
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse Message", e);
		}
		return null;
	}

	/**
	 * Keeps the server's order and skips entries that are not objects or that parseJSONMessage
	 * rejects. For example, three entries with an unknown sender in the middle give a two-element
	 * array.
	 */
	private Message[] parseJSONMessages(JSONArray jsonMessages)
			throws RestException {
		
		List<Message> messages = new ArrayList<Message>();
		
		for (int i = 0; i < jsonMessages.length(); i++) {
			try {
				JSONObject jsonMsg = jsonMessages.getJSONObject(i);
				Message msg = parseJSONMessage(jsonMsg);
				if (msg != null) {
					messages.add(msg);
				}
				
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse Message", e);
			}
		}
		final Message[] msgArray = new Message[messages.size()];
		messages.toArray(msgArray);
		return msgArray;
	}
	
    /**
     * Makes skip() come up short only at end of stream, for use when BitmapFactory skips through a
     * network stream.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // When the underlying skip makes no progress, one byte is read to tell a stalled
                // stream from its end.
                if (bytesSkipped == 0L) {
                      int b = read();
                      if (b < 0) {
                          break; 
                      } else {
                          bytesSkipped = 1; 
                      }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
