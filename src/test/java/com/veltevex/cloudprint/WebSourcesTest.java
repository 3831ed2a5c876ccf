/*
 * Each test walks a source's screens as a user would: it clicks views, runs queued work with
 * AppTestSupport.idle, then starts by hand the activity from the intent AppTestSupport.nextStarted
 * returns for the previous screen. setUp points the Facebook, Dropbox and SkyDrive settings at one
 * temporary folder holding a Holiday folder with beach.jpg and a notes.txt. As a result, the
 * Dropbox and SkyDrive roots list two rows, and printing notes.txt yields "my notes". The print
 * helper checks the print type carried by the intent, presses Print on PrintingActivity and reads
 * the single job back from server.cloudPrint.
 */
package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dropbox.client2.android.AuthActivity;
import com.facebook.AccessToken;
import com.veltevex.cloudprint.adapter.UrlPictureAndNameAdapter;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Utilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.CloudPrintStandIn;
import standin.StandInServer;

/** Facebook, Dropbox and SkyDrive (J29-J31): from the web menu, sign in, browse and print a file of the folder given at start. */
@RunWith(RobolectricTestRunner.class)
public class WebSourcesTest {

	/**
	 * JUnit deletes this folder after each test, so every test starts from the same tree built in
	 * setUp.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set in setUp; tests switch server.facebook.refuseLogin and read jobs from server.cloudPrint.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.server();
		// Login is accepted unless a test turns this on, as
		// facebookRefusedLoginAndGraphErrorsShowAMessage does.
		server.facebook.refuseLogin = false;
		// A signed-in account with one printer, p1 named Office.
		AppTestSupport.signedInWithPrinter("p1", "Office", null);
		// Root tree: the folder Holiday holding beach.jpg, and notes.txt, whose text "my notes" is
		// the job content the Dropbox and SkyDrive tests expect.
		File files = tmp.newFolder("files");
		new File(files, "Holiday").mkdir();
		Files.write(new File(files, "Holiday/beach.jpg").toPath(), "photo".getBytes());
		Files.write(new File(files, "notes.txt").toPath(), "my notes".getBytes());
		// All three sources share the same root; these are system properties, so they stay set
		// after the test ends.
		for (String area : new String[] {"facebook", "dropbox", "skydrive"}) {
			System.setProperty("standin." + area + ".dir", files.getPath());
		}
	}

	/** Opens a row of the web menu on the main screen and starts what it opens. */
	private static <T extends Activity> T fromWebMenu(int row, Class<T> activity) {
		// The main screen only launches the intent; the returned activity is started from it, so
		// its getIntent() carries whatever extras the menu row set, which the Dropbox test reuses.
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		main.findViewById(row).performClick();
		return AppTestSupport.start(activity, AppTestSupport.nextStarted(main));
	}

	private static void click(AdapterView<?> list, int position) {
		// performItemClick needs a row view, so a fresh one is built with getView and no recycled
		// view; the position doubles as the row id, and idle then runs the work the click queued.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppTestSupport.idle();
	}

	/**
	 * which is a DialogInterface button constant such as BUTTON_POSITIVE, pressed on the most
	 * recently shown AlertDialog.
	 */
	private static void clickDialog(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		AppTestSupport.idle();
	}

	/** Prints as the user does on the PrintingActivity the source started, and returns the job. */
	private CloudPrintStandIn.Job print(Intent printing, int printType) {
		// getIntExtra falls back to 0, so an intent without the print type fails here unless
		// printType is 0.
		assertEquals(printType, printing.getIntExtra(ItemToPrint.TYPE_PRINT, 0));
		PrintingTest.pressPrint(AppTestSupport.start(PrintingActivity.class, printing));
		// Sending may need more than one idle round; up to 20 rounds are run, stopping as soon as
		// a job appears.
		for (int i = 0; i < 20 && server.cloudPrint.jobs().isEmpty(); i++) {
			AppTestSupport.idle();
		}
		// Exactly one job, so a press that sent twice would fail here.
		assertEquals(1, server.cloudPrint.jobs().size());
		return server.cloudPrint.jobs().get(0);
	}

	@Test
	public void facebookLogsInListsAlbumsOnceAndPrintsAPhoto() {
		FacebookActivity albums = fromWebMenu(R.id.facebook, FacebookActivity.class);
		assertEquals(View.VISIBLE, albums.findViewById(R.id.loginlayout).getVisibility());
		albums.findViewById(R.id.login).performClick();
		AppTestSupport.idle();
		AdapterView<?> grid = albums.findViewById(R.id.select_account);
		// The server offers one album; clicking it launches FacebookActivity again for that
		// album's photos, and clicking a photo launches it once more to confirm.
		assertEquals(1, grid.getAdapter().getCount());
		click(grid, 0);

		FacebookActivity photos = AppTestSupport.start(FacebookActivity.class, AppTestSupport.nextStarted(albums));
		AdapterView<?> photoGrid = photos.findViewById(R.id.select_account);
		assertEquals(1, photoGrid.getAdapter().getCount());
		click(photoGrid, 0);

		FacebookActivity confirm = AppTestSupport.start(FacebookActivity.class, AppTestSupport.nextStarted(photos));
		confirm.findViewById(R.id.yes).performClick();
		CloudPrintStandIn.Job job = print(AppTestSupport.nextStarted(confirm), ItemToPrint.TYPE_FACEBOOK);
		// The job content is the photo's address under the facebook.graph.url setting.
		assertEquals(System.getProperty("facebook.graph.url") + "/photo/0/0", job.contentText());
	}

	@Test
	public void aDatedNameKeepsTheExtensionOfThePhoto() {
		assertTrue(Utilities.getNameWithDate("facebook", "https://photos.example/beach.jpg").endsWith(".jpg"));
	}

	@Test
	public void facebookRefusedLoginAndGraphErrorsShowAMessage() {
		// The server then refuses the token request, so the login fails with the toast below and
		// the login layout stays.
		server.facebook.refuseLogin = true;
		FacebookActivity albums = AppTestSupport.start(FacebookActivity.class);
		albums.findViewById(R.id.login).performClick();
		AppTestSupport.idle();
		assertEquals("Login error", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, albums.findViewById(R.id.loginlayout).getVisibility());

		// AccessToken.setCurrentAccessToken calls every registered tracker at once, so the screen
		// reacts as to a login; the server rejects this token and the toast ends with the server's
		// error message.
		AccessToken.setCurrentAccessToken(new AccessToken("unknown to the server"));
		AppTestSupport.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Invalid OAuth access token."));
	}

	private static long shown(Class<?> dialog) {
		// getShownDialogs keeps every dialog shown during the test, dismissed or not, and
		// isInstance also matches subclasses, so shown(AlertDialog.class) includes
		// ProgressDialogs.
		return ShadowDialog.getShownDialogs().stream().filter(dialog::isInstance).count();
	}

	@Test
	public void facebookOpenedWhileLoggedInAsksForTheAlbumsOnce() {
		AppTestSupport.start(FacebookActivity.class).findViewById(R.id.login).performClick();
		AppTestSupport.idle();
		// Counted after the first screen's own load, so only the second screen's dialogs enter the
		// comparison.
		long loads = shown(ProgressDialog.class);
		AppTestSupport.start(FacebookActivity.class);
		// One more progress dialog means a single album load for the already logged-in screen; a
		// second load would make it loads + 2.
		assertEquals(loads + 1, shown(ProgressDialog.class));
	}

	@Test
	public void aClosedFacebookScreenNoLongerFollowsTheLogin() {
		// setup runs create through resume, and the controller then closes the screen fully; since
		// every registered AccessTokenTracker is called on a login, a tracker left behind by the
		// destroyed screen would react and could hide its login layout.
		ActivityController<FacebookActivity> closed = Robolectric.buildActivity(FacebookActivity.class).setup();
		closed.pause().stop().destroy();
		AppTestSupport.start(FacebookActivity.class).findViewById(R.id.login).performClick();
		AppTestSupport.idle();
		assertEquals(View.VISIBLE, closed.get().findViewById(R.id.loginlayout).getVisibility());
	}

	@Test
	public void aRecycledPhotoRowShowsItsNameAgain() {
		FacebookActivity a = AppTestSupport.start(FacebookActivity.class);
		// FacebookItem is an inner class, so its instances are made through an activity.
		UrlPictureAndNameAdapter adapter = new UrlPictureAndNameAdapter(a, java.util.Arrays.asList(
				a.new FacebookItem("no name", "1", false), a.new FacebookItem("Beach", "2", false)));
		// Row 0 is built fresh; its text is hidden for the first item.
		View row = adapter.getView(0, null, null);
		assertEquals(View.GONE, row.findViewById(R.id.select_text).getVisibility());
		// Passing row as the recycled view for item 1 checks that getView shows the text again
		// instead of keeping GONE from item 0.
		assertEquals(View.VISIBLE, adapter.getView(1, row, null).findViewById(R.id.select_text).getVisibility());
	}

	@Test
	public void dropboxLogsInBrowsesPrintsAndLogsOut() {
		// The intent from the web menu is taken from a started DropboxActivity and used to build a
		// second one under a controller, so the test can pause and resume it.
		ActivityController<DropboxActivity> c = Robolectric.buildActivity(DropboxActivity.class,
				fromWebMenu(R.id.dropbox, DropboxActivity.class).getIntent()).setup();
		DropboxActivity dropbox = c.get();
		dropbox.findViewById(R.id.login_button).performClick();
		// AuthActivity's only child is its Allow button, which stores a new token pair in the
		// static AuthActivity.result that AndroidAuthSession.finishAuthentication takes.
		AuthActivity auth = AppTestSupport.start(AuthActivity.class, AppTestSupport.nextStarted(dropbox));
		((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Resuming lets the screen take the granted pair; after it the login area is hidden and
		// the root lists Holiday and notes.txt.
		c.pause().resume();
		AppTestSupport.idle();
		AdapterView<?> list = dropbox.findViewById(R.id.select_account);
		assertEquals(View.GONE, dropbox.findViewById(R.id.dropbox_login).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		click(list, 0);
		assertEquals("/Holiday", AppTestSupport.nextStarted(dropbox).getStringExtra(DropboxActivity.PATH));
		click(list, 1);
		// A file asks for confirmation first; the positive button launches printing.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("my notes", print(AppTestSupport.nextStarted(dropbox), ItemToPrint.TYPE_DROPBOX).contentText());

		// Menu.FIRST logs out: the login area shows again and the stored key is gone from the
		// simplecloudprint preferences.
		dropbox.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.view.Menu.FIRST));
		assertEquals(View.VISIBLE, dropbox.findViewById(R.id.dropbox_login).getVisibility());
		assertNull(dropbox.getSharedPreferences("simplecloudprint", 0).getString("ACCESS_KEY_NAME", null));
	}

	@Test
	public void dropboxCancelledSignInKeepsTheLoginAndAnEmptyFolderListsOnlyTheWayBack() throws Exception {
		ActivityController<DropboxActivity> c = Robolectric.buildActivity(DropboxActivity.class).setup();
		c.get().findViewById(R.id.login_button).performClick();
		// Finishing AuthActivity without Allow leaves AuthActivity.result null, so on resume the
		// session has nothing to take and the login area stays.
		AppTestSupport.start(AuthActivity.class, AppTestSupport.nextStarted(c.get())).finish();
		c.pause().resume();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.dropbox_login).getVisibility());

		// Adds an Empty folder under the shared root from setUp.
		tmp.newFolder("files", "Empty");
		// Stored keys let the new screen list /Empty without going through the sign-in screen.
		PreferencesActivity.storeKeys(AppTestSupport.context(), "key", "secret");
		DropboxActivity empty = AppTestSupport.start(DropboxActivity.class,
				new Intent(AppTestSupport.context(), DropboxActivity.class).putExtra(DropboxActivity.PATH, "/Empty"));
		// The folder has no children, so neither of the two rows is a file.
		assertEquals(2, ((AdapterView<?>) empty.findViewById(R.id.select_account)).getAdapter().getCount());
	}

	@Test
	public void dropboxEmailLoginChecksTheInputAndStoresTheTokens() {
		DropBoxLoginActivity login = AppTestSupport.start(DropBoxLoginActivity.class);
		((android.widget.EditText) login.findViewById(R.id.login_email)).setText("me@example.com");
		((android.widget.EditText) login.findViewById(R.id.login_password)).setText("short");
		// Five letters are refused, although DropboxAPI.authenticate in com.dropbox.client fails
		// only on a null or empty password.
		login.findViewById(R.id.login_submit).performClick();
		AppTestSupport.idle();
		assertEquals(login.getString(R.string.unsuccessfull_login), ShadowToast.getTextOfLatestToast());
		assertNull(PreferencesActivity.getKeys(login));

		((android.widget.EditText) login.findViewById(R.id.login_password)).setText("long enough");
		login.findViewById(R.id.login_submit).performClick();
		AppTestSupport.idle();
		// On success the screen moves on to PreferencesActivity and a token pair is stored.
		assertEquals(PreferencesActivity.class.getName(), AppTestSupport.nextStarted(login).getComponent().getClassName());
		assertTrue(PreferencesActivity.getKeys(login) != null);
	}

	@Test
	public void skyDriveSignsInBrowsesGoesBackAndPrints() {
		SignInLiveActivity signIn = fromWebMenu(R.id.skydrive, SignInLiveActivity.class);
		// Accepting the sign-in dialog makes the screen launch SkyDriveActivity.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Built under a controller so the later lifecycle steps can be driven.
		ActivityController<SkyDriveActivity> c = Robolectric.buildActivity(SkyDriveActivity.class,
				AppTestSupport.nextStarted(signIn)).setup();
		AppTestSupport.idle();
		SkyDriveActivity sky = c.get();
		AdapterView<?> list = sky.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// SkyDrive opens a folder in the same list: Holiday shows its one file, beach.jpg, and
		// Back returns to the root's two rows instead of leaving.
		click(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		sky.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AppTestSupport.idle();
		assertEquals(2, list.getAdapter().getCount());
		click(list, 1);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("my notes", print(AppTestSupport.nextStarted(sky), ItemToPrint.TYPE_SKYDRIVE).contentText());

		// returning to the screen while in a folder shows the root again, and Back leaves
		click(list, 0);
		c.pause().stop().start().resume();
		AppTestSupport.idle();
		assertEquals(2, list.getAdapter().getCount());
		sky.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(sky.isFinishing());
	}

	@Test
	public void turningTheSkyDriveSignInBeforeItAnswersAsksOnce() {
		// the screen turns before the saved sign-in is looked up
		ActivityController<SignInLiveActivity> c = Robolectric.buildActivity(SignInLiveActivity.class).create().start().resume();
		// The activity is rebuilt before idle runs the queued lookup.
		c.recreate();
		AppTestSupport.idle();
		// ProgressDialog extends AlertDialog, so progress dialogs are subtracted; exactly one
		// other alert means the sign-in question was asked once, not once per instance.
		assertEquals(1, shown(AlertDialog.class) - shown(ProgressDialog.class));
	}

	@Test
	public void cancellingTheSkyDriveSignInClosesTheScreen() {
		SignInLiveActivity signIn = AppTestSupport.start(SignInLiveActivity.class);
		// The negative button closes the screen and launches nothing.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(signIn.isFinishing());
		assertNull(AppTestSupport.nextStarted(signIn));
	}
}
