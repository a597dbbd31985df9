/*
 * A Provider backed by the "pharmacies" table of PersistedDataModel. toBundle carries only the
 * database id, and the receiving side rebuilds the full record with fillFromBundle, which reads
 * that id and has fillFromDb copy every field from the stored pharmacy into this object. The class
 * also supplies search text, a sort key and a multi-line printable address.
 */
package com.zentatia.docbookandroid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zentatia.docbookandroid.data.PersistedDataModel;

public class Pharmacy extends Provider {
    @SuppressWarnings("unused")
    private static final String TAG = "ZentaTia.Pharmacy";

    /**
     * The Bundle key for the database id; a missing key is read as -1 and treated as no pharmacy.
     */
    public static String EXTRA_DBID = "pharmacy_dbid";

    private int mId;
    private String mName;
    private String mAddress;
    private String mAddress2;
    private String mCity;
    private String mState;
    private String mZip;
    private String mMainPhone;
    private String mSecondaryPhone;
    private String mMainFax;
    private String mWebsite;

    /** factory method **/
    public static Pharmacy[] listFromDB(Context c) {
        return PersistedDataModel.getInstance(c).getPharmaciesToBrowse();
    }

    @Override
    public String getSearchableText() {
        // The fields are joined with no separators, and a null field shows up as the text "null"
        // in the result.
        return mName + mAddress + mZip + mCity + mState + mMainPhone + mWebsite;
    }

    @Override
    public String getSortByField() {
        return mName;
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt(EXTRA_DBID, this.getDbId());
        return b;
    }

    /**
     * Using dbId, fill all of this object's fields in from the Database
     * @return - true/false if the pharmacy was loaded from the DB
     */
    public boolean fillFromDb(Context context, int dbId) {
        // The stored record is copied field by field into this object; when none is found it
        // returns false and this object's fields are left unchanged.
        Pharmacy p = PersistedDataModel.getInstance(context).getPharmacy(dbId);
        if (p == null) {
            Log.w("ZentaTia.Pharmacy", "Pharmacy id " + dbId + " not in the database");
            return false;
        }

        setName(p.getName());
        setAddress(p.getAddress());
        setAddress2(p.getAddress2());
        setCity(p.getCity());
        setState(p.getState());
        setMainPhone(p.getMainPhone());
        setSecondaryPhone(p.getSecondaryPhone());
        setMainFax(p.getMainFax());
        setWebsite(p.getWebsite());
        setDbId(p.getDbId());
        setZip(p.getZip());
        return true;
    }

    public boolean fillFromBundle(Context context, Bundle b) {
        int dbId = b.getInt(EXTRA_DBID, -1);
        // Negative ids, including the -1 default for a missing key, are rejected without touching
        // the database; an id of 0 is still looked up.
        if (dbId < 0) {
            Log.w("ZentaTia.Pharmacy", "Can't fill pharmacy from bundle");
            return false;
        }

        return fillFromDb(context, dbId);
    }

    @Override
    public int getDbId() {
        return mId;
    }

    public void setDbId(int id) {
		mId = id;
	}

    public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getMultilineScrubbedAddress() {
		// Keeps the text before the first '@' and requires a non-null address: "12 Main St@x" with
		// address2 "Suite 4" gives "12 Main St\nSuite 4\nTown,ST 00000", with no space after the
		// comma.
		String addr = mAddress.split("@")[0];
		if (mAddress2 != null && mAddress2.length() > 0) {
			addr += "\n" + mAddress2;
		}
		return String.format("%s\n%s,%s %s", addr, mCity, mState, mZip);
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public String getAddress2() {
		return mAddress2;
	}

	public void setAddress2(String mAddress2) {
		this.mAddress2 = mAddress2;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public String getState() {
		return mState;
	}

	public void setState(String mState) {
		this.mState = mState;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String mZip) {
		this.mZip = mZip;
	}

	public String getMainPhone() {
		return mMainPhone;
	}

	public void setMainPhone(String mMainPhone) {
		this.mMainPhone = mMainPhone;
	}

	public String getSecondaryPhone() {
		return mSecondaryPhone;
	}

	public void setSecondaryPhone(String mSecondaryPhone) {
		this.mSecondaryPhone = mSecondaryPhone;
	}

	public String getMainFax() {
		return mMainFax;
	}

	public void setMainFax(String mMainFax) {
		this.mMainFax = mMainFax;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public void setWebsite(String mWebsite) {
		this.mWebsite = mWebsite;
	}

    @Override
    public String getTableName() {
        return "pharmacies";
    }
}
