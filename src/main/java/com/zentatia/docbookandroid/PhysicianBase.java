package com.zentatia.docbookandroid;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentatia.docbookandroid.data.PersistedDataModel;

import java.util.Arrays;

public class PhysicianBase extends Provider {
	
	private final String EXTRA_DBID = "dbid";
	
	static String mBaseImageUrl;
	
	private String mSpecialtyPrimary;
	private String mFirstName;
	private String mLastName;
	private String mImageUrl;
	private String mMiddleName = "";
	private int dbId;

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt(EXTRA_DBID, getDbId());
		return b;
	}
	
	public static PhysicianBase[] listFromDB(Context c) {
		mBaseImageUrl = c.getResources().getString(R.string.physician_image_base_url) + "/";
		return PersistedDataModel.getInstance(c).getPhysiciansToBrowse();
	}
	
	public static long getCount(Context c) {
		return PersistedDataModel.getInstance(c).countPhysicians();
	}
	
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}
	
	public void setMiddleName(String middleName) {
		mMiddleName = middleName;
	}
		
	public void setLastName(String lastName) {
		mLastName = lastName;
	}
	
	/**
	 * Only text before the first comma is used. "John A Smith, MD" gives first John, middle A,
	 * last Smith; "John A B Smith" gives middle "A B"; "John Smith" keeps the prior middle name;
	 * a single word is the last name, with an empty first name.
	 */
	public void setFullName(String fullname) {
		String[] parts = fullname.split(",");
		String[] names = parts[0].split(" ");
		if (names.length >= 3) {
			setFirstName(names[0]);
			setMiddleName(TextUtils.join(" ", Arrays.copyOfRange(names, 1, names.length - 1)));
			setLastName(names[names.length - 1]);
		} else {
			setFirstName(names.length == 2 ? names[0] : "");
			setLastName(names[names.length - 1]);
		}
	}
	
	public void setSpecialtyPrimary(String specialty) {
		mSpecialtyPrimary = specialty;
	}
	
	public void setRelativeImageUrl(String urlStr) {
		mImageUrl = urlStr;
	}
	
	public String getFirstName() {
		return mFirstName;
	}
	
	public String getMiddleName() {
		return mMiddleName;
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	public String getFormattedFullName() {
		// A null name field prints as the text "null"; the default empty middle name leaves a
		// double space.
		return String.format("%s %s %s", mFirstName, mMiddleName, mLastName);
	}
	
	public String getSpecialtyPrimary() {
		return mSpecialtyPrimary;
	}
	
	public String getSortByField() {
		return getLastName();
	}

	public String getSearchableText() {
		return getFormattedFullName() + getSpecialtyPrimary();
	}
	
	public String getImageUrl() {
		// mBaseImageUrl already ends with a slash (see listFromDB).
		return mBaseImageUrl + mImageUrl;
	}

	public int getDbId() {
		return dbId;
	}
	
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getTableName() {
		return "physicians";
	}
}
