/*
 * Tests `UpdateManager`, which downloads specialties, physicians and pharmacies from the stub
 * server and broadcasts its progress under "progress_intent". `managerActingOnceAt` wraps the
 * application context so that one chosen percentage changes the server in the middle of an update.
 * That lets tests check that a failed update commits nothing and that records published
 * mid-download arrive with the next update. `recordProgress` captures the broadcast percentages,
 * and the last test drives `ProgressListener` directly to check how physician counts map to
 * percentages.
 */
package com.zentatia.docbookandroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.Specialty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateManagerTest extends AppTestCase {

	/** Collects the "progress_intent" percentages the update broadcasts. */
	private List<Integer> recordProgress() {
		List<Integer> progress = new ArrayList<>();
		// The list fills as broadcasts are delivered on the main looper, which is why the tests
		// idle it before comparing.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				progress.add(i.getIntExtra("ProgressPercent", -1));
			}
		}, new IntentFilter("progress_intent"));
		return progress;
	}

	/** An update manager whose first progress broadcast at the given percent runs the action. */
	private UpdateManager managerActingOnceAt(int percent, Runnable action) {
		// A one-element array lets the anonymous class flip the flag while capturing only an
		// effectively final local. The flag keeps the action from running again on later
		// broadcasts of the same percent.
		boolean[] done = { false };
		return UpdateManager.getInstance(new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent i) {
				if (i.getIntExtra("ProgressPercent", 0) == percent && !done[0]) {
					done[0] = true;
					action.run();
				}
				// Every broadcast is still passed on after the action, so receivers see every
				// percentage.
				super.sendBroadcast(i);
			}
		});
	}

	@Test
	public void failedUpdateCommitsNothingAndKeepsVersionsSoTheNextOneFetchesAll() throws Exception {
		// the first time, the server starts refusing right after the specialties were read (at 5 %)
		UpdateManager um = managerActingOnceAt(5, () -> server.setMinAppVersion("9.0"));
		logIn("alice@example.org", "alice123");
		try {
			um.update(false);
			fail("update should fail");
		} catch (UpdateException expected) {
		}
		// After the failure nothing is stored and all local versions stay -1, so the next update
		// asks for everything again.
		assertEquals(0, Specialty.listFromDB(app, false).length);
		assertEquals(-1, um.getLocalSpecialtyVersion());
		assertEquals(-1, um.getLocalPhysicianVersion());

		server.setMinAppVersion("0");
		um.update(false);
		assertEquals(6, Specialty.listFromDB(app, false).length);
		assertEquals(10, PersistedDataModel.getInstance(app).countPhysicians());
		// After the full update the local versions match the stub data: physicians 3, pharmacies
		// 2, specialties 1.
		assertEquals(Arrays.asList(3, 2, 1),
				Arrays.asList(um.getLocalPhysicianVersion(), um.getLocalPharmacyVersion(), um.getLocalSpecialtyVersion()));
	}

	@Test
	public void recordsPublishedDuringTheDownloadComeWithTheNextUpdate() throws Exception {
		// Copies physician record 3 from the stub data under new id 11 with version 4, so it is
		// newer than anything downloaded.
		JSONObject newer = serverData().getJSONArray("physicians").getJSONObject(3).put("id", 11).put("version", 4);
		// the server publishes physician 11 once the physicians were read (at 75 %)
		UpdateManager um = managerActingOnceAt(75, () -> server.publish("physicians", newer));
		logIn("alice@example.org", "alice123");
		um.update(false);
		PersistedDataModel dm = PersistedDataModel.getInstance(app);
		// The record published after the physicians were read is missing from the first update.
		// The second update fetches it because its version exceeds the stored one.
		assertEquals(10, dm.countPhysicians());
		um.update(false);
		assertEquals(11, dm.countPhysicians());
		assertTrue(dm.getPhysicians().get(0).getActive());
	}

	@Test
	public void updateWithCurrentVersionsDownloadsNothingUnlessForced() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		UpdateManager um = app.getUpdateManagerInstance();
		PersistedDataModel dm = PersistedDataModel.getInstance(app);
		// Clearing physicians locally leaves the stored versions alone. `update(false)` then
		// downloads nothing and only broadcasts 100.
		dm.clearPhysicians();
		List<Integer> progress = recordProgress();
		um.update(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, dm.countPhysicians());
		assertEquals(Arrays.asList(100), progress);

		um.update(true); // asks for newer records only, of which there are none
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(100, 5, 75, 85, 100), progress);
		assertEquals(0, dm.countPhysicians());
	}

	@Test
	public void progressMapsImportedPhysiciansOntoFiveToSeventyFive() throws Exception {
		List<Integer> progress = recordProgress();
		// `ProgressListener` is an inner class, so it is created through a manager instance.
		UpdateManager.ProgressListener listener = app.getUpdateManagerInstance().new ProgressListener();
		listener.updatePhysicianChunk(100); // total not known yet: no report
		// Once the total is known, counts accumulate. The first report is 250 of 1000, mapped to 5
		// + 0.25 × 70 = 22.5 and reported as 23; after 750 more, 1000 of 1000 maps to 75.
		listener.mPhysiciansExpected = 1000;
		listener.updatePhysicianChunk(150); // 250 of 1000
		listener.updatePhysicianChunk(750);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(23, 75), progress);
	}
}
