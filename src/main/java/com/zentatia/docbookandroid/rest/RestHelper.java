/*
 * Turns an HTTP response body into a JSON reply. parseResponse checks the entity's content type to
 * decide on gzip decoding, reads the body into a string with entityToString, then parses it as a
 * JSONObject or, failing that, as a JSONArray. A body that cannot be read or parsed becomes an
 * empty-object reply from createNullReply. JSONReply records which kind it holds, so callers ask
 * for the kind they expect and get a RestException on a mismatch.
 */
package com.zentatia.docbookandroid.rest;

import android.util.Log;

import com.zentatia.docbookandroid.utility.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestHelper {
	
	private static final String TAG ="ZentaTia.RestHelper";
	
	/**
	 * Basic container class for replies
	 */
	public class JSONReply {
		private Object mObject = null;
		/**
		 * Decides which getter succeeds; it stays false for the object constructor, so only the
		 * array constructor makes getArray usable.
		 */
		private boolean mIsArray = false;
		
		private JSONReply() {
			
		}
		
		private JSONReply(JSONArray array) {
			this.mObject = array;
			this.mIsArray = true;
		}
		
		private JSONReply(JSONObject object) {
			this.mObject = object;
		}
		
		/**
		 * Throws RestException unless this reply was built from a JSONArray.
		 */
		public JSONArray getArray() throws RestException {
			if(!this.mIsArray)
				throw new RestException("Expected JSONArray, got JSONObject");
			return (JSONArray) this.mObject;
		}
		
		/**
		 * Throws RestException for an array reply; otherwise returns the held object.
		 */
		public JSONObject getObject() throws RestException {
			if(this.mIsArray)
				throw new RestException("Expected JSONObject, got JSONArray");
			return (JSONObject) this.mObject;
		}
	}
	
	/**
	 * Helper method to create null replies
	 */
	public static JSONReply createNullReply() {
		// JSONReply is a non-static inner class, so an enclosing RestHelper instance is needed;
		// the empty JSONObject means getObject returns {} rather than null.
		RestHelper helper = new RestHelper();
		return helper.new JSONReply(new JSONObject());
	}
	
	/**
	 * returns the contents of a http response as a String
	 */
	public static String entityToString(HttpEntity entity, boolean responseCompressed) {
	    InputStream instream;
	    String result = null;
		try {
			// If the content stream can't be opened, null is returned, which parseResponse turns
			// into the null reply.
			instream = entity.getContent();
		} catch (Exception e) {
			Log.e(TAG,"Exception getting contents from http response",e);
			return result;
		}
		if(responseCompressed) {
			result = decompress(instream);
		} else {
			// Uses the platform default charset; readLine strips line ends and each line gets '\n'
			// back, so "a\r\nb" comes out as "a\nb\n".
			BufferedReader rd = new BufferedReader(new InputStreamReader(instream));
			String line;
			StringBuilder sb = new StringBuilder();
			try {
				while((line = rd.readLine()) != null ) {
					sb.append(line + '\n');
				}
			} catch (IOException e) {
				// On a read error the lines read so far are still returned.
				Log.e(TAG,"Exception getting contents from http response",e);
			}
			result = sb.toString();
		}
	    return result;
	}
	
	public static JSONReply parseResponse(HttpResponse response){
		boolean responseCompressed = false;
		JSONReply reply = null;
		// Any content type containing "zip", such as "application/x-gzip", selects decompression.
		if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("zip")) {
			responseCompressed = true;
		}
		HttpEntity entity = response.getEntity();
		
		// contents is null if the stream could not be opened, which gives the null reply.
		String contents = entityToString(entity,responseCompressed);
		if (contents == null) {
			return RestHelper.createNullReply();
		}
		
		L.d("Marshalling message of length " + contents.length());
		
		RestHelper helper = new RestHelper();
		
		// An object is tried first, so "[1,2]" fails here and is then parsed as an array.
		try {
			reply = helper.new JSONReply(new JSONObject(contents));
		} catch (JSONException e) {
			try {
				reply = helper.new JSONReply(new JSONArray(contents));
			} catch (JSONException e2) {
				Log.e(TAG,"Exception constructing JSON object",e2);
				// An unparseable body, including the empty string a failed decompression gives,
				// yields the same empty-object reply as a literal "{}".
				reply = RestHelper.createNullReply();
			}
			
		}
		
		return reply;
	}
	
	/*
	 * Decompression method for gzip Responses
	 */
	private static String decompress(InputStream is) {
	    GZIPInputStream zis = null;
	    Reader reader = null;
	    StringWriter writer = null;
	    char[] tmp = new char[1024];
	    // Only set after the whole stream is read, so an IOException mid-stream returns "" and
	    // discards partial text.
	    String returnString = "";
	    try {
	        L.d("Decompressing Response");
	        zis = new GZIPInputStream(is);
	        reader = new InputStreamReader(zis);
	        writer = new StringWriter();

	        int readCount = 0;
	        while ((readCount = reader.read(tmp)) > 0) {
	            writer.write(tmp, 0, readCount);
	        }

	        returnString = writer.toString();
	    } catch (IOException e) {
	    	Log.e(TAG,"Exception decompressing",e);
	    } finally { 
	        try {
	            // Closing the reader also closes the GZIPInputStream and the entity stream beneath
	            // it.
	            if (reader != null) reader.close();
	        	if (writer != null) writer.close();
			} catch (IOException e) {
				Log.e(TAG,"Exception decompressing",e);
			}
	       
	    }
	    return returnString;
	}
}
