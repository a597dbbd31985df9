/*
 * Extends PhysicianBase with detail fields (messaging flag, ordered extras, medical school, office
 * email) and loads them by id: fillFromDb passes this object to PersistedDataModel.getPhysician to
 * be populated, and fillFromBundle reads the id stored under the same "dbid" key that toBundle
 * writes, so a bundle round-trip reloads the record from the database.
 */
package com.zentatia.docbookandroid;

import android.content.Context;
import android.os.Bundle;

import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.utility.L;

import java.util.LinkedHashMap;
import java.util.Map;

public class Physician extends PhysicianBase {

	private final String EXTRA_DBID = "dbid";
	
	private Boolean mCanMessage;
	/**
	 * Insertion order is kept; adding a key again replaces its value in its original position, and
	 * getExtras hands out this map itself.
	 */
	private LinkedHashMap<String,String> mExtras = new LinkedHashMap<String,String>();
	private String mMedicalSchool;
	private String mOfficeEmail;

	/**
	 * Always returns true; the result of getPhysician does not reach the caller, so callers
	 * cannot tell a missing row from a filled one.
	 */
	public boolean fillFromDb(Context context, int dbId) {
		L.d("Filling physician from db: " + dbId);
		PersistedDataModel.getInstance(context).getPhysician(dbId, this);
		L.d("Got: " + getLastName() + " with id " + getDbId());
		return true;
	}
		
	public boolean fillFromBundle(Context context, Bundle bundle) {
		// A bundle without the "dbid" key yields 0, which is then looked up as an id.
		return fillFromDb(context, bundle.getInt(EXTRA_DBID));
	}
	
	public void addExtra(String key, String val) {
		mExtras.put(key,  val);
	}
	
	public Map<String,String> getExtras() {
		return mExtras;
	}
	
	public void setMedicalSchool(String medicalSchool) {
		mMedicalSchool = medicalSchool;
	}

	public String getMedicalSchool() {
		return mMedicalSchool;
	}
	
	public void setCanMessage(Boolean can_message) {
		mCanMessage = can_message;
	}
	
	public Boolean getCanMessage() {
		return mCanMessage;
	}

	public void setOfficeEmail(String mOfficeEmail) {
		this.mOfficeEmail = mOfficeEmail;
	}

	public String getOfficeEmail() {
		return mOfficeEmail;
	}

}
