/*
 * Drives the printing screens, the print settings dialog, the forwarding activities, the system
 * print service, the printer content provider and the refresh alarm under Robolectric against a
 * local print server, then checks what that server received. Each test starts from the state set
 * in signedInWithAPrinter: a signed-in account and one printer "p1" named "Office" whose
 * capabilities are CDD. The helpers chain together: print starts PrintingActivity, pressPrint
 * idles until the print button is enabled and clicks it, awaitResultScreen idles until the result
 * view exists, and lastJob reads what the server recorded. Waits are bounded loops of
 * AppTestSupport.idle, so a step that never finishes shows up as a failed assertion rather than a
 * hang.
 */
package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltevex.cloudprint.adapter.SimplePrinterAdapter;
import com.veltevex.cloudprint.dialog.ChoosePrinterSettingsDialog;
import com.veltevex.cloudprint.db.PrintersDB;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.PrintJobResult;
import com.veltevex.cloudprint.viewactivities.DOCXViewerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudPrintStandIn;
import standin.StandInServer;

/** Jobs J5-J10: printing shared items, print settings, forwarders, print service, provider, refresh. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

	/**
	 * Capabilities for p1: copies default 1 with a maximum of 99, and two color options, standard
	 * color with vendor id "c" as the default and monochrome with vendor id "m". The settings test
	 * expects "m" in the ticket after choosing black and white.
	 */
	static final String CDD = "{\"version\":\"1.0\",\"printer\":{\"copies\":{\"default\":1,\"max\":99},"
			+ "\"color\":{\"option\":[{\"type\":\"STANDARD_COLOR\",\"vendor_id\":\"c\",\"is_default\":true},"
			+ "{\"type\":\"STANDARD_MONOCHROME\",\"vendor_id\":\"m\"}]}}}";

	StandInServer server;
	Context ctx;

	@Before
	public void signedInWithAPrinter() {
		server = AppTestSupport.server();
		ctx = AppTestSupport.context();
		// Every test therefore finds exactly one printer, p1, to choose, with CDD as its
		// capabilities.
		AppTestSupport.signedInWithPrinter("p1", "Office", CDD);
	}

	/**
	 * Writes the text as UTF-8 into a file in the app's files directory and returns a file Uri to
	 * it. A file of the same name is overwritten.
	 */
	Uri file(String name, String text) throws IOException {
		File f = new File(ctx.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
		return Uri.fromFile(f);
	}

	/** Starts PrintingActivity with the intent, presses print and returns it on its result screen. */
	PrintingActivity print(Intent intent) {
		PrintingActivity activity = AppTestSupport.start(PrintingActivity.class, intent.setClass(ctx, PrintingActivity.class));
		pressPrint(activity);
		awaitResultScreen(activity);
		return activity;
	}

	/** Presses print once the printers are loaded and the button is enabled. */
	static void pressPrint(PrintingActivity activity) {
		// Polls for at most 40 idle rounds. If the button never becomes enabled, the click still
		// happens and the later assertions fail.
		for (int i = 0; i < 40 && !activity.findViewById(R.id.printbutton).isEnabled(); i++) {
			AppTestSupport.idle();
		}
		activity.findViewById(R.id.printbutton).performClick();
	}

	static void awaitResultScreen(PrintingActivity activity) {
		// R.id.text exists only on the result screen. After 30 rounds this returns silently, so
		// resultTitle or moreInfo would then fail on a null view.
		for (int i = 0; i < 30 && activity.findViewById(R.id.text) == null; i++) {
			AppTestSupport.idle();
		}
	}

	CloudPrintStandIn.Job lastJob() {
		List<CloudPrintStandIn.Job> jobs = server.cloudPrint.jobs();
		// Returns the job at index 0, or null when the server has none, so field reads on
		// lastJob() throw NullPointerException if nothing was submitted.
		return jobs.isEmpty() ? null : jobs.get(0);
	}

	String resultTitle(PrintingActivity activity) {
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void sharedFileIsUploadedToTheChosenPrinter() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
				.putExtra(Intent.EXTRA_STREAM, file("report.pdf", "%PDF-1.4 /Type /Page"));
		PrintingActivity activity = print(send);

		// The job title comes from the shared file's name.
		CloudPrintStandIn.Job job = lastJob();
		assertEquals("p1", job.printerId);
		assertEquals("report.pdf", job.title);
		assertEquals("application/pdf", job.contentType);
		assertTrue(job.contentText().startsWith("%PDF"));
		assertEquals("Print job added.", resultTitle(activity));
	}

	@Test
	public void eachEntryFormReachesTheServiceAsItsKind() throws Exception {
		// A mail-style share: the subject becomes the title and the HTML body is sent as
		// text/html.
		print(new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_SUBJECT, "Hello")
				.putExtra(Intent.EXTRA_TEXT, "<b>mail body</b>").putExtra(Intent.EXTRA_EMAIL, new String[] {"a@example.com"}));
		assertEquals("Hello", lastJob().title);
		assertEquals("text/html", lastJob().contentType);
		assertTrue(lastJob().contentText().contains("mail body"));

		// A view intent with a file Uri takes its title from the file name.
		print(new Intent(Intent.ACTION_VIEW).setDataAndType(file("notes.txt", "some notes"), "text/plain"));
		assertEquals("notes.txt", lastJob().title);
		assertEquals("some notes", lastJob().contentText());

		// Extras from another app give a path, a content type and a display name. The name "Scan"
		// wins over the file name scan.bin as the title.
		print(new Intent().putExtra("filefrom3rdpartyapp", file("scan.bin", "%PDF-1.4").getPath())
				.putExtra("contenttypefrom3rdpartyapp", "application/pdf").putExtra("filenamefrom3rdpartyapp", "Scan"));
		assertEquals("Scan", lastJob().title);
		assertEquals("application/pdf", lastJob().contentType);

		// A web page address is sent as content type text/url with the address itself as the
		// content.
		print(new Intent().putExtra("directwebpageprint", "http://example.com/page").putExtra("filenamefromapp", "Page"));
		assertEquals("text/url", lastJob().contentType);
		assertEquals("http://example.com/page", lastJob().contentText());

		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com");
		// Plain text that is an address is not printed here. Only creating the activity is enough
		// for it to hand on to WebPagePrintingActivity, which is seen as the next started intent.
		PrintingActivity forwarding = Robolectric.buildActivity(PrintingActivity.class, text.setClass(ctx, PrintingActivity.class)).create().get();
		assertEquals(WebPagePrintingActivity.class.getName(), AppTestSupport.nextStarted(forwarding).getComponent().getClassName());
	}

	String moreInfo(PrintingActivity activity) {
		return ((TextView) activity.findViewById(R.id.more_info_text)).getText().toString();
	}

	@Test
	public void failedSubmitsShowTheirErrorScreenAndA401SignsInAgain() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file("a.txt", "a"));
		// An HTTP 200 reply carrying error code "403" and a conversion message must show the
		// conversion error text on the result screen.
		server.cloudPrint.failNextSubmit(200, "403", "Could not convert to PDF");
		assertEquals(ctx.getString(R.string.google_conversion_error), moreInfo(print(send)));

		// The activity loads its printer list while p1 still exists. reset then runs before the
		// click, so the submit goes to a printer the server no longer has. The result is the
		// unknown-printer error and a cleared preferred printer.
		PrintingActivity activity = AppTestSupport.start(PrintingActivity.class, send.setClass(ctx, PrintingActivity.class));
		server.cloudPrint.reset();
		pressPrint(activity);
		awaitResultScreen(activity);
		assertEquals(ctx.getString(R.string.error_unknown_printer), moreInfo(activity));
		assertEquals(null, CurrentPreferencesUtils.getPreferedPrinter(ctx));

		// p1 is restored and a stale token is stored. The next submit is answered with HTTP 403,
		// and the assertions expect the job to arrive anyway with the token replaced by
		// AppTestSupport.TOKEN.
		server.cloudPrint.addPrinter("p1", "Office", CDD);
		CurrentPreferencesUtils.addOrUpdateToken(ctx, "cloudprint", "stale-token");
		server.cloudPrint.failNextSubmit(403, "", "");
		print(send);
		assertEquals("a.txt", lastJob().title);
		assertEquals(AppTestSupport.TOKEN, CurrentPreferencesUtils.getAuthTokenValue(ctx, "cloudprint"));
	}

	@Test
	public void aFailureReplyWithoutErrorCodeKeepsItsMessage() throws Exception {
		// A failure reply without an error code must map to error type "GENERIC" and keep the
		// server's message.
		PrintJobResult result = CloudPrintManager.parsePrintJobResult(
				new JSONObject("{\"success\":false,\"message\":\"Printer is offline\"}"), new PrintJobResult());
		assertEquals("GENERIC", result.getErrorType());
		assertEquals("Printer is offline", result.getMessage());
	}

	@Test
	public void savedPrintSettingsGoWithTheNextJob() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file("b.txt", "b"));
		PrintingActivity activity = AppTestSupport.start(PrintingActivity.class, send.setClass(ctx, PrintingActivity.class));
		Dialog settings = openSettings(activity);
		// One click on add raises copies from the default 1 to 2, which the ticket assertion
		// checks.
		settings.findViewById(R.id.add).performClick();
		// The black-and-white choice maps to the monochrome option, vendor id "m".
		settings.findViewById(R.id.rdiobw).performClick();
		settings.findViewById(R.id.savecapabilities).performClick();
		pressPrint(activity);
		awaitResultScreen(activity);

		// The ticket stored with the job is parsed, and only its "print" section is checked.
		JSONObject ticket = new JSONObject(lastJob().ticket).getJSONObject("print");
		assertEquals(2, ticket.getJSONObject("copies").getInt("copies"));
		assertEquals("m", ticket.getJSONObject("color").getString("vendor_id"));
	}

	/** Opens the print settings of the chosen printer and waits until its capabilities are shown. */
	static Dialog openSettings(PrintingActivity activity) {
		// Polls up to 30 rounds, scanning every shown dialog and keeping the last
		// ChoosePrinterSettingsDialog found. It stops once that dialog has an add button, meaning
		// the capabilities are shown. It can return null on timeout.
		activity.findViewById(R.id.configureprinter).performClick();
		Dialog settings = null;
		for (int i = 0; i < 30 && (settings == null || settings.findViewById(R.id.add) == null); i++) {
			AppTestSupport.idle();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				settings = d instanceof ChoosePrinterSettingsDialog ? d : settings;
			}
		}
		return settings;
	}

	@Test
	public void savingSettingsWithNoCopiesClosesThemWithoutSaving() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file("c.txt", "c"));
		Dialog settings = openSettings(AppTestSupport.start(PrintingActivity.class, send.setClass(ctx, PrintingActivity.class)));
		((EditText) settings.findViewById(R.id.copies)).setText("");
		// With the copies field empty, saving closes the dialog and stores no capabilities for p1.
		settings.findViewById(R.id.savecapabilities).performClick();
		assertFalse(settings.isShowing());
		assertEquals(null, CurrentPreferencesUtils.getPrinterCapabilities(ctx, "p1"));
	}

	@Test
	public void aPrinterRowReusedFromOneWithoutDescriptionShowsTheDescription() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file("d.txt", "d"));
		PrintingActivity activity = AppTestSupport.start(PrintingActivity.class, send.setClass(ctx, PrintingActivity.class));
		Spinner spinner = activity.findViewById(R.id.spinner1);
		Printer loading = new Printer(); // the row shown while the printers load
		loading.setPrinterName("Loading printers...");
		// Builds a row from a printer without a description, as the adapter first creates it.
		View row = new SimplePrinterAdapter(activity, Arrays.asList(loading)).getView(0, null, spinner);
		// Passes that row as the view to reuse for the real printer. The description view must
		// become visible again, not stay hidden from the earlier use.
		row = spinner.getAdapter().getView(0, row, spinner);
		assertEquals(View.VISIBLE, row.findViewById(R.id.printer_description).getVisibility());
	}

	@Test
	public void forwardersHandTheirItemToPrinting() throws Exception {
		Uri docx = file("letter.docx", "PK docx");
		Intent view = new Intent(Intent.ACTION_VIEW, docx, ctx, DOCXViewerActivity.class);
		// The DOCX viewer's next started intent is fed straight to print, so the job shows what
		// the forwarder passed on: the file name and the DOCX MIME type.
		Intent forwarded = AppTestSupport.nextStarted(AppTestSupport.start(DOCXViewerActivity.class, view));
		print(forwarded);
		assertEquals("letter.docx", lastJob().title);
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", lastJob().contentType);

		// This forwarder must start PrintingActivity with the same stream Uri. Nothing is printed
		// in this step.
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, docx).setClass(ctx, SamsungMobilePrintActivity.class);
		forwarded = AppTestSupport.nextStarted(AppTestSupport.start(SamsungMobilePrintActivity.class, share));
		assertEquals(PrintingActivity.class.getName(), forwarded.getComponent().getClassName());
		assertEquals(docx, forwarded.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void printServiceOffersThePrintersAndSendsAQueuedJob() throws Exception {
		// Fills the printer cache before the service starts, so discovery has p1 to offer.
		new PrinterCacheManager(ctx).getAllPrinters(null, true);
		PrinterKitKatService service = Robolectric.setupService(PrinterKitKatService.class);
		final List<Object> states = new ArrayList<>();
		// A dynamic proxy plays the system print client. It records the state passed to each
		// setPrintJobState call, writes a fixed PDF into the descriptor on writePrintJobData, and
		// gives a default answer to every other call.
		IPrintServiceClient system = (IPrintServiceClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IPrintServiceClient.class}, (proxy, method, args) -> {
					if (method.getName().equals("setPrintJobState")) {
						states.add(args[1]);
						return true;
					}
					if (method.getName().equals("writePrintJobData")) {
						try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream((ParcelFileDescriptor) args[0])) {
							out.write("%PDF-1.4 letter".getBytes("UTF-8"));
						}
					}
					// Methods returning primitive boolean need false, because returning null for
					// them would fail on unboxing.
					return method.getReturnType() == boolean.class ? false : null;
				});
		PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
		// setObserver and startPrinterDiscovery are not public, so hidden calls them by
		// reflection. The discovery session is thereby bound to the proxy.
		hidden(PrinterDiscoverySession.class, "setObserver", IPrintServiceClient.class).invoke(session, system);
		hidden(PrinterDiscoverySession.class, "startPrinterDiscovery", List.class).invoke(session, new ArrayList<PrinterId>());
		PrinterInfo office = session.getPrinters().get(0);
		assertEquals("Office", office.getName());

		PrintJobInfo info = new PrintJobInfo();
		info.setId(new PrintJobId());
		info.setPrinterId(office.getId());
		info.setState(PrintJobInfo.STATE_QUEUED);
		info.setDocumentInfo(new PrintDocumentInfo.Builder("Letter").build());
		// PrintJob has no public constructor, so one is built by reflection around the proxy. The
		// service then reads the document and reports states through the proxy.
		Constructor<PrintJob> job = PrintJob.class.getDeclaredConstructor(Context.class, PrintJobInfo.class, IPrintServiceClient.class);
		job.setAccessible(true);
		service.onPrintJobQueued(job.newInstance(service, info, system));
		// Waits at most 20 rounds, until two states are recorded, which the final assertion
		// expects to be STARTED and then COMPLETED.
		for (int i = 0; i < 20 && states.size() < 2; i++) {
			AppTestSupport.idle();
		}
		assertEquals("Letter", lastJob().title);
		assertEquals("application/pdf", lastJob().contentType);
		assertEquals("%PDF-1.4 letter", lastJob().contentText());
		assertEquals(Arrays.asList(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), states);
	}

	/**
	 * Looks up a declared method of any access with exactly these parameter types and makes it
	 * callable. A different signature throws NoSuchMethodException.
	 */
	static Method hidden(Class<?> type, String name, Class<?>... parameters) throws Exception {
		Method method = type.getDeclaredMethod(name, parameters);
		method.setAccessible(true);
		return method;
	}

	@Test
	public void providerAnswersOnThePrinterTableThatTheAppUses() {
		ContentResolver resolver = ctx.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("printerid", "p9");
		values.put("printername", "Lab");
		// insert returns the new row's Uri, and the update and delete below each act on that one
		// row.
		Uri row = resolver.insert(PrinterDBItem.Printer.CONTENT_URI, values);
		values.put("printername", "Lab 2");
		assertEquals(1, resolver.update(row, values, null, null));
		// The name written through the provider is read back through PrintersDB, so both use the
		// same table.
		assertEquals("Lab 2", PrintersDB.getInstance(ctx).getPrinterName("p9"));
		try (Cursor cursor = resolver.query(PrinterDBItem.Printer.CONTENT_URI, null, null, null, null)) {
			// The update changed the row in place instead of adding a second one.
			assertEquals(1, cursor.getCount());
		}
		assertEquals(1, resolver.delete(row, null, null));
	}

	@Test
	public void aPrinterReadFromTheProviderAndSavedAgainKeepsItsTags() {
		Printer printer = new Printer();
		printer.setId("p9");
		printer.addPrinterTag("^own");
		PrinterProvider.savePrinter(ctx, printer);
		// A read-then-save round trip must leave the tag list as the single tag "^own", neither
		// lost nor doubled.
		PrinterProvider.savePrinter(ctx, PrinterProvider.getprinterById(ctx, "p9"));
		assertEquals("[^own]", PrinterProvider.getprinterById(ctx, "p9").getPrinterTags().toString());
	}

	@Test
	public void theAppArmsAnHourlyPrinterRefresh() throws Exception {
		ShadowAlarmManager alarms = Shadows.shadowOf(ctx.getSystemService(AlarmManager.class));
		// The time is taken before the alarm fires, so the one-hour bound below cannot pass only
		// because of elapsed test time.
		long now = System.currentTimeMillis();
		// Fires the alarm the app already scheduled, then polls until the refresh has stored
		// printers.
		alarms.getNextScheduledAlarm().operation.send();
		for (int i = 0; i < 20 && PrintersDB.getInstance(ctx).getNumberOfPrinters() == 0; i++) {
			AppTestSupport.idle();
		}
		assertEquals("Office", PrintersDB.getInstance(ctx).getPrinterName("p1"));
		// After the refresh, the next alarm must be set at least 3600000 ms, one hour, ahead.
		assertTrue(alarms.getNextScheduledAlarm().getTriggerAtMs() >= now + 3600000);
	}
}
