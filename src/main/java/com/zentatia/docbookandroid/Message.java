/*
 * Holds one message with its sender, recipient, patient, flags and attached photos. toBundle and
 * the Bundle constructor are a pair: the bundle keeps only the two physicians' database ids, and
 * the constructor reloads both from the database, so they must exist there. toJson copies the
 * fields into com.zentatia.dto.Message and then adds the patient birthday to its patientInfo
 * object. As a Provider it answers with its message id, the messages table and a search text built
 * from both names, the subject and the body.
 */
package com.zentatia.docbookandroid;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A secure message between two physicians, as the screens show it; travels between screens as a
 * Bundle and to the server as the JSON form of com.zentatia.dto.Message.
 */
public class Message extends Provider {

	/**
	 * Order matters: the compose screen picks a priority by its position in values(), and the
	 * bundle stores name(), which valueOf must find again.
	 */
	public enum Priority { normal, urgent, emergent, other }

	/** An attached photo: where it is and its mime type. */
	public static class Attachment {
		public Uri data;
		public String mimeType;

		public Attachment(Uri data, String mimeType) {
			this.data = data;
			this.mimeType = mimeType;
		}
	}

	/**
	 * Bundle keys; the Bundle constructor reads each key that toBundle writes.
	 */
	private static final String EXTRA_ID = "message_id";
	private static final String EXTRA_FROM = "message_from";
	private static final String EXTRA_TO = "message_to";
	private static final String EXTRA_SUBJECT = "message_subject";
	private static final String EXTRA_BODY = "message_body";
	private static final String EXTRA_PRIORITY = "message_priority";
	private static final String EXTRA_PATIENT = "message_patient";
	private static final String EXTRA_READ = "message_read";
	private static final String EXTRA_SAVED = "message_saved";
	private static final String EXTRA_HAS_REPLY = "message_has_reply";
	private static final String EXTRA_REPLY_ID = "message_reply_id";
	private static final String EXTRA_TIME_SENT = "message_time_sent";
	/**
	 * Attachment uris and mime types travel as two parallel string lists, matched by index.
	 */
	private static final String EXTRA_ATTACHMENTS = "message_attachments";
	private static final String EXTRA_MIME_TYPES = "message_mime_types";

	public Physician mFrom;
	private Physician mTo;
	private String mSubject;
	private String mBody;
	/**
	 * Starts as normal; toBundle, toJson and getPriorityName all call name() on it, so it must
	 * stay non-null.
	 */
	private Priority mPriority = Priority.normal;
	private Patient mPatient;
	private boolean mRead;
	private boolean mSaved;
	private boolean mHasReply;
	private int mId;
	private int mReplyId;
	private Date mTimeSent;
	private ArrayList<Attachment> mAttachments = new ArrayList<Attachment>();

	public Message(Physician from) {
		mFrom = from;
	}

	/**
	 * Rebuilds what toBundle wrote; both physicians are reloaded from the database.
	 */
	public Message(Context context, Bundle b) {
		// Only the ids travel in the bundle; fillFromDb loads the rest of each physician.
		mFrom = new Physician();
		mFrom.fillFromDb(context, b.getInt(EXTRA_FROM));
		mTo = new Physician();
		mTo.fillFromDb(context, b.getInt(EXTRA_TO));
		mId = b.getInt(EXTRA_ID);
		mSubject = b.getString(EXTRA_SUBJECT);
		mBody = b.getString(EXTRA_BODY);
		// valueOf throws if the stored name is missing or is not a Priority constant; toBundle
		// always writes it.
		mPriority = Priority.valueOf(b.getString(EXTRA_PRIORITY));
		if (b.getBundle(EXTRA_PATIENT) != null) {
			mPatient = new Patient(b.getBundle(EXTRA_PATIENT));
		}
		mRead = b.getBoolean(EXTRA_READ);
		mSaved = b.getBoolean(EXTRA_SAVED);
		mHasReply = b.getBoolean(EXTRA_HAS_REPLY);
		// getInt gives 0 when toBundle skipped the key for a zero reply id, so a zero reply id
		// survives the round trip.
		mReplyId = b.getInt(EXTRA_REPLY_ID);
		// The key is present only when a send time was set; otherwise mTimeSent stays null.
		if (b.containsKey(EXTRA_TIME_SENT)) {
			mTimeSent = new Date(b.getLong(EXTRA_TIME_SENT));
		}
		// Assumes both lists are present and of equal length, as toBundle always writes them.
		ArrayList<String> uris = b.getStringArrayList(EXTRA_ATTACHMENTS);
		ArrayList<String> mimeTypes = b.getStringArrayList(EXTRA_MIME_TYPES);
		for (int i = 0; i < uris.size(); i++) {
			addAttachment(Uri.parse(uris.get(i)), mimeTypes.get(i));
		}
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt(EXTRA_ID, mId);
		b.putInt(EXTRA_FROM, mFrom.getDbId());
		b.putInt(EXTRA_TO, mTo.getDbId());
		b.putString(EXTRA_SUBJECT, mSubject);
		b.putString(EXTRA_BODY, mBody);
		b.putString(EXTRA_PRIORITY, mPriority.name());
		if (mPatient != null) {
			b.putBundle(EXTRA_PATIENT, mPatient.toBundle());
		}
		b.putBoolean(EXTRA_READ, mRead);
		b.putBoolean(EXTRA_SAVED, mSaved);
		b.putBoolean(EXTRA_HAS_REPLY, mHasReply);
		// The reply id key is written only when it is non-zero, which is exactly what isReply
		// tests.
		if (mReplyId != 0) {
			b.putInt(EXTRA_REPLY_ID, mReplyId);
		}
		if (mTimeSent != null) {
			b.putLong(EXTRA_TIME_SENT, mTimeSent.getTime());
		}
		ArrayList<String> uris = new ArrayList<String>();
		ArrayList<String> mimeTypes = new ArrayList<String>();
		for (Attachment a : mAttachments) {
			uris.add(a.data.toString());
			mimeTypes.add(a.mimeType);
		}
		b.putStringArrayList(EXTRA_ATTACHMENTS, uris);
		b.putStringArrayList(EXTRA_MIME_TYPES, mimeTypes);
		return b;
	}

	/**
	 * True when the bundle holds a message that is being replied to.
	 */
	public static boolean isReply(Bundle b) {
		// Only a bundle whose reply id was non-zero carries this key; a message with reply id 0
		// gives false.
		return b != null && b.containsKey(EXTRA_REPLY_ID);
	}

	/**
	 * The form com.zentatia.dto.Message.toJson writes, with the patient's birthday added.
	 */
	public JSONObject toJson() {
		com.zentatia.dto.Message m = new com.zentatia.dto.Message();
		m.setId(mId);
		m.setFromPhysicianId(mFrom.getDbId());
		m.setToPhysicianId(mTo.getDbId());
		m.setSubject(mSubject);
		m.setBody(mBody);
		m.setPriority(mPriority.name());
		m.setHasReply(mHasReply);
		if (mReplyId != 0) {
			m.setReplyingToId(mReplyId);
		}
		m.setAttachmentCount(mAttachments.size());
		// A message without a send time is stamped with the current time.
		m.setTimeCreated(mTimeSent != null ? mTimeSent : new Date());
		if (mPatient != null) {
			m.setPatientName(mPatient.getName());
			m.setPatientRoom(mPatient.getRoom());
		}
		JSONObject json = m.toJson();
		try {
			// The birthday is put into the JSON after m.toJson, since only the patient's name and
			// room go through the dto setters; an empty or null birthday is left out.
			if (mPatient != null && mPatient.getBirthday() != null && mPatient.getBirthday().length() > 0) {
				json.getJSONObject("patientInfo").put("birthday", mPatient.getBirthday());
			}
		} catch (JSONException e) {
			// patientInfo is always written by dto.Message.toJson
		}
		return json;
	}

	public void addAttachment(Uri data, String mimeType) {
		mAttachments.add(new Attachment(data, mimeType));
	}

	public ArrayList<Attachment> getAttachments() {
		return mAttachments;
	}

	/** Display name of the priority, e.g. "Urgent". */
	public String getPriorityName() {
		String name = mPriority.name();
		// Capitalises the first letter of the enum name: urgent becomes Urgent; the compose screen
		// builds its subject from this.
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	public void setPriority(Priority priority) {
		mPriority = priority;
	}

	public Physician getFromPhysician() {
		return mFrom;
	}

	public Physician getToPhysician() {
		return mTo;
	}

	public Physician getTo() {
		return mTo;
	}

	public void setTo(Physician to) {
		mTo = to;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public Patient getPatient() {
		return mPatient;
	}

	public void setPatient(Patient patient) {
		mPatient = patient;
	}

	public boolean getRead() {
		return mRead;
	}

	public void setRead(boolean read) {
		mRead = read;
	}

	public boolean getSaved() {
		return mSaved;
	}

	public void setSaved(boolean saved) {
		mSaved = saved;
	}

	public boolean getHasReply() {
		return mHasReply;
	}

	public void setHasReply(boolean hasReply) {
		mHasReply = hasReply;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public void setReplyId(int replyId) {
		mReplyId = replyId;
	}

	public Date getTimeSent() {
		return mTimeSent;
	}

	public void setTimeSent(Date timeSent) {
		mTimeSent = timeSent;
	}

	@Override
	public int getDbId() {
		// A message's database id is its message id.
		return mId;
	}

	@Override
	public String getSortByField() {
		return null;
	}

	@Override
	public String getSearchableText() {
		// Joined without separators; both physicians must be set.
		return mFrom.getFormattedFullName() + mTo.getFormattedFullName() + mSubject + mBody;
	}

	@Override
	public String getTableName() {
		return "messages";
	}
}
