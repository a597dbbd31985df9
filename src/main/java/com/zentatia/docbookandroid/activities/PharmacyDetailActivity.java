/*
 * Shows one pharmacy passed in through the launching intent's extras and offers three actions. The
 * actions are toggling it as a favorite, calling its main phone number, and opening its address in
 * a map app. The pharmacy is rebuilt from the extras in onCreate before any view reads it. The
 * favorite button label is always re-derived from the Favorites store after a change, so it
 * reflects the stored state. A Flurry analytics session is opened in onStart and closed in onStop.
 */
package com.zentatia.docbookandroid.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.docbookandroid.Favorites;
import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.utility.L;
import com.flurry.android.FlurryAgent;

public class PharmacyDetailActivity extends DocbookActivity {
	
	protected Pharmacy mPharmacy;
	protected Button mFavoriteButton;
	
	/**
	 * Asks the Favorites singleton for the current state rather than tracking it locally. It is
	 * called after each toggle and once at the end of onCreate.
	 */
	protected void setFavoriteButtonText() {
		if (Favorites.getInstance().isFavorite(this, mPharmacy)) {
			mFavoriteButton.setText("Remove from favorites");
		} else {
			mFavoriteButton.setText("Add to favorites");
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.logEvent("Details Pharmacy View");
		L.d("PharmacyDetailActivity onCreate");
		setContentView(R.layout.pharmacydetail);
		
		Bundle bundle = getIntent().getExtras();
		// Must be filled from the extras before any listener or text view below reads mPharmacy.
		mPharmacy = new Pharmacy();
		mPharmacy.fillFromBundle(this, bundle);
		
		mFavoriteButton = (Button)this.findViewById(R.id.btnFavoriteToggle);
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				// Checks membership first so one button both adds and removes; the label is then
				// refreshed from the store.
				if (Favorites.getInstance().isFavorite(PharmacyDetailActivity.this, mPharmacy)) {
					Favorites.getInstance().removeFavorite(getApplicationContext(), mPharmacy);
				} else {
					Favorites.getInstance().addFavorite(getApplicationContext(), mPharmacy);
				}
				setFavoriteButtonText();				
			}
		});
		
		TextView txtName = (TextView)findViewById(R.id.txtPharmacyName);
		txtName.setText(mPharmacy.getName());
		TextView txtAddr = (TextView)findViewById(R.id.txtPharmacyAddr);
		txtAddr.setText(mPharmacy.getMultilineScrubbedAddress());
		Button btnCall = (Button)findViewById(R.id.btnPharmacyCall);
		btnCall.setText(mPharmacy.getMainPhone());
		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        String url = "tel:" + mPharmacy.getMainPhone();
		        // ACTION_CALL places the call directly rather than opening the dialer, so the
		        // number from getMainPhone goes straight into the tel: URI.
		        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
		        PharmacyDetailActivity.this.startActivity(intent);
            }
		});
		
		findViewById(R.id.layoutPharmacyAddr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Newlines become spaces so the multi-line address forms one query. For example
				// "12 Main St\nSpringfield" becomes "geo:0,0?q=12 Main St Springfield", and the
				// map app searches for it.
				String addrCommaSep = mPharmacy.getMultilineScrubbedAddress().replace("\n", " ");
				String uri = "geo:0,0?q=" + addrCommaSep;
				try {
				    startActivity(new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(uri)));	
				} catch (android.content.ActivityNotFoundException ex){
				    Toast.makeText(PharmacyDetailActivity.this, "No map application detected.  We recommend installing Google Maps on your device", Toast.LENGTH_LONG).show();
				}
            }
		});
		
		// Sets the initial label once the listener is wired.
		setFavoriteButtonText();
	} 
	
    @Override
    protected void onStart() {
    	super.onStart();
    	 // Each start is paired with onEndSession in onStop.
    	 FlurryAgent.onStartSession( this, this.getString(R.string.flurri_api_key));
    }

    @Override
    protected void onStop() {
    	super.onStop() ;
       FlurryAgent.onEndSession( this );
    }
}
