/*
 * Tests the job list screen and the main screen's recent-jobs list against the local Cloud Print
 * server, which setUp fills with two printers, an "office" and a "home" printer, and an account
 * already past first run. Jobs are created by posting form data to /cloudprint/submit as a client
 * would. Deletions are confirmed on the server's job list rather than only in the UI. signIn()
 * stores a Cloud Print token in CredentialsDB for the job screen. soon(), confirm() and pickMenu()
 * wrap waiting for background work, pressing the latest alert's positive button and choosing a
 * menu entry by its title.
 */
package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.CloudPrintStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		server.cloudPrint.addPrinter("office", "Office", null);
		server.cloudPrint.addPrinter("home", "Home", null);
		AppTestSupport.addGoogleAccount();
		AppTestSupport.pastFirstRun();
		CurrentPreferencesUtils.setGoogleAccount(AppTestSupport.context(), AppTestSupport.ACCOUNT);
	}

	/** Submits a job to the stand-in as a Cloud Print client does, and returns its id. */
	private String submit(String printerId, String title) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url("/cloudprint/submit")).openConnection();
		c.setDoOutput(true);
		// The request is authorized with the same token the app's sign-in stores.
		c.setRequestProperty("Authorization", "GoogleLogin auth=" + AppTestSupport.TOKEN);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			// The job's content is a URL, Utilities.TEST_PAGE, sent with contentType=url; the
			// title is URL-encoded so spaces and symbols survive.
			os.write(("printerid=" + printerId + "&title=" + URLEncoder.encode(title, "UTF-8") + "&contentType=url&content="
					+ URLEncoder.encode(Utilities.TEST_PAGE, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		// Callers take the first entry of the server's job list as the id of the job just posted.
		return server.cloudPrint.jobs().get(0).id;
	}

	private void signIn() {
		// Stores a token for the "cloudprint" service that expires one hour (3600000 ms) from now.
		CredentialsDB.getInstance(AppTestSupport.context()).addOrUpdateAuthorization(new AuthTokenObject("cloudprint",
				AppTestSupport.TOKEN, AppTestSupport.ACCOUNT, 1, System.currentTimeMillis() + 3600000, null));
	}

	private List<String> jobIds() {
		List<String> ids = new ArrayList<String>();
		for (CloudPrintStandIn.Job j : server.cloudPrint.jobs()) {
			ids.add(j.id);
		}
		return ids;
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	/** Lets background work run until the condition holds (a loaded machine may be slow), then asserts it. */
	private static void soon(BooleanSupplier condition) {
		// Unlike a plain loop, the final assertion checks the condition once more, so a condition
		// that turns true on the last idle still passes.
		for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
			AppTestSupport.idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static ListView jobList(JobsActivity jobs) {
		return (ListView) jobs.findViewById(R.id.select_job);
	}

	private static void pickMenu(JobsActivity jobs, int title) {
		Menu menu = Shadows.shadowOf(jobs).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by their visible title, and every entry with that title is
			// selected.
			if (jobs.getString(title).equals(menu.getItem(i).getTitle().toString())) {
				jobs.onOptionsItemSelected(menu.getItem(i));
			}
		}
	}

	@Test
	public void jobsScreenListsFiltersByPrinterAndDeletesAJob() throws Exception {
		signIn();
		submit("office", "Report");
		String homeJob = submit("home", "Recipe");
		// The printerid extra opens the screen filtered to the "home" printer, so only "Recipe" is
		// listed at first.
		JobsActivity jobs = AppTestSupport.start(JobsActivity.class,
				new Intent(AppTestSupport.context(), JobsActivity.class).putExtra("printerid", "home"));
		soon(() -> jobList(jobs).getAdapter().getCount() == 1);

		// Navigation entry 0 shows every printer's jobs, so both jobs are listed.
		jobs.onNavigationItemSelected(0, 0); // all printers
		assertEquals(2, jobList(jobs).getAdapter().getCount());

		// Row 0 is "Recipe", and clicking it opens the details dialog with its name.
		jobList(jobs).performItemClick(null, 0, 0);
		assertEquals("Recipe", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.job_name_value)).getText().toString());

		ViewGroup row = (ViewGroup) jobList(jobs).getAdapter().getView(0, null, jobList(jobs));
		row.findViewById(R.id.delete).performClick();
		confirm();
		soon(() -> !jobIds().contains(homeJob));
		assertEquals(1, jobList(jobs).getAdapter().getCount());
	}

	@Test
	public void deleteByStatusMatchesTheStatusTheServerReports() throws Exception {
		signIn();
		String failed = submit("office", "Report");
		String queued = submit("office", "Letter");
		// jobs().get(1) is the one the test names failed, "Report"; only it is marked as an error.
		server.cloudPrint.jobs().get(1).state = "ERROR";
		JobsActivity jobs = AppTestSupport.start(JobsActivity.class);
		soon(() -> jobList(jobs).getAdapter().getCount() == 2);

		pickMenu(jobs, R.string.delete_error_jobs);
		confirm();
		soon(() -> !jobIds().contains(failed));
		assertEquals(List.of(queued), jobIds());
	}

	@Test
	public void aFailedDeleteDoesNotBlockTheNextOne() throws Exception {
		signIn();
		String job = submit("office", "Report");
		JobsActivity jobs = AppTestSupport.start(JobsActivity.class);

		// The delete of an unknown id fails on the server; the next wait checks that its progress
		// dialog still closes.
		jobs.deleteJob("not a valid id");
		confirm();
		soon(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		jobs.deleteJob(job);
		confirm();
		soon(() -> jobIds().isEmpty());
	}

	@Test
	public void aFetchThatFailsWhilePausedKeepsTheJobsScreenWorking() throws Exception {
		signIn();
		CountDownLatch paused = new CountDownLatch(1);
		// An array element, so the lambda can read a value the test changes later.
		boolean[] dropping = {true};
		server.handle("/cloudprint/jobs", ex -> {
			try {
				// Holds each jobs request for up to 10 s until the test releases it, so the answer
				// arrives at a chosen moment.
				paused.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (dropping[0]) {
				ex.close(); // the connection drops without an answer
			} else {
				server.cloudPrint.handle(ex);
			}
		});
		ActivityController<JobsActivity> controller = Robolectric.buildActivity(JobsActivity.class).setup();
		JobsActivity jobs = controller.get();
		// The screen is paused before the held fetch is released, so its failure comes back while
		// the screen is paused.
		controller.pause();
		paused.countDown();
		soon(() -> !jobs.pd.isShowing());
		// Later fetches get real answers once the screen is resumed.
		dropping[0] = false;
		controller.resume();

		pickMenu(jobs, R.string.delete_done_jobs);
		// A dialog still opens from the menu after the failed fetch.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void mainScreenShowsRecentJobsAndDeletesOneFromItsDetails() throws Exception {
		submit("office", "Report");
		String letter = submit("home", "Letter");
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		ViewGroup list = (ViewGroup) main.findViewById(R.id.printjobslistlayout);
		soon(() -> list.getChildCount() == 2);
		// The job submitted last, "Letter", is shown in the first row.
		assertEquals("Letter", ((TextView) list.getChildAt(0).findViewById(R.id.job_name)).getText().toString());

		// Clicking a row opens the job's details. The idle lets the details show, and confirm()
		// accepts the delete.
		list.getChildAt(0).performClick();
		AppTestSupport.idle();
		confirm();
		soon(() -> list.getChildCount() == 1 && !jobIds().contains(letter));
	}

	@Test
	public void offlineTheMainScreenShowsTheJobsCachedByTheLastFetch() throws Exception {
		submit("office", "Report");
		CloudPrint online = AppTestSupport.start(CloudPrint.class);
		soon(() -> ((ViewGroup) online.findViewById(R.id.printjobslistlayout)).getChildCount() == 1);
		// The server forgets every job, so anything still shown must come from the app's own store
		// of the last fetch.
		server.cloudPrint.reset();
		ConnectivityManager network = (ConnectivityManager) AppTestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Clearing both mobile and Wi-Fi network info makes the device look offline.
		Shadows.shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.printjobslistlayout)).getChildCount());
	}

	@Test
	public void withoutJobsTheMainScreenOffersTheTestPage() {
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		TextView action = (TextView) main.findViewById(R.id.addprinters);
		// With no jobs, the action text changes to the test-page label once loading ends.
		soon(() -> main.getString(R.string.printtestpage).equals(action.getText().toString()));
		action.performClick();
		Intent print = AppTestSupport.nextStarted(main);
		PrintingTest.pressPrint(AppTestSupport.start(PrintingActivity.class, print));
		soon(() -> !server.cloudPrint.jobs().isEmpty());
		assertEquals("Cloud Print test page", server.cloudPrint.jobs().get(0).title);
		// The test page is printed as a URL job that points at the server's /testpage.pdf.
		assertEquals(server.url("/testpage.pdf"), server.cloudPrint.jobs().get(0).contentText());
	}

	@Test
	public void withoutAnAccountTheMainScreenOffersPrinterSetup() {
		// Clears the stored account, so the main screen's action leads to printer setup.
		CurrentPreferencesUtils.cleanPreferences(AppTestSupport.context(), false);
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		main.findViewById(R.id.addprinters).performClick();
		assertEquals(SelectPrinterActivity.class.getName(), AppTestSupport.nextStarted(main).getComponent().getClassName());
	}
}
