/*
 * Tests signing in and managing printers. It covers the token request screen, account choice and
 * printer setup, and the printer list and detail screens with rename, default, jobs, delete,
 * sharing, invitations and HP ePrint addresses. It also checks that a PrinterCacheManager refresh
 * keeps cached data. Each test starts past first run with a fresh local Cloud Print server.
 * Screens that need a token are reached either by driving the account picker through signIn() and
 * printerSetup(), or by storing the account and token directly with signedIn(). The dialog helpers
 * act on whatever dialog was shown last, so each step must leave the intended dialog on top.
 * Contacts answers the contact lookup for sharing.
 */
package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.dialog.ChooseSharePrinterDialog;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudPrintStandIn;
import standin.StandInServer;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagementTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		AppTestSupport.pastFirstRun();
	}

	/** Runs the sign-in screen for the request, picks the first account shown and gives its answer. */
	private ShadowActivity signIn(Intent request) {
		AuthDialogActivity auth = AppTestSupport.start(AuthDialogActivity.class, request);
		ListView accounts = (ListView) auth.findViewById(R.id.select_account);
		// With no Google account the list is empty and nothing is clicked. Either way the screen
		// must have finished, so its result can be read from the shadow.
		if (accounts.getAdapter().getCount() > 0) {
			accounts.performItemClick(null, 0, 0);
			AppTestSupport.idle();
		}
		assertTrue(auth.isFinishing());
		return shadowOf(auth);
	}

	private void signedIn() {
		AppTestSupport.addGoogleAccount();
		// Stores the account and the Cloud Print token directly, without going through the picker.
		CurrentPreferencesUtils.setGoogleAccountOnly(AppTestSupport.context(), AppTestSupport.ACCOUNT);
		CurrentPreferencesUtils.addOrUpdateToken(AppTestSupport.context(), "cloudprint", AppTestSupport.TOKEN);
	}

	private PrinterManagmentActivity details(String printerId) {
		// Fills the printer cache first; the detail screen looks the id up in it, and an id
		// missing from it, such as "gone", brings up the error dialog.
		new PrinterCacheManager(AppTestSupport.context()).getAllPrinters(null, true);
		Intent intent = new Intent(AppTestSupport.context(), PrinterManagmentActivity.class)
				.putExtra(PrinterManagmentActivity.SHOWPRINTER, printerId);
		return AppTestSupport.start(PrinterManagmentActivity.class, intent);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog. */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		AppTestSupport.idle();
	}

	/** Types into the latest dialog's text field and presses its OK button. */
	private static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private static int rows(Activity activity, int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	@Test
	public void signInStoresTheTokenOfTheAskedService() {
		AppTestSupport.addGoogleAccount();
		ShadowActivity auth = signIn(AuthDialogActivity.getAuthorizationIntent(AppTestSupport.context(), "writely",
				"https://docs.google.com/feeds/", "writely"));
		assertEquals(Activity.RESULT_OK, auth.getResultCode());
		// An answer of 1 in "authtokenresult" marks a granted token; the token is stored and the
		// account becomes the preferred one.
		assertEquals(1, auth.getResultIntent().getIntExtra("authtokenresult", 0));
		assertTrue(CredentialsDB.getInstance(AppTestSupport.context()).isTokenValid("writely"));
		assertEquals(AppTestSupport.TOKEN, CurrentPreferencesUtils.getAuthTokenValue(AppTestSupport.context(), "writely"));
		assertEquals(AppTestSupport.ACCOUNT, CurrentPreferencesUtils.getPreferedAccount(AppTestSupport.context()));
	}

	@Test
	public void signInWithoutAnAccountOrATokenIsCancelled() {
		Intent request = AuthDialogActivity.getAuthorizationIntent(AppTestSupport.context(), "cl", "", "cl", true);
		// No Google account has been added yet, so the screen says there are none.
		AuthDialogActivity none = AppTestSupport.start(AuthDialogActivity.class, request);
		assertEquals(none.getString(R.string.no_accounts),
				((TextView) none.findViewById(R.id.choose_account_text)).getText().toString());

		AppTestSupport.addGoogleAccount();
		ShadowActivity auth = signIn(AuthDialogActivity.getAuthorizationIntent(AppTestSupport.context(), "other", "",
				"notokenforthis"));
		// For this request no token is granted: the result is cancelled with 0, a toast appears
		// and no valid token is stored for "other".
		assertEquals(Activity.RESULT_CANCELED, auth.getResultCode());
		assertEquals(0, auth.getResultIntent().getIntExtra("authtokenresult", -1));
		assertEquals(none.getString(R.string.not_possible_to_authorize), ShadowToast.getTextOfLatestToast());
		assertFalse(CredentialsDB.getInstance(AppTestSupport.context()).isTokenValid("other"));
	}

	@Test
	public void selectAccountGetsATokenThenOpensPrinterSetupAndResetStartsOver() {
		AppTestSupport.addGoogleAccount();
		SelectAccountActivity select = AppTestSupport.start(SelectAccountActivity.class);
		((ListView) select.findViewById(R.id.select_account)).performItemClick(null, 0, 0);
		AppTestSupport.idle();
		assertTrue(CurrentPreferencesUtils.isAuthenticatedInCloudPrint(select));
		assertEquals(SelectPrinterActivity.class.getName(),
				AppTestSupport.nextStarted(select).getComponent().getClassName());

		// The Menu.FIRST entry resets the app: the first-time flag is set again and the intro
		// screen starts.
		shadowOf(select).clickMenuItem(Menu.FIRST);
		assertTrue(CurrentPreferencesUtils.isFirstTimeOnApp(select));
		assertEquals(IntroScreenActivity.class.getName(),
				AppTestSupport.nextStarted(select).getComponent().getClassName());
	}

	/** Starts printer setup and answers its sign-in through the sign-in screen. */
	private SelectPrinterActivity printerSetup() {
		AppTestSupport.addGoogleAccount();
		SelectPrinterActivity setup = AppTestSupport.start(SelectPrinterActivity.class);
		// Printer setup asks for sign-in with startActivityForResult; the test runs that screen
		// and hands its result back as the framework would.
		Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
		ShadowActivity auth = signIn(request);
		shadowOf(setup).receiveResult(request, auth.getResultCode(), auth.getResultIntent());
		AppTestSupport.idle();
		return setup;
	}

	@Test
	public void printerSetupListsTheAccountsPrintersAndContinuesToTheMainScreen() {
		server.cloudPrint.addPrinter("p1", "Office", null);
		SelectPrinterActivity setup = printerSetup();
		assertEquals(1, rows(setup, R.id.select_account));
		// Menu item 4 moves on to the main screen and sets the static
		// CloudPrint.hasPrinterSelected.
		shadowOf(setup).clickMenuItem(4);
		assertEquals(CloudPrint.class.getName(), AppTestSupport.nextStarted(setup).getComponent().getClassName());
		assertTrue(CloudPrint.hasPrinterSelected);
	}

	@Test
	public void resetAfterAPrinterWasChosenLeavesNoneSelected() {
		server.cloudPrint.addPrinter("p1", "Office", null);
		shadowOf(printerSetup()).clickMenuItem(4);
		// Resetting from account choice must clear the static flag that setup set.
		shadowOf(AppTestSupport.start(SelectAccountActivity.class)).clickMenuItem(Menu.FIRST);
		assertFalse(CloudPrint.hasPrinterSelected);
	}

	@Test
	public void printerWithoutAProxyStaysInTheOrderedList() {
		Printer cloudReady = new Printer();
		cloudReady.setId("p1");
		// A printer with only an id and no proxy set is still kept by getOrderedPrinters.
		assertEquals(1, Utilities.getOrderedPrinters(Collections.singletonList(cloudReady), false).size());
	}

	@Test
	public void printerSetupSaysSoWhenThereAreNoPrinters() {
		// No printer was added to the server, so setup shows its empty message.
		SelectPrinterActivity setup = printerSetup();
		TextView text = (TextView) setup.findViewById(R.id.select_text);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertTrue(text.getText().toString().startsWith("There are no printers"));
	}

	@Test
	public void aPrinterRefreshThatFailsShowsTheErrorAndEndsTheLoading() {
		SelectPrinterActivity setup = printerSetup();
		boolean[] dropping = {true};
		server.handle("/cloudprint/search", ex -> {
			if (dropping[0]) {
				// Drops the search request without an answer, so the refresh from menu item 2
				// fails.
				ex.close(); // the connection drops without an answer
			} else {
				server.cloudPrint.handle(ex);
			}
		});
		shadowOf(setup).clickMenuItem(2);
		AppTestSupport.idle();
		// After the failed refresh has run, later searches are answered normally.
		dropping[0] = false;
		assertEquals(setup.getString(R.string.error_refreshing_printers),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(View.GONE, setup.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void theShareDialogSharesTheCheckedOneOfTwoPrintersWithOneName() {
		AppTestSupport.signedInWithPrinter("p1", "Office", null);
		// Both printers are named "Office", so only the checked position can tell them apart.
		server.cloudPrint.addPrinter("p2", "Office", null);
		PrivacyPolicyActivity screen = AppTestSupport.start(PrivacyPolicyActivity.class);
		// Each pass opens a new dialog and shares one position, first p1 and then p2.
		for (int position = 0; position < 2; position++) {
			ChooseSharePrinterDialog share = new ChooseSharePrinterDialog(screen, null, "friend@example.com");
			share.show();
			AppTestSupport.idle();
			((ListView) share.findViewById(R.id.select_account)).setItemChecked(position, true);
			share.findViewById(R.id.next).performClick();
			AppTestSupport.idle();
		}
		for (CloudPrintStandIn.Printer printer : server.cloudPrint.printers()) {
			// Each printer is shared with the friend exactly once, so each pass shared the checked
			// printer and not both printers of that name.
			assertEquals("[friend@example.com]", printer.sharedWith.toString());
		}
	}

	@Test
	public void printerListSearchesAndRefreshes() {
		server.cloudPrint.addPrinter("p1", "Office", null);
		server.cloudPrint.addPrinter("p2", "Home", null);
		signedIn();
		PrinterManagmentActivity list = AppTestSupport.start(PrinterManagmentActivity.class);
		assertEquals(2, rows(list, R.id.select_printer));

		SearchView search = (SearchView) shadowOf(list).getOptionsMenu().getItem(0).getActionView();
		// The query "off" leaves one of Office and Home; the empty query then brings back the full
		// list.
		search.setQuery("off", true);
		assertEquals(1, rows(list, R.id.select_printer));
		search.setQuery("", true);

		server.cloudPrint.addPrinter("p3", "Lab", null);
		// Menu item 1 reloads from the server, which now also has p3.
		shadowOf(list).clickMenuItem(1);
		AppTestSupport.idle();
		assertEquals(3, rows(list, R.id.select_printer));
	}

	@Test
	public void printerListWithoutAValidTokenIsRefusedAndShowsNoPrinters() {
		server.cloudPrint.addPrinter("p1", "Office", null);
		AppTestSupport.addGoogleAccount();
		CurrentPreferencesUtils.setGoogleAccountOnly(AppTestSupport.context(), AppTestSupport.ACCOUNT);
		PrinterManagmentActivity list = AppTestSupport.start(PrinterManagmentActivity.class);
		// Without a stored Cloud Print token the printer list stays empty.
		assertEquals(0, rows(list, R.id.select_printer));
	}

	@Test
	public void aRefreshKeepsTheCachedCapabilitiesAndTheTags() {
		server.cloudPrint.addPrinter("p1", "Office", "{\"printer\":{\"copies\":{}}}");
		signedIn();
		PrinterCacheManager cache = new PrinterCacheManager(AppTestSupport.context());
		cache.getAllPrinters(null, true);
		// Caches p1's capabilities; the two refreshes that follow must not drop them or the "^own"
		// tag.
		cache.getPrinterWithCapabilities(null, false, "p1");
		cache.getAllPrinters(null, true);
		cache.getAllPrinters(null, true);
		assertTrue(cache.getPrinterById("p1").getPrinterJsonCapabilities().contains("copies"));
		assertEquals("[^own]", cache.getPrinterById("p1").getPrinterTags().toString());
	}

	@Test
	public void printerDetailsRenameSetDefaultOpenJobsAndDelete() {
		server.cloudPrint.addPrinter("p1", "Office", null);
		signedIn();
		PrinterManagmentActivity details = details("p1");
		assertEquals("Office", ((TextView) details.findViewById(R.id.printer_name_value)).getText().toString());

		details.findViewById(R.id.rename_printer).performClick();
		// Renaming through the text dialog changes the name on the server and on the screen.
		answer("Lab");
		assertEquals("Lab", server.cloudPrint.printers().get(0).displayName);
		assertEquals("Lab", ((TextView) details.findViewById(R.id.printer_name_value)).getText().toString());

		details.findViewById(R.id.setprinterdefault).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Pressing OK makes p1 the preferred printer.
		assertEquals("p1", CurrentPreferencesUtils.getPreferedPrinter(details).getId());

		details.findViewById(R.id.printjobs).performClick();
		Intent jobs = AppTestSupport.nextStarted(details);
		assertEquals(JobsActivity.class.getName(), jobs.getComponent().getClassName());
		// The jobs screen is opened for this printer through the PRINTER_ID extra.
		assertEquals("p1", jobs.getStringExtra(PrinterManagmentActivity.PRINTER_ID));

		details.findViewById(R.id.delete_printer).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(server.cloudPrint.printers().isEmpty());
		// Deleting removes the printer from both the server and the cache.
		assertNull(new PrinterCacheManager(details).getPrinterById("p1"));
		// A further dialog follows the delete, and pressing its OK closes the screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
	}

	@Test
	public void aPrinterMissingFromTheCacheShowsTheError() {
		signedIn();
		PrinterManagmentActivity details = details("gone");
		// The first dialog shown is the error, because "gone" is not in the cache.
		AlertDialog error = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(details.getString(R.string.error_opening_printer_detail), shadowOf(error).getMessage().toString());
	}

	/** The contacts app's answer for contact 7: one e-mail address. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {Email.DATA, Email.TYPE});
			// Returns an address only when the first selection argument is "7"; any other contact
			// gets an empty cursor with the same columns.
			if ("7".equals(args[0])) {
				cursor.addRow(new Object[] {"friend@example.com", "1"});
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void sharingAPrinterWithAContactsAddressOrATypedOne() {
		CloudPrintStandIn.Printer office = server.cloudPrint.addPrinter("p1", "Office", null);
		signedIn();
		PrinterManagmentActivity details = details("p1");
		details.findViewById(R.id.share_printer).performClick();
		Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
		// Registered after the pick starts but before its result arrives, which is when the app
		// queries contacts.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		shadowOf(details).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		// Item 0 of the address choice is the contact's one address.
		shadowOf(dialog()).clickOnItem(0);
		AppTestSupport.idle();
		assertEquals("[friend@example.com]", office.sharedWith.toString());

		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
		// activity handles, so this share click ends at the typed-address dialog instead of the
		// contact picker.
		shadowOf((Application) AppTestSupport.context()).checkActivities(true);
		details.findViewById(R.id.share_printer).performClick();
		answer("not-an-email");
		assertEquals(details.getString(R.string.email_not_valid), shadowOf(dialog()).getMessage().toString());
		details.findViewById(R.id.share_printer).performClick();
		// The spaces around the typed address are dropped, and it is added after the friend's.
		answer(" other@example.com ");
		assertEquals("[friend@example.com, other@example.com]", office.sharedWith.toString());
	}

	@Test
	public void invitationsAreAcceptedOrDeclined() {
		server.cloudPrint.addPrinter("p1", "Office", null);
		server.cloudPrint.addInvite("friend@example.com", "Friend", "s1", "Shared printer");
		signedIn();
		PrinterManagmentActivity list = AppTestSupport.start(PrinterManagmentActivity.class);
		// The invitation dialog opens as the list screen starts and shows each printer's name with
		// the inviter's name in parentheses.
		String invites = shadowOf(dialog()).getMessage().toString();
		assertTrue(invites, invites.contains("Shared printer ( Friend )"));
		// Accepting removes the invitation and adds the shared printer, which makes 2 rows.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(server.cloudPrint.invites().isEmpty());
		assertEquals(2, rows(list, R.id.select_printer));

		server.cloudPrint.addInvite("other@example.com", "Other", "s2", "Declined printer");
		// Menu item 2 brings the new invitation up; declining removes it and adds no row.
		shadowOf(list).clickMenuItem(2);
		AppTestSupport.idle();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(server.cloudPrint.invites().isEmpty());
		assertEquals(2, rows(list, R.id.select_printer));
	}

	@Test
	public void anHpEprintAddressIsCompletedAndAnEmptyOneRefused() {
		signedIn();
		PrinterManagmentActivity list = AppTestSupport.start(PrinterManagmentActivity.class);
		shadowOf(list).clickMenuItem(3);
		// An empty address is refused, with the error message and no printer created.
		answer("");
		assertEquals("Invalid email address. " + list.getString(R.string.addinghpeprintmessage_error_correct_address),
				shadowOf(dialog()).getMessage().toString());
		assertTrue(server.cloudPrint.printers().isEmpty());
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(list).clickMenuItem(3);
		answer("myprinter");
		// A name without a domain gets "@hpeprint.com" added before the printer is created.
		assertEquals("myprinter@hpeprint.com", server.cloudPrint.printers().get(0).displayName);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rows(list, R.id.select_printer));
	}
}
