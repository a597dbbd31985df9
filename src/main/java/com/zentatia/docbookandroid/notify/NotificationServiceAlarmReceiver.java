/*
 * Starts NotificationHelperService each time the alarm broadcast arrives.
 */
package com.zentatia.docbookandroid.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zentatia.docbookandroid.NotificationHelperService;

/**
 * Receiver for Alarm that is supposed to restart the Notification Service.
 *
 */
public class NotificationServiceAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "ZentaTia.NotificationServiceAlarmReceiver";
	
	@Override
  	public void onReceive(Context context, Intent intent) {  	
    
    	Log.i(TAG, "Restarting Notification Service if necessary");
    	Intent notificationServiceIntent = new Intent(context, NotificationHelperService.class);
        // If the service is already running, startService only delivers another start request, so
        // repeated alarms do not create duplicate instances.
        context.startService(notificationServiceIntent);
 	}
}
