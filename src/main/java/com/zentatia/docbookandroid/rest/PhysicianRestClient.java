/*
 * Fetches physician records from the REST service and turns each positional JSON array into a
 * Physician. Every request goes through the inherited jsonHttpMessage, which adds authorization
 * and device headers and retries on network errors; the association id comes from the shared user
 * profile. Bulk downloads walk the all_physicians endpoint in pages of 500, keyed by a start
 * offset. getPhysicians collects every page and reports percent progress to the inherited progress
 * listener. loadPhysiciansChunked instead hands each page to a chunk listener as it arrives and
 * returns the highest record version seen.
 */
package com.zentatia.docbookandroid.rest;

import android.content.Context;
import android.util.Log;

import com.zentatia.docbookandroid.Specialty;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.data.UpdateManager;
import com.zentatia.docbookandroid.exceptions.LoginException;
import com.zentatia.docbookandroid.utility.L;
import com.zentatia.dto.Extra;
import com.zentatia.dto.Physician;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhysicianRestClient extends RestClient {

	private static final String TAG = "ZentaTia.RestClient";

	public PhysicianRestClient(Context context, String baseUrl,
			UserProfile userProfile, boolean compress) {
		super(context, baseUrl, userProfile, compress);
	}

	public PhysicianRestClient(Context context, UserProfile userProfile,
			boolean compress) {
		super(context, userProfile, compress);
	}

	/**
	 * Get physician information for a user
	 */
	public Physician getPhysician(String email) throws RestException,
			LoginException {
		// The email is URL-encoded so characters such as + or @ survive in the query string; the
		// one-argument encode uses the platform default charset.
		String url = mBaseUrl + "/secure/physician?username="
				+ URLEncoder.encode(email);
		Physician physician;

		List<Physician> physicians = new ArrayList<Physician>();

		// A reply without an object leaves the list empty, so the method returns null rather than
		// throwing; an object that lacks an aaData array fails parsing and throws RestException.
		JSONObject root = jsonHttpMessage(url, "GET").getObject();
		if (root != null) {
			try {
				JSONArray jsonData = root.getJSONArray("aaData");
				for (int i = 0; i < jsonData.length(); i++) {
					JSONArray jsonRecord = jsonData.getJSONArray(i);
					physicians.add(deserializePhysician(jsonRecord));
				}

			} catch (JSONException e) {
				Log.e(TAG, "Error decyphering JSON object", e);
				throw new RestException("Error decyphering JSON object", e);
			}
		}

		// When the server sends several rows for the username only the first is returned, and no
		// rows gives null.
		switch (physicians.size()) {
		case 0:
			physician = null;
			break;
		default:
			physician = physicians.get(0);
		}

		return physician;
	}

	public int getCurrentPhysicianVersion() throws RestException,
			LoginException {
		HashMap<String, String> headers = new HashMap<String, String>();
		// Stays -1 when the reply has no object or no integer physician_version, so -1 signals an
		// unknown version.
		int physicianVersion = -1;
		int assnId = mUserProfile.getAssociationId();

		String url = mBaseUrl + "/currentversion?" + "associationId="
				+ assnId;

		JSONObject root = jsonHttpMessage(url, headers, "GET")
				.getObject();
		if (root == null) {
			Log.w(TAG, "No JSON object for REST message");
		} else {
			try {
				physicianVersion = root.getInt("physician_version");
			} catch (Exception e) {
				Log.e(TAG, "Error decyphering JSON object", e);
			}
		}

		return physicianVersion;
	}

	public List<Physician> getPhysicians(int version) throws RestException,
			LoginException {
		HashMap<String, String> headers = new HashMap<String, String>();
		int assnId = mUserProfile.getAssociationId();
		String url = mBaseUrl + "/all_physicians?" + "associationId="
				+ assnId + "&version=" +
				version;

		List<Physician> physicians = new ArrayList<Physician>();

		// Pages are requested by record offset: start advances by the count actually received, and
		// the loop stops on the first page shorter than pageSize. For 1200 records the requests
		// use start 0, 500 and 1000, and the last page of 200 ends it; for exactly 1000, a third
		// request at start 1000 returns an empty page to end it.
		int start = 0;
		final int pageSize = 500;
		int recordsReceived;
		int recordsTotal = -1;
		do {
			String chunkUrl = url + "&start=" + start + "&pageSize=" + pageSize;

			JSONObject root = jsonHttpMessage(chunkUrl, headers, "GET")
					.getObject();
			// The total is read only from the first page that has an object; if that key is
			// missing it stays -1 and no progress is reported.
			if (recordsTotal == -1 && root != null) {
				try {
					recordsTotal = root.getInt("iAssociationRecords");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
			// A page with no object ends paging but keeps the records already collected, so the
			// returned list can be partial.
			if (root == null) {
				break;
			}

			// Reset so this page's count, not the previous one, decides whether paging goes on; a
			// page that fails to parse throws.
			recordsReceived = 0;
			try {
				JSONArray jsonData = root.getJSONArray("aaData");
				recordsReceived = jsonData.length();
				for (int i = 0; i < recordsReceived; i++) {
					JSONArray jsonRecord = jsonData.getJSONArray(i);
					physicians.add(deserializePhysician(jsonRecord));
				}

			} catch (JSONException e) {
				Log.e(TAG, "Error decyphering JSON object", e);
				throw new RestException("Error decyphering JSON object", e);
			}

			start += recordsReceived;
			L.d("listener: " + mProgressListener + " recordsTotal: "
					+ recordsTotal + " startRecord " + start);

			// Progress in percent of the total; for example 700 of 1200 gives 58.
			if ((recordsTotal > 0) && (mProgressListener != null)) {
				mProgressListener.updatePhysicianGet(start * 100 / recordsTotal);
			}
		} while (recordsReceived >= pageSize);

		return physicians;
	}
	
	/**
	 * Returns the ids of the physicians the current user is subscribed to
	 */
	public List<Integer> getSubscribedPhysicians() throws RestException {
		HashMap<String, String> headers = new HashMap<String, String>();
		String url = mBaseUrl + "/subscriberstatus";

		List<Integer> subscribedPhysicians = new ArrayList<Integer>();
		
		// The reply is expected to be a JSON array whose first element is itself the array of
		// physician ids, so [[3, 17, 42]] yields 3, 17 and 42.
		JSONArray jsonData = jsonHttpMessage(url, headers, "GET").getArray();
		try {
			JSONArray records = jsonData.getJSONArray(0);
			for (int i = 0; i < records.length(); i++) {
				subscribedPhysicians.add(records.getInt(i));
			}
		} catch (JSONException e) {
			throw new RestException("Error decyphering JSON object", e);
		}
		

		return subscribedPhysicians;
	}

	/**
	 * Nothing is accumulated here: each page is parsed into its own list and passed to the
	 * listener together with the specialties map and the server's total. The return value is the
	 * largest of the starting version and every record's version; starting at 10 with pages
	 * holding versions 12 and 15 returns 15, and with no records it returns 10.
	 */
	public int loadPhysiciansChunked(int version,
			HashMap<String, Specialty> specialties, UpdateManager.OnChunkLoadedListener listener)
			throws RestException, LoginException {
		HashMap<String, String> headers = new HashMap<String, String>();
		int assnId = mUserProfile.getAssociationId();
		String url = mBaseUrl + "/all_physicians?" + "associationId="
				+ assnId + "&version=" +
				version;

		int start = 0;
		final int pageSize = 500;
		int recordsReceived = 0;
		int recordsTotal = -1;
		List<Physician> physicians;
		int newVersion = version;
		do {
			String chunkUrl = url + "&start=" + start + "&pageSize=" + pageSize;

			JSONObject root = jsonHttpMessage(chunkUrl, headers, "GET")
					.getObject();
			if (recordsTotal == -1 && root != null) {
				try {
					recordsTotal = root.getInt("iAssociationRecords");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
			if (root == null) {
				break;
			}
			// A fresh list for each page so the listener gets only this page's records.
			physicians = new ArrayList<Physician>();

			recordsReceived = 0;
			try {
				JSONArray jsonData = root.getJSONArray("aaData");
				recordsReceived = jsonData.length();
				for (int i = 0; i < recordsReceived; i++) {
					JSONArray jsonRecord = jsonData.getJSONArray(i);
					physicians.add(deserializePhysician(jsonRecord));
				}

			} catch (JSONException e) {
				Log.e(TAG, "Error decyphering JSON object", e);
				throw new RestException("Error decyphering JSON object", e);
			}
			for (Physician p : physicians) {
				newVersion = Math.max(newVersion, p.getVersion());
			}

			start += recordsReceived;

			// Called for every page that has an object, including a final empty page, which passes
			// an empty list.
			listener.onPhysicianChunkLoaded(specialties, physicians,
					recordsTotal);
		} while (recordsReceived >= pageSize);

		return newVersion;
	}


	/**
	 * Fields are read by position, so the server's column order is part of the contract. Indexes 0
	 * to 29 are scalar fields, and a missing or mistyped one throws JSONException to the caller;
	 * index 30 holds an object of extra name/value pairs.
	 */
	private Physician deserializePhysician(JSONArray jsonRecord)
			throws JSONException {
		Physician physician = new Physician();

		physician.setId(jsonRecord.getInt(0));
		physician.setAssociationId(jsonRecord.getInt(1));
		physician.setLastName(jsonRecord.getString(2));
		physician.setFirstName(jsonRecord.getString(3));
		physician.setMiddleName(jsonRecord.getString(4));
		physician.setFullName(jsonRecord.getString(5));
		physician.setMedicalSchool(jsonRecord.getString(6));
		physician.setMedicalYear(jsonRecord.getString(7));
		physician.setSpecialtyPrimary(jsonRecord.getString(8));
		physician.setCertificates(jsonRecord.getString(9));
		physician.setOfficeAddress(jsonRecord.getString(10));
		physician.setOfficeAddress2(jsonRecord.getString(11));
		physician.setOfficeCity(jsonRecord.getString(12));
		physician.setOfficeState(jsonRecord.getString(13));
		physician.setOfficeZip(jsonRecord.getString(14));
		physician.setOfficePhone(jsonRecord.getString(15));
		physician.setOfficeEmail(jsonRecord.getString(16));
		physician.setSecondAddress(jsonRecord.getString(17));
		physician.setSecondAddress2(jsonRecord.getString(18));
		physician.setSecondCity(jsonRecord.getString(19));
		physician.setSecondState(jsonRecord.getString(20));
		physician.setSecondZip(jsonRecord.getString(21));
		physician.setSecondPhone(jsonRecord.getString(22));
		physician.setSecondEmail(jsonRecord.getString(23));
		physician.setWebsite(jsonRecord.getString(24));
		physician.setMobilePhone(jsonRecord.getString(25));
		physician.setBirthDate(jsonRecord.getString(26));
		physician.setImageUrl(jsonRecord.getString(27));
		physician.setVersion(jsonRecord.getInt(28));
		physician.setActive(jsonRecord.getBoolean(29));

		ArrayList<Extra> extras = new ArrayList<Extra>();
		// Extras are optional: if index 30 is absent or not an object, or reading it fails, the
		// error is only logged. The physician is then returned without extras, discarding any
		// extras read before the failure.
		try {
			JSONObject extraObj = jsonRecord.getJSONObject(30);
			for (Iterator<String> keyIt = extraObj.keys(); keyIt.hasNext();) {
				String extraName = keyIt.next();
				extras.add(new Extra(extraName, extraObj.getString(extraName),
						true));
			}
			physician.setExtras(extras);
		} catch (JSONException e) {
			Log.w(TAG, "error deserializing physician: " + e.toString());

		}


		return physician;
	}

}
