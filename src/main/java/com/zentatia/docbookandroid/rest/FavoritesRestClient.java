/*
 * Adds, removes and lists the signed-in physician's favorite pharmacies and physicians through the
 * /secure/favorites endpoint. The add and remove methods build a POST or DELETE with the same
 * query parameters and pass it to a new RestTask; they return nothing and declare no exception.
 * getFavorites runs in the calling thread and returns physician ids.
 */
package com.zentatia.docbookandroid.rest;

import android.content.Context;

import com.zentatia.docbookandroid.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesRestClient extends RestClient {
	public FavoritesRestClient(Context context,
			UserProfile up, boolean requestCompression) {
		super(context, up, requestCompression);
	}

	/**
	 * The delegated constructor runs first, and the assignment then replaces whatever base URL it
	 * left in mBaseUrl.
	 */
	public FavoritesRestClient(Context context, String baseUrl,
			UserProfile up, boolean requestCompression) {
		this( context, up, requestCompression);
		mBaseUrl = baseUrl;
	}
	
	public void addFavoritePharmacy(int pharmacyId) {
		
		// The header map is empty, so createRequest receives no extra headers.
		HashMap<String, String> headers = new HashMap<String, String>();
		int myId = mUserProfile.getPhysicianId();
		
		// Example: physician 12 adding pharmacy 7 gives
		// "/secure/favorites?physicianId=12&otherId=7&type=pharmacy" after the base URL.
		String url = mBaseUrl + "/secure/favorites?physicianId=" + myId + "&otherId=" + pharmacyId + "&type=pharmacy";
		HttpRequestBase post = createRequest(url, headers, "POST");
		new RestTask().execute(post);
	}

	public void addFavoritePhysician(int physicianId) {
		
		HashMap<String, String> headers = new HashMap<String, String>();
		int myId = mUserProfile.getPhysicianId();
		
		String url = mBaseUrl + "/secure/favorites?physicianId=" + myId + "&otherId=" + physicianId + "&type=physician";
		HttpRequestBase post = createRequest(url, headers, "POST");
		new RestTask().execute(post);
	}
	
	public void removeFavoritePharmacy(int pharmacyId) {
		
		HashMap<String, String> headers = new HashMap<String, String>();
		int myId = mUserProfile.getPhysicianId();
		
		String url = mBaseUrl + "/secure/favorites?physicianId=" + myId + "&otherId=" + pharmacyId + "&type=pharmacy";
		// The URL is the same one used when adding; only the HTTP method tells removal apart.
		HttpRequestBase delete = createRequest(url, headers, "DELETE");
		new RestTask().execute(delete);
	}
	
	public void removeFavoritePhysician(int physicianId) {
		
		HashMap<String, String> headers = new HashMap<String, String>();
		int myId = mUserProfile.getPhysicianId();
		
		String url = mBaseUrl + "/secure/favorites?physicianId=" + myId + "&otherId=" + physicianId + "&type=physician";
		HttpRequestBase delete = createRequest(url, headers, "DELETE");
		new RestTask().execute(delete);
	}
	
	public List<Integer> getFavorites() throws RestException{
		
		HashMap<String, String> headers = new HashMap<String, String>();
		int myId = mUserProfile.getPhysicianId();
		
		String url = mBaseUrl + "/secure/favorites?physicianId=" + myId;
		
		List<Integer> favoriteIds = new ArrayList<Integer>();
		
		JSONObject object = jsonHttpMessage(url, headers, "GET").getObject();
		try {
			// Only "physician_ids" is read, so favorite pharmacies are not part of the result.
			JSONArray jArray = object.getJSONArray("physician_ids");
			for(int i =0; i < jArray.length(); i++){
				favoriteIds.add(jArray.getInt(i));
			}
		} catch (Exception e) {
			// Any parsing failure, including a missing key, is rethrown as RestException with the
			// cause attached, unlike AssociationRestClient, which only logs.
			throw new RestException("Error decyphering JSON object", e);
		}
		return favoriteIds;
	}
}
