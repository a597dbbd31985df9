/*
 * Sends JSON requests to the service and returns parsed replies for the subclasses built on it.
 * The constructors fix the base URL, the connectivity service and the app version. createRequest
 * builds a GET, POST, PUT or DELETE request carrying the caller's headers plus authorization,
 * device and Accept headers. jsonHttpMessage first checks that some network is available, then
 * executes the request with a growing timeout and turns non-200 statuses into RestException. The
 * authorization header is rebuilt for each request from the profile's consumer key and secret.
 */
package com.zentatia.docbookandroid.rest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.data.UpdateManager;
import com.zentatia.docbookandroid.exceptions.LoginException;
import com.zentatia.docbookandroid.utility.L;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	private static final String TAG = "ZentaTia.RestClient";
	protected Context mContext;
	protected String mBaseUrl;
	protected UserProfile mUserProfile;
	/**
	 * Set and cleared through setProgressListener and removeProgressListener; while null, no
	 * progress is reported.
	 */
	protected UpdateManager.ProgressListener mProgressListener;
	protected boolean mCompress;
	
	protected ConnectivityManager mConnectivityManager;
	/**
	 * Sent as the appVersion header on every request; it is "unknown" when the package lookup
	 * fails.
	 */
	protected String mAppVersion;
	static DateFormat dateFormatter =  new SimpleDateFormat("MM/dd/yyyy");

	public RestClient(Context context, String baseUrl,
			UserProfile profile, boolean compress) {
		// The three-argument constructor runs first, and the given baseUrl then replaces the URL
		// it chose from the profile or resources.
		this(context, profile, compress);
		mBaseUrl = baseUrl;
	}
	
	public RestClient(Context context,
			UserProfile profile, boolean compress) {
		// The profile's own URL wins when present; otherwise the string resource base_rest_url is
		// used.
		if ((profile==null) || (profile.getBaseUrl()==null)) {
			mBaseUrl = context.getResources().getString(R.string.base_rest_url);
		} else {
			mBaseUrl = profile.getBaseUrl();
		}
		
		mUserProfile = profile;
		mCompress = compress;
		mConnectivityManager = (ConnectivityManager) 
				   context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mContext = context;
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			mAppVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Could not get version from package");
			mAppVersion = "unknown";
		}
	}
	
	public int getUserId(String email) throws RestException {
		String url = mBaseUrl + "/secure/userLookup?"
				+ "emailAddress=" + URLEncoder.encode(email);
		
		int userId;
		JSONObject root = jsonHttpMessage(url, "GET").getObject();
		// Unlike getPhysician, a missing object throws instead of returning a default; a reply
		// without an integer id also throws.
		if (root == null) {
			throw new RestException("REST reply was empty");
		} 
		try {
			userId = root.getInt("id");
		} catch (JSONException e) {
			Log.e(TAG, "Error decyphering JSON object", e);
			throw new RestException ("Error decyphering JSON object", e);
		}
		
		return userId;
	}
	
	public String getAssociationAdServerId(final int associationId) throws RestException {
		String url = mBaseUrl + "/secure/adserver?"
				+ "association=" + associationId;
		
		String adServerId;
		JSONObject root = jsonHttpMessage(url, "GET").getObject();
		if (root == null) {
			throw new RestException("REST reply was empty");
		} 
		// A reply without sId yields an empty string rather than an error.
		adServerId = root.optString("sId", "");
		
		return adServerId;
	}
	
	public String[] getOAuthKey(String email, String password) throws RestException,
			LoginException {
		String url = mBaseUrl + "/secure/key?" + "username="
				+ URLEncoder.encode(email);
		HashMap<String, String> headers = new HashMap<String, String>();
		// The password travels as a request header, not in the query string with the username.
		headers.put("password", password);
		String consumerTuple[] = new String[2];
		JSONObject root = jsonHttpMessage(url, headers, "POST").getObject();

		try {
			// A server-side error key becomes a LoginException carrying the server's message;
			// otherwise the result is consumerKey then consumerSecret, in that order.
			if (root.has("error")) {
				throw new LoginException(root.getString("error"));
			}
			consumerTuple[0] = root.getString("consumerKey");
			consumerTuple[1] = root.getString("consumerSecret");
		} catch (JSONException e) {
			throw new RestException("Error decyphering JSON object: " + root.toString(), e);
		}
		return consumerTuple;
	}
	
	public void setProgressListener(UpdateManager.ProgressListener listener) {
		L.d("Received ProgressListener " + listener);
		mProgressListener = listener;
	}
	
	public void removeProgressListener() {
		L.d("Clear ProgressListener");
		mProgressListener = null;
	}
	
	protected HttpRequestBase createRequest(String url, HashMap<String, String> headers, String method) {
		
		HttpRequestBase request;
		// Anything that does not match one of these three literals produces a GET request.
		if (method == "POST") {
			request = new HttpPost(url);
		} else if (method == "PUT") {
			request = new HttpPut(url);
		} else if (method == "DELETE") {
			request = new HttpDelete(url);
		} else {
			request = new HttpGet(url);
		}
		// Caller headers go on before the standard ones, and addHeader appends, so a
		// caller-supplied Authorization or Accept is sent alongside the standard one rather than
		// replacing it.
		for (String k : headers.keySet()) {
			request.addHeader(k, headers.get(k));
		}
		
		request.addHeader("Authorization", getAuthorizationHeader());
		L.d("Authorization header added");
		
		request.addHeader("deviceUDID", mUserProfile.getDeviceId());
		request.addHeader("androidVersion", Build.VERSION.RELEASE);
		request.addHeader("deviceModel", mUserProfile.getDeviceModel());
		request.addHeader("appVersion", mAppVersion);
		L.d("Device id: " + mUserProfile.getDeviceId());
		// With compression on, zip is advertised as an accepted reply type in addition to JSON.
		if (mCompress) {
			request.addHeader("Accept", "application/json, application/zip");
		} else {
			request.addHeader("Accept", "application/json");
		}
		return request;
	}

	
	public RestHelper.JSONReply jsonHttpMessage(String url, String method) throws RestException {
		return jsonHttpMessage(url, new HashMap<String, String>(), method);
	}
	
	
	public RestHelper.JSONReply jsonHttpMessage(String url, HashMap<String, String> headers, String method) throws RestException {

		// One available network is enough. Without one, no request is made and the caller gets a
		// reply holding an error key instead of an exception, so callers see a reply lacking the
		// fields they expect.
		NetworkInfo[] networkInfos = mConnectivityManager.getAllNetworkInfo();
		boolean networkAvailable = false;
		for (NetworkInfo networkInfo: networkInfos) {
			if (networkInfo.isAvailable()) {
				networkAvailable = true;
				break;
			}
		}
		if (!networkAvailable) {
			Log.w(TAG, "No network available");
			RestHelper.JSONReply reply = RestHelper.createNullReply();
			try {
				reply.getObject().put("error", "No network available");
			} catch (JSONException e) {
				Log.e(TAG, "Error creating JSON reply", e);
			}
			return reply;
		}
		
		HttpRequestBase request = createRequest(url, headers, method);
		
		L.d(request.getMethod() + " " + url);
		return jsonHttpMessage(url, request);
	}

	/**
	 * Timeouts run 5000, 10000, 20000 and 40000 ms, so there are at most four attempts, and the
	 * next value, 80000, ends the loop. The same request object is re-executed on each attempt, so
	 * its Authorization timestamp and nonce stay the same across retries.
	 */
	protected RestHelper.JSONReply jsonHttpMessage(String url, HttpRequestBase request) throws RestException {

		
		// Retry with a doubled socket timeout after every failed attempt
		for (int timeout = 5000; timeout < 60000; timeout *= 2) {

			try {
				// A new client for each attempt carries that attempt's timeout.
				HttpClient httpclient = new TrustedHttpClient(timeout);
				HttpResponse response = httpclient.execute(request);

				L.d(request.getMethod() + " Response: " + response.getStatusLine());
				// A non-200 status throws at once without a retry, because RestException is not
				// among the caught types; the server's reason header, if present, is kept in the
				// exception's reason field.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Header reasonHeader = response.getFirstHeader("reason");
					String reason = null;
					if (reasonHeader != null) {
						reason = reasonHeader.getValue();
					}
					Log.w(TAG, "Got response " + response.getStatusLine() + ": " + reason);
					throw new RestException("Error while executing REST request " + url + ", status: " + response.getStatusLine(), reason);
				}

				return RestHelper.parseResponse(response);
			} catch (SocketTimeoutException e) {
				Log.w(TAG, "Socket timeout, retrying");
			} catch (ConnectTimeoutException e) {
				Log.w(TAG, "Socket timeout, retrying");
			} catch (HttpHostConnectException e) {
				Log.w(TAG, e.getMessage() + ", retrying");
			} catch (SocketException e) {
				Log.w(TAG, "Socket error, retrying");
			} catch (ClientProtocolException e) {
				Log.w(TAG, "Exception executing http request for " + url + " : " + e);
			} catch (IOException e) {
				Log.w(TAG, "Exception executing http request for " + url + " : " + e);
			}
		}
		// Reached after all four attempts have failed, whatever the cause, even one that was not a
		// timeout.
		throw new RestException("Timeout while reading from socket");
	}



	/**
	 * Returns an empty string when there is no profile or no consumer key, so the request then
	 * carries an empty Authorization header.
	 */
	protected String getAuthorizationHeader() {
		String auth = "";
		if ((mUserProfile != null) && (mUserProfile.getConsumerKey() != null)) {
			String oauth_signature_method = "PLAINTEXT";
			String oauth_version = "1.0";
			String oauth_consumer_key = mUserProfile.getConsumerKey();

			// With PLAINTEXT signing, the signature is the consumer secret and the token secret
			// joined by &; no token secret is used, so it ends in a bare &.
			String oauth_consumer_secret = mUserProfile.getConsumerSecret() + "&";
			// Whole seconds since the epoch: 1234567 ms becomes 1234.
			String oauth_timestamp = ((Long) (new Date().getTime() / 1000))
					.toString();
			// A new random nonce is made each time the header is built.
			String oauth_nonce = UUID.randomUUID().toString();
			String realm = mContext.getResources().getString(R.string.oauth_realm);
			auth = "OAuth realm=\"" + realm + "\"" +
					",oauth_consumer_key=\"" + oauth_consumer_key + "\"" +
					",oauth_signature=\"" + oauth_consumer_secret + "\"" +
					",oauth_signature_method=\"" + oauth_signature_method + "\"" +
					",oauth_timestamp=\"" + oauth_timestamp + "\"" +
					",oauth_nonce=\"" + oauth_nonce + "\"" +
					",oauth_version=\"" + oauth_version +  "\"";
		}

		return auth;
	}
	

}
