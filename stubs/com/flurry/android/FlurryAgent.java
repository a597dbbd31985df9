// Stand-in for the Flurry analytics agent, which no registry serves. It keeps sessions and events
// in memory and uploads nothing; the library's tasks c, e and o in src/main/java run through it:
// a session start posts an e, a session end a c, which after g milliseconds posts an o.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
	/** Delay before an ended session is closed for good, in ms. */
	static long g = 10000;
	/** Whether reports are uploaded after a session; the stand-in never uploads. */
	static boolean l = false;

	private static final FlurryAgent sAgent = new FlurryAgent();

	final Handler n = new Handler(Looper.getMainLooper());
	final Reporter U = new Reporter();
	/** Set once the agent has been initialised. */
	boolean q_2;
	private int mOpenSessions;
	private final List<String> mEvents = new ArrayList<String>();

	final class Reporter {
		void b() {
		}
	}

	/**
	 * The apiKey is ignored in this stub, unlike the Flurry agent, which uses it to identify the
	 * app.
	 */
	public static void onStartSession(Context context, String apiKey) {
		sAgent.n.post(new e(sAgent, context, false));
	}

	public static void onEndSession(Context context) {
		sAgent.n.post(new c(sAgent, false, context));
	}

	public static void logEvent(String event) {
		synchronized (sAgent) {
			sAgent.mEvents.add(event);
		}
	}

	static void access$2000(FlurryAgent agent, Context context) {
		agent.q_2 = true;
	}

	static void access$2100(FlurryAgent agent, Context context, boolean forceRefresh) {
		synchronized (agent) {
			agent.mOpenSessions++;
		}
	}

	static void access$2400(FlurryAgent agent, Context context) {
		synchronized (agent) {
			if (agent.mOpenSessions == 0) {
				agent.mEvents.clear();
			}
		}
	}

	static void access$2500(FlurryAgent agent) {
		synchronized (agent) {
			if (agent.mOpenSessions > 0) {
				agent.mOpenSessions--;
			}
		}
	}

	void i() {
	}
}
