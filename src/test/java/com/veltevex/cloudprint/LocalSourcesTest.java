/*
 * Robolectric tests print from each local source (file browser, drawing pad, notepad, contacts,
 * gallery, camera scan, SMS threads and shared web pages), and each one ends in a job on the test
 * server's cloud-print side. setUp adds an "Office" printer and an hour-long cloudprint token for
 * the test account. The print helper drives the printing screen and waits for exactly one
 * submitted job. HostProvider answers contact and SMS queries from static row lists that
 * hostStores clears and registers before a test fills them. The click and menu helpers idle after
 * each action so the work it posts has run before the test checks the result.
 */
package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.dialog.views.ColorPickerView;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.PrintPad;
import com.veltevex.cloudprint.utils.crop.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudPrintStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocalSourcesTest {

	private StandInServer server;
	/**
	 * Taken from AppTestSupport when the test instance is built, before setUp runs.
	 */
	private final Context ctx = AppTestSupport.context();

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// The "office" printer is added before any print so the printing screen has a printer to
		// send to.
		server.cloudPrint.addPrinter("office", "Office", null);
		AppTestSupport.addGoogleAccount();
		AppTestSupport.pastFirstRun();
		CurrentPreferencesUtils.setGoogleAccount(ctx, AppTestSupport.ACCOUNT);
		// Saves a cloudprint token for the test account that expires 3,600,000 ms (one hour) from
		// now, so printing finds a stored token.
		CredentialsDB.getInstance(ctx).addOrUpdateAuthorization(new AuthTokenObject("cloudprint",
				AppTestSupport.TOKEN, AppTestSupport.ACCOUNT, 1, System.currentTimeMillis() + 3600000, null));
	}

	/** Checks that a started PrintingActivity, printed as the user does, submits one job and returns it. */
	private CloudPrintStandIn.Job print(Intent printing) {
		assertEquals(PrintingActivity.class.getName(), printing.getComponent().getClassName());
		// PrintingTest.pressPrint performs the user's print action on the started screen.
		PrintingActivity p = AppTestSupport.start(PrintingActivity.class, printing);
		PrintingTest.pressPrint(p);
		List<CloudPrintStandIn.Job> jobs = server.cloudPrint.jobs();
		// Polls the server's job list up to 40 idles and stops at the first job seen.
		for (int i = 0; i < 40 && jobs.isEmpty(); i++) {
			AppTestSupport.idle();
			jobs = server.cloudPrint.jobs();
		}
		// Exactly one job must exist, so a duplicate submission fails here.
		assertEquals(1, jobs.size());
		return jobs.get(0);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	private static void click(ListView list, int position) {
		// Clicks the row through the shadow, then idles so the row's handler finishes.
		Shadows.shadowOf(list).performItemClick(position);
		AppTestSupport.idle();
	}

	private static void clickMenu(Activity a, int id) {
		// Clicks the menu item through the shadow, then idles so its handler finishes.
		Shadows.shadowOf(a).clickMenuItem(id);
		AppTestSupport.idle();
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		// Turns each adapter item into text with String.valueOf, in adapter order; a null item
		// becomes "null".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return names;
	}

	private static File jpeg(File file, int width, int height) throws Exception {
		// A solid blue bitmap saved as a JPEG at quality 100 gives a real image file of the
		// requested size.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	// ---- J17 files ----
	@Test
	public void fileBrowserOpensFoldersAndPrintsTheChosenFile() throws Exception {
		// Builds a folder in the cache with one subfolder and three files of different kinds.
		File dir = new File(ctx.getCacheDir(), "browse");
		new File(dir, "docs").mkdirs();
		Files.write(new File(dir, "report.pdf").toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "tool.bin").toPath(), new byte[]{1});
		Files.write(new File(dir, "slides.pptx").toPath(), new byte[]{1});
		FileBrowserActivity browser = AppTestSupport.start(FileBrowserActivity.class,
				new Intent(ctx, FileBrowserActivity.class).putExtra(FileBrowserActivity.PATH, dir.getPath()));
		ListView list = (ListView) browser.findViewById(R.id.select_account);
		// The listing starts with "../" and "/", marks folders with a trailing slash, and leaves
		// out tool.bin while keeping the PDF and the slides.
		assertEquals(List.of("../", "/", "docs/", "report.pdf", "slides.pptx"), rows(list));

		// Row 2 is docs/, and opening it starts another browser with that folder's path.
		click(list, 2);
		assertEquals(new File(dir, "docs").getPath(), AppTestSupport.nextStarted(browser).getStringExtra(FileBrowserActivity.PATH));

		// Row 3 is report.pdf; a confirm dialog comes before the printing screen starts.
		click(list, 3);
		confirm();
		CloudPrintStandIn.Job job = print(AppTestSupport.nextStarted(browser));
		assertEquals("report.pdf", job.title);
		// The job keeps the file name as its title and the file's bytes as its content.
		assertEquals("%PDF-1.4 report", job.contentText());
	}

	// ---- J18 drawing pad ----

	@Test
	public void drawPadTakesAColourAndPrintsTheDrawing() throws Exception {
		DrawPadActivity pad = AppTestSupport.start(DrawPadActivity.class);
		PrintPad printPad = (PrintPad) pad.findViewById(R.id.printpad);
		// Menu.FIRST opens the colour dialog; the picker view is found by searching the dialog's
		// view tree.
		clickMenu(pad, Menu.FIRST);
		ColorPickerView picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorPickerView.class);
		// The colour is set to green first so the hue touch below has a known saturation and value
		// to keep.
		picker.setColor(Color.GREEN);
		// a touch at the top of the hue bar picks red at the same saturation and value
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() - 2, 0, 0));
		confirm();
		// The confirmed colour is stored in preferences, not only held in the view.
		assertEquals(Color.RED, CurrentPreferencesUtils.getColor(pad));

		// A press at (10,10), a move to (100,100) and a release draw one stroke on the pad.
		printPad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		printPad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0));
		printPad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		// Menu.FIRST + 3 starts printing the drawing.
		clickMenu(pad, Menu.FIRST + 3);
		CloudPrintStandIn.Job job = print(AppTestSupport.nextStarted(pad));
		// The job content must decode as a bitmap, and its title starts with "draw_".
		assertNotNull(BitmapFactory.decodeByteArray(job.content, 0, job.content.length));
		assertTrue(job.title.startsWith("draw_"));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ---- J19 notepad ----

	@Test
	public void notepadPrintsTheClipboardTextAsEdited() {
		((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "Buy milk"));
		// The notepad opens with the clipboard's text already in the editor.
		ClipboardActivity notepad = AppTestSupport.start(ClipboardActivity.class);
		EditText text = (EditText) notepad.findViewById(R.id.clipboard_text);
		assertEquals("Buy milk", text.getText().toString());
		text.append("\nand <eggs>");
		clickMenu(notepad, Menu.FIRST);
		// The edited text is printed as HTML: the newline becomes <br> and the angle brackets are
		// escaped, giving "Buy milk<br>and &lt;eggs&gt;".
		assertEquals("Buy milk<br>and &lt;eggs&gt;", print(AppTestSupport.nextStarted(notepad)).contentText());
	}

	@Test
	public void notepadStartsWithSharedSubjectAndText() {
		// With a shared subject and HTML text, the editor shows the subject, a newline, then the
		// text with its tags removed.
		ClipboardActivity notepad = AppTestSupport.start(ClipboardActivity.class, new Intent(ctx, ClipboardActivity.class)
				.putExtra(Intent.EXTRA_SUBJECT, "Note").putExtra(Intent.EXTRA_HTML_TEXT, "<b>bold</b> text"));
		assertEquals("Note\nbold text", ((EditText) notepad.findViewById(R.id.clipboard_text)).getText().toString());
	}

	@Test
	public void anEmptyNoteIsNotPrinted() {
		// A note of only spaces counts as empty.
		ClipboardActivity notepad = AppTestSupport.start(ClipboardActivity.class,
				new Intent(ctx, ClipboardActivity.class).putExtra("initialclipboardtext", "  "));
		clickMenu(notepad, Menu.FIRST);
		// Nothing is started, and a toast says the note is empty.
		assertNull(AppTestSupport.nextStarted(notepad));
		assertEquals(ctx.getString(R.string.notepad_empty), ShadowToast.getTextOfLatestToast());
	}

	// ---- J20 contacts ----

	/** The host's contacts and SMS store: rows a test puts, answered as the platform's providers answer. */
	public static class HostProvider extends ContentProvider {
		/**
		 * The lists are static so tests can fill them before the provider instances created in
		 * hostStores answer queries.
		 */
		static final List<Object[]> contacts = new ArrayList<Object[]>(); // _id, display_name
		static final List<Object[]> data = new ArrayList<Object[]>(); // contact_id, mimetype, data1, data2, data3
		static final List<Object[]> sms = new ArrayList<Object[]>(); // _id, thread_id, address, person, date, body, box

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor takes the caller's projection. MatrixCursor.addRow rejects a row whose
			// length differs from the column count, so SMS queries need 6 columns, contact queries
			// 2 and data queries 4.
			MatrixCursor c = new MatrixCursor(projection);
			if ("sms".equals(uri.getAuthority())) {
				for (Object[] r : sms) {
					// An SMS row matches when its box (index 6) equals the URI's last segment,
					// such as "inbox", and the selection is null or exactly "thread_id=" plus its
					// thread id.
					if (r[6].equals(uri.getLastPathSegment()) && (selection == null || selection.equals("thread_id=" + r[1]))) {
						// Only the first six values are returned, leaving out the box.
						c.addRow(Arrays.copyOf(r, 6));
					}
				}
			} else if (uri.getPath().startsWith("/contacts")) {
				// Contacts are all returned, whatever the selection.
				for (Object[] r : contacts) {
					c.addRow(r);
				}
			} else if (uri.getPath().startsWith("/data")) {
				for (Object[] r : data) {
					// Data rows match by contact id against args[0], so a data query must pass the
					// id as its first argument.
					if (r[0].equals(args[0])) {
						// Returns mimetype, data1, data2 and data3, leaving out the contact id.
						c.addRow(Arrays.copyOfRange(r, 1, 5));
					}
				}
			}
			// Any other URI gets an empty cursor with the requested columns.
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The write methods change nothing; tests put rows only through the static lists.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void hostStores() {
		// Clears rows from earlier tests before the providers are registered for this test.
		HostProvider.contacts.clear();
		HostProvider.data.clear();
		HostProvider.sms.clear();
		// One provider class serves both the contacts authority and "sms"; query tells them apart
		// by URI.
		Robolectric.buildContentProvider(HostProvider.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(HostProvider.class).create("sms");
		// Reports telephony on the package manager so the app offers SMS.
		Shadows.shadowOf(AppTestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	@Test
	public void contactsListTheDeviceContactsAndPrintTheChosenOne() {
		hostStores();
		// One contact, id "7", with a mobile phone and a work email.
		HostProvider.contacts.add(new Object[]{"7", "Ann Lee"});
		HostProvider.data.add(new Object[]{"7", Phone.CONTENT_ITEM_TYPE, "+1 555 0100", Phone.TYPE_MOBILE, null});
		HostProvider.data.add(new Object[]{"7", Email.CONTENT_ITEM_TYPE, "ann@example.com", Email.TYPE_WORK, null});
		ContactsActivity contacts = AppTestSupport.start(ContactsActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.select_account);
		assertEquals(List.of("Ann Lee"), rows(list));
		click(list, 0);
		// The printed card is the name as a heading, then each entry as its type label, a colon
		// and the value, each ending in <br>.
		assertEquals("<h2>Ann Lee</h2>Mobile: +1 555 0100<br>Work: ann@example.com<br>",
				print(AppTestSupport.nextStarted(contacts)).contentText());
	}

	// ---- J21 pictures, J22 scan (from the main screen's local menu) ----

	@Test
	public void aPictureFromTheGalleryIsPrinted() throws Exception {
		// A 40×30 JPEG in the app's files folder stands for a gallery picture.
		File picture = jpeg(new File(ctx.getFilesDir(), "holiday.jpg"), 40, 30);
		byte[] bytes = Files.readAllBytes(picture.toPath());
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		main.findViewById(R.id.pictures).performClick();
		Intent pick = AppTestSupport.nextStarted(main);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries the file's URI as its data.
		Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		CloudPrintStandIn.Job job = print(AppTestSupport.nextStarted(main));
		assertEquals("holiday.jpg", job.title);
		// The job's content is byte-for-byte the picked file and its title is the file name.
		assertTrue(Arrays.equals(bytes, job.content));
	}

	@Test
	public void everyShortcutOnTheMainScreenNamesAndOpensASource() {
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		// Each of the three shortcut items must show a label in its second child and start
		// something when clicked.
		for (int id : new int[]{R.id.item1, R.id.item2, R.id.item3}) {
			ViewGroup item = (ViewGroup) main.findViewById(id);
			assertTrue(((TextView) item.getChildAt(1)).getText().length() > 0);
			item.performClick();
			assertNotNull(AppTestSupport.nextStarted(main));
		}
	}

	/** Starts the camera from the main screen and answers it with a photo of the given size. */
	private static Intent scan(CloudPrint main, int width, int height) throws Exception {
		// Scan starts the camera; the photo is written to the file named by EXTRA_OUTPUT, as a
		// camera would.
		main.findViewById(R.id.scan).performClick();
		Intent camera = AppTestSupport.nextStarted(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		int[] noise = new int[width * height];
		for (int i = 0; i < noise.length; i++) {
			// Each pixel is opaque, with colour i × 7919 mod 0xffffff. Past i = 271,181 the
			// product overflows int and the remainder turns negative, yet its top byte is already
			// 0xff, so the OR still gives an opaque pixel.
			noise[i] = 0xff000000 | (i * 7919 % 0xffffff);
		}
		Bitmap b = Bitmap.createBitmap(noise, width, height, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return camera;
	}

	@Test
	public void aScanIsCroppedInPlaceAndPrinted() throws Exception {
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		// An 800×600 photo is returned, and the confirm dialog leads to the crop screen.
		Shadows.shadowOf(main).receiveResult(scan(main, 800, 600), Activity.RESULT_OK, null);
		confirm();
		Intent crop = AppTestSupport.nextStarted(main);
		CropImage cropper = AppTestSupport.start(CropImage.class, crop);
		View frame = ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
		// A drag from the top-left corner to half the width and the full height marks the crop
		// area.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, frame.getWidth() / 2, frame.getHeight(), 0));
		// Menu.FIRST saves the crop, writing it to the "image-path" named in the crop intent:
		// 800/2 = 400 wide and 600 tall.
		clickMenu(cropper, Menu.FIRST);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cropper).getResultCode());
		Bitmap cropped = BitmapFactory.decodeFile(crop.getStringExtra("image-path"));
		assertEquals(400, cropped.getWidth());
		assertEquals(600, cropped.getHeight());

		// Returning the crop intent to the main screen prints the cropped file, so the job image
		// is 400 wide.
		Shadows.shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
		CloudPrintStandIn.Job job = print(AppTestSupport.nextStarted(main));
		assertEquals(400, BitmapFactory.decodeByteArray(job.content, 0, job.content.length).getWidth());
	}

	@Test
	public void aTooSmallScanShowsTheScanError() throws Exception {
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		// A 20×20 photo makes the main screen show its capture error instead of the crop screen.
		Shadows.shadowOf(main).receiveResult(scan(main, 20, 20), Activity.RESULT_OK, null);
		AppTestSupport.idle();
		assertEquals(ctx.getString(R.string.error_capturing_picture),
				Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(AppTestSupport.nextStarted(main));
	}

	// ---- J23 SMS ----

	@Test
	public void smsOfAThreadAreSelectedAndPrinted() {
		hostStores();
		// Two inbox messages in thread 9, listed newest first, give one thread row.
		HostProvider.sms.add(new Object[]{2L, 9L, "+15550100", 0L, 2000L, "See you at 6", "inbox"});
		HostProvider.sms.add(new Object[]{1L, 9L, "+15550100", 0L, 1000L, "Dinner tonight?", "inbox"});
		SMSActivity threads = AppTestSupport.start(SMSActivity.class);
		ListView list = (ListView) threads.findViewById(R.id.select_sms);
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		// Clicking the thread starts a second SMS screen for that thread.
		SMSActivity thread = AppTestSupport.start(SMSActivity.class, AppTestSupport.nextStarted(threads));
		// Two menu items, 5 then 7, are clicked before the printing screen starts.
		clickMenu(thread, 5);
		clickMenu(thread, 7);
		String html = print(AppTestSupport.nextStarted(thread)).contentText();
		// The printed HTML must hold both messages of the thread.
		assertTrue(html, html.contains("Dinner tonight?") && html.contains("See you at 6"));
	}

	@Test
	public void withNoSmsTheListSaysSo() {
		hostStores();
		SMSActivity threads = AppTestSupport.start(SMSActivity.class);
		// With no rows, the list's empty view is shown.
		assertEquals(View.VISIBLE, threads.findViewById(android.R.id.empty).getVisibility());
	}

	// ---- J24 web pages ----

	private String page(String name) {
		try {
			// Serves the same small page under "/page/" with status 200, or 404 when the path ends
			// in "missing".
			server.handle("/page/", ex -> StandInServer.reply(ex, ex.getRequestURI().getPath().endsWith("missing") ? 404 : 200,
					"text/html", "<html><body><p>Hello news</p></body></html>".getBytes(StandardCharsets.UTF_8)));
		} catch (IllegalArgumentException alreadyServed) {
		}
		return server.url("/page/" + name);
	}

	private WebPagePrintingActivity share(String text) {
		// Shares text with subject "News", as another app would.
		WebPagePrintingActivity web = AppTestSupport.start(WebPagePrintingActivity.class,
				new Intent(ctx, WebPagePrintingActivity.class).putExtra(Intent.EXTRA_SUBJECT, "News").putExtra(Intent.EXTRA_TEXT, text));
		// Waits up to 40 idles while the latest dialog is a progress dialog still showing.
		for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			AppTestSupport.idle();
		}
		return web;
	}

	@Test
	public void aLinkChosenFromSharedTextIsPrintedAsAPdfOfThePage() {
		String news = page("news");
		WebPagePrintingActivity web = share("Read " + news + " or " + page("sport"));
		ListView links = (ListView) web.findViewById(R.id.select_sms);
		// Two links in the shared text give two rows.
		assertEquals(2, links.getAdapter().getCount());
		// After link 0 is chosen, the same list is found again and row 1 now asks for a PDF of
		// that page.
		click(links, 0);
		for (int i = 0; i < 40 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			AppTestSupport.idle();
		}
		click((ListView) web.findViewById(R.id.select_sms), 1);
		Intent printing = null;
		// Polls up to 40 idles for the printing intent, since the PDF is fetched in the
		// background.
		for (int i = 0; i < 40 && printing == null; i++) {
			AppTestSupport.idle();
			printing = AppTestSupport.nextStarted(web);
		}
		// ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
		String pdf = new String(print(printing).content, StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF") && pdf.contains(news));
		// The URL sent to the server's PDF service must be the chosen page.
		assertEquals(news, server.pdfMyUrl.lastUrl);
	}

	@Test
	public void aSharedLinkIsPrintedByItsAddress() {
		String news = page("news");
		WebPagePrintingActivity web = share(news);
		// With one shared link the options show at once; row 2 prints the link by its address, so
		// the job's content is the URL itself.
		click((ListView) web.findViewById(R.id.select_sms), 2);
		confirm();
		assertEquals(news, print(AppTestSupport.nextStarted(web)).contentText());
	}

	@Test
	public void downloadThenPrintOpensThePageAndKeepsItsHtml() throws Exception {
		String news = page("news");
		WebPagePrintingActivity web = share(news);
		// Row 0 loads the page into the web view.
		click((ListView) web.findViewById(R.id.select_sms), 0);
		WebView view = (WebView) web.findViewById(R.id.webview);
		assertEquals(news, Shadows.shadowOf(view).getLastLoadedUrl());
		// the page's script hands its HTML to the interface (the host renders no page)
		((WebPagePrintingActivity.MyJavaScriptInterface) Shadows.shadowOf(view).getJavascriptInterface("HTMLOUT"))
				.processHTML("<head></head><body>Hello news</body>");
		String saved = CurrentPreferencesUtils.getItemToPrint(ctx).getPath();
		assertEquals("<head></head><body>Hello news</body>", new String(Files.readAllBytes(new File(saved).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anUnreachablePageOffersToOpenItAnyway() {
		// A 404 page leads to a dialog showing the not-authorized message.
		share(page("missing"));
		assertEquals(ctx.getString(R.string.not_authorized_web_page),
				Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void typedAddressesKeepTheirSchemeAndGetHttpWhenTheyHaveNone() {
		WebPagePrintingActivity web = AppTestSupport.start(WebPagePrintingActivity.class);
		WebView view = (WebView) web.findViewById(R.id.webview);
		EditText bar = (EditText) web.findViewById(R.id.urlbar);
		bar.setText("https://example.org/a");
		web.findViewById(R.id.gourl).performClick();
		// An address with a scheme loads unchanged.
		assertEquals("https://example.org/a", Shadows.shadowOf(view).getLastLoadedUrl());
		bar.setText("example.org/b");
		web.findViewById(R.id.gourl).performClick();
		assertEquals("http://example.org/b", Shadows.shadowOf(view).getLastLoadedUrl());
	}
}
