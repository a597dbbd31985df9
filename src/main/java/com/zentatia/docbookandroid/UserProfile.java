package com.zentatia.docbookandroid;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zentatia.docbookandroid.data.PersistedDataModelHelper;
import com.zentatia.docbookandroid.data.UpdateManager;
import com.zentatia.docbookandroid.exceptions.LoginException;
import com.zentatia.docbookandroid.rest.PhysicianRestClient;
import com.zentatia.docbookandroid.rest.RestException;
import com.zentatia.docbookandroid.utility.L;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Process-wide singleton holding the account's credentials, OAuth consumer pair and server-side
 * ids; ids start at -1 and are filled on demand by lazyLogin.
 */
public class UserProfile {
	
	private static String TAG = "ZentaTia.UserProfile";
	private static String CREDENTIALS_FILE = "credentials.txt";
	private static String OAUTH_FILE = "oauth.txt";
	private static String INSTALL_FILE = "install.txt";
	private static UserProfile mInstance = null;
	private static String mUsername;
	private String mPassword;
	private String mBaseUrl;
	private String mAdServerId;
	private int mPhysicianId=-1;
	private int mAssociationId=-1;
	private int mUserId=-1;
	private Context mContext;
	private String mConsumerKey=null;
	private String mConsumerSecret=null;
	private static boolean mLoginPossibleCache=false;
	
	private UserProfile(String username,String password){
		mUsername = username;
		mPassword = password;
	}
	
	/**
	 * Arguments are used only on the first call; later calls return the existing instance and
	 * ignore them, until logout clears it.
	 */
	public static UserProfile getInstance(String username, String password) {
		if (mInstance == null){
			mInstance = new UserProfile(username,password);
		}
		return mInstance;
	}

	/**
	 * Only a positive result is cached; a missing file is rechecked on every call. Either reset
	 * method clears the cache.
	 */
	public static boolean isLoginPossible(Context c){
		if (!mLoginPossibleCache){
			boolean returnValue = false;
			try {
				// Opening the streams only tests that both files exist; they are closed unread.
				c.openFileInput(CREDENTIALS_FILE).close();
				c.openFileInput(OAUTH_FILE).close();
				mLoginPossibleCache=true; //cache the fact that we were able to login
			} catch (IOException e) {
				return(returnValue);
			}
		}
		return mLoginPossibleCache;
	}
	
	public static void logout(Context c){
		//this simply clears the user profile information
		UserProfile.clearPrivateData(c);
		mInstance = null;
	}

	/**
	 * Opens the credentials file and creates a user profile, this does
	 * the minimum amount of work to get a valid profile, additional 
	 * information, such as OAuth details and login data needed for
	 * the getter functions will be fetched from the server only when
	 * needed.
	 * 
	 * If credentials are not available this will return Null
	 */
	public static UserProfile login(Context c){
		//first open the credentials file
		L.d("Opening user profile and doing partial login. Network login is lazy");
		String username = "";
		String password = "";
		UserProfile returnValue = null;
		
		FileInputStream fis;
		try {
			fis = c.openFileInput(CREDENTIALS_FILE);
		} catch (FileNotFoundException e1) {
			return(returnValue);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		try {
			//Read just the username and password
			username = reader.readLine();
			password = reader.readLine();
			reader.close();
			fis.close();
		} catch (IOException e) {
			Log.e(TAG, "Error reading credentials file", e);
		}
		// If the read failed, username and password may still be empty strings, or null when the
		// file is short, and the profile is built with them anyway.
		Log.i(TAG,"logging in with " + username);
		// Because getInstance reuses an existing instance, credentials read here do not replace
		// those of a profile already in memory.
		returnValue = getInstance(username,password);
		returnValue.mContext=c;
		
		// Must follow setting mContext, since loadOAuth opens files through it.
		returnValue.loadOAuth();
				
		//Fetch the base url, the actual data is lazily loaded
		Resources res = c.getResources();
		returnValue.mBaseUrl = res.getString(R.string.base_rest_url);
		
		//return without loading data
		return(returnValue);
	}
	
	private boolean canConnect(){
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkinfos = cm.getAllNetworkInfo();
		boolean connected=false;
		// check if the device is connected to at least one network
		for (NetworkInfo networkinfo : networkinfos) {
			if (networkinfo.isAvailable()) {
				connected=true;
				break;
			}
		}
		return connected;
	}
	
	/**
	 * If we don't have an OAuth Key or any other information loaded
	 * fetch it from the server using the RESTful client.
	 */
	private void lazyLogin() throws RestException, LoginException {
		if (mUsername == null){
			Log.w(TAG,"Username is null, cannot log in at this time");
		}else{
			// We now have a username, but we might not have an oauth key. We
			// need to do a network login now so there are a few possibilities:
			// 1. One or more of the OAuth parameters are missing
			// 2. One or more of the additional parameters is missing 
			PhysicianRestClient rc = null;
			// Any missing id or OAuth half forces a full network login; once all four are set this
			// whole block is skipped and only the ad server id may still be fetched.
			if ((mPhysicianId < 0) || (mAssociationId < 0) || (mConsumerKey == null) || (mConsumerSecret == null)){
				L.d("Authenticating No OAuth or Current Physician Data, Authenticating...");
				if (!canConnect())
				{
					throw (new LoginException("No network available"));
				}
				//We must create a physician rest client in an unauthenticated mode
				rc = new PhysicianRestClient(mContext,mBaseUrl,this,false);
				// Re-reads the stored pair in case another path wrote the file after this profile
				// was loaded.
				loadOAuth();
	
				// Load OAUTH if necessary, we must do this regardless of the
				// values of the physician ID and association ID
				if ((mConsumerKey == null) || (mConsumerSecret == null)){
					L.d("Fetching OAuth Details for user " + mUsername );
					String[] consumerTuple = rc.getOAuthKey(mUsername,mPassword);	
					// A null half of the pair returns quietly rather than throwing, so callers get
					// the ids unchanged (-1 on first login) and the next getter call retries.
					if ((consumerTuple[0] == null) || (consumerTuple[1] == null)){
						L.d("Login failed due to OAuth, will try again later");
						return;
					}else{
						storeOAuth(consumerTuple[0],consumerTuple[1]);
					}
				}else{
					L.d("OAuth Details Loaded");
				}
	
				com.zentatia.dto.Physician p;
				try{
					p = rc.getPhysician(mUsername);
					mUserId = rc.getUserId(mUsername);
				}catch (RestException ex){
					// Only the physician and user id calls convert RestException into
					// LoginException; the OAuth and ad server calls let RestException through.
					throw(new LoginException("Lazy login failed",ex.reason));
				}
				// A null physician also returns without an exception, leaving the ids at -1 so a
				// later call tries again.
				if (p==null) {
					L.d("Login failed, will try again later");
					return;
				}
				mPhysicianId = p.getId();
				mAssociationId = p.getAssociationId();
				L.d("Login Data Result:" + mPhysicianId + " association:" + mAssociationId);
			}
	
			//If we have the ID's to get the AdServer details do that,
			//if we do them, get them regardless of whether they were set
			//before, we have the Oauth details if rc is not null and we can
			//reused it 
			if ((mAdServerId ==null) && mAssociationId>0){
				L.d("No Adserver Details, Loading");
				// Reuses the client built above when a full login just ran; otherwise a client is
				// built without the base url.
				if (rc == null){
					rc = new PhysicianRestClient(mContext,this,false);
				}
				mAdServerId = rc.getAssociationAdServerId(mAssociationId);
			}	
		}
	}
	
	public static void login(Context c, LoginReturnListener callback) {
		new Thread(new LoginRunnable(c, callback)).start();
	}

	public static void storeCredentials(Context c,String username,String password){
		try {
			FileOutputStream fos = c.openFileOutput(CREDENTIALS_FILE, Context.MODE_PRIVATE);
		    fos.write((username + "\n").getBytes());
		    fos.write((password + "\n").getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG,"Error writing version file",e);
		} catch (IOException e) {
			Log.e(TAG,"Error writing version file",e);
		}
	}
	
	public String getUsername(){
		return mUsername;
	}

	public String getPassword(){
		return mPassword;
	}
	
	public void setContext(Context c){
		mContext=c;
	}
	
	public void setBaseUrl(String baseUrl){
		mBaseUrl = baseUrl;
	}
	
	public String getBaseUrl(){
		return mBaseUrl;
	}
	
	public String getConsumerKey(){
		return mConsumerKey;
	}

	public String getConsumerSecret(){
		return mConsumerSecret;
	}

	
	public String getAdServerId(){
		try {
			lazyLogin();
		} catch (RestException e) {
			Log.w(TAG,"Login failed: " + e.getMessage());
		} catch (LoginException e) {
			Log.w(TAG,"Login failed: " + e.getMessage());
		}
		L.d("getAdServerId " + mAdServerId);
		return mAdServerId;
	}

	/**
	 * Unlike the other id getters, LoginException (for example no network) propagates to the
	 * caller.
	 */
	public int getAssociationId() throws LoginException {
		try {
			lazyLogin();
		} catch (RestException e) {
			Log.w(TAG,"Login failed: " + e.getMessage());
		}
		return mAssociationId;
	}
	
	public int getUserId() {
		try {
			lazyLogin();
		} catch (RestException e) {
			Log.w(TAG,"Login failed: " + e.getMessage());
		} catch (LoginException e){
			Log.w(TAG,"Login failed: " + e.getMessage());	
		}
		return mUserId;
	}
	
	public int getPhysicianId() {
		try {
			lazyLogin();
		} catch (RestException e) {
			Log.w(TAG,"Login failed: " + e.getMessage());
		} catch (LoginException e){
			Log.w(TAG,"Login failed: " + e.getMessage());	
		}
		return mPhysicianId;
	}

	public static String getDeviceId(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// A missing id or one starting with "0000" falls back to ANDROID_ID on API 9 and above,
		// else to the per-install generated id.
		if ((deviceId==null) || deviceId.startsWith("0000")){
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
				deviceId =  Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			}else{
				deviceId = getApplicationId(c);
			}
		}
		return deviceId;
	}

	public String getDeviceId() {
		return(getDeviceId(mContext));
	}

	public String getDeviceModel() {
		return android.os.Build.MODEL;
	}
	
	private void loadOAuth(){
		FileInputStream fis;
		try {
			fis = mContext.openFileInput(OAUTH_FILE);
		} catch (FileNotFoundException e1) {
			Log.d(TAG,"No Credentials File Found");
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		try {
			//Read just the consumer key and secret
			mConsumerKey = reader.readLine();
			mConsumerSecret = reader.readLine();
			reader.close();
			fis.close();
		} catch (IOException e) {
			Log.e(TAG, "Error reading credentials file", e);
		}
	}
	
	/**
	 * Wipes both files, then drops and recreates the tables so the database is empty but usable;
	 * also clears the static username, which makes lazyLogin a no-op until the next login.
	 */
	public static void clearPrivateData(Context c) {
		resetOAuthFile(c);
		resetCredentialsFile(c);
		PersistedDataModelHelper dbHelper = new PersistedDataModelHelper(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		dbHelper.dropTables(db);
		dbHelper.onCreate(db);	
		db.close();
		UpdateManager.getInstance(c).reset();
		// mUsername is static, so this affects the live instance too even if it is still
		// referenced.
		mUsername=null;
	}
	
	public static void resetOAuthFile(Context c){
		mLoginPossibleCache=false;
		if (c.deleteFile(OAUTH_FILE)){
			Log.d(TAG,"OAUTH_FILE DELETED");
		}else{
			Log.d(TAG,"OAUTH_FILE NOT DELETED");
		}
	}
	
	private static void resetCredentialsFile(Context c){
		mLoginPossibleCache=false;
		if (c.deleteFile(CREDENTIALS_FILE)){
			Log.d(TAG,"CREDENTIALS_FILE DELETED");
		}else{
			Log.d(TAG,"CREDENTIALS_FILE NOT DELETED");
		}
	}

	/**
	 * Fields are updated before the write, so a failed write still leaves this session with the
	 * new pair, but it will not survive a restart.
	 */
	private void storeOAuth(String cKey, String cSecret){
		mConsumerKey=cKey;
		mConsumerSecret=cSecret;
		try {
			FileOutputStream fos = mContext.openFileOutput(OAUTH_FILE, Context.MODE_PRIVATE);
		    // One value per line, matching the two readLine calls in loadOAuth; a value containing
		    // a newline would shift the pair.
		    fos.write((cKey + "\n").getBytes());
		    fos.write((cSecret + "\n").getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG,"Error writing version file",e);
		} catch (IOException e) {
			Log.e(TAG,"Error writing version file",e);
		}
	}
	
	private void setApplicationId(String appId){
		setApplicationId(appId,this.mContext);
	}
	private static void setApplicationId(String appId,Context c){
		try {
			FileOutputStream fos = c.openFileOutput(INSTALL_FILE, Context.MODE_PRIVATE);
		    // Written without a trailing newline; the reader takes the first line and trims it.
		    fos.write((String.valueOf(appId)).getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG,"Could not write application id to file",e);
		} catch (IOException e) {
			Log.e(TAG,"Could not write application id to file",e);
		}
	}
	
	
	private String getApplicationId(){
		return getApplicationId(mContext); 
	}

	
	/**
	 * Reads the application id from the application's private data area,
	 * generating a unique id and writing it there if it cannot be read.
	 */
	private static String getApplicationId(Context c){
		String appId;
		try{
			//Try to load the application id, if it fails we'll generate
			FileInputStream fis = c.openFileInput(INSTALL_FILE);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			appId = reader.readLine();
			reader.close();
			fis.close();
			// An empty file gets a new id, as a read error does.
			if (appId == null) throw new IOException("Empty application id file");
			return(appId.trim());
		}catch (FileNotFoundException e){
			//generate an app id
			appId = UUID.randomUUID().toString();
			setApplicationId(appId,c);
		} catch (IOException e) {
			Log.w(TAG,"Could not read application id, generating a new one");
			// A read error also generates and overwrites the id, so the device id can change after
			// an I/O failure.
			appId = UUID.randomUUID().toString();
			setApplicationId(appId,c);			
		}
		return (appId.trim());
	}
	
	/**
	 * Performs the login on a separate thread and reports the result
	 * through a callback.
	 */
	private static class LoginRunnable implements Runnable { 
		Context mContext;
		LoginReturnListener mCallback;
		
		public LoginRunnable(Context c,LoginReturnListener callback){
			mContext = c;
			mCallback = callback;
		}
		
		@Override
		public void run(){
			//We have credentials, Load data from the server
			UserProfile up = UserProfile.login(mContext);
			try{
				up.lazyLogin();
				mCallback.onLoginReturn(up,null);
			}catch (RestException e){
				Log.w(TAG,"Login failed, returning NULL userprofile");
				// RestException maps to a generic message while LoginException passes its own
				// message to the callback.
				mCallback.onLoginReturn(null,"Server error");
			}catch (LoginException e){
				Log.w(TAG,"Login failed, returning NULL userprofile");
				mCallback.onLoginReturn(null,e.getMessage());
			}
		}
	}
	
	public interface LoginReturnListener{
		public void onLoginReturn(UserProfile up,String errorMessage);
	}
}
