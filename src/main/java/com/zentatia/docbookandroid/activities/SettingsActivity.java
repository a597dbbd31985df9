/*
 * Shows the app's preferences from the preferences XML resource and brackets its visible time with
 * a Flurry analytics session.
 */
package com.zentatia.docbookandroid.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.utility.L;
import com.flurry.android.FlurryAgent;

public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		L.d("SettingsActivity onCreate");
		addPreferencesFromResource(R.xml.preferences);
		
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	 // Pairs with onEndSession in onStop.
    	 FlurryAgent.onStartSession( this, this.getString(R.string.flurri_api_key));
    }

    @Override
    protected void onStop() {
    	super.onStop() ;
       FlurryAgent.onEndSession( this );
    }
}
