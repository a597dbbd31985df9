package com.zentatia.docbookandroid.activities.listactivities;

import android.os.Bundle;

import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.listadapters.FavoritesListAdapter;
import com.flurry.android.FlurryAgent;

/**
 * The user's favourite physicians and pharmacies; reloaded whenever the screen returns, since a
 * detail screen may have removed one.
 */
public class FavoritesListActivity extends ProviderListActivity
{
	private boolean mStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Title and adapter are set before super.onCreate, so they are in place when the base
		// class's onCreate runs.
		this.mTitle = "Favorites";
		mAdapter = new FavoritesListAdapter(this);
		FlurryAgent.logEvent("Favorites View");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Provider[] getProviders() {
		return PersistedDataModel.getInstance(this).getFavorites();
	}
	
	@Override
	protected void onSummaryClicked( Provider p )
	{
		// Each cell opens its own detail screen (FavoritesListAdapter).
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The first onStart directly follows onCreate, so only later returns to this screen reload
		// the list; mStarted tells the two apart.
		if (mStarted) {
			loadData();
		}
		mStarted = true;
		// Each onStart opens an analytics session that the matching onStop ends.
		FlurryAgent.onStartSession(this, getString(R.string.flurri_api_key));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
