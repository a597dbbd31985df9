/*
 * Fetches the association groups from the server and maps each JSON entry to an Association
 * carrying its id and name.
 */
package com.zentatia.docbookandroid.rest;

import android.content.Context;
import android.util.Log;

import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.dto.Association;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociationRestClient extends RestClient {
	
	private static final String TAG = "AssociationRestClient";

	/**
	 * Constructs an association rest client with the given parameters
	 * @param context
	 * @param up
	 * @param requestCompression
	 */
	public AssociationRestClient(Context context, UserProfile up, boolean requestCompression)
	{
		super(context, up, requestCompression);
	}
	
	/**
	 * Gets the relevant associations.
	 * @return a list of Associations
	 * @throws RestException
	 */
	public List<Association> getAssociations() throws RestException
	{
		String url = mBaseUrl + "/secure/associationgroups";
		
		JSONObject root = this.jsonHttpMessage(url, "GET").getObject();
		List<Association> associations = new ArrayList<Association>();
		try {
			JSONArray jsonAssociations = root.getJSONArray("associations");
			for (int i = 0; i < jsonAssociations.length(); i++) {
				JSONObject jsonAssoc = jsonAssociations.getJSONObject(i);
				
				String name = jsonAssoc.getString("name");
				Integer id = jsonAssoc.getInt("id");
				
				Association assoc = new Association();
				assoc.setId(id);
				assoc.setName(name);
				
				associations.add(assoc);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error decyphering JSON object", e);
		}
		
		return associations;
		
	}
}
