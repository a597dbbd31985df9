/*
 * Fetches one ad from an ad server. The app id and device id are wrapped in JSON, Base64-encoded
 * and appended to a base URL taken from resources. The JSON reply is then read for a destination
 * URL and a media URL. Failures are printed rather than thrown, so callers get an AdToDisplay
 * whose fields may be null.
 */
package com.zentatia.docbookandroid.rest;

import android.content.Context;
import android.util.Log;

import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.utility.L;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class AdserverClient {

	private static String TAG = "ZentaTia.AdserverClient";

	/**
	 * This is an inner class, so each instance belongs to an AdserverClient. Both fields stay null
	 * unless a reply is parsed.
	 */
	public class AdToDisplay {
		public String destinationURLStr;
		public String mediaURLStr;

	}
	
	private static final String MEDIA_URL_KEY = "media";
	private static final String MEDIA_IMAGE_KEY = "image";
	private static final String ERROR_KEY = "error";
	private static final String AD_ID_KEY = "id";
	private static final String DESTINATION_URL_KEY = "destinationURL";
	private static final String APPID = "APPID";
	private static final String UID = "UID";
	private static final String SUCCESS_KEY = "success";
	private static final String DISPLAY_TIME_KEY = "displayTime";

	
	private String mAdServerId;
	
	private String mBaseUrlStr;

	private String mDeviceId;

	public 	AdserverClient(Context context, String deviceId, String adServerId){
		mAdServerId = adServerId;
		mBaseUrlStr = context.getResources().getString(R.string.adserver_base_url);
		mDeviceId = deviceId;
	}
	
	public AdToDisplay getAd(){
		AdToDisplay ret = new AdToDisplay();
		// Example: app id "A" and device id "D" give {"APPID":"A", "UID":"D"}.
		String toJson = String.format("{\"%s\":\"%s\", \"%s\":\"%s\"}",APPID, mAdServerId, UID, mDeviceId);
		// The Base64 encoder can insert line breaks, and stripping CR and LF keeps the parameter
		// on one line inside the URL.
		String param = Base64.encodeBytes(toJson.getBytes()).replaceAll("(\\r|\\n)", "");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(mBaseUrlStr + param);
		try {
		    HttpResponse response = httpclient.execute(httpget);
		    HttpEntity entity = response.getEntity();
		    L.d("Entity:"+entity);
		    L.d("Entity Length:"+(entity != null ? entity.getContentLength() : -1));
		    // A reply with no declared length (-1) or an empty body is skipped, which leaves both
		    // URLs null.
		    if (entity != null && entity.getContentLength() > 0) {
		    	InputStream instream = entity.getContent();
		    	// The buffer is sized from the declared Content-Length, cast to int.
		    	byte [] buf = new byte[(int) entity.getContentLength()];            
	            // readFully reads until the buffer is full, as a single read() can return fewer
	            // bytes than requested; the stream is closed even when reading fails.
	            try {
	            	new DataInputStream(instream).readFully(buf);
	            } finally {
	            	instream.close();
	            }
	            // The bytes are decoded with the platform default charset.
	            String responseStr = new String(buf);
		        JSONObject jo = new JSONObject(responseStr);
		        // A reply with success set to false is only logged, and both keys are still read.
		        // If "media" is missing, the JSONException is caught after destinationURLStr has
		        // already been set, so the result is half filled.
		        if (!jo.optBoolean(SUCCESS_KEY, true)) {
		        	Log.w(TAG, "No ad served");
		        }
		        ret.destinationURLStr = jo.getString(DESTINATION_URL_KEY);
		        ret.mediaURLStr = jo.getString(MEDIA_URL_KEY);
		        L.d(responseStr);
		    }
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} catch (JSONException je){
			je.printStackTrace();
		}
		// Never null, even when every step failed.
		return ret;
	}

	@Override
	public String toString() {
		return "mAdServerId=" + mAdServerId + ", mDeviceId=" + mDeviceId;
	}

	
    
	
}
