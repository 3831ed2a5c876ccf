package com.veltevex.cloudprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.GoogleCalendarManager;
import com.veltevex.cloudprint.utils.GdocsItem;
import com.veltevex.cloudprint.utils.Utilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.CloudPrintStandIn;
import standin.StandInServer;

/** Google Docs (J26), Google Calendar (J27) and Picasa (J28) on the stand-in feeds. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSourcesTest {

	/**
	 * Test data root; the relative path resolves against the working directory the tests run in.
	 */
	private static final File DATA = new File("src/test/resources/standin");

	/**
	 * A fresh folder for each test, for feeds that need their own content; JUnit deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandInServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		server.docs.folder = new File(DATA, "docs");
		// The server is shared by every test in the JVM, so revoked tokens from an earlier test
		// must be cleared.
		server.docs.revoked.clear();
		server.calendar.folder = new File(DATA, "calendar");
		server.picasa.folder = new File(DATA, "picasa");
		// Gives the account tokens for every service, completes the first run, and sets p1 as the
		// preferred printer.
		AppTestSupport.signedInWithPrinter("p1", "Office", null);
	}

	/** Lets the app run until done holds (background work on a busy machine may take a while). */
	private static void await(BooleanSupplier done) {
		// Up to 60 rounds of idle, each about a second (50 sleeps of 20 ms), so roughly a minute
		// before the final assert fails.
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			AppTestSupport.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static Intent started(Activity activity) {
		// peek doesn't consume the start; nextStarted then takes it, so the next call sees only
		// later starts.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return AppTestSupport.nextStarted(activity);
	}

	private static ListView list(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.select_account);
		// Waits until the screen has set an adapter on the list.
		await(() -> list.getAdapter() != null);
		return list;
	}

	/** Runs the sign-in that the activity started and hands its answer back. */
	private static void signIn(Activity activity) {
		Intent auth = started(activity);
		assertEquals(AuthDialogActivity.class.getName(), auth.getComponent().getClassName());
		// The auth dialog runs as its own activity. Robolectric delivers no result by itself, so
		// its code and intent are passed back with receiveResult.
		ShadowActivity dialog = shadowOf(AppTestSupport.start(AuthDialogActivity.class, auth));
		shadowOf(activity).receiveResult(auth, dialog.getResultCode(), dialog.getResultIntent());
		AppTestSupport.idle();
	}

	private static void storeToken(String service) {
		// Puts a token straight into the credentials store, valid for an hour (3,600,000 ms), so a
		// test can start past sign-in.
		CredentialsDB.getInstance(AppTestSupport.context()).addOrUpdateAuthorization(new AuthTokenObject(service,
				AppTestSupport.TOKEN, AppTestSupport.ACCOUNT, 1, System.currentTimeMillis() + 3600000L, null));
	}

	private static int position(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are GdocsItem; a title that isn't listed fails the test instead of returning
			// -1.
			if (title.equals(((GdocsItem) adapter.getItem(i)).getTitle())) {
				return i;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	private static Intent click(Activity activity, int position) {
		// Clicks with a null view and passes the position as the id as well.
		list(activity).performItemClick(null, position, position);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Only some items ask for confirmation, and the latest dialog may be a stale one, so it is
		// pressed only while showing.
		if (confirm != null && confirm.isShowing()) {
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		return started(activity);
	}

	/** Prints what the screen handed to PrintingActivity and returns the job the service got. */
	private CloudPrintStandIn.Job print(Intent intent) {
		assertEquals(PrintingActivity.class.getName(), intent.getComponent().getClassName());
		PrintingTest.pressPrint(AppTestSupport.start(PrintingActivity.class, intent));
		await(() -> !server.cloudPrint.jobs().isEmpty());
		return server.cloudPrint.jobs().get(0);
	}

	@Test
	public void docsSignsInBrowsesFoldersAndPrintsADocument() throws Exception {
		GdocsActivity docs = AppTestSupport.start(GdocsActivity.class);
		signIn(docs); // writely
		signIn(docs); // wise
		ListView list = list(docs);
		assertEquals(3, list.getAdapter().getCount());

		// Opening a folder starts a new GdocsActivity with the folder in its intent.
		Intent folder = click(docs, position(list, "Projects"));
		GdocsActivity projects = AppTestSupport.start(GdocsActivity.class, folder);
		ListView inFolder = list(projects);
		assertEquals("Report.pdf", ((GdocsItem) inFolder.getAdapter().getItem(0)).getTitle());

		assertArrayEquals(Files.readAllBytes(new File(DATA, "docs/Trip plan.document.pdf").toPath()),
				print(click(docs, position(list, "Trip plan"))).content);
	}

	@Test
	public void docsRefreshReloadsTheFeedShown() {
		storeToken("writely");
		storeToken("wise");
		GdocsActivity docs = AppTestSupport.start(GdocsActivity.class);
		ListView list = list(docs);
		docs.onNavigationItemSelected(0, 0); // the first call only enables the dropdown
		docs.onNavigationItemSelected(6, 6); // starred
		// The starred feed holds a single item.
		await(() -> list.getAdapter().getCount() == 1);
		docs.onOptionsItemSelected(new RoboMenuItem(1)); // refresh
		// Refresh counts as done once the latest dialog is no longer showing.
		await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Trip plan", ((GdocsItem) list(docs).getAdapter().getItem(0)).getTitle());
		// Still one item: the refresh reloaded the starred feed instead of appending or switching
		// feeds.
		assertEquals(1, list(docs).getAdapter().getCount());
	}

	@Test
	public void docsRevokedTokenIsDroppedAndSignInStartsAgain() {
		storeToken("writely");
		storeToken("wise");
		server.docs.revoked.add(AppTestSupport.TOKEN);
		GdocsActivity docs = AppTestSupport.start(GdocsActivity.class);
		assertEquals(AuthDialogActivity.class.getName(), started(docs).getComponent().getClassName());
		// The rejected token is marked invalid, and sign-in is started again.
		assertFalse(CredentialsDB.getInstance(docs).isTokenValid("wise"));
	}

	@Test
	public void docsDocumentThatCannotBeDownloadedShowsAnError() throws Exception {
		server.docs.folder = tmp.newFolder();
		File doc = new File(server.docs.folder, "Gone.document.pdf");
		Files.write(doc.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
		storeToken("writely");
		storeToken("wise");
		GdocsActivity docs = AppTestSupport.start(GdocsActivity.class);
		list(docs);
		// The file is listed first and then deleted, so only the download fails.
		doc.delete();
		list(docs).performItemClick(null, 0, 0);
		// Confirms the download prompt for the vanished document.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String error = docs.getString(R.string.not_possible_to_download_now);
		// Waits for the error message; no print screen may be started.
		await(() -> error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertNull(shadowOf(docs).peekNextStartedActivity());
	}

	@Test
	public void docsUploadedFilePrintsAsItsOwnType() throws Exception {
		server.docs.folder = tmp.newFolder();
		// A plain text file in the folder must reach Cloud Print as text/plain with its own
		// content.
		Files.write(new File(server.docs.folder, "notes.txt").toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
		storeToken("writely");
		storeToken("wise");
		CloudPrintStandIn.Job job = print(click(AppTestSupport.start(GdocsActivity.class), 0));
		assertEquals("text/plain", job.contentType);
		assertEquals("my notes", job.contentText());
	}

	@Test
	public void docsEmptyFolderShowsAnEmptyList() throws Exception {
		server.docs.folder = tmp.newFolder();
		storeToken("writely");
		storeToken("wise");
		GdocsActivity docs = AppTestSupport.start(GdocsActivity.class);
		// An empty folder still sets an adapter, with zero rows.
		assertEquals(0, (list(docs)).getAdapter().getCount());
	}

	@Test
	public void calendarSignsInPicksACalendarAndPrintsToday() throws Exception {
		// Today's date in the yyyyMMdd form the calendar file uses, so Planning falls in the
		// printed day and the 2000 entry doesn't.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		server.calendar.folder = tmp.newFolder();
		Files.write(new File(server.calendar.folder, "work.txt").toPath(),
				(today + " 10:00 Planning\n20000101 Long ago\n").getBytes(StandardCharsets.UTF_8));
		GoogleCalendarActivity calendar = AppTestSupport.start(GoogleCalendarActivity.class);
		signIn(calendar);
		calendar.findViewById(R.id.choosecalendars).performClick();
		// The choose dialog's list appears once the calendars have loaded.
		await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the first calendar and confirms the choice.
		shadowOf(choose).clickOnItem(0);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		calendar.onOptionsItemSelected(new RoboMenuItem(1));

		String pdf = print(started(calendar)).contentText();
		// The printed PDF holds today's event and not the one from 2000.
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("Planning") && !pdf.contains("Long ago"));
	}

	@Test
	public void calendarAnswerThatStaysNoPdfGivesNoFile() {
		// An expiry of 0 is enough here, since the call goes straight to the download with this
		// token.
		AuthTokenObject token = new AuthTokenObject("cl", AppTestSupport.TOKEN, AppTestSupport.ACCOUNT, 1, 0, null);
		assertNull(GoogleCalendarManager.downloadFileFromWeb(token, "calendario",
				System.getProperty("gcalendar.url") + "/calendar/b/0/printable?pda=true", AppTestSupport.context()));
	}

	@Test
	public void calendarCustomRangeEndsOnThePickedDay() {
		String dates = Utilities.getCustomTimeParameters(2026, 0, 5, 2026, 1, 2);
		// Months are 0-based: (2026, 0, 5) is 5 January and (2026, 1, 2) is 2 February, giving
		// 20260105 and 20260202.
		assertTrue(dates, dates.startsWith("prsd=20260105&pred=20260202&dates=20260105%2F20260202"));
	}

	@Test
	public void calendarRefusedSignInOffersARetry() {
		GoogleCalendarActivity calendar = AppTestSupport.start(GoogleCalendarActivity.class);
		Intent auth = started(calendar);
		// A cancelled sign-in with authtokenresult 0 must bring up the retry dialog.
		shadowOf(calendar).receiveResult(auth, Activity.RESULT_CANCELED, new Intent().putExtra("authtokenresult", 0));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(calendar.getString(R.string.unssuccessful_authorization), shadowOf(retry).getMessage());
	}

	@Test
	public void picasaListsAlbumsAndPhotosAndPrintsAPhoto() throws Exception {
		PicasaActivity albums = AppTestSupport.start(PicasaActivity.class);
		ListView list = list(albums);
		// Two albums; position 1 is Holidays, whose name also serves as its album id.
		assertEquals(2, list.getAdapter().getCount());
		Intent album = click(albums, 1); // Holidays
		assertEquals("Holidays", album.getStringExtra("albumid"));

		PicasaActivity photos = AppTestSupport.start(PicasaActivity.class, album);
		// Holidays holds two photos, beach first.
		assertEquals(2, list(photos).getAdapter().getCount());
		assertArrayEquals(Files.readAllBytes(new File(DATA, "picasa/Holidays/beach.png").toPath()), print(click(photos, 0)).content);
	}

	@Test
	public void picasaRowReusedWhileItsDownloadRunsKeepsItsNewPhoto() throws Exception {
		PicasaActivity photos = AppTestSupport.start(PicasaActivity.class,
				new Intent(AppTestSupport.context(), PicasaActivity.class).putExtra("albumid", "Holidays"));
		ListView list = list(photos);
		// Thumbnails are cached by file name under cloudprint/ in external storage.
		File beach = new File(Environment.getExternalStorageDirectory(), "cloudprint/beach.png");
		File sunset = new File(beach.getParentFile(), "sunset.png");
		// Both photos must be cached before rows are reused.
		await(() -> beach.length() > 0 && sunset.length() > 0);
		beach.delete();
		View row = list.getAdapter().getView(0, null, list); // beach is downloaded again
		row = list.getAdapter().getView(1, row, list); // the row now shows sunset, which is cached
		// The second download of beach finishes after the row has been bound to sunset.
		await(() -> beach.length() > 0);
		AppTestSupport.idle();
		ImageView icon = row.findViewById(R.id.icon_image);
		// The row must still show sunset; the late beach download must not overwrite a reused row.
		assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(sunset.getPath())));
	}

	@Test
	public void picasaEmptyAlbumShowsAnEmptyList() throws Exception {
		tmp.newFolder("empty");
		// The temporary root becomes the Picasa folder, with one album, empty, holding no photos.
		server.picasa.folder = tmp.getRoot();
		PicasaActivity photos = AppTestSupport.start(PicasaActivity.class,
				new Intent(AppTestSupport.context(), PicasaActivity.class).putExtra("albumid", "empty"));
		assertEquals(0, list(photos).getAdapter().getCount());
	}
}
