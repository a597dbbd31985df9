/*
 * Splash screen that logs the user in, checks the app version with the server and starts the data
 * load, then hands over to the main screen. onCreate shows the update progress dialog, registers a
 * receiver for data-load failures and calls doLoginUpdate. doLoginUpdate either logs in from
 * stored state or sends the user to LoginActivity and picks up again in onActivityResult. Both
 * paths end in startApp, whose StartApp runnable does the version check on a worker thread and
 * posts progress and error dialogs to the UI thread. It then posts the data load, and the loaded
 * callback opens MainContainerActivity. A failure broadcast offers a retry, which reruns
 * doLoginUpdate, or an exit.
 */
package com.zentatia.docbookandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.zentatia.docbookandroid.DocbookApplication;
import com.zentatia.docbookandroid.OtherUI.UpdateProgressDialog;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.data.UpdateManager;
import com.zentatia.docbookandroid.exceptions.LoginException;
import com.zentatia.docbookandroid.utility.L;
import com.flurry.android.FlurryAgent;

public class SplashActivity extends Activity {

	/**
	 * Shared by the progress dialog and the failure dialog's buttons, so retry and exit follow the
	 * same path from either place.
	 */
	protected ProgressOnFinished mOnFinished;
	protected UpdateProgressDialog mProgressDialog;
	private BroadcastReceiver mReceiver;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d("Showing Splash Page");
		setContentView(R.layout.splash);
		
		mOnFinished = new ProgressOnFinished();
		mProgressDialog = new UpdateProgressDialog(this,mOnFinished);
					
		//register for load broadcast
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {					
				L.d("Creating Failure Dialog");
				// The progress dialog is hidden so the question is not covered. The dialog cannot
				// be cancelled, so the user must pick Yes, which calls onRetry, or No, which calls
				// onFailure and ends the process.
				mProgressDialog.hide();
				
				AlertDialog.Builder  builder = new AlertDialog.Builder(context);
				
		        builder.setMessage("There was an error loading the data, would to like to try again?");
		        builder.setCancelable(false);
		        
		        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	        			L.d("Data Load Failure, User Opted Retry");
	        			mOnFinished.onRetry();	        			
	        		}
	        	});
	        	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {		        			
	        			L.d("Data Load Failure, User Opted Fail");
	        			mOnFinished.onFailure("Data update failed");
	        		}
	        	});
	        	builder.show();
			}						
		};
		// Any broadcast with this action string opens the retry dialog. The receiver is
		// unregistered in onDestroy, so this registration must stay in onCreate.
		registerReceiver(mReceiver,new IntentFilter("DATA_LOAD_FAILURE_INTENT")); 
		
		mProgressDialog.show();
		
		// Login starts at once, with the progress dialog already showing.
		doLoginUpdate();		
	}
	
	/**
	 * Tries a stored login only when isLoginPossible allows it. A null profile, whether from
	 * skipping or from a failed login, opens LoginActivity with request code 0, and its result
	 * comes back through onActivityResult. A profile goes straight to startApp.
	 */
	protected void doLoginUpdate()
	{
		L.d("Logging in");
		UserProfile profile = null;

		if(UserProfile.isLoginPossible(getApplicationContext()))
		{
			profile = UserProfile.login(getApplicationContext());
		}
		
		if(profile == null)
		{
			L.d("Intent w/ LoginActivity");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
					startActivityForResult(intent, 0);								
				}				
			});
			
		}
		else
		{
			L.d("Calling startApp");
			startApp(profile);
		}		
	}
	
	@Override	
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK logs in again, through the listener form of login. Any other result, such
		// as backing out of the login screen, closes the splash screen.
		if(resultCode == Activity.RESULT_OK)
		{
			UserProfile.login(getApplicationContext(), new UserProfile.LoginReturnListener()  {
				public void onLoginReturn(UserProfile userProfile, final String errorMessage) {
					if(userProfile != null)
					{
						startApp(userProfile);				
					}
					else
					{
						// The login failed: say why and show the login screen again.
						runOnUiThread(new Runnable(){
							public void run() {
								Toast.makeText(SplashActivity.this, "Login failed: " + errorMessage, Toast.LENGTH_LONG).show();
								startActivityForResult(new Intent(SplashActivity.this, LoginActivity.class), 0);
							}
						});
					}
				} }			
			);
		}
		else
		{
			finish();
		}
	}
	
	/**
	 * StartApp sleeps while it waits for the user, so it needs its own thread off the UI thread.
	 * Each call starts a new thread, so a retry runs another full StartApp.
	 */
	protected void startApp(UserProfile userProfile)
	{
		final StartApp sa = new StartApp(userProfile);
		Thread t = new Thread(sa);
		t.start();		
	}
	
	/**
	 * Posted with runOnUiThread because StartApp runs on a worker thread. Calling show() again
	 * brings the dialog back after the failure dialog hid it.
	 */
	protected class UpdateProgress implements Runnable
	{
		private String mTitle;
		private String mMessage;
		
		public UpdateProgress(String title,String message)
		{
			mTitle = title;
			mMessage = message;
		}
			
		public void run() {
			mProgressDialog.setTitle(mTitle);
			mProgressDialog.setMessage(mMessage);
			mProgressDialog.show();
		}				
	}
		
	/**
	 * Hands the profile to the application, checks the version on a worker thread and waits for any
	 * error dialog to be acknowledged. It then starts the data load on the UI thread.
	 */
	protected class StartApp implements Runnable 
	{
		/**
		 * Written from the UI thread by the OK listener and read by the polling loop, so it is
		 * volatile.
		 */
		private volatile boolean mCanFinish = false;
		private Toast mErrorToast;
		private final UserProfile mProfile;
		
		/**
		 * Posted to the UI thread, so loadData is called there. Completion is reported through the
		 * DBDataLoadedListener that run() sets before posting this.
		 */
		class DataLoader implements Runnable
		{
			DocbookApplication mApp ;
			
			public DataLoader(DocbookApplication app)
			{
				mApp = app;
			}
			
			public void run()
			{
				mApp.loadData();
			}
		}
		
		/**
		 * Used when a login fails with no reason. It hides the progress dialog and shows a message
		 * that cannot be cancelled; its OK button sets mCanFinish, which lets the polling loop go
		 * on to load data.
		 */
		class AlertRunnable implements Runnable
		{
			AlertDialog mDialog;
			String mMessage;
			
			public AlertRunnable(String msg)
			{
				mMessage = msg;
			}
			
			public void run()
			{
				mProgressDialog.hide();
				mDialog = new AlertDialog.Builder(SplashActivity.this)
					.setCancelable(false)
					.setMessage(mMessage)
					.setPositiveButton("OK", onOK)
					.create();
				mDialog.show();
			}
		
			DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mCanFinish = true;
				}
			};
		}
				
		public StartApp(UserProfile profile)
		{
			mProfile = profile;
		}
		
		/**
		 * Runs on the thread from startApp. The UI only changes through runOnUiThread posts, and
		 * the method waits on mCanFinish before it starts the data load.
		 */
		public void run()
		{
			final DocbookApplication app = (DocbookApplication) getApplication();
			UpdateManager updater = app.getUpdateManagerInstance();				
			// The version check asks the server with this profile, so it is handed over first.
			app.setUserProfile(mProfile);
			
			try {				
				runOnUiThread(new UpdateProgress("Logging in","Logging in."));
				// When checkVersion returns false, the title picks one of two messages. A local
				// physician version of -1 gets the first-download message; any other value gets
				// the shorter update message.
				if(!updater.checkVersion()) {					
					if(updater.getLocalPhysicianVersion() == -1)
					{
						UpdateProgress runnable = new UpdateProgress(
								"Downloading Physician Directory",
								"This may take several minutes and will only happen once.");
						runOnUiThread(runnable);
					}
					else
					{
						UpdateProgress runnable = new UpdateProgress(
								"Updating Data",
								"This should take a moment.");
						runOnUiThread(runnable);
					}
				}
				// On success the flag is set here, so the polling loop below exits without
				// sleeping.
				mCanFinish = true;
			} catch (LoginException ex)				
			{
				// The reason decides what comes next. "expired" and "inactive" show exit dialogs
				// and return, so no data is loaded. Any other non-null reason carries on as if
				// login had worked. A null reason shows AlertRunnable and waits for its OK.
				L.d("Login failed, reason:" + ex.reason);
				
				if(ex.reason != null)
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					builder.setCancelable(false);
					
					if(ex.reason.equals("expired"))
					{						
						builder.setMessage("A newer version of this application is required. Please update via the marketplace");
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								System.exit(0);
							}
						});
						// dialogs must be shown on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								builder.show();
							}
						});
						return;
					}
					else if(ex.reason.equals("inactive"))
					{
						builder.setMessage("Account in inactive, please contact support.");
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								DocbookApplication app = (DocbookApplication) getApplication();
								// An inactive account also has its private data cleared before the
								// process exits.
								UserProfile.clearPrivateData(app);
								System.exit(0);
							}
						});						
						runOnUiThread(new Runnable() {
							public void run() {
								builder.show();
							}
						});
						return;
					}
					else
					{
						//keep going!
						mCanFinish = true;
					}
				}
				else
				{					
					AlertRunnable runnable = new AlertRunnable("Error communicating with ZentaTia server. The app will operate with limited functionality until it can reconnect. The app will automatically reconnect when possible.");
					runOnUiThread(runnable);
				}
			}
						
			//We should fix this to wait on the alert but it works for now...
			while(!mCanFinish)
			{
				try {
					// Polls every 200 ms. For example, if the user takes 3 s to tap OK, the loop
					// sleeps about 15 times before going on.
					Thread.sleep(200);
				} catch (InterruptedException ignore) {}
			}
			
			L.d("Starting app, profile: " + mProfile);
			// The listener is set before DataLoader is posted, so it is already in place when
			// loading finishes.
			app.setOnDataLoadedListener(new DocbookApplication.DBDataLoadedListener() {
				
				public void onDataLoaded() {
					L.d("onDataLoaded");
					Intent i = new Intent(SplashActivity.this, MainContainerActivity.class);
					startActivity(i);
					// Finishing the splash screen keeps the back button from returning to it.
					SplashActivity.this.finish();
					
					// mErrorToast is never assigned, so no toast is shown here.
					if(mErrorToast != null)
						mErrorToast.show();
				}
			});
			
			L.d("Calling UpdateManager.loadData()");
			runOnUiThread(new DataLoader(app));
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop for this screen.
		FlurryAgent.onStartSession(this, getString(R.string.flurri_api_key));  
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Callbacks for the progress dialog and the failure dialog. onRetry resets progress to 0 and
	 * redoes the whole login, not only the data load. onFailure ends the process.
	 */
	private class ProgressOnFinished implements UpdateProgressDialog.OnFinished
	{
		public void onSuccess()
		{
			L.d("Data update success");
			mProgressDialog.dismiss();
		}
		
		public void onRetry()
		{
			mProgressDialog.setProgress(0);
			mProgressDialog.show();
			doLoginUpdate();
		}
		
		public void onFailure(String reason)
		{
			L.d("Data update failure: " + reason);
			System.exit(0);
		}				
	}
}
