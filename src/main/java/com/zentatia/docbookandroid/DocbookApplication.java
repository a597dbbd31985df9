package com.zentatia.docbookandroid;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentatia.docbookandroid.data.UpdateException;
import com.zentatia.docbookandroid.data.UpdateManager;
import com.zentatia.docbookandroid.exceptions.LoginException;

/**
 * Holds the logged in profile for the screens and loads the directory data off the UI thread.
 */
public class DocbookApplication extends Application {

	private static final String TAG = "ZentaTia.DocbookApplication";

	private UserProfile mUserProfile;
	private DBDataLoadedListener mOnDataLoadedListener;

	public interface DBDataLoadedListener {
		public void onDataLoaded();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process before any screen, so image URLs built later always get the base
		// with its trailing slash.
		PhysicianBase.mBaseImageUrl = getString(R.string.physician_image_base_url) + "/";
	}

	/**
	 * A screen opened without the splash (from a notification) gets the stored login.
	 */
	public UserProfile getUserProfile() {
		// Loaded on first use, so a screen started without the splash still gets the stored login.
		if (mUserProfile == null) {
			mUserProfile = UserProfile.login(this);
		}
		return mUserProfile;
	}

	public void setUserProfile(UserProfile profile) {
		mUserProfile = profile;
		// Keeps UpdateManager on the same profile the screens see.
		getUpdateManagerInstance().setUserProfile(profile);
	}

	public UpdateManager getUpdateManagerInstance() {
		return UpdateManager.getInstance(this);
	}

	public void setOnDataLoadedListener(DBDataLoadedListener listener) {
		mOnDataLoadedListener = listener;
	}

	/**
	 * Runs the update on its own thread; the listener hears of success on the UI thread, a failure
	 * is broadcast as DATA_LOAD_FAILURE_INTENT.
	 */
	public void loadData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					getUpdateManagerInstance().update(false);
				} catch (UpdateException e) {
					Log.w(TAG, "Data update failed", e);
					sendBroadcast(new Intent("DATA_LOAD_FAILURE_INTENT"));
					// A failed load only broadcasts; the listener is never called.
					return;
				} catch (LoginException e) {
					Log.w(TAG, "Login failed during data update", e);
					sendBroadcast(new Intent("DATA_LOAD_FAILURE_INTENT"));
					return;
				}
				// The listener is called on the main thread, and it is read only there, so one set
				// after the thread started is still called.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// With no listener set, the result is dropped.
						if (mOnDataLoadedListener != null) {
							mOnDataLoadedListener.onDataLoaded();
						}
					}
				});
			}
		}).start();
	}
}
