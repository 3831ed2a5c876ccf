/*
 * Tests the mail screens end to end against a GreenMail IMAP server that is started for each test
 * on a free port, with system properties pointing the app's IMAP host, port and store class at it.
 * A test seeds a mailbox through signedIn(), which writes the account and its token to the app's
 * preferences and creates a GreenMail user whose password is that token. It then delivers messages
 * built by message() and drives GmailActivity, RequestTokenActivity and the print screens through
 * Robolectric. Background loads are awaited with waitFor(), which calls AppTestSupport.idle()
 * between checks and fails after 30 rounds.
 */
package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.xoauth.RequestTokenActivity;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Job J25: mail sign-in, thread list, threads, messages and attachments, on mail put into GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

	/**
	 * Body of the PDF part that message() attaches. The same text is served as the Gmail
	 * provider's attachment stream and is expected as the printed job's content, so all three must
	 * match. Its first 5 bytes make the truncated download.
	 */
	private static final String ATTACHMENT = "%PDF-1.4 attachment";

	private StandInServer server;
	/**
	 * A new server for each test, built in setUp and stopped in tearDown; one test also stops it
	 * partway through to cut the app off.
	 */
	private GreenMail greenMail;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// dynamicPort picks a free port, so the real port is only known after start() and is read
		// back from getImap() below.
		ServerSetup imap = ServerSetupTest.IMAP.dynamicPort();
		// Allows up to 30000 ms for the IMAP server to come up.
		imap.setServerStartupTimeout(30000);
		greenMail = new GreenMail(imap);
		greenMail.start();
		System.setProperty("cloudprint.imap.host", "127.0.0.1");
		// Set for every test because the port differs from run to run.
		System.setProperty("cloudprint.imap.port", Integer.toString(greenMail.getImap().getPort()));
		// The app's imaps store talks plain IMAP to the loopback server (no TLS under Robolectric).
		System.setProperty("mail.imaps.class", "org.eclipse.angus.mail.imap.IMAPStore");
		// The field is static and keeps its value between tests in the same JVM, so it is reset
		// here.
		GmailActivity.isAuth = false; // a fresh process
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void fromTheWebMenuSignInThroughTheAuthorizePageStoresTheAccountAndListsItsMail() throws Exception {
		AppTestSupport.pastFirstRun();
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		main.findViewById(R.id.mail).performClick(); // the web menu's mail tile
		// Builds the mail screen from the intent the mail tile started; setup() runs it through
		// create, start and resume.
		ActivityController<GmailActivity> mail = Robolectric.buildActivity(GmailActivity.class,
				AppTestSupport.nextStarted(main)).setup();
		// With no mail account stored yet, the mail screen's first start is RequestTokenActivity.
		Intent oauth = AppTestSupport.nextStarted(mail.get());
		assertEquals(RequestTokenActivity.class.getName(), oauth.getComponent().getClassName());
		ActivityController<RequestTokenActivity> signIn = Robolectric.buildActivity(RequestTokenActivity.class, oauth).setup();
		// The browser intent only appears after background work in the sign-in screen finishes, so
		// it is polled for.
		Intent browser = waitForStarted(signIn.get());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser: the user grants access and the page sends it back to the app.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// With redirects off, the authorize page's answer stays a redirect, and its Location
		// header is the callback URI a browser would hand back to the app through newIntent.
		page.setInstanceFollowRedirects(false);
		signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		waitFor(() -> signIn.get().isFinishing());
		String account = CurrentPreferencesUtils.getGmailAccount(signIn.get());
		assertEquals(server.oauth.email, account);

		// The OAuth token the sign-in stored becomes the GreenMail password, so the IMAP login the
		// app makes with it succeeds.
		String token = prefs().getString(account + "oauth_token", null);
		greenMail.setUser(account, account, token).deliver(message("Hello", null, null));
		// Pausing and resuming runs onResume again, now that an account is stored, so the list
		// loads.
		mail.pause().resume();
		ListView list = mail.get().findViewById(R.id.mail_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void theListPagesByTenMessagesAndCountsEachThreadsMessages() throws Exception {
		// Nine notes, then Hello and its reply make 11 messages in 10 threads.
		for (int i = 1; i <= 9; i++) {
			signedIn().deliver(message("Note " + i, null, null));
		}
		MimeMessage hello = message("Hello", null, null);
		signedIn().deliver(hello);
		signedIn().deliver(message("Re: Hello", hello.getMessageID(), null));
		GmailActivity mail = AppTestSupport.start(GmailActivity.class);
		ListView list = mail.findViewById(R.id.mail_list);
		// The first page holds the ten newest messages: the reply, Hello and Note 9 down to Note
		// 2. Hello and its reply fold into one row, which gives 9 rows.
		waitFor(() -> list.getAdapter().getCount() == 9);
		assertEquals(1, rows(list, " (2)"));

		mail.findViewById(R.id.next).performClick();
		// Page two holds the one message left, Note 1.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Note 1", rowText(list, 0, R.id.text));
		mail.findViewById(R.id.back).performClick();
		waitFor(() -> list.getAdapter().getCount() == 9);
		mail.findViewById(R.id.back).performClick(); // on the first page: it loads again
		waitFor(() -> list.getAdapter().getCount() == 9);
	}

	@Test
	public void aPageThatCannotBeLoadedStopsWaiting() throws Exception {
		// Eleven unrelated messages fill a first page of 10 rows and leave one for the next page.
		for (int i = 1; i <= 11; i++) {
			signedIn().deliver(message("Note " + i, null, null));
		}
		GmailActivity mail = AppTestSupport.start(GmailActivity.class);
		ListView list = mail.findViewById(R.id.mail_list);
		waitFor(() -> list.getAdapter().getCount() == 10);
		greenMail.stop(); // the mail server goes away
		mail.findViewById(R.id.next).performClick();
		AppTestSupport.idle();
		// The latest dialog is the loading progress; its closing shows that the failed load ended
		// the wait.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aThreadOpensAgainAndPrintsWholeAsAMessageAndAsAnAttachment() throws Exception {
		// Signed in to Cloud Print with one printer.
		Context ctx = AppTestSupport.context();
		AppTestSupport.signedInWithPrinter("p1", "Office", null);
		MimeMessage hello = message("Hello", null, null);
		signedIn().deliver(hello);
		signedIn().deliver(message("Re: Hello", hello.getMessageID(), ATTACHMENT));
		// Three messages in two threads: Hello with its reply, which carries the attachment, and
		// Other.
		signedIn().deliver(message("Other", null, null));
		GmailActivity mail = AppTestSupport.start(GmailActivity.class);
		ListView list = mail.findViewById(R.id.mail_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The row order of the two threads is not fixed, so the test picks the row that ends in
		// "Hello (2)".
		int row = rowText(list, 0, R.id.text).endsWith("Hello (2)") ? 0 : 1;
		list.performItemClick(null, row, row);
		Intent open = AppTestSupport.nextStarted(mail);
		openThread(open, 2);
		// Opening the same thread intent a second time must again list both messages.
		GmailActivity thread = openThread(open, 2); // opened a second time
		ListView messages = thread.findViewById(R.id.mail_list);

		thread.findViewById(R.id.printthread).performClick();
		Intent printThread = AppTestSupport.nextStarted(thread);
		// The print intent carries the thread id from the open intent, parsed as a decimal long
		// and written as 16 zero-padded lowercase hex digits. For example, "255" becomes
		// "00000000000000ff".
		assertEquals(String.format("%016x", Long.valueOf(open.getStringExtra(GmailActivity.THREADID))),
				printThread.getStringExtra("threadfromgmail"));
		print(printThread);
		assertTrue(server.cloudPrint.jobs().get(0).contentText().contains(printThread.getStringExtra("threadfromgmail")));

		// Row 1 of the thread is the reply, so only its body text "Re: Hello body" is expected in
		// the job.
		messages.getAdapter().getView(1, null, messages).findViewById(R.id.printmessage).performClick();
		Intent printMessage = AppTestSupport.nextStarted(thread);
		print(printMessage);
		assertTrue(server.cloudPrint.jobs().get(0).contentText().contains("Re: Hello body"));

		// The Gmail app's part: its provider has the attachment of message 2, part 2.
		ShadowContentResolver gmailApp = Shadows.shadowOf(ctx.getContentResolver());
		Uri attachment = Uri.parse("content://gmail-ls/user%40example.com/messages/2/attachments/2/BEST/true");
		// The shadow resolver answers a query on the attachment URI with this cursor;
		// moveToFirst() returning true is all the cursor supplies.
		gmailApp.setCursor(attachment, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}
		});
		// These bytes are what a read of the attachment URI returns, so the job's content should
		// equal ATTACHMENT.
		gmailApp.registerInputStream(attachment, new ByteArrayInputStream(ATTACHMENT.getBytes()));
		messages.getAdapter().getView(1, null, messages).findViewById(R.id.attachments).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		ListView attachments = choose.findViewById(R.id.select_sms);
		// The reply has one attachment part, so the chooser shows one row.
		assertEquals(1, attachments.getAdapter().getCount());
		attachments.performItemClick(null, 0, 0);
		// Choosing the attachment starts the main screen, and that screen then starts the print
		// screen.
		CloudPrint main = AppTestSupport.start(CloudPrint.class, AppTestSupport.nextStarted(thread));
		print(AppTestSupport.nextStarted(main));
		assertEquals(ATTACHMENT, server.cloudPrint.jobs().get(0).contentText());
	}

	/**
	 * Clicks the attachment of a new message while the download folder holds content under its
	 * name, waits until the download's progress closes and returns what the click started.
	 */
	private Intent printAttachmentFoundInDownloads(byte[] content) throws Exception {
		signedIn().deliver(message("Report", null, ATTACHMENT));
		GmailActivity mail = AppTestSupport.start(GmailActivity.class);
		ListView list = mail.findViewById(R.id.mail_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		GmailActivity thread = openThread(AppTestSupport.nextStarted(mail), 1);
		ListView messages = thread.findViewById(R.id.mail_list);
		messages.getAdapter().getView(0, null, messages).findViewById(R.id.attachments).performClick();
		// The file name matches the one message() gives the attachment, report.pdf.
		File download = new File(Environment.getExternalStorageDirectory(), "download/report.pdf");
		download.getParentFile().mkdirs();
		// The file is written after the attachment chooser opens and before a row is picked, so
		// the file is already in place when the pick happens.
		Files.write(download.toPath(), content);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_sms)).performItemClick(null, 0, 0);
		// After the pick, the latest dialog is the download progress.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		return AppTestSupport.nextStarted(thread);
	}

	@Test
	public void aLargerFileOfTheSameNameInDownloadsEndsTheWait() throws Exception {
		// 10000 bytes is far more than the 19 bytes of ATTACHMENT. The wait must still end, and
		// nothing is started, so nextStarted returns null.
		assertNull(printAttachmentFoundInDownloads(new byte[10000]));
	}

	@Test
	public void aDownloadThatStopsHalfwayIsNotPrinted() throws Exception {
		// Only the first 5 of the 19 bytes stand in the download folder; the progress must close
		// and no print screen may start.
		assertNull(printAttachmentFoundInDownloads(Arrays.copyOf(ATTACHMENT.getBytes(), 5)));
	}

	@Test
	public void aRefusedRequestTokenIsToldInsteadOfCrashing() {
		// System properties live for the whole JVM, so the finally block points the settings back
		// at the test server for later tests.
		System.setProperty("cloudprint.oauth.request", server.url("/oauth/refused"));
		try {
			RequestTokenActivity signIn = AppTestSupport.start(RequestTokenActivity.class);
			assertEquals(signIn.getString(R.string.not_possible_to_authorize), ShadowToast.getTextOfLatestToast());
		} finally {
			server.pointSettingsHere();
		}
	}

	@Test
	public void aRefusedLoginAsksToTryAgain() throws Exception {
		signedIn();
		// signedIn() stored "mail-token", but GreenMail now expects another password, so the app's
		// IMAP login is refused.
		greenMail.setUser(AppTestSupport.ACCOUNT, AppTestSupport.ACCOUNT, "another token");
		GmailActivity mail = AppTestSupport.start(GmailActivity.class);
		// Skips past the progress dialog until a different dialog, the retry alert, is the latest.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mail.getString(R.string.gmail_login_error), Shadows.shadowOf(retry).getMessage().toString());
	}

	@Test
	public void anEmptyInboxListsNothingAndStopsWaiting() throws Exception {
		signedIn();
		GmailActivity mail = AppTestSupport.start(GmailActivity.class);
		// A dialog was shown and has closed, which means the empty load finished.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) mail.findViewById(R.id.mail_list)).getAdapter().getCount());
	}

	private android.content.SharedPreferences prefs() {
		// The preferences file that signedIn() fills with the account and its OAuth token and
		// secret.
		return AppTestSupport.context().getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
	}

	/** The account signed in to mail (as RequestTokenActivity stores it) and to Cloud Print, and its mailbox. */
	private com.icegreen.greenmail.user.GreenMailUser signedIn() {
		String account = AppTestSupport.ACCOUNT;
		// commit() writes synchronously, so the values are stored before any screen of the test
		// reads them.
		prefs().edit().putString("gmailaccount", account).putString(account + "oauth_token", "mail-token")
				.putString(account + "oauth_token_secret", "mail-secret").commit();
		return greenMail.setUser(account, account, "mail-token");
	}

	private MimeMessage message(String subject, String inReplyTo, String attachment) throws Exception {
		// A null session is enough to build and save a message that is only handed to GreenMail.
		MimeMessage m = new MimeMessage((jakarta.mail.Session) null);
		m.setFrom("Ann <ann@example.com>");
		m.setSubject(subject);
		m.setSentDate(new java.util.Date());
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// The HTML body is the subject followed by " body", which the print test searches for.
		text.setText("<p>" + subject + " body</p>", "UTF-8", "html");
		parts.addBodyPart(text);
		if (attachment != null) {
			MimeBodyPart file = new MimeBodyPart();
			file.setContent(attachment, "application/pdf");
			file.setFileName("report.pdf");
			parts.addBodyPart(file);
		}
		m.setContent(parts);
		if (inReplyTo != null) {
			// Both headers tie a reply to its parent's Message-ID; the thread counts such as "
			// (2)" that the tests expect come from this link.
			m.setHeader("In-Reply-To", inReplyTo);
			m.setHeader("References", inReplyTo);
		}
		// saveChanges() updates the headers and gives the message its Message-ID, which callers
		// read with getMessageID() for replies.
		m.saveChanges();
		return m;
	}

	private GmailActivity openThread(Intent open, int count) {
		GmailActivity thread = AppTestSupport.start(GmailActivity.class, open);
		ListView messages = thread.findViewById(R.id.mail_list);
		// Right after start the adapter may still be null, so that is checked before the count.
		waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == count);
		return thread;
	}

	private void print(Intent intent) {
		// The job count before printing lets the wait below detect exactly one new job.
		int before = server.cloudPrint.jobs().size();
		PrintingTest.pressPrint(AppTestSupport.start(PrintingActivity.class, intent));
		waitFor(() -> server.cloudPrint.jobs().size() == before + 1);
	}

	/**
	 * Counts rows whose text ends with the suffix; for example, " (2)" counts threads that hold
	 * two messages.
	 */
	private static int rows(ListView list, String ending) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			n += rowText(list, i, R.id.text).endsWith(ending) ? 1 : 0;
		}
		return n;
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static Intent waitForStarted(android.app.Activity activity) {
		// A one-element array lets the lambda keep the intent it polled, because a lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = AppTestSupport.nextStarted(activity)) != null);
		return next[0];
	}

	private static void waitFor(BooleanSupplier condition) {
		// The condition is checked before each idle. After 30 idles without success, the 31st
		// failed check trips the "timed out" assertion.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 30);
			AppTestSupport.idle();
		}
	}
}
