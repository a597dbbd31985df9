/*
 * Fetches pharmacy data for the user's association from the REST server. getCurrentPharmacyVersion
 * reads the server's current version number. getPharmacies requests the list with the caller's
 * known version attached and maps each JSON entry onto a Pharmacy.
 */
package com.zentatia.docbookandroid.rest;

import android.content.Context;
import android.util.Log;

import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.exceptions.LoginException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PharmacyRestClient extends RestClient {

	private final static String TAG = "ZentaTia.PharmacyClient";
	
	public PharmacyRestClient(Context ctx, UserProfile profile,
			boolean compress) {
		super(ctx, profile, compress);
	}

	/**
	 * Returns an empty list when the reply has no object. currentVersion is only passed on as a
	 * query value, and the server decides what it returns for it.
	 */
	public List<Pharmacy> getPharmacies(int currentVersion) throws RestException, LoginException {

		String url;
		HashMap<String, String> headers = new HashMap<String, String>();
		int associationId = mUserProfile.getAssociationId();
		
		url = mBaseUrl + "/pharmacies"
				+ "?associationId=" + associationId 
				+ "&version=" + currentVersion;

		RestHelper.JSONReply jsonResponse = jsonHttpMessage(url, headers, "GET");
		JSONObject root = jsonResponse.getObject();

		List<Pharmacy> phs = new ArrayList<Pharmacy>();
		
		if (root != null) {
			try {
				JSONArray jsonData = root.getJSONArray("pharmacies");
				for (int i = 0; i < jsonData.length(); i++) {
					final JSONObject jsonPharm = jsonData.getJSONObject(i);
					final Pharmacy ph = new Pharmacy();
					// id, name, address and main_phone are required. The optString fields become
					// empty strings when absent.
					ph.setDbId(jsonPharm.getInt("id"));			
					ph.setName(jsonPharm.getString("name"));
					ph.setAddress(jsonPharm.getString("address"));
					ph.setAddress2(jsonPharm.optString("address2"));
					ph.setCity(jsonPharm.optString("city"));
					ph.setState(jsonPharm.optString("state"));
					ph.setZip(jsonPharm.optString("zip"));
					ph.setMainPhone(jsonPharm.getString("main_phone"));
					ph.setSecondaryPhone(jsonPharm.optString("secondary_phone"));
					ph.setMainFax(jsonPharm.optString("main_fax"));
					ph.setWebsite(jsonPharm.optString("website"));
					
					phs.add(ph);
				}	
			} catch (JSONException e) {
				// One malformed entry fails the whole call, discarding pharmacies already parsed.
				throw new RestException("Error decyphering JSON object", e);
			}
		}
		return phs;
	} 

	/**
	 * Returns -1 when the reply has no object or pharmacy_version is missing or not an int. These
	 * errors are logged, not thrown.
	 */
	public int getCurrentPharmacyVersion() throws RestException, LoginException {

		String url;
		HashMap<String, String> headers = new HashMap<String, String>();
		int associationId = mUserProfile.getAssociationId();
		int version = -1;
		
		url = mBaseUrl + "/currentversion" + "?associationId=" + associationId;

		RestHelper.JSONReply jsonResponse = jsonHttpMessage(url, headers, "GET");
		JSONObject root = jsonResponse.getObject();

		if (root == null) {
			Log.w(TAG, "No JSON object for REST message");
		} else {
			try {
				version = root.getInt("pharmacy_version");
			} catch (Exception e) {
				Log.e(TAG, "Error decyphering JSON object", e);
			}
		}
		return version;
	} 
}
