/*
 * Checks that stored credentials alone do not make login possible, and that it becomes possible
 * once a login has fetched the key.
 */
package com.zentatia.docbookandroid.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.UserProfile;

import org.junit.Test;

public class LoginRulesTest extends AppTestCase {

	@Test
	public void loginIsPossibleOnlyOnceCredentialsAndKeyAreStored() throws Exception {
		UserProfile.storeCredentials(app, "alice@example.org", "alice123");
		assertFalse(UserProfile.isLoginPossible(app)); // no key fetched yet, e.g. the app died while logging in
		// Calling getPhysicianId makes the login finish before the second check.
		UserProfile.login(app).getPhysicianId();
		assertTrue(UserProfile.isLoginPossible(app));
	}
}
