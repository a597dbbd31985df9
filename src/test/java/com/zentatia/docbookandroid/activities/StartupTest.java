package com.zentatia.docbookandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.data.PersistedDataModel;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTestCase {

	@Test
	public void startWithoutStoredLoginShowsLogin() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void firstStartWithStoredLoginDownloadsAndOpensMain() throws Exception {
		UserProfile.storeCredentials(app, "alice@example.org", "alice123");
		UserProfile.login(app).getPhysicianId(); // fetches and stores the OAuth key, as LoginActivity does
		set(UserProfile.class, "mInstance", null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainContainerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(PersistedDataModel.getInstance(app).countPhysicians() > 5);
	}
}
