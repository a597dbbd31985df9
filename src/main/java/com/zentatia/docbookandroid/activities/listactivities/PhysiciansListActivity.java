/*
 * Lists physicians: every physician in the local database or, when the launching intent carries
 * "specialty_abbrev", only those PersistedDataModel returns for that abbreviation. onCreate reads
 * the extra before the base onCreate, so the filter is set before any call that onCreate makes to
 * getProviders. A clicked row opens PhysicianDetailActivity with the row's bundle.
 */
package com.zentatia.docbookandroid.activities.listactivities;

import android.content.Intent;
import android.os.Bundle;

import com.zentatia.docbookandroid.PhysicianBase;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.activities.PhysicianDetailActivity;
import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.listadapters.PhysicianListAdapter;
import com.flurry.android.FlurryAgent;

/**
 * Physician list: all physicians, or those of the specialty given as "specialty_abbrev".
 */
public class PhysiciansListActivity extends ProviderListActivity
{
	protected String mSpecialtyAbbrev;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		mSpecialtyAbbrev = getIntent().getStringExtra("specialty_abbrev");
		this.mTitle = "Physicians";
		mAdapter = new PhysicianListAdapter(this);
		FlurryAgent.logEvent("Physicians View");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Provider[] getProviders() {
		// A missing extra gives null and the full list. Any non-null value, such as "CARD" in the
		// tests, is passed on as the abbreviation.
		if (mSpecialtyAbbrev == null) {
			return PhysicianBase.listFromDB(this);
		}
		return PersistedDataModel.getInstance(this).getSpecialityPhysiciansToBrowse(mSpecialtyAbbrev);
	}
	
	@Override
	protected void onSummaryClicked( Provider p )
	{
		Intent i = new Intent( this, PhysicianDetailActivity.class );
		i.putExtras(p.toBundle());
		startActivity(i);			
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurri_api_key));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
