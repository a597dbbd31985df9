/*
 * Immutable specialty record built from an id, abbreviation and name; both lookups go through
 * PersistedDataModel, and it sorts by abbreviation while searching on the full name.
 */
package com.zentatia.docbookandroid;

import android.content.Context;
import android.os.Bundle;

import com.zentatia.docbookandroid.data.PersistedDataModel;

public class Specialty extends Provider {
	
	private final String EXTRA_DBID = "dbid";
	
	private final String mSpecialtyName;
	private final String mAbbreviation;
	private final int mDbId;
	
	public Specialty(int id, String abbv, String name)
	{
		mDbId = id;
		mSpecialtyName = name;
		mAbbreviation = abbv;
	}
	
	public static Specialty[] listFromDB(Context c, boolean omitInactive) {
		return PersistedDataModel.getInstance(c).getSpecialitiesToBrowse(omitInactive);
	}
	
	public int getDbId() {
		return mDbId;
	}
	
	public String getAbbreviation() {
		return mAbbreviation;
	}
	
	public String getDescription() {
		return mSpecialtyName;
	}
	
	/**
	 * Physicians are matched by abbreviation, not by the database id.
	 */
	public Physician[] getPhysicians(Context c) {
		return PersistedDataModel.getInstance(c).getSpecialityPhysiciansToBrowse(mAbbreviation);
	}

	public String getSearchableText() {
		return mSpecialtyName;
	}

	public String getSortByField() {
		return mAbbreviation;
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		// Uses the same "dbid" key as PhysicianBase, so the bundle carries only the id.
		b.putInt(EXTRA_DBID, mDbId);
		return b;
	}

	public String getTableName() {
		return "specialties";
	}
	
}
