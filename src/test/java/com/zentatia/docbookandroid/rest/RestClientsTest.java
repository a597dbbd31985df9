/*
 * Exercises the REST clients with sessions from logIn: lookups, lists filtered by data version,
 * physician paging with progress broadcasts, an empty result and the unread message count. A test
 * that edits server data restarts the server before it creates its client.
 */
package com.zentatia.docbookandroid.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.dto.Association;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RestClientsTest extends AppTestCase {

	@Test
	public void lookupsReturnAssociationsUserAdServerAndPhysician() throws Exception {
		UserProfile alice = logIn("alice@example.org", "alice123");
		List<Association> associations = new AssociationRestClient(app, alice, false).getAssociations();
		assertEquals(1, associations.size());
		assertEquals(1, (int) associations.get(0).getId());
		assertEquals("Riverside County Medical Society", associations.get(0).getName());

		PhysicianRestClient rest = new PhysicianRestClient(app, alice, false);
		assertEquals(102, rest.getUserId("bob@example.org"));
		assertEquals("assoc-1-ads", rest.getAssociationAdServerId(1));
		com.zentatia.dto.Physician bob = rest.getPhysician("bob@example.org");
		assertEquals(2, (int) bob.getId());
		assertEquals("Brooks", bob.getLastName());
		assertEquals("FP", bob.getSpecialtyPrimary());
		// Two separate fetches of the same physician collapse to one set entry, so equal records
		// must agree on equals and hashCode.
		assertEquals(1, new HashSet<>(Arrays.asList(bob, rest.getPhysician("bob@example.org"))).size());
		// An unknown e-mail must throw RestException rather than return an id.
		try {
			rest.getUserId("nobody@example.org");
			fail("an unknown user is an error");
		} catch (RestException expected) {
		}
	}

	@Test
	public void versionedListsHoldOnlyNewerRecords() throws Exception {
		UserProfile alice = logIn("alice@example.org", "alice123");
		SpecialtyRestClient specialties = new SpecialtyRestClient(app, alice, false);
		// A version argument keeps the records whose version is at least that number: the current
		// specialty version is 1, so 0 returns all six and 2 returns none.
		assertEquals(6, specialties.getSpecialties(0).size());
		assertEquals(0, specialties.getSpecialties(2).size());
		assertEquals(1, specialties.getCurrentSpecialtyVersion());
		PharmacyRestClient pharmacies = new PharmacyRestClient(app, alice, false);
		assertEquals(4, pharmacies.getPharmacies(0).size());
		// Two pharmacies are at version 2 or above, and Lakeside Drugs comes first.
		assertEquals("Lakeside Drugs", pharmacies.getPharmacies(2).get(0).getName());
		assertEquals(2, pharmacies.getPharmacies(2).size());
		assertEquals(2, pharmacies.getCurrentPharmacyVersion());
		PhysicianRestClient physicians = new PhysicianRestClient(app, alice, false);
		assertEquals(3, physicians.getCurrentPhysicianVersion());
		// Asking with the current version 3 still returns the three physicians at that version.
		assertEquals(3, physicians.getPhysicians(3).size());
	}

	@Test
	public void physiciansArePagedUntilAShortPageWithProgress() throws Exception {
		// 505 physicians: a page of 500 and one of 5
		JSONObject data = serverData();
		JSONArray list = data.getJSONArray("physicians");
		// Ids 11 to 505 add 495 copies of the fourth record to the ten already there; each copy is
		// parsed from text, so it is a separate object.
		for (int id = 11; id <= 505; id++) {
			list.put(new JSONObject(list.getJSONObject(3).toString()).put("id", id));
		}
		restartServer(data);

		PhysicianRestClient rest = new PhysicianRestClient(app, logIn("alice@example.org", "alice123"), false);
		// The listener is an inner class of the update manager, so it is created through that
		// instance.
		rest.setProgressListener(app.getUpdateManagerInstance().new ProgressListener());
		List<com.zentatia.dto.Physician> all = rest.getPhysicians(0);
		assertEquals(505, all.size());
		assertEquals(505, (int) all.get(504).getId());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast must carry ProgressPercent 75; the -1 default makes a missing extra
		// fail as well.
		assertEquals(75, sent.get(sent.size() - 1).getIntExtra("ProgressPercent", -1));
	}

	@Test
	public void noPhysiciansNewerThanTheVersionGiveAnEmptyList() throws Exception {
		PhysicianRestClient rest = new PhysicianRestClient(app, logIn("alice@example.org", "alice123"), false);
		// Version 4 is above the current physician version 3, so no record qualifies.
		assertEquals(0, rest.getPhysicians(4).size());
	}

	@Test
	public void unreadCountCountsEveryUnreadInboxMessage() throws Exception {
		UserProfile bob = logIn("bob@example.org", "bob123");
		Physician from = new Physician();
		from.setDbId(2);
		Physician alice = new Physician();
		alice.setDbId(1);
		for (String subject : new String[] { "Labs", "Follow-up" }) {
			Message m = new Message(from);
			m.setTo(alice);
			m.setSubject(subject);
			m.setBody("Please call me.");
			new MessageRestClient(app, bob, false).send(m);
		}
		// Logging out first makes the next session Alice's, and her physician dbId 1 received both
		// messages.
		UserProfile.logout(app);
		assertEquals(2, new MessageRestClient(app, logIn("alice@example.org", "alice123"), false).getUnreadMessageCount());
	}
}
