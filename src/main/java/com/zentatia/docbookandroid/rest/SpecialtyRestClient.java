/*
 * Reads specialty data from the server through the jsonHttpMessage, mBaseUrl and mUserProfile
 * inherited from RestClient. getSpecialties turns rows of a JSON array into Specialty objects;
 * getCurrentSpecialtyVersion reads one version number for the user's association.
 */
package com.zentatia.docbookandroid.rest;

import android.content.Context;
import android.util.Log;

import com.zentatia.docbookandroid.Specialty;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.exceptions.LoginException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Fetches available specialties from the server.
 * 
 */

public class SpecialtyRestClient extends RestClient  {

	private final static String TAG = "ZentaTia.SpecialtyClient";

	
	public SpecialtyRestClient(Context context,UserProfile profile, boolean compress) {
		super(context,profile,compress);		
	}
	

	public List<Specialty> getSpecialties(int dbversion) throws RestException {
		String online_url = mBaseUrl +  "/secure/specialties?version=" + dbversion;
		
		// getObject throws RestException if the body was a top-level array; an unreadable body
		// gives {}, which fails at getJSONArray below and returns an empty list.
		JSONObject resp = jsonHttpMessage(online_url, "GET").getObject();
		
		List<Specialty> specList = new ArrayList<Specialty>();

		if(resp != null) {
			try {
				JSONArray spec_ja;
				// The rows sit under "aaData" or else "specialties"; each row is an array such as
				// [3,"a","b"], giving Specialty(3,"a","b").
				if(resp.has("aaData")) {
					spec_ja = resp.getJSONArray("aaData");
				} else {
					spec_ja = resp.getJSONArray("specialties");
				}
				
				for(int i=0;i<spec_ja.length();i++) {
					JSONArray spec_spec = spec_ja.getJSONArray(i);
					
					Specialty spec = new Specialty(
									     spec_spec.getInt(0),
									     spec_spec.getString(1),
									     spec_spec.getString(2));
	
					specList.add(spec);
				}
				
			} catch(JSONException ex) {
				// A malformed row stops parsing, so the list holds only the rows before it.
				Log.e(TAG,"Error decyphering JSON object",ex);
			}
		}
		return specList;
	}
	
	public int getCurrentSpecialtyVersion() throws RestException, LoginException {

		HashMap<String, String> headers = new HashMap<String, String>();
		// Stays -1 when there is no response object or no integer "specialty_version".
		int version = -1;

		int assoc_id = mUserProfile.getAssociationId();

		String online_url = mBaseUrl + "/currentversion?associationId=" + assoc_id;

		JSONObject resp = jsonHttpMessage(online_url,headers,"GET").getObject();
		
		if(resp == null) {
			Log.w(TAG,"No JSON object for REST message");
			return version;
		}

		try {
			version = resp.getInt("specialty_version");
		} catch (Exception ex) {
			Log.e(TAG,"Error decyphering JSON object",ex);
		}
		return version;
	}
}
