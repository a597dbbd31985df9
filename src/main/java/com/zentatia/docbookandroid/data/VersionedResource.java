/*
 * Keeps one integer data version in a private app file and compares it with a version fetched
 * through a pluggable remote strategy. The value read from the file is cached in memory, with -1
 * meaning no usable local version. write and reset keep the cache and the file in step, and
 * isCurrent decides whether the local data must be reloaded.
 */
package com.zentatia.docbookandroid.data;

import android.content.Context;
import android.util.Log;

import com.zentatia.docbookandroid.exceptions.LoginException;
import com.zentatia.docbookandroid.rest.RestException;
import com.zentatia.docbookandroid.utility.L;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class VersionedResource {

	private static final String TAG = "ZentaTia.VersionedResource";
	/**
	 * -1 marks an unknown local version; getLocalVersion rereads the file while it holds this
	 * value.
	 */
	private int mVersion = -1;
	
	private Context mContext;
	private String mFilename;
	private RemoteStrategy mStrategy;
	
	public VersionedResource( Context c, String filename, RemoteStrategy strategy )
	{
		mContext  = c;
		mFilename = filename;
		mStrategy = strategy;
		
		mVersion = read();
	}
	
	public int getLocalVersion() {
		if(mVersion == -1) {
			mVersion = read();
		}
		return mVersion;
	}

	/**
	 * A RestException becomes -1, which never equals a valid local version, so a failed lookup
	 * reads as out of date. LoginException is passed to the caller.
	 */
	public int getRemoteVersion() throws LoginException {
		int remoteVersion = -1;
		try {
			remoteVersion = mStrategy.getVersion();
		} catch (RestException e) {
			Log.e(TAG,"Error getting remote version, assuming not up to date");
		}
		return remoteVersion;		
	}
	
	public boolean isCurrent() throws LoginException {
		// The log line and the comparison each call getRemoteVersion, so the strategy runs twice
		// per check.
		L.d("Checking Version local:" + getLocalVersion()
				+ " remote:" + getRemoteVersion());
		// Without this guard, a missing file (-1) and a failed remote call (-1) would compare
		// equal and count as current.
		if (getLocalVersion() != -1) {
			return getLocalVersion() == getRemoteVersion();
		}
		return false;
	}

	public void reset() {
		mVersion = -1;
		if ( mContext.deleteFile(mFilename) ) {
			Log.d(TAG,mFilename + " DELETED");
		} else {
			Log.d(TAG,mFilename + " NOT DELETED");
		}
	}

	public void write(int version) {
		// The cache is set before the file write, so a failed write still leaves the new version
		// in memory for this process.
		mVersion = version;
		L.d("Writing version " + version 	+ " to " + mFilename);
		try {
			FileOutputStream fos = mContext.openFileOutput(mFilename, Context.MODE_PRIVATE);
			fos.write(String.valueOf(version).getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error writing version file", e);
		} catch (IOException e) {
			Log.e(TAG, "Error writing version file", e);
		}
	}

	private int read() {
		int rc = -1;
		L.d("Reading version from " + mFilename);
		
		FileInputStream fis;

		try {
			fis = mContext.openFileInput(mFilename);
		} catch (FileNotFoundException e) {
			// Silently ignore. If the file is missing, there is no local version,
			// so return -1 here.
			return rc;
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

		try {
			String buf = reader.readLine();
			reader.close();
			fis.close();
			// An empty file makes readLine return null, and parseInt then throws
			// NumberFormatException, so rc stays -1.
			rc = Integer.parseInt(buf);
		} catch (IOException ioe) {
			Log.e(TAG, "Error reading version file " + mFilename, ioe);
		} catch (NumberFormatException ne) {
			// The file content is not a number; returning -1 forces a full reload.
			Log.e(TAG, "Error reading version file " + mFilename, ne);
		}
		return rc;
	}
			
	public interface RemoteStrategy
	{
		int getVersion() throws RestException, LoginException;
	}
}
