/*
 * Keeps the user alerted to new messages while the app is in the background. When login is
 * possible, onCreate starts a thread that opens and signs into an XMPP connection, checks it every
 * five minutes and rebuilds it when it has dropped; that thread also registers a connectivity
 * receiver whose task retries the login when the network changes. Each chat message that arrives
 * becomes a MessageNotificationInfo and goes to alertUser, which posts a notification, may show a
 * popup, vibrate and ring according to the user's preferences, then starts an AddToInboxTask for
 * its ids. The connection field is shared by the polling thread, the reconnect task and onDestroy,
 * which disconnects it and interrupts the thread to end the loop.
 */
package com.zentatia.docbookandroid;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.zentatia.docbookandroid.activities.MessagePopupActivity;
import com.zentatia.docbookandroid.activities.listactivities.MessagesListActivity;
import com.zentatia.docbookandroid.notify.AddToInboxTask;
import com.zentatia.docbookandroid.notify.ExpiredMessageNotificationInfo;
import com.zentatia.docbookandroid.notify.MessageNotificationInfo;
import com.zentatia.docbookandroid.notify.NotificationServiceAlarmReceiver;
import com.zentatia.docbookandroid.rest.MessageRestClient;
import com.zentatia.docbookandroid.rest.RestException;
import com.zentatia.docbookandroid.utility.L;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class NotificationHelperService extends Service {

    private static final String TAG = "ZentaTia.NotificationHelperService";

    ChatManager mChatManager;
    /**
     * Volatile because it is replaced by the polling thread and by the reconnect task's background
     * thread, and cleared by onDestroy on the main thread, so each of them reads the latest
     * reference.
     */
    volatile XMPPConnection mXmppConn;
    Thread mXmppThread;
    Thread mRestPollThread;
    /**
     * Reassigned on every createXmppConnection call; it is null when that login failed, which
     * ReconnectTask checks before rebuilding the connection.
     */
    UserProfile mProfile;
    
	
    @Override
    public void onCreate() {
        L.d("Starting NotificationHelperService");
        BugSenseHandler.setup(this, "75681ce4");
        
        // When this returns false the service has already called stopSelf, so no thread or alarm
        // is created.
        if (checkLoginPossible()) {
                      
            // TODO:How to deal with reschedule when an actual message is received???
            // TODO: if it's been 5 minutes, send asap, if not, send in appropriate time
            mRestPollThread = new Thread(new RestPollRunnable());
            mXmppThread = new Thread(new XmppConnectionRunnable());
                    
            createNotificationServiceAlarm();

            // The connection is made on this thread, not the main thread, because connect and
            // login block on the network.
            mXmppThread.start();
	    }
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // With START_STICKY the system recreates the service after killing it, which runs onCreate
        // and this setup again.
        return START_STICKY; // run until explicitly stopped.
    }
	
    /**
     * Schedules a repeating wakeup broadcast to NotificationServiceAlarmReceiver, first at now
     * plus 5 minutes, then every INTERVAL_FIFTEEN_MINUTES/3, that is 900000/3 = 300000 ms; being
     * inexact, the system may shift each firing.
     */
    private void createNotificationServiceAlarm() {
        
        L.d("Setting Notification Service Alarm");
        Calendar cal = Calendar.getInstance();
        
        // first alarm fires in 5 minutes
        cal.add(Calendar.MINUTE,  5);
        
        Intent alarmIntent = new Intent(this, NotificationServiceAlarmReceiver.class);
        // The same request code and intent give a PendingIntent that matches one made by an
        // earlier onCreate, so the cancel below removes that alarm before a new one is set.
        PendingIntent sender = PendingIntent.getBroadcast(this, 434343, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender); //make sure that it doesn't fire multiple times
        
        // repeats every 5 minutes
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES/3, sender);
    }
	
    /* CONCURRENT CODE */
	
    private XMPPConnection createXmppConnection() {

        // Never returns null: the connection comes back logged in on success, and otherwise
        // unconnected or disconnected, so callers test isConnected instead of null.
        Resources res = getApplicationContext().getResources();
        
        // Get the XMPP server host, port, and domain from the resources
        final String xmppHost = res.getString(R.string.xmpp_host);
        // A port resource that is not an integer throws NumberFormatException, which this method
        // does not catch.
        final int xmppPort = Integer.parseInt(res.getString(R.string.xmpp_port));
        final String xmppDomain = res.getString(R.string.xmpp_domain);

        // Create the XMPP connection configuration
        ConnectionConfiguration connConfig = new ConnectionConfiguration(xmppHost, xmppPort, xmppDomain);
        // TLS is required and self-signed certificates are refused, so the connect fails unless
        // the server's certificate validates.
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        connConfig.setReconnectionAllowed(true);
        // No roster is fetched at login; only chat messages are handled.
        connConfig.setRosterLoadedAtLogin(false);
        connConfig.setSelfSignedCertificateEnabled(false);

        XMPPConnection xmppConn = new XMPPConnection(connConfig);
        try {
            // Connect to the XMPP server and sign in with the user's profile
        	mProfile = UserProfile.login(getApplicationContext());
            if (mProfile == null) {
               // Returned unconnected, as below, so callers never get null and the polling loop
               // retries on its next pass.
               return xmppConn;
            }
            
            // A failed connect throws XMPPException, handled by the catch below.
            xmppConn.connect();
            L.d("connected to XMPP server " + xmppConn.getHost());
            L.d("XMPP connection is secure? " + xmppConn.isUsingTLS());
            if (!xmppConn.isConnected()) {
            	Log.w(TAG, "Could not connect to XMPP server");
            	return xmppConn;
            }

            L.d("Logging into XMPP server for user " + mProfile.getUserId());
            // Smack's login takes user name, password and resource; the user id is the name and
            // the device id the resource.
            xmppConn.login(
            		String.valueOf(mProfile.getUserId()),
            		mProfile.getPassword(),
            		mProfile.getDeviceId());

            mChatManager = xmppConn.getChatManager();
            // Every chat, whether opened locally or by the server, gets a message listener, so
            // messages on any conversation reach messageReceived on Smack's own thread.
            mChatManager.addChatListener(
           		 new ChatManagerListener() {
       				// Handle multiple chat conversations
    				@Override
    				public void chatCreated(
    						Chat mChat, boolean createdLocally) {
    					mChat.addMessageListener(
    						new MessageListener() {
    							// Handle a received message
    							@Override
    							public void processMessage(
    								Chat chat, org.jivesoftware.smack.packet.Message message) {
    								if (message != null) {
        								messageReceived(message);
    								}
    							}
    						});
    				}
    			});

            // These callbacks only log; reconnecting after an error is left to Smack because
            // reconnection was allowed in the configuration above.
            xmppConn.addConnectionListener(new ConnectionListener() {

                @Override
                public void reconnectionSuccessful() {
                    Log.i(TAG, "Successfully reconnected to the XMPP server.");
                }

                @Override
                public void reconnectionFailed(Exception exception) {
                    Log.i(TAG, "Failed to reconnect to the XMPP server.");
                }

                @Override
                public void reconnectingIn(int seconds) {
                    Log.i(TAG, "Reconnecting in " + seconds + " seconds.");
                }

                @Override
                public void connectionClosedOnError(Exception exception) {
                    Log.w(TAG, "Connection to XMPP server was lost.");
                }

                @Override
                public void connectionClosed() {
                    Log.i(TAG, "XMPP connection was closed.");
                }
            });

            L.d("XMPP login successful");
        } catch (XMPPException e) {
        	// A failed login leaves the socket connected; it is closed so isConnected is false and
        	// the polling loop tries the login again.
        	xmppConn.disconnect();
        	Log.w(TAG, "XMPP connection error " + e.getMessage());
            Log.w(TAG, "XMPP connection error xmppHost " + xmppHost);
            Log.w(TAG, "XMPP connection error xmppPort " + xmppPort);
            Log.w(TAG, "XMPP connection error xmppDomain " + xmppDomain);
        } catch (IllegalStateException e) {
    	    Log.w(TAG, "Could not connect to XMPP server");
            xmppConn.disconnect();
        }
        return xmppConn;
    }
	
	/************************************************
	 * 
	 * Util Functions
	 * 
	 ************************************************/

    private boolean checkLoginPossible() {
        // Has a side effect: when login is impossible it stops the service, whichever thread calls
        // it.
        if (!UserProfile.isLoginPossible(getApplicationContext())) {
	        // their login cookie/password is invalid
            L.d("Whoa, Login is Impossible, Stopping NotificationHelperService");
	        stopSelf(); // kill service if no login is possible.
	        return false;
	    }
	    return true;
    }

    /**
     * Runs on Smack's listener thread, so alertUser and everything it calls run off the main
     * thread.
     */
    private void messageReceived(org.jivesoftware.smack.packet.Message msg) {
	    MessageNotificationInfo msgInfo = MessageNotificationInfo.fromXmppMessage(msg);
	    alertUser(msgInfo);
	}
    
	// terminate
	@Override
	public void onDestroy() {
	    // The socket is closed before the field is cleared; the interrupt then wakes the polling
	    // thread from its sleep and its loop exits and unregisters the receiver.
	    if (mXmppConn != null) {
	        mXmppConn.disconnect();
	    }

	    mChatManager = null;
	    mXmppConn = null;

	    if (mXmppThread != null) {
	        mXmppThread.interrupt();
	    }

	}
	
	//binding, not used
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so no binder is returned.
		return null;
	}
	
	private void popup(MessageNotificationInfo msgInfo) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // An unset preference counts as true, so popups are on by default.
	    boolean doPopup = prefs.getBoolean("pref_popup", true);
  
	    if (doPopup) {
            Intent intent = new Intent(getBaseContext(), MessagePopupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("priority", msgInfo.getSubject());
     
            if (msgInfo instanceof ExpiredMessageNotificationInfo) {
                intent.putExtra("expired", true);
                intent.putExtra("text", msgInfo.getText());
            }

            // Only the first message id is passed to the popup, so the info must carry at least
            // one id.
            intent.putExtra("message_id", msgInfo.getMessageIds()[0]);
            startActivity(intent);
	    }
    }

	/**
	 * Always posts with id 0, so each new notification replaces the previous one instead of adding
	 * another; tapping it opens MessagesListActivity.
	 */
	private void notify(MessageNotificationInfo msgInfo) {	    
        Notification notification = new Notification(R.drawable.icon, msgInfo.getTitle(), System.currentTimeMillis());

        Intent notificationIntent = new Intent(this, MessagesListActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    
        notification.setLatestEventInfo(this, msgInfo.getTitle(), msgInfo.getText(), pendingIntent);
    
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(0, notification);
	}
	
	private void vibrate(MessageNotificationInfo msgInfo) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean doVibrate = prefs.getBoolean("pref_vibrate", true);
  
	    if (doVibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern alternates off and on times in ms: wait 0, buzz 500, pause 100, buzz
            // 500, pause 200, buzz 700, about 2000 ms in all; repeat index -1 plays it once.
            long[] pattern = new long[6];
            pattern[0] = 0; // Start immediately
            pattern[1] = 500; // Vibrate for 500 millis
            pattern[2] = 100; // Sleep for 100 millis
            pattern[3] = 500;
            pattern[4] = 200;
            pattern[5] = 700;
            vibrator.vibrate(pattern, -1);
	    }
	}

	private void ring(MessageNotificationInfo msgInfo) {

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // An empty ringtone preference, the default, means no sound is played.
	    String ringtoneUrlStr = prefs.getString("pref_ringtone", "");

	    if (ringtoneUrlStr.length() > 0) {
            Uri uri = Uri.parse(ringtoneUrlStr);

            L.d("playing " + uri.toString());

            final MediaPlayer player = MediaPlayer.create(this, uri);
            // create returns null when the ringtone can no longer be played, e.g. it was deleted.
            if (player == null)
                return;
            player.setLooping(false);
            player.start();

            // The ringtone is cut off after 3 seconds on a separate thread so the caller is not
            // blocked; each ring stops and releases its own player.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An interrupt is ignored and only ends the wait early; the player is still
                    // stopped and released.
                    try{Thread.sleep(3000);}catch(InterruptedException e){}
                    L.d("stopping ring");
                    player.stop();
                    player.release();
                }
            }).start();
	    }
	}
	
	/**
	 * Called from Smack's listener thread for XMPP messages and from RestPollRunnable for polled
	 * ones; each alert runs notify, popup, vibrate and ring in that order.
	 */
	private void alertUser(MessageNotificationInfo msgInfo) {
        notify(msgInfo);
        popup(msgInfo);
        vibrate(msgInfo);
        ring(msgInfo);
        
        //check if application is running or not.
        boolean isAppRunning = true;
        ActivityManager activityManager = (ActivityManager) this.getSystemService( ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> runningProcInfo = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo procInfo : runningProcInfo){
            if(procInfo.processName.equals("com.zentatia.docbookandroid") && 
            procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
            isAppRunning = true;
            }
        }
        
        // All of the notification's message ids are handed to AddToInboxTask.
        if (isAppRunning)
            new AddToInboxTask(false, getApplication()).execute(msgInfo.getMessageIds());
    }
	
    /*******************************************
     *  
     * Connectivity Receiver 
     *  
     */ 
    
    private class ConnectionReceiver extends BroadcastReceiver{
        
        // This is the Connection Receiver REACHING OUT to the server
        // to do a new XMPP connection
        @Override
        public void onReceive(Context context, Intent intent) {

            // onReceive runs on the main thread, so the network work of reconnecting is done in an
            // AsyncTask.
            if (checkLoginPossible())
                (new ReconnectTask()).execute();
        }      
        
        /**
         * On a live network with an authenticated connection it does nothing; on a live network
         * without one, and with a profile, it replaces the connection; with no network it
         * disconnects, so the polling loop sees isConnected false and rebuilds on its next pass.
         */
        private class ReconnectTask extends AsyncTask<Void, Void, Void>  {

            @Override
            protected Void doInBackground(Void... arg0) {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = conMgr.getActiveNetworkInfo();
                // Read once: the field is null once the service is destroyed.
                XMPPConnection conn = mXmppConn;
                if (conn == null)
                    return null;
                
                if (info != null && info.isConnected()) {
                    if (conn.isAuthenticated()) {
                        Log.i(TAG, "User is already logged into xmpp server, nothing to do");
                    } else {
                        // A null profile means the last login failed; nothing is rebuilt here and
                        // the polling loop retries instead.
                        if (mProfile != null) {
                            conn.disconnect(); // the old connection is replaced, not left open
                            mXmppConn = createXmppConnection();
                            if (mXmppConn.isConnected() && mXmppConn.isAuthenticated()) {
                                Log.i(TAG, "XMPP reconnect success");
                            }
                            else {
                                Log.i(TAG, "XMPP reconnect failed");
                            }
                        }
                    }
                }
                else {
                    Log.i(TAG, "Not connected to the network");
                    conn.disconnect();
                }
                return null;
            }
            
        }
        
    }
    
    
    
    
    /**********************************************************************************
     * 
     * The polling runnables here
     * They are pretty self-explanatory
     * 
     **********************************************************************************/
    
    private class XmppConnectionRunnable implements Runnable {

        @Override
        public void run() {
            // Gives this thread a Looper so objects that need one on their creating thread can be
            // built here; the loop itself is never run.
            Looper.prepare();
            
            L.d("Proceeding w/ Setting up NotificationHelperService");

            /*
             * If we lose our internet connection, this receiver will be
             * alerted so we can reconnect to the XMPP server
             */
            mXmppConn = createXmppConnection();
            ConnectionReceiver receiver = new ConnectionReceiver();
            registerReceiver(receiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));

            // If we have gotten our thread kill signal or our password has changed, die.
            while (!Thread.interrupted()) {
          
                // checkLoginPossible has already stopped the service in this case; breaking out
                // still unregisters the receiver below.
                if (!checkLoginPossible())
                    break;

                // Re-establish the XMPP connection if it has dropped
                Log.i(TAG, "Testing xmpp connection");
                if (!mXmppConn.isConnected()) {
                    Log.w(TAG,
                                    "Connection to xmmp server died, attempting to re-establish");
                    FlurryAgent.logEvent("XMPP connection to server died");
                    try {
                        // Any exception is caught so a failed rebuild does not end the thread; the
                        // old, unconnected connection stays and is retried five minutes later.
                        mXmppConn = createXmppConnection();
                    } catch (Exception ex) {
                        L.d("Received exception.  Handle this better.  Details follow.");
                        L.d(ex.getMessage());
                    }                    
                }
                Log.i(TAG, "xmpp connection is a alive");
                
                // Wait 5 minutes before testing the connection again
                // An interrupt (onDestroy) is kept, so the loop test above ends the thread.
                try {Thread.sleep(5 * 60 * 1000);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
            }

            // Must be the same receiver object that was registered, which is why it is held in a
            // local for the life of the loop.
            unregisterReceiver(receiver);
        }
    }


    /**
     * Asks the REST service for unread messages every 60 seconds and alerts the user for each one
     * returned; the loop has no exit condition and ignores interrupts.
     */
    private class RestPollRunnable implements Runnable
    {
        @Override
        public void run() {
            Looper.prepare();

            // The profile is read once, when the thread starts, and is not refreshed afterwards.
            UserProfile profile = UserProfile.login(getApplicationContext());

            MessageRestClient restClient = new MessageRestClient(getApplicationContext(), profile, false);

            // Loop forever
            while (true) {
                // call to see if we have any unread messages
                try {
                    List<MessageNotificationInfo> notifications = restClient.getUnreadMessages();
                    for (MessageNotificationInfo msg : notifications) 
                        alertUser(msg);
                } catch (RestException e) {
                    Log.e(TAG, "Error getting unread messages");
                }
                
                try {Thread.sleep(60 * 1000);} catch (InterruptedException e) {} // 60 seconds
            }
        }
        
    }
}
