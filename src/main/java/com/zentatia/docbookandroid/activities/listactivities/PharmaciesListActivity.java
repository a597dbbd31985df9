/*
 * Lists pharmacies read through Pharmacy.listFromDB. onCreate sets the title and
 * PharmacyListAdapter before the base onCreate runs. A clicked row's bundle is handed to
 * PharmacyDetailActivity as extras. A Flurry session opens in onStart and closes in onStop.
 */
package com.zentatia.docbookandroid.activities.listactivities;

import android.content.Intent;
import android.os.Bundle;

import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.activities.PharmacyDetailActivity;
import com.zentatia.docbookandroid.listadapters.PharmacyListAdapter;
import com.flurry.android.FlurryAgent;

/**
 * Pharmacy list; a click opens the pharmacy's details.
 */
public class PharmaciesListActivity extends ProviderListActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		this.mTitle = "Pharmacies";
		// The adapter is assigned before super.onCreate, so it already exists when the base
		// class's onCreate runs.
		mAdapter = new PharmacyListAdapter(this);
		FlurryAgent.logEvent("Pharmacies View");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Provider[] getProviders() {
		return Pharmacy.listFromDB(this);
	}
	
	@Override
	protected void onSummaryClicked( Provider p )
	{
		Intent i = new Intent( this, PharmacyDetailActivity.class );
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
