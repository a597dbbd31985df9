/*
 * Logging shortcuts under one tag: d logs at info level only while enabled is true, e always logs,
 * and null messages print a placeholder.
 */
package com.zentatia.docbookandroid.utility;

import android.util.Log;

public class L {
	
	public final static boolean enabled = false;
	
	protected static final String tag = "ZentaTia";

	public static void d(String msg) {
		if(enabled)
			Log.i(tag, (msg == null) ? "[null message]" : msg);
	}

	public static void e(String msg) {
		Log.e(tag, (msg == null) ? "[null message]" : msg);
	}

}
