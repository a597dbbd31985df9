/*
 * Specialties screen: sets the title and a SpecialtyListAdapter before the base onCreate, loads
 * specialties from the database and opens the physicians list for a tapped specialty. FlurryAgent
 * logs the view and holds a session from onStart to onStop.
 */
package com.zentatia.docbookandroid.activities.listactivities;

import android.content.Intent;
import android.os.Bundle;

import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.Specialty;
import com.zentatia.docbookandroid.listadapters.SpecialtyListAdapter;
import com.flurry.android.FlurryAgent;

public class SpecialtiesListActivity extends ProviderListActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Both fields must be set before super.onCreate, which reads mTitle at once and hands
		// mAdapter to the load task.
		this.mTitle = "Specialties";	
		mAdapter = new SpecialtyListAdapter(this);
		FlurryAgent.logEvent("Specialties View");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Provider[] getProviders() {
		return Specialty.listFromDB(this,true);
	}
	
	@Override
	protected void onSummaryClicked( Provider p )
	{
		Specialty s = (Specialty)p;
		Intent i = new Intent( this, PhysiciansListActivity.class );
		i.putExtra("specialty_abbrev", s.getAbbreviation() );
		startActivity(i);			
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//Starts a Flurry Session
		FlurryAgent.onStartSession(this, getString(R.string.flurri_api_key));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
