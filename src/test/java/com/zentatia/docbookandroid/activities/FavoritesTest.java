/*
 * Tests favourites from two places: the detail screens' toggle button, whose state must survive a
 * reset of the local data model and reach the server, and the favourites list, which opens each
 * entry and drops removed ones. Screens open through DirectoryTest's open and physicianDetail
 * helpers. serverFavorites reads the server's state back. AppTestCase supplies the app, the login,
 * waitFor and the reflective set helper.
 */
package com.zentatia.docbookandroid.activities;

import static com.zentatia.docbookandroid.activities.DirectoryTest.open;
import static com.zentatia.docbookandroid.activities.DirectoryTest.physicianDetail;
import static com.zentatia.docbookandroid.activities.DirectoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.Favorites;
import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.activities.listactivities.FavoritesListActivity;
import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.rest.FavoritesRestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FavoritesTest extends AppTestCase {

	/** The user's favourites as the server holds them: GET /secure/favorites with the user's key. */
	private String serverFavorites(UserProfile user) throws Exception {
		// The client is built from the given user, so the request carries that user's key, and the
		// reply is flattened into one comparable string; JSONArray prints without spaces, so
		// physician 10 and pharmacy 3 give "physicians [10] pharmacies [3]", and empty arrays give
		// "physicians [] pharmacies []".
		FavoritesRestClient rest = new FavoritesRestClient(app, user, false);
		JSONObject o = rest.jsonHttpMessage("http://localhost:8765/rest/secure/favorites?physicianId=1", "GET").getObject();
		return "physicians " + o.getJSONArray("physician_ids") + " pharmacies " + o.getJSONArray("pharmacy_ids");
	}

	/**
	 * Opens the pharmacy screen with its database id in the Pharmacy.EXTRA_DBID extra.
	 */
	private PharmacyDetailActivity pharmacyDetail(int dbId) {
		return open(PharmacyDetailActivity.class, new Intent().putExtra(Pharmacy.EXTRA_DBID, dbId));
	}

	@Test
	public void favoritesAreKeptLocallyAcrossRestartAndSentToTheServer() throws Exception {
		UserProfile alice = logInAndLoad("alice@example.org", "alice123");
		PhysicianDetailActivity jordan = physicianDetail(10);
		assertEquals("Add to favorites", text(jordan, R.id.btnFavoriteToggle));
		jordan.findViewById(R.id.btnFavoriteToggle).performClick();
		assertEquals("Remove from Favorites", text(jordan, R.id.btnFavoriteToggle));
		pharmacyDetail(3).findViewById(R.id.btnFavoriteToggle).performClick();
		// The server state is handed to waitFor rather than asserted once, and it matches only
		// when both the physician and the pharmacy have arrived.
		waitFor(() -> serverFavorites(alice).equals("physicians [10] pharmacies [3]"));

		set(PersistedDataModel.class, "instance", null); // as after a restart
		jordan = physicianDetail(10);
		// A freshly opened screen is expected to read "Remove from favorites" in lower case,
		// unlike the "Remove from Favorites" set by the click above, so each spelling must match
		// exactly.
		assertEquals("Remove from favorites", text(jordan, R.id.btnFavoriteToggle));
		PharmacyDetailActivity lakeside = pharmacyDetail(3);
		assertEquals("Remove from favorites", text(lakeside, R.id.btnFavoriteToggle));

		jordan.findViewById(R.id.btnFavoriteToggle).performClick();
		lakeside.findViewById(R.id.btnFavoriteToggle).performClick();
		assertEquals("Add to Favorites", text(jordan, R.id.btnFavoriteToggle));
		waitFor(() -> serverFavorites(alice).equals("physicians [] pharmacies []"));
		set(PersistedDataModel.class, "instance", null);
		// The second reset means this last label shows that removing pharmacy 3 was kept locally,
		// not only sent to the server.
		assertEquals("Add to favorites", text(pharmacyDetail(3), R.id.btnFavoriteToggle));
	}

	@Test
	public void favoritesListOpensEachDetailAndDropsRemovedOnes() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		// searching the list while it has no favourites ends with an empty list and no spinner
		FavoritesListActivity empty = Robolectric.buildActivity(FavoritesListActivity.class).setup().get();
		// The adapter is awaited before typing, so the search runs against a loaded, empty list.
		waitFor(() -> ((ListView) empty.findViewById(R.id.lvProvider)).getAdapter() != null);
		((EditText) empty.findViewById(R.id.editSearch)).setText("J");
		// The loading icon turning invisible is the signal that the search has finished.
		waitFor(() -> empty.findViewById(R.id.ivLoading).getVisibility() == View.INVISIBLE);
		assertEquals(0, ((ListView) empty.findViewById(R.id.lvProvider)).getAdapter().getCount());

		Physician jordan = new Physician();
		jordan.fillFromDb(app, 10);
		Pharmacy lakeside = new Pharmacy();
		lakeside.fillFromDb(app, 3);
		// Favourites are added through the singleton, not the detail screens, and before the
		// second list is built, so that list loads both.
		Favorites.getInstance().addFavorite(app, jordan);
		Favorites.getInstance().addFavorite(app, lakeside);

		ActivityController<FavoritesListActivity> controller =
				Robolectric.buildActivity(FavoritesListActivity.class).setup();
		FavoritesListActivity list = controller.get();
		ListView lv = list.findViewById(R.id.lvProvider);
		// The child count is awaited as well, because rows can only be clicked once the ListView
		// has laid them out as child views.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2 && lv.getChildCount() == 2);
		// Row 0 is expected to be the pharmacy and row 1 the physician, even though the physician
		// was added first.
		lv.getChildAt(0).performClick();
		Intent pharmacy = shadowOf(list).getNextStartedActivity();
		assertEquals(PharmacyDetailActivity.class.getName(), pharmacy.getComponent().getClassName());
		assertEquals("Lakeside Drugs", text(open(PharmacyDetailActivity.class, pharmacy), R.id.txtPharmacyName));
		lv.getChildAt(1).performClick();
		Intent physician = shadowOf(list).getNextStartedActivity();
		assertEquals("James K Jordan", text(open(PhysicianDetailActivity.class, physician), R.id.txtDrName));

		Favorites.getInstance().removeFavorite(app, lakeside);
		// The removal happens while the list is live, and the count is expected to drop only after
		// the stop, restart and resume cycle, so the list must reload its favourites on the way
		// back to the foreground.
		controller.pause().stop().restart().start().resume();
		waitFor(() -> lv.getAdapter().getCount() == 1);
	}
}
