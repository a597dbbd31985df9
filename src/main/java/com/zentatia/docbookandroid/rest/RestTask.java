package com.zentatia.docbookandroid.rest;

import android.os.AsyncTask;
import android.util.Log;

import com.zentatia.docbookandroid.utility.L;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * AsyncTask for rest requests
 * 
 * This should be executed by passing it an HttpRequest. 
 * 
 * onPostExecute is not implemented, so the parent will have to create their own or check for results.
 */
public class RestTask extends AsyncTask<HttpRequestBase,Void,JSONObject> {
	
	private static final String TAG = "ZentaTia.RestTask";


	@Override
	protected JSONObject doInBackground(HttpRequestBase...request) {
		// Only the first request is used; asserts are normally off on Android, so extra requests
		// are silently ignored.
		assert request.length == 1;
		
		HttpRequestBase r = request[0];
		
		JSONObject response = null;
		HttpClient httpclient = new DefaultHttpClient();
		
		try {
			L.d(r.getMethod() + " " + r.getURI());
			HttpResponse httpresponse = httpclient.execute(r);
			L.d(r.getMethod() + " Response: " + httpresponse.getStatusLine());
			// Only 200 is parsed; 204 yields an empty object, and every other status or exception
			// returns null.
			if(httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				RestHelper.JSONReply reply = RestHelper.parseResponse(httpresponse);
				
				// An array reply throws here and is caught below, so the task returns null.
				response = reply.getObject();
			} 
			else if(httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
				response = new JSONObject();
			}
			else {
				Log.w(TAG,httpresponse.getStatusLine().toString());
			}
		} catch (Exception ex) {
			Log.e(TAG,"Exception executing http request for " + r.getURI(),ex);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return response;
		
	}
	
	/**
	 * Parent will need to implement this
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		/* default NOOP */
	}

}
