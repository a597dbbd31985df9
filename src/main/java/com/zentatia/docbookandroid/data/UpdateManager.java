package com.zentatia.docbookandroid.data;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.Specialty;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.exceptions.LoginException;
import com.zentatia.docbookandroid.rest.PharmacyRestClient;
import com.zentatia.docbookandroid.rest.PhysicianRestClient;
import com.zentatia.docbookandroid.rest.RestException;
import com.zentatia.docbookandroid.rest.SpecialtyRestClient;
import com.zentatia.docbookandroid.utility.L;
import com.zentatia.dto.Physician;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Manages fetching and updating data from the remote server.
 */
public class UpdateManager {

	/**
	 * Receives each batch of physicians as it arrives, along with the total the server reports, so
	 * a batch can be imported before the next one is fetched.
	 */
	public interface OnChunkLoadedListener {
		public void onPhysicianChunkLoaded(HashMap<String, Specialty> specialties, List<Physician> physicians, int count);
	}

	/**
	 * Maps physician import progress onto the 5..75 band of the overall progress bar.
	 */
	public class ProgressListener {
		
		private int physiciansImported = 0;
		/**
		 * Stays -1 until the first chunk reports a total, so no percentage is computed before the
		 * total is known.
		 */
		public int mPhysiciansExpected = -1;
		
		public void updatePhysicianGet(int p) {
			L.d("updatePhysicianGet "+p);	
			// Scales 0..100 into the 5..75 band: for example, 50 becomes round(5 + 35) = 40.
			sendProgressNotification((int) Math.round(5 + ((double)p) * 70 / 100));
		}

		public void updatePhysicianChunk(int p) {
			L.d("updatePhysicianChunk "+p);
			physiciansImported += p;
			// A zero or unknown total would divide by zero, so progress is only reported once a
			// positive total is known.
			if ( mPhysiciansExpected > 0 ) {
				// The calculation is integer arithmetic, so 250 imported out of 1000 expected
				// gives 25.
				int percent = ( physiciansImported * 100 ) / mPhysiciansExpected;
				updatePhysicianGet(percent);
			}
		}
	}
		
	int mUnreadMessageCount = 0;
	boolean mLoggedIn = false;
	Date mLastUpdate = null;
	
	VersionedResource mPhysicianVersion;
	VersionedResource mPharmacyVersion;
	VersionedResource mSpecialtyVersion;
	
	// one hour
	private static final long MAXDELTA = 3600000;
	
	private final static String PHARM_VERSION_FILE = "pharmacy_version.txt";
	private final static String PHYS_VERSION_FILE = "physician_version.txt";
	private final static String SPECIAL_VERSION_FILE = "specialty_version.txt";

	Context mContext;
	
	UserProfile mUserProfile;
	
	protected void sendProgressNotification(int percent) {
		Intent i = new Intent();
		i.setAction("progress_intent");
		i.putExtra("ProgressPercent", percent);
		mContext.sendBroadcast(i);
	}

	private static final String TAG = "ZentaTia.UpdateManager";

	// Singleton pattern here
	private static UpdateManager instance;

	/**
	 * The constructor is private so that getInstance is the only way to create the shared manager.
	 */
	private UpdateManager(Context c) {

		mContext = c;

		// Attempt login immediately.
		mUserProfile = UserProfile.login(mContext);
		if (mUserProfile != null) {
			mLoggedIn = true;
		}
		
		// Each resource keeps its local version in a file and asks the server for the current one
		// through its strategy.
		mPhysicianVersion = new VersionedResource(mContext, PHYS_VERSION_FILE, new VersionedResource.RemoteStrategy() {
			
			@Override
			public int getVersion() throws RestException, LoginException {
				PhysicianRestClient restClient = new PhysicianRestClient(mContext, mUserProfile, false);
				return restClient.getCurrentPhysicianVersion();
			}
		});

		mPharmacyVersion = new VersionedResource(mContext, PHARM_VERSION_FILE, new VersionedResource.RemoteStrategy() {
			
			@Override
			public int getVersion() throws RestException, LoginException {
				PharmacyRestClient rClient = new PharmacyRestClient(mContext, mUserProfile, true);
				return rClient.getCurrentPharmacyVersion();
			}
		});

		mSpecialtyVersion = new VersionedResource(mContext, SPECIAL_VERSION_FILE, new VersionedResource.RemoteStrategy() {
			
			@Override
			public int getVersion() throws RestException, LoginException {
				SpecialtyRestClient sClient = new SpecialtyRestClient(mContext, mUserProfile, false);
				return sClient.getCurrentSpecialtyVersion();
			}
		});

	}

	/**
	 * The first Context passed in is the one kept for the life of the singleton, and later
	 * arguments are ignored.
	 */
	public static UpdateManager getInstance(Context c) {
		if (instance == null) {
			instance = new UpdateManager(c);
		}
		return instance;
	}

	/**
	 * Downloads only data newer than the local versions, or everything when a version is -1, and
	 * writes everything in a single transaction.
	 */
	public void update( boolean force ) throws UpdateException, LoginException {
		
			// If no login is possible, this returns without throwing, so the caller cannot tell it
			// apart from a successful update.
			if ( !checkLogin() ) {
				L.d("update Failed, no Login Available?");
				return;
			}
			
			PhysicianRestClient physRest = new PhysicianRestClient(mContext, mUserProfile, true);
			SpecialtyRestClient specRest = new SpecialtyRestClient(mContext, mUserProfile, false);
			PharmacyRestClient pharmRest = new PharmacyRestClient(mContext, mUserProfile, true);
			
			PersistedDataModel dm = PersistedDataModel.getInstance(mContext);
			
			final ProgressListener listener = new ProgressListener();

			try {
	
				// When force is true, the download happens even if every version is
				// already current.
				if ( !checkVersion() || force ) {
					// NOTE: Order is important! Load specialties then Physician data.
					physRest.setProgressListener(listener);
					pharmRest.setProgressListener(listener);
					specRest.setProgressListener(listener);
					dm.setProgressListener(listener);
					
					// Fetch the current remote versions before the downloads, so data published
					// while they run is newer than the stored versions and comes with the next update.
					final int pharmVersion = pharmRest.getCurrentPharmacyVersion();
					final int specialtyVersion = specRest.getCurrentSpecialtyVersion();
					final int physicianVersion = physRest.getCurrentPhysicianVersion();
					
					dm.beginTransaction();
					
					// The specialties already stored locally are keyed by abbreviation. Both
					// setSpecialties and the physician loader receive this same map.
					HashMap<String, Specialty> specialties = new HashMap<String, Specialty>();
					for ( Specialty s : Specialty.listFromDB(mContext, false) ) {
						specialties.put(s.getAbbreviation(), s);
					}
					
					// Asking for the local version + 1 requests only newer records. A missing file
					// gives -1, so the request asks for 0, which means everything.
					final List<Specialty> specList = specRest.getSpecialties(getLocalSpecialtyVersion() + 1);
					dm.setSpecialties(specialties,specList);
			
					// Send an update to Progress Listener.
					sendProgressNotification( 5 );

					// Load physicians chunk by chunk, importing each chunk as it arrives.
					final List<Integer> subscribedPhysicians = physRest.getSubscribedPhysicians();
					// Each chunk is written inside the open transaction and also updates the
					// expected total used for progress reporting.
					physRest.loadPhysiciansChunked(getLocalPhysicianVersion() + 1, specialties, new OnChunkLoadedListener() {
						
						@Override
						public void onPhysicianChunkLoaded(HashMap<String, Specialty> specialtyMap, List<Physician> physicians, int total) {
							listener.mPhysiciansExpected = total;
							dm.addPhysicians(physicians,subscribedPhysicians);
							dm.setPhysicianSpecialties(specialtyMap,physicians);							
						}
					});

					// Send an update to Progress Listener.
					sendProgressNotification(75 );
	
					// Pharmacies are stored only after the physician and specialty tables are
					// filled.
					final List<Pharmacy> pharms = pharmRest.getPharmacies(getLocalPharmacyVersion() + 1);
					
					// Now with the physician and Specialty tables created, 
					// we can add other info.
					dm.addPharmacies(pharms);

					// commit the data
					dm.setTransactionSuccessful();
					// The local versions are written only after the commit, so a failed download
					// leaves the old versions in place and the next run fetches again.
					dm.endTransaction();

					// Send an update to Progress Listener.
					sendProgressNotification(85);
	
					// notify version managers immediately
					setLocalPhysicianVersion(physicianVersion);
					setLocalPharmacyVersion(pharmVersion);
					setLocalSpecialtyVersion(specialtyVersion);
				}
				
				// This is set even when nothing was downloaded, which starts a new one-hour quiet
				// period for isUpToDate.
				mLastUpdate = new Date();

			} catch (final RestException e) {
				
				// We catch the REST exception here so we can change it into
				// a more focused exception that represents our problem from
				// a high level.
				Log.e(TAG, "Caught REST exception while updating data, Throwing UpdateException", e);
				
				throw new UpdateException();
			} catch (LoginException e) {
				Log.w(TAG, "Login failed");
				throw new UpdateException();
			} finally {
				// Send an update to Progress Listener.
				sendProgressNotification(100);
				
				physRest.removeProgressListener();
				pharmRest.removeProgressListener();
				specRest.removeProgressListener();
				dm.removeProgressListener();
				
				// If an exception interrupted the update, the transaction ends here without
				// setTransactionSuccessful, so nothing is committed.
				if ( dm.inTransaction() ) {
					dm.endTransaction();
				}
			}
	}

	/**
	 * Reports up to date when the last update was less than an hour ago, when there is no usable
	 * network, or when login fails. It returns false if update has never run in this process.
	 */
	public boolean isUpToDate() {

		boolean fetchRequired = true;
		
		if (mLastUpdate != null ) {
			// Assume up to date unless the remote versions say otherwise.
			fetchRequired = false;
			Date now = new Date();

			if (now.getTime() - mLastUpdate.getTime() > MAXDELTA) {

				ConnectivityManager mConnectionManager = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// check background data allowed setting
				if (!mConnectionManager.getBackgroundDataSetting()) {
					Log.w(TAG, "Background data is not permitted");
				} else {
					boolean netAvail = false;

					for (NetworkInfo ni : mConnectionManager
							.getAllNetworkInfo()) {
						if (ni.isAvailable()) {
							netAvail = true;
							break;
						}
					}

					if (!netAvail) {
						Log.w(TAG, "No network available");
					} else {
						try
						{
							// This makes network calls for all three resources on the calling
							// thread.
							fetchRequired = !checkVersion();
						}catch ( LoginException e ) {
							Log.w(TAG,"Login failed, assuming up to date");
							fetchRequired = false;
						}
					}
				}
			}
		}

		return !fetchRequired;
	}

	/**
	 * Returns true once a profile exists, retrying the login only while no profile is held.
	 */
	private boolean checkLogin() {
		boolean rc = true;

		if (!mLoggedIn) {

			// If not logged, attempt again.
			if (mUserProfile == null) {
				mUserProfile = UserProfile.login(mContext);
			}

			if (mUserProfile != null) {
				mLoggedIn = true;
			} else {
				rc = false;
			}
		} 
		return rc;
	}

	/**
	 * Overrides the UpdateManager's internal UserProfile.
	 */
	public void setUserProfile(UserProfile newProfile) {
		mUserProfile = newProfile;
	}
	
	// Direct access to managing the version of the local data
	// Should be used with care.
	private void setLocalPhysicianVersion(int version) {
		mPhysicianVersion.write(version);
	}

	private void setLocalPharmacyVersion(int version) {
		mPharmacyVersion.write(version);
	}
	
	private void setLocalSpecialtyVersion(int version) {
		mSpecialtyVersion.write(version);
	}
	
	public int getLocalPhysicianVersion() {
		return mPhysicianVersion.getLocalVersion();
	}
	
	public int getLocalPharmacyVersion() {
		return mPharmacyVersion.getLocalVersion();
	}

	public int getLocalSpecialtyVersion() {
		return mSpecialtyVersion.getLocalVersion();
	}

	/**
	 * All three resources must match their remote versions, and each comparison calls the server.
	 */
	public boolean checkVersion() throws LoginException {
		return mPhysicianVersion.isCurrent() && mPharmacyVersion.isCurrent() && mSpecialtyVersion.isCurrent();
	}
	
	// Clear the version info, which
	// necessitates a full download of the data.
	public void reset() {
		mPhysicianVersion.reset();
		mPharmacyVersion.reset();
		mSpecialtyVersion.reset();
	}

}
