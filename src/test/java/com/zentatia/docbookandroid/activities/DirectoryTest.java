/*
 * Tests the directory screens against the stub server after a real login and data load. It covers
 * the physician, pharmacy and specialty lists, with their search, fast-scroll sections and row
 * clicks. It also covers the physician and pharmacy detail screens and the intents their rows and
 * buttons start, the ad, the photo cache, and some PersistedDataModel rules for specialties and
 * pharmacies. Static helpers start a screen from an intent and wait until its list reaches a row
 * count. Others click rows as a user does and read back the next started intent, or find detail
 * rows by their visible name.
 */
package com.zentatia.docbookandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.Specialty;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.activities.listactivities.PharmaciesListActivity;
import com.zentatia.docbookandroid.activities.listactivities.PhysiciansListActivity;
import com.zentatia.docbookandroid.activities.listactivities.SpecialtiesListActivity;
import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.listadapters.ProviderListAdapter;
import com.zentatia.docbookandroid.rest.PhysicianRestClient;
import com.zentatia.docbookandroid.utility.StaticURLFetcher;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DirectoryTest extends AppTestCase {

	/** Starts the screen the intent names and waits until its list shows `rows` rows. */
	static ListView openList(Intent intent, int rows) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ListView lv = Robolectric.buildActivity(c, intent).setup().get().findViewById(R.id.lvProvider);
		// Waiting for an exact count, not just an adapter, keeps the test from reading the list
		// before its rows are loaded.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return lv;
	}

	/** Clicks a row as the user does and returns the screen it starts. */
	static Intent clickRow(ListView lv, int position) {
		// performItemClick calls the list's item click listener with the position as a tap would,
		// but with a null row view.
		lv.performItemClick(null, position, position);
		// The list's context is the hosting screen, whose shadow recorded the intent the click
		// started; null means nothing was started.
		return shadowOf((Activity) lv.getContext()).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static PhysicianDetailActivity physicianDetail(int dbId) {
		// Only the database id is set; the tests that use this rely on the screen loading the rest
		// by that id.
		Physician p = new Physician();
		p.setDbId(dbId);
		return open(PhysicianDetailActivity.class, new Intent().putExtras(p.toBundle()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> rowNames(Activity detail) {
		List<String> names = new ArrayList<String>();
		ViewGroup rows = detail.findViewById(R.id.layoutPhysDetail);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = rows.getChildAt(i).findViewById(R.id.txtName);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private static View row(Activity detail, String rowName) {
		ViewGroup rows = detail.findViewById(R.id.layoutPhysDetail);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = rows.getChildAt(i).findViewById(R.id.txtName);
			if (name != null && name.getText().toString().equals(rowName)) {
				return rows.getChildAt(i);
			}
		}
		// A missing row fails with its name instead of a null pointer later.
		throw new AssertionError("no row " + rowName);
	}

	private static String rowValue(Activity detail, String rowName) {
		return ((TextView) row(detail, rowName).findViewById(R.id.txtValue)).getText().toString();
	}

	/** Clicks the detail row with this name and returns the address the started screen opens. */
	private static String clickDetailRow(Activity detail, String rowName) {
		row(detail, rowName).performClick();
		Intent started = shadowOf(detail).getNextStartedActivity();
		// Every row checked this way must start an ACTION_VIEW intent, and its data string is
		// returned.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	@Test
	public void physiciansListNarrowsWhileTypingAndClearRestoresIt() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		MainContainerActivity main = Robolectric.buildActivity(MainContainerActivity.class).setup().get();
		((GridView) main.findViewById(R.id.mainGridView)).performItemClick(null, 1, 1);
		ListView lv = openList(shadowOf(main).getNextStartedActivity(), 10);
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("Anders", ((TextView) first.findViewById(R.id.txtLastName)).getText().toString());

		Activity list = (Activity) lv.getContext();
		((EditText) list.findViewById(R.id.editSearch)).setText("cardio");
		waitFor(() -> lv.getAdapter().getCount() == 2);
		// Clearing must bring back all 10 rows, not just empty the text field.
		list.findViewById(R.id.btnClearSearch).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 10);
	}

	@Test
	public void fastScrollSectionsPointAtTheFirstRowOfEachLetter() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		// Cardiology: Anders, Jordan - letters B to I have no row
		ListView lv = openList(new Intent(app, PhysiciansListActivity.class).putExtra("specialty_abbrev", "CARD"), 2);
		ProviderListAdapter sections = (ProviderListAdapter) lv.getAdapter();
		// There is one section per letter from A to Z, 26 in all, even with only 2 rows.
		assertEquals(26, sections.getSections().length);
		assertEquals(0, sections.getPositionForSection(0));
		// Section 9 (J, Jordan) maps to row 1. Section 25 (Z) comes after every row and maps to 2,
		// the row count, one past the last row.
		assertEquals(1, sections.getPositionForSection('J' - 'A'));
		assertEquals(2, sections.getPositionForSection('Z' - 'A'));
		// Row 1 maps back to section 9, the letter of Jordan.
		assertEquals('J' - 'A', sections.getSectionForPosition(1));
	}

	@Test
	public void rowsSetOffTheUiThreadWaitForTheListsNotice() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		ProviderListAdapter rows = (ProviderListAdapter) openList(new Intent(app, PharmaciesListActivity.class), 4).getAdapter();
		// setProviders is called from a plain thread; the visible count must not change until the
		// main thread handles the update.
		Thread loader = new Thread(() -> rows.setProviders(new Provider[0]));
		loader.start();
		loader.join();
		// Right after the thread ends the old 4 rows still count; only after the looper runs does
		// the count drop to 0.
		assertEquals(4, rows.getCount());
		waitFor(() -> rows.getCount() == 0);
	}

	@Test
	public void eachListInflatesItsCellsWithItsOwnScreen() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		for (int i = 0; i < 2; i++) {
			for (ListView lv : List.of(openList(new Intent(app, PhysiciansListActivity.class), 10),
					openList(new Intent(app, PharmaciesListActivity.class), 4),
					openList(new Intent(app, SpecialtiesListActivity.class), 6))) {
				// Each adapter's cells must be inflated with their own hosting screen as context.
				// The second pass checks that screens opened later get their own context and not
				// an earlier one's.
				assertSame(lv.getContext(), lv.getAdapter().getView(0, null, lv).getContext());
			}
		}
	}

	@Test
	public void photoCutOffMidDownloadIsNotTakenAsCached() throws Exception {
		// Port 0 lets the system choose a free port, which getLocalPort reads back.
		ServerSocket cutting = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = cutting.accept()) {
				s.getInputStream().read(new byte[4096]);
				// The reply announces a chunk of 0x40 = 64 bytes but sends only 3 and then closes,
				// so the download ends early.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\nPNG".getBytes());
			} catch (IOException e) {
			}
		}).start();
		String url = "http://127.0.0.1:" + cutting.getLocalPort() + "/cut.png";
		List<Bitmap> answers = new CopyOnWriteArrayList<Bitmap>();
		// The callback collects whatever bitmap the fetcher answers with; the test only waits for
		// one answer.
		StaticURLFetcher.getInstance(app).request(url, (b, u, p) -> answers.add(b), null);
		waitFor(() -> answers.size() == 1);
		cutting.close();
		// A second request without a callback returns null, meaning the fetcher holds no cached
		// image for the URL.
		assertNull(StaticURLFetcher.getInstance(app).request(url, null, null));
	}

	@Test
	public void physicianDetailRowsOpenDialerMailMapAndBrowser() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		// Row 0 of the physician list is Anders, the first by last name.
		Intent click = clickRow(openList(new Intent(app, PhysiciansListActivity.class), 10), 0);
		PhysicianDetailActivity d = open(PhysicianDetailActivity.class, click);

		assertEquals("Alice M Anders", text(d, R.id.txtDrName));
		assertEquals("Cardiology,Internal Medicine", text(d, R.id.txtDrSpecialty));
		assertEquals("UCLA School of Medicine 1998", text(d, R.id.txtDrSchool));
		assertEquals("tel:555-1001", clickDetailRow(d, "Office Number"));
		assertEquals("tel:555-1003", clickDetailRow(d, "Mobile Number"));
		assertEquals("mailto:alice@example.org", clickDetailRow(d, "Office Email"));
		// The address row joins street, suite and city line with newlines. The map intent built
		// from it starts with "geo:0,0?q=" and the street.
		assertEquals("100 Heart Ave\nSuite 200\nRiverside, CA 92501", rowValue(d, "Office Address"));
		assertTrue(clickDetailRow(d, "Office Address").startsWith("geo:0,0?q=100 Heart Ave"));
		assertEquals("http://anders.example.org", clickDetailRow(d, "Website"));
		// These rows are only checked for presence, not for their values.
		assertTrue(rowNames(d).containsAll(List.of("Secondary Address", "Certificates", "Languages", "Hospital")));
		ImageView photo = d.findViewById(R.id.ivDrPic);
		// The check passes once the image view holds a bitmap created from a path ending in
		// anders.png.
		waitFor(() -> String.valueOf(shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromPath())
				.endsWith("anders.png"));
	}

	@Test
	public void physicianDetailLeavesOutEmptyFields() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		PhysicianDetailActivity chen = physicianDetail(3);
		// Order is part of the check: only the fields Chen has appear, in this sequence. Her
		// address has two lines where Anders' has three.
		assertEquals(List.of("Office Email", "Office Number", "Office Address", "Certificates", "Accepting new patients"),
				rowNames(chen));
		assertEquals("7 Elm Ct\nRiverside, CA 92504", rowValue(chen, "Office Address"));
	}

	@Test
	public void unknownAndSpacedSpecialtiesReachListAndDetail() throws Exception {
		UserProfile alice = logInAndLoad("alice@example.org", "alice123");
		// Bob's server record is reused for a new local physician 11, Kim, whose primary specialty
		// is "PEDS, ONC". PEDS is in the specialty list; ONC, after the comma and space, is not.
		com.zentatia.dto.Physician kim = new PhysicianRestClient(app, alice, false).getPhysician("bob@example.org");
		kim.setId(11);
		kim.setLastName("Kim");
		kim.setSpecialtyPrimary("PEDS, ONC");
		PersistedDataModel dm = PersistedDataModel.getInstance(app);
		HashMap<String, Specialty> known = new HashMap<String, Specialty>();
		for (Specialty s : dm.getSpecialitiesToBrowse(false)) {
			known.put(s.getAbbreviation(), s);
		}
		dm.addPhysicians(List.of(kim), List.<Integer>of());
		// The map of known specialties by abbreviation lets "PEDS" be linked, while "ONC" has no
		// entry in it.
		dm.setPhysicianSpecialties(known, List.of(kim));

		// The unknown abbreviation still gets a list, with Kim alone, and PEDS now gives a list of
		// 3.
		openList(new Intent(app, PhysiciansListActivity.class).putExtra("specialty_abbrev", "ONC"), 1);
		openList(new Intent(app, PhysiciansListActivity.class).putExtra("specialty_abbrev", "PEDS"), 3);
		// The detail screen shows the known specialty by name and the unknown one by abbreviation,
		// joined by a comma without a space.
		assertEquals("Pediatrics,ONC", text(physicianDetail(11), R.id.txtDrSpecialty));
	}

	@Test
	public void messagingPhysicianGetsSendMessageOthersAnInvite() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		PhysicianDetailActivity evans = physicianDetail(5);
		// Evans can be messaged: his invite button is hidden, and send message starts the compose
		// screen with "dbid" 5.
		assertEquals(View.GONE, evans.findViewById(R.id.btnInvite).getVisibility());
		evans.findViewById(R.id.btnSendMessage).performClick();
		Intent compose = shadowOf(evans).getNextStartedActivity();
		assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
		assertEquals(5, compose.getIntExtra("dbid", -1));

		// Chen cannot be messaged. Send is hidden, and invite starts a chooser around an
		// ACTION_SEND mail to her address whose text contains "Dear Dr. Chen".
		PhysicianDetailActivity chen = physicianDetail(3);
		assertEquals(View.GONE, chen.findViewById(R.id.btnSendMessage).getVisibility());
		chen.findViewById(R.id.btnInvite).performClick();
		Intent chooser = shadowOf(chen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("carol@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Dear Dr. Chen"));
	}

	@Test
	public void adShowsAndItsClickOpensTheDestination() throws Exception {
		// The server stand-in sends the ad server's answer in two packets.
		logInAndLoad("alice@example.org", "alice123");
		PhysicianDetailActivity d = physicianDetail(2);
		ImageView ad = d.findViewById(R.id.ivAd);
		// waitFor runs the looper until the ad view is shown.
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		ad.performClick();
		Intent browse = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The click opens a view intent on an address under /ads/ at the stub server's port 8765.
		assertTrue(browse.getDataString(), browse.getDataString().startsWith("http://localhost:8765/ads/"));
	}

	@Test
	public void detailRefreshesTheMessagingFlagFromTheServer() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		Physician evans = new Physician();
		evans.setDbId(5);
		// Clearing the flag locally first means the wait ends only once the detail screen has
		// stored the server's value again. The flag is read back from the database, not from the
		// screen.
		PersistedDataModel.getInstance(app).setPhysicianCanMessage(evans, false);
		physicianDetail(5);
		waitFor(() -> {
			Physician p = new Physician();
			p.fillFromDb(app, 5);
			return p.getCanMessage();
		});
	}

	@Test
	public void specialtyOpensOnlyItsPhysicians() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		ListView specialties = openList(new Intent(app, SpecialtiesListActivity.class), 6);
		View cell = specialties.getAdapter().getView(0, null, specialties);
		// A cell shows the specialty name followed by its abbreviation in parentheses.
		assertEquals("Cardiology (CARD)", ((TextView) cell.findViewById(R.id.txtSpecialtyName)).getText().toString());
		Intent click = clickRow(specialties, 0);
		// The click passes only the abbreviation, which PhysiciansListActivity reads as its
		// filter.
		assertEquals("CARD", click.getStringExtra("specialty_abbrev"));
		ListView physicians = openList(click, 2);
		ProviderListAdapter rows = (ProviderListAdapter) physicians.getAdapter();
		// Rows come ordered by last name.
		assertEquals("Anders", ((Physician) rows.getProviderAt(0)).getLastName());
		assertEquals("Jordan", ((Physician) rows.getProviderAt(1)).getLastName());
	}

	@Test
	public void pharmacyDetailCallsMapsAndTogglesFavorite() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		ListView lv = openList(new Intent(app, PharmaciesListActivity.class), 4);
		View cell = lv.getAdapter().getView(2, null, lv);
		assertEquals("Main Street Pharmacy", ((TextView) cell.findViewById(R.id.txtPharmacyName)).getText().toString());
		Intent detail = clickRow(lv, 2);
		PharmacyDetailActivity d = open(PharmacyDetailActivity.class, detail);
		Pharmacy main = new Pharmacy();
		// The detail intent's extras are read back into a Pharmacy. The bundle must carry the fax,
		// and the searchable text must end with the phone number followed directly by the website.
		main.fillFromBundle(app, detail.getExtras());
		assertEquals("555-0202", main.getMainFax());
		assertTrue(main.getSearchableText().endsWith("555-0201http://mainstreet.example.org"));

		assertEquals("Main Street Pharmacy", text(d, R.id.txtPharmacyName));
		// The address shows "Riverside,CA" with no space. The map query joins the two address
		// lines with a space in place of the newline.
		assertEquals("12 Main St\nRiverside,CA 92501", text(d, R.id.txtPharmacyAddr));
		d.findViewById(R.id.btnPharmacyCall).performClick();
		Intent call = shadowOf(d).getNextStartedActivity();
		// The call button dials at once with ACTION_CALL.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0201", call.getDataString());
		d.findViewById(R.id.layoutPharmacyAddr).performClick();
		assertEquals("geo:0,0?q=12 Main St Riverside,CA 92501", shadowOf(d).getNextStartedActivity().getDataString());
		assertEquals("Add to favorites", text(d, R.id.btnFavoriteToggle));
		d.findViewById(R.id.btnFavoriteToggle).performClick();
		// The button text follows the favourite state at once, without reopening the screen.
		assertEquals("Remove from favorites", text(d, R.id.btnFavoriteToggle));
	}

	@Test
	public void fullNamesOfOneOrManyWordsSplitIntoFirstMiddleAndLast() {
		Physician p = new Physician();
		p.setFullName("Cher");
		// A single word becomes the last name with empty first and middle names, which leaves two
		// leading spaces.
		assertEquals("  Cher", p.getFormattedFullName());
		p.setFullName("Mary Ann B Smith, MD");
		// The part after the comma is dropped, and the words before it keep their order.
		assertEquals("Mary Ann B Smith", p.getFormattedFullName());
	}

	@Test
	public void pharmaciesWithNumericNamesAreLeftOut() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		PersistedDataModel dm = PersistedDataModel.getInstance(app);
		Pharmacy numeric = dm.getPharmacy(1);
		// A copy of pharmacy 1 with id 9 and the all-digit name "24" is added. The browse list
		// stays at 4 and lookup by id 9 finds nothing.
		numeric.setDbId(9);
		numeric.setName("24");
		dm.addPharmacies(List.of(numeric));
		assertEquals(4, dm.getPharmaciesToBrowse().length);
		assertNull(dm.getPharmacy(9));
	}
}
