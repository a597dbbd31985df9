/*
 * Shows one physician rebuilt from the intent extras, with a photo fetched by URL and a favorite
 * toggle. Either a message button or an email invite button is shown, chosen by the physician's
 * canMessage flag. One row is added for each non-blank extra field, and rows whose key names a
 * website, email, address or number open the matching app. Two AsyncTasks run alongside the UI.
 * One asks the server whether the physician is messaging-enabled and stores the answer on the
 * physician and in PersistedDataModel. The other loads an ad and shows it on success. mAd is
 * written by the ad task's background thread and read by the ad click listener.
 */
package com.zentatia.docbookandroid.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatia.docbookandroid.Favorites;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.rest.AdserverClient;
import com.zentatia.docbookandroid.rest.PhysicianRestClient;
import com.zentatia.docbookandroid.rest.RestException;
import com.zentatia.docbookandroid.utility.L;
import com.zentatia.docbookandroid.utility.StaticURLFetcher;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PhysicianDetailActivity extends DocbookActivity {
	
	protected Physician mPhysician;
	protected ImageView mImageView;
	protected ImageView mAdImage;
	/**
	 * Set in LoadAdTask's background step and read when the ad image is tapped.
	 */
	protected AdserverClient.AdToDisplay mAd;
	protected ViewGroup mInviteOrSendMessageView;
	protected int mExtrasHeight;
	
	protected AdserverClient mAdserverClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		L.d("PhysicianDetailActivity onCreate");
		setContentView(R.layout.physiciandetail);
		
		Bundle bundle = getIntent().getExtras();
		mPhysician = new Physician();
		mPhysician.fillFromBundle(this, bundle);
		
		TextView txtDrName = (TextView)findViewById(R.id.txtDrName);
		mImageView = (ImageView)findViewById(R.id.ivDrPic);
		L.d("phys image: " + mPhysician.getImageUrl());
		// The image arrives through a listener, and the bitmap is posted to the UI thread with
		// runOnUiThread before the ImageView is touched.
		StaticURLFetcher.getInstance(PhysicianDetailActivity.this).request(mPhysician.getImageUrl(), new StaticURLFetcher.OnFileReadyListener() {
			@Override
			public void onFileReady(Bitmap b, String urlStr, Object passthrough) {
				runOnUiThread(new UpdateImageRunnable(mImageView, b));
			}
		}, null);
				
		txtDrName.setText(mPhysician.getFormattedFullName());
		TextView txtDrSpecialty = (TextView)findViewById(R.id.txtDrSpecialty);
		txtDrSpecialty.setText(mPhysician.getSpecialtyPrimary());
		TextView txtDrSchool = (TextView)findViewById(R.id.txtDrSchool);
		txtDrSchool.setText(mPhysician.getMedicalSchool());
		
		final Button favButton = (Button)this.findViewById(R.id.btnFavoriteToggle);
		
		// The initial label comes from the stored favorite state.
		if(Favorites.getInstance().isFavorite(this, mPhysician))
		{
			favButton.setText("Remove from favorites");
		}
		else 
		{
			favButton.setText("Add to favorites");
		}
		
		favButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Button b = (Button)view;
				// Unlike the pharmacy screen, the label here is set directly in each branch rather
				// than re-read from Favorites.
				if(Favorites.getInstance().isFavorite(PhysicianDetailActivity.this, mPhysician))
				{
					Favorites.getInstance().removeFavorite(getApplicationContext(), mPhysician);
					b.setText("Add to Favorites");
				}
				else 
				{
					Favorites.getInstance().addFavorite(getApplicationContext(), mPhysician );
					b.setText("Remove from Favorites");
				}
			}
		});
		
		Button btnSendMessage = (Button)findViewById(R.id.btnSendMessage);
		Button btnInvite = (Button)findViewById(R.id.btnInvite);
		
		// Exactly one of the two buttons stays visible, based on the flag read from the extras at
		// creation. UpdateCanMessageTask later updates the stored flag but does not change these
		// buttons.
		if(mPhysician.getCanMessage())
		{
			btnInvite.setVisibility(View.GONE);
		}
		else 
		{
			btnSendMessage.setVisibility(View.GONE);
		}
		
		btnSendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(PhysicianDetailActivity.this, ComposeMessageActivity.class);
				// The compose screen gets the physician back as the same kind of bundle this
				// activity was started with.
				i.putExtras(mPhysician.toBundle());
				startActivity(i);
            }
		});
		
		btnInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				L.d("Invite to docbook");
				String emailBody = getResources().getString(R.string.invite_template_html);
				// Only the literal placeholder "{{ toPhysician.lastName }}" in the template is
				// replaced; Html.fromHtml then turns the markup into styled text for EXTRA_TEXT.
				emailBody = emailBody.replace("{{ toPhysician.lastName }}", mPhysician.getLastName());
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mPhysician.getOfficeEmail()});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Please Join Me on ZentaTia");
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
				// The chooser lets the user pick any app that handles ACTION_SEND for text/html.
				startActivity(Intent.createChooser(emailIntent, "Invite via email"));
			}
			
		});
		
		new UpdateCanMessageTask().execute();
		
		mAdImage = (ImageView) findViewById(R.id.ivAd);
		new LoadAdTask().execute();
		
		// The keys are copied to a list so they can be indexed by position; the rows follow the
		// map's iteration order.
		List<String> keys = new ArrayList<String>(mPhysician.getExtras().keySet());
		for (int extraIdx = 0; extraIdx < mPhysician.getExtras().size(); extraIdx++) {
			final String key = keys.get(extraIdx);
			final String value = mPhysician.getExtras().get(key);
			// Values that are empty after trimming produce no row at all.
			if (!value.trim().equals("")) {
				LayoutInflater inflater = LayoutInflater.from(this);
				View v = inflater.inflate(R.layout.celldatapair, null);
				TextView txtName = (TextView)v.findViewById(R.id.txtName);
				TextView txtValue = (TextView)v.findViewById(R.id.txtValue);
				txtName.setText(key);
				
				txtValue.setText(value);										
				
				// make website, email, address and phone rows open the matching app
				if (key.contains("Website")) {
					LinearLayout container = (LinearLayout)v.findViewById(R.id.layContainer);
					container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!value.startsWith("http")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + value));
								startActivity(intent);
							} else {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
								startActivity(intent);
							}
						}
					});
				} else if (key.contains("Email")) {
					LinearLayout container = (LinearLayout)v.findViewById(R.id.layContainer);					
					container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The value is looked up again by key when the row is tapped.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + mPhysician.getExtras().get(key)));
							startActivity(intent);
						}
					});
				} else if (key.contains("Address")) {
					LinearLayout container = (LinearLayout)v.findViewById(R.id.layContainer);					
					container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + mPhysician.getExtras().get(key)));
							startActivity(intent);
						}
					});
				} else if (key.contains("Number")) {
					LinearLayout container = (LinearLayout)v.findViewById(R.id.layContainer);
					container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// ACTION_VIEW on a tel: URI opens the dialer rather than placing the
							// call.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + mPhysician.getExtras().get(key)));
							startActivity(intent);
						}
					});
				}
								
				((ViewGroup)findViewById(R.id.layoutPhysDetail)).addView(v);
			}
		}
		
	} 
	
	/**
	 * Checks whether this physician's id is in the server's list of subscribed physicians. The
	 * result is written to mPhysician and to PersistedDataModel. If the REST call throws, neither
	 * is updated.
	 */
	protected class UpdateCanMessageTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Starts false, so any id not found in the list records canMessage as false.
		 */
		protected boolean mIsSubscribed;
		
		@Override
		protected Void doInBackground(Void... nothing) {
			L.d("Trying to See if Physician Should be Active...");
			PhysicianRestClient physicianRest = new PhysicianRestClient(PhysicianDetailActivity.this, UserProfile.login(PhysicianDetailActivity.this), false);

			try {
				List<Integer> enabled = physicianRest.getSubscribedPhysicians();
				if(enabled.indexOf(mPhysician.getDbId()) != -1)
				{
					mIsSubscribed = true;
				}
				else
				{
					L.d("Note, Not Messaging Enabled...");
				}
				// The result is recorded in memory and in the persisted model so later screens see
				// the same flag.
				mPhysician.setCanMessage(mIsSubscribed);
				
				PersistedDataModel dm = PersistedDataModel.getInstance(PhysicianDetailActivity.this);
				dm.setPhysicianCanMessage(mPhysician, mIsSubscribed);
				
			} catch (RestException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void nothing) {
			
		}
	}
	
	class AdClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			L.d("Ad1 clicked");
			// Only destinations beginning with "http" are opened; a null ad or URL leads to the
			// else branch.
			if (mAd != null && mAd.destinationURLStr != null && mAd.destinationURLStr.startsWith("http")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.destinationURLStr));
				L.d("Navigating to ad");
				startActivity(i);
			} else {
				L.d("didn't navigate to bad ad URL: " + mAd.destinationURLStr);
			}
		}
	};
	
    /**
     * Fetches ad metadata, then downloads and decodes its image, all on the background thread.
     * bmAd stays null if the download throws IOException.
     */
    protected class LoadAdTask extends AsyncTask<Void, Void, Void> {
    	protected Bitmap bmAd;
    	@Override
    	protected Void doInBackground(Void... args) {
    		L.d("Loading ad");    		
    		
    		UserProfile profile = UserProfile.login(PhysicianDetailActivity.this);
    		mAdserverClient = new AdserverClient(PhysicianDetailActivity.this, profile.getDeviceId(), profile.getAdServerId());
    		mAd = mAdserverClient.getAd();
    		
    		try {
	    		URL imageURL = new URL(mAd.mediaURLStr);
	    		InputStream adStream = imageURL.openStream();
	    		bmAd = BitmapFactory.decodeStream(adStream);
	    		adStream.close();
    		} catch (IOException e) {
    			L.d("IOError loading ad " + mAdserverClient + ", url=" + mAd.mediaURLStr);
    		}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void nothing) {
    		// With no bitmap the ad view is left as the layout defined it.
    		if (bmAd == null) {
    			L.d("null ad, not displaying");
    		} else {
    			L.d("displaying ad: " + bmAd.toString());
    			mAdImage = (ImageView)findViewById(R.id.ivAd);
    			mAdImage.setImageBitmap(bmAd);
    			mAdImage.setVisibility(View.VISIBLE);
   				// The click listener is attached only once an image is actually shown.
   				mAdImage.setOnClickListener(new AdClickedListener());
   			}
    	}	
    }
	
    @Override
    protected void onStart() {
    	super.onStart();
    	 // Opens the analytics session; onStop closes it.
    	 FlurryAgent.onStartSession( this, this.getString(R.string.flurri_api_key));
    }

    @Override
    protected void onStop() {
    	super.onStop() ;
       FlurryAgent.onEndSession( this );
    }	
}
