package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.PrintJobResult;
import com.veltevex.cloudprint.utils.Printer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import standin.CloudPrintStandIn;
import standin.StandInServer;

/** Jobs J5-J10: printing shared items, print settings, forwarders, print service, provider, refresh. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

	static final String CDD = "{\"version\":\"1.0\",\"printer\":{\"copies\":{\"default\":1,\"max\":99},"
			+ "\"color\":{\"option\":[{\"type\":\"STANDARD_COLOR\",\"vendor_id\":\"c\",\"is_default\":true},"
			+ "{\"type\":\"STANDARD_MONOCHROME\",\"vendor_id\":\"m\"}]}}}";

	StandInServer server;
	Context ctx;

	@Before
	public void signedInWithAPrinter() {
		server = AppTestSupport.server();
		ctx = AppTestSupport.context();
		AppTestSupport.addGoogleAccount();
		AppTestSupport.pastFirstRun();
		server.cloudPrint.addPrinter("p1", "Office", CDD);
		CurrentPreferencesUtils.setGoogleAccountOnly(ctx, AppTestSupport.ACCOUNT);
		CurrentPreferencesUtils.addOrUpdateToken(ctx, "cloudprint", AppTestSupport.TOKEN);
		Printer printer = new Printer();
		printer.setId("p1");
		printer.setPrinterName("Office");
		CurrentPreferencesUtils.setPreferedPrinter(ctx, printer);
	}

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
		activity.findViewById(R.id.printbutton).performClick();
		AppTestSupport.idle();
		return activity;
	}

	CloudPrintStandIn.Job lastJob() {
		List<CloudPrintStandIn.Job> jobs = server.cloudPrint.jobs();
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

		CloudPrintStandIn.Job job = lastJob();
		assertEquals("p1", job.printerId);
		assertEquals("report.pdf", job.title);
		assertEquals("application/pdf", job.contentType);
		assertTrue(job.contentText().startsWith("%PDF"));
		assertEquals("Print job added.", resultTitle(activity));
	}

	@Test
	public void eachEntryFormReachesTheServiceAsItsKind() throws Exception {
		print(new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_SUBJECT, "Hello")
				.putExtra(Intent.EXTRA_TEXT, "<b>mail body</b>").putExtra(Intent.EXTRA_EMAIL, new String[] {"a@example.com"}));
		assertEquals("Hello", lastJob().title);
		assertEquals("text/html", lastJob().contentType);
		assertTrue(lastJob().contentText().contains("mail body"));

		print(new Intent(Intent.ACTION_VIEW).setDataAndType(file("notes.txt", "some notes"), "text/plain"));
		assertEquals("notes.txt", lastJob().title);
		assertEquals("some notes", lastJob().contentText());

		print(new Intent().putExtra("directwebpageprint", "http://example.com/page").putExtra("filenamefromapp", "Page"));
		assertEquals("text/url", lastJob().contentType);
		assertEquals("http://example.com/page", lastJob().contentText());

		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com");
		PrintingActivity forwarding = Robolectric.buildActivity(PrintingActivity.class, text.setClass(ctx, PrintingActivity.class)).create().get();
		assertEquals(WebPagePrintingActivity.class.getName(), AppTestSupport.nextStarted(forwarding).getComponent().getClassName());
	}

	String moreInfo(PrintingActivity activity) {
		return ((TextView) activity.findViewById(R.id.more_info_text)).getText().toString();
	}

	@Test
	public void failedSubmitsShowTheirErrorScreenAndA401SignsInAgain() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file("a.txt", "a"));
		server.cloudPrint.failNextSubmit(200, "403", "Could not convert to PDF");
		assertEquals(ctx.getString(R.string.google_conversion_error), moreInfo(print(send)));

		PrintingActivity activity = AppTestSupport.start(PrintingActivity.class, send.setClass(ctx, PrintingActivity.class));
		server.cloudPrint.reset();
		activity.findViewById(R.id.printbutton).performClick();
		AppTestSupport.idle();
		assertEquals(ctx.getString(R.string.error_unknown_printer), moreInfo(activity));
		assertEquals(null, CurrentPreferencesUtils.getPreferedPrinter(ctx));

		server.cloudPrint.addPrinter("p1", "Office", CDD);
		server.cloudPrint.failNextSubmit(403, "", "");
		print(send);
		assertEquals("a.txt", lastJob().title);
	}

	@Test
	public void aFailureReplyWithoutErrorCodeKeepsItsMessage() throws Exception {
		PrintJobResult result = CloudPrintManager.parsePrintJobResult(
				new JSONObject("{\"success\":false,\"message\":\"Printer is offline\"}"), new PrintJobResult());
		assertEquals("GENERIC", result.getErrorType());
		assertEquals("Printer is offline", result.getMessage());
	}
}
