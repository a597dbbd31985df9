/*
 * Starts a data update when its broadcast arrives, reading the boolean extra "force", which is
 * false when absent. UpdateManager's update runs on a new thread, since onReceive runs on the main
 * thread. UpdateException and LoginException are only logged; nothing retries or reports back.
 */
package com.zentatia.docbookandroid.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zentatia.docbookandroid.exceptions.LoginException;
import com.zentatia.docbookandroid.utility.L;

public class UpdateAlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = "ZentaTia.UpdateAlarmReceiver";
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		final Bundle extras = intent.getExtras();
		
		L.d("Updating via UpdateAlarmReceiver, forced? "+extras.getBoolean("force",false));
		
		// The update talks to the server, so it runs on its own thread, not the main one.
		new Thread(new Runnable() {
			public void run() {
				try {
					UpdateManager.getInstance( context ).update( extras.getBoolean("force", false) );
					L.d("UpdateAlarmReceiver Update complete");
				} catch (UpdateException e) {
					Log.e(TAG, "UpdateAlarmReceiver UPDATE FAILED UPDATE FAILED UPDATE FAILED");
					Log.e(TAG, "UpdateAlarmReceiver UPDATE FAILED UPDATE FAILED UPDATE FAILED");
					Log.e(TAG, "UpdateAlarmReceiver UPDATE FAILED UPDATE FAILED UPDATE FAILED", e);
				} catch (LoginException e) {
					Log.e(TAG, "Login failed", e);
				}
			}
		}).start();
	}

}
