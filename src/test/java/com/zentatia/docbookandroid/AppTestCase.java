package com.zentatia.docbookandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.data.UpdateManager;
import com.zentatia.docbookandroid.utility.StaticURLFetcher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Runs each test against a fresh server stand-in on the port the app's strings name, with the
 * app's process-wide singletons reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StubServer server;
	protected DocbookApplication app;

	@Before
	public void startServer() throws Exception {
		// Singletons are also reset before each test, so a test that failed mid-way or ran in
		// another class leaves no profile or cached data behind.
		resetSingletons();
		// Port 8765 must match the server address in the app's strings.
		server = new StubServer(8765, new File("stubs/server-data.json"));
		server.start();
		app = (DocbookApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		resetSingletons();
	}

	/**
	 * The field names must match the static fields of these classes, or getDeclaredField throws
	 * NoSuchFieldException.
	 */
	private static void resetSingletons() throws Exception {
		set(UserProfile.class, "mInstance", null);
		set(UserProfile.class, "mUsername", null);
		set(UserProfile.class, "mLoginPossibleCache", false);
		set(UpdateManager.class, "instance", null);
		set(PersistedDataModel.class, "instance", null);
		set(MessagesFascade.class, "mInstance", null);
		set(StaticURLFetcher.class, "mInstance", null);
	}

	/**
	 * Works for static fields only: Field.set ignores the null target for a static field and
	 * throws for an instance field.
	 */
	protected static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The server stand-in's data file, for a test to change and hand to restartServer. */
	protected static JSONObject serverData() throws Exception {
		return new JSONObject(Files.readString(Path.of("stubs/server-data.json")));
	}

	/** Restarts the server stand-in on a copy of its data. */
	protected void restartServer(JSONObject data) throws Exception {
		// StubServer reads its data from a file, so the changed data goes to a temporary copy and
		// the checked-in file stays untouched.
		File file = File.createTempFile("server-data", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), data.toString());
		// The old server is stopped before the new one starts, because both bind port 8765.
		server.stop();
		server = new StubServer(8765, file);
		server.start();
	}

	/** Runs the main looper and waits (up to 20 s) until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The main looper runs on every pass, so work posted back from background threads can
			// complete. The condition is checked about every 50 ms until 20,000 ms have passed.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked at least once before the deadline can fail the test.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Stores a login as LoginActivity does and logs in with it, as the splash does. */
	protected UserProfile logIn(String email, String password) {
		UserProfile.storeCredentials(app, email, password);
		UserProfile profile = UserProfile.login(app);
		// The result is unused; the call mirrors the splash, which makes it before handing the
		// profile to the app.
		profile.getPhysicianId();
		app.setUserProfile(profile);
		return profile;
	}

	/** Logs in and downloads the directory through the app's own update. */
	protected UserProfile logInAndLoad(String email, String password) throws Exception {
		UserProfile profile = logIn(email, password);
		// Goes through the app's own update path rather than filling the database directly.
		app.getUpdateManagerInstance().update(false);
		return profile;
	}
}
