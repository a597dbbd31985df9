// Stand-in for the BugSense crash-reporting library, which no registry serves: it logs uncaught
// exceptions locally and sends nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static boolean sInstalled;

	public static synchronized void setup(Context context, final String apiKey) {
		if (sInstalled) {
			return;
		}
		sInstalled = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log.e("BugSenseHandler", "crash report (" + apiKey + ") from " + t.getName(), e);
				if (previous != null) {
					previous.uncaughtException(t, e);
				}
			}
		});
	}
}
