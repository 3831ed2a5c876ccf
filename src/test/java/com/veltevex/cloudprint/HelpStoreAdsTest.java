/*
 * Robolectric tests drive the settings, help, contributor, store, buy-pro and ad screens and the
 * install-referrer receiver against the test server from AppTestSupport.server(). Every test
 * starts after setUp has added an account, passed the first run and chosen that account. Screens
 * are driven through clicks and shadows, and AppTestSupport.nextStarted reads the intent each
 * screen launched. Pro status comes from payPro, which feeds the purchase handler a paid answer
 * directly. Several tests then check that a screen drops its buy prompt or its ads.
 */
package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.seltavio.android.boredo.lib.BoredoWebView;
import com.veltevex.cloudprint.dialog.BuyProDialogFragment;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.ProAdmobAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelpStoreAdsTest {

	/**
	 * Set per test in setUp; tests build expected URLs from it and read the offer-wall pingbacks
	 * it records.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		// The server is fetched first, then the account, first-run and chosen-account state are
		// set, so each screen a test starts opens past the intro with that account.
		server = AppTestSupport.server();
		AppTestSupport.addGoogleAccount();
		AppTestSupport.pastFirstRun();
		CurrentPreferencesUtils.setGoogleAccount(AppTestSupport.context(), AppTestSupport.ACCOUNT);
	}

	/** Test code alone plays the store answering that the pro version was paid. */
	private static void payPro() {
		// Hands ResponseHandler a PURCHASED state for SKU_NOADS with order id "order-1", the
		// current time and null, as if the store had replied to a purchase.
		ResponseHandler.purchaseResponse(AppTestSupport.context(), Consts.PurchaseState.PURCHASED,
				CloudPrintStore.SKU_NOADS, "order-1", System.currentTimeMillis(), null);
		// Idles up to 100 times and stops as soon as isPro reports true, so a slow handler does
		// not fail the test while a fast one costs one pass.
		for (int i = 0; i < 100 && !CurrentPreferencesUtils.isPro(AppTestSupport.context()); i++) {
			AppTestSupport.idle();
		}
		// One more idle after the flag flips lets tasks queued by the purchase run before the
		// caller checks views.
		AppTestSupport.idle();
	}

	/**
	 * Reads the class name from the next launched intent's component, so it only fits explicit
	 * intents; an implicit intent has no component to read.
	 */
	private static String started(Activity from) {
		return AppTestSupport.nextStarted(from).getComponent().getClassName();
	}

	@Test
	public void settingsAddAnAccountOrResetTheAppToTheIntro() {
		PreferencesActivity settings = AppTestSupport.start(PreferencesActivity.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Registers an authenticator for the "com.google" account type so the add-account request
		// has one of that type to reach.
		Shadows.shadowOf(AccountManager.get(settings)).addAuthenticator("com.google");
		assertTrue(screen.findPreference("addaccountpref").getOnPreferenceClickListener()
				.onPreferenceClick(screen.findPreference("addaccountpref")));
		screen.findPreference("resetpref").getOnPreferenceClickListener()
				.onPreferenceClick(screen.findPreference("resetpref"));
		// The reset preference shows a dialog; its yes button must finish settings, start the
		// intro and clear the chosen account.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.yes).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(IntroScreenActivity.class.getName(), started(settings));
		assertTrue(CurrentPreferencesUtils.isFirstTimeOnApp(settings));
		assertNull(CurrentPreferencesUtils.getPreferedAccountName(settings));
	}

	@Test
	public void sendLogFromTheMainScreensScanErrorMailsTheErrorAndTheLog() {
		// a new process: only the launcher runs before "Send log"
		ReflectionHelpers.setStaticField(Log.class, "logFile", null);
		ReflectionHelpers.setStaticField(Log.class, "logStarted", false);
		// Scan starts the camera, and a RESULT_OK reply with null data is what makes the main
		// screen show its scan error.
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		main.findViewById(R.id.scan).performClick();
		Intent camera = AppTestSupport.nextStarted(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Shadows.shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		AppTestSupport.idle();
		// The error dialog's negative button is the one that starts the send-log screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		Intent sendLog = AppTestSupport.nextStarted(main);
		SendLogActivity sender = AppTestSupport.start(SendLogActivity.class, sendLog);
		// The send-log screen launches a wrapper whose EXTRA_INTENT holds the mail, so the mail's
		// text and attachment are read from that inner intent.
		Intent mail = AppTestSupport.nextStarted(sender).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("error scanning picture"));
		File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// A non-empty log file shows the scan error was written after the log state was cleared
		// above.
		assertTrue(log.length() > 0);
	}

	@Test
	public void helpRowsOpenTheirScreens() {
		HelpActivity help = AppTestSupport.start(HelpActivity.class);
		// The help rows sit in the view with id select_account.
		ListView rows = (ListView) help.findViewById(R.id.select_account);
		// Row 0 must start the printing screen for the test page, with its URL taken from the test
		// server.
		rows.performItemClick(null, 0, 0);
		Intent testPage = AppTestSupport.nextStarted(help);
		assertEquals(PrintingActivity.class.getName(), testPage.getComponent().getClassName());
		assertEquals(ItemToPrint.TYPE_TESTPAGE, testPage.getIntExtra(ItemToPrint.TYPE_PRINT, -1));
		assertEquals(server.url("/testpage.pdf"), testPage.getStringExtra("urlfromapp"));
		// Row 1 opens the video by its web address.
		rows.performItemClick(null, 1, 1);
		// no YouTube app here: the video opens in the browser
		assertEquals("http://www.youtube.com/watch?v=rUjlaLtUCfA",
				AppTestSupport.nextStarted(help).getDataString());
		rows.performItemClick(null, 6, 6);
		assertEquals(JobsActivity.class.getName(), started(help));
		rows.performItemClick(null, 8, 8);
		assertEquals(AboutActivity.class.getName(), started(help));

		// Row 3 starts a two-step walkthrough in the same screen; the second next press returns to
		// the row list, which is why select_account is found again.
		rows.performItemClick(null, 3, 3);
		TextView header = (TextView) help.findViewById(R.id.header);
		assertEquals(help.getString(R.string.print_from_browser_1), header.getText().toString());
		help.findViewById(R.id.next).performClick();
		assertEquals(help.getString(R.string.print_from_browser_2), header.getText().toString());
		help.findViewById(R.id.next).performClick();
		assertNotNull(help.findViewById(R.id.select_account));
	}

	@Test
	public void contributorAppliesByMailButTheServerRefuses() {
		HelpActivity help = AppTestSupport.start(HelpActivity.class);
		((ListView) help.findViewById(R.id.select_account)).performItemClick(null, 7, 7);
		help.findViewById(R.id.apply).performClick();
		android.app.AlertDialog apply = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(apply).getView()).setText("I translate the app");
		apply.getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// Sending the application launches a chooser.
		assertEquals(Intent.ACTION_CHOOSER, AppTestSupport.nextStarted(help).getAction());

		help.findViewById(R.id.verify).performClick();
		// Verify shows a progress dialog while the server is asked; up to 100 idles wait for it to
		// close.
		for (int i = 0; i < 100 && help.progressDialog.isShowing(); i++) {
			AppTestSupport.idle();
		}
		assertFalse(help.progressDialog.isShowing());
		assertFalse(CurrentPreferencesUtils.isPro(help));
		// The server refuses this account, so the status reads invalid and pro stays off.
		assertEquals(help.getString(R.string.invalid),
				((TextView) help.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void validContributorWithoutVersionBecomesPro() {
		HelpActivity help = AppTestSupport.start(HelpActivity.class);
		((ListView) help.findViewById(R.id.select_account)).performItemClick(null, 7, 7);
		// Builds the end-of-check reply the handler expects (end marker, account email, valid
		// flag) and calls handleMessage directly, skipping the server.
		Bundle reply = new Bundle();
		reply.putString(HelpActivity.APPLY_CONTRIB, HelpActivity.APPLY_CONTRIB_END);
		reply.putString(HelpActivity.APPLY_CONTRIB_EMAIL, AppTestSupport.ACCOUNT);
		reply.putBoolean(HelpActivity.APPLY_CONTRIB_VALID, true);
		Message msg = new Message();
		msg.setData(reply);
		help.handler.handleMessage(msg);
		assertTrue(CurrentPreferencesUtils.isPro(help));
		// A valid reply makes the user pro and disables the verify button so the check cannot run
		// again.
		assertFalse(help.findViewById(R.id.verify).isEnabled());
	}

	@Test
	public void storeAnswersUnpaidUntilTestCodePays() {
		CloudPrintStore store = AppTestSupport.start(CloudPrintStore.class);
		View buy = store.findViewById(R.id.buynoads);
		assertTrue(buy.isEnabled());
		buy.performClick();
		// Waits up to 100 idles for the first toast, the one the store's unpaid answer produces.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			AppTestSupport.idle();
		}
		assertEquals(store.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
		assertFalse(CurrentPreferencesUtils.isPro(store));

		// After the test pays, the buy button is hidden and the status line reads pro_owned.
		payPro();
		assertEquals(View.GONE, buy.getVisibility());
		assertEquals(store.getString(R.string.pro_owned),
				((TextView) store.findViewById(R.id.storestatus)).getText().toString());
	}

	@Test
	public void buyProCardOpensTheStoreOrWaitsTwelveChecks() {
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.buyprocard).getVisibility());
		// "Remove ads now" starts the store with the extra goto set to "gotostore".
		main.findViewById(R.id.removeadsnow).performClick();
		Intent store = AppTestSupport.nextStarted(main);
		assertEquals(CloudPrintStore.class.getName(), store.getComponent().getClassName());
		assertEquals("gotostore", store.getStringExtra("goto"));

		main.findViewById(R.id.dontremoveadsnow).performClick();
		// After "don't remove ads now", each call to shouldShowBuyProMessage counts one check: the
		// first 12 return false and the 13th returns true.
		for (int i = 0; i < 12; i++) {
			assertFalse(CurrentPreferencesUtils.shouldShowBuyProMessage(main));
		}
		assertTrue(CurrentPreferencesUtils.shouldShowBuyProMessage(main));

		payPro();
		// The main screen is started again after paying so the buy-pro card is laid out with pro
		// status already set.
		main = AppTestSupport.start(CloudPrint.class);
		assertEquals(View.GONE, main.findViewById(R.id.buyprocard).getVisibility());
	}

	@Test
	public void buyProDialogCountsTrialDaysAndEndsTheScreenWhenOver() {
		// A bare FragmentActivity hosts the dialog so the finish at the end can be seen on the
		// host.
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		BuyProDialogFragment trial = new BuyProDialogFragment();
		Bundle args = new Bundle();
		args.putInt(BuyProDialogFragment.SERVICE_TYPE, ItemToPrint.TYPE_DROPBOX);
		trial.setArguments(args);
		trial.show(host.getSupportFragmentManager(), "trial");
		AppTestSupport.idle();
		TextView days = (TextView) trial.getDialog().findViewById(R.id.buymessagedaysleft);
		// On first use the trial dialog reports 5 days left.
		assertTrue(days.getText().toString().contains("5 "));

		// Backdates the first-use time for this service type in the "simplecloudprint" preferences
		// by 8 days: 8L × 24 × 60 × 60 × 1000 = 691,200,000 ms, kept in long arithmetic by the 8L.
		host.getSharedPreferences("simplecloudprint", 0).edit().putLong(
				"printype.firstusage" + ItemToPrint.TYPE_DROPBOX,
				System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
		BuyProDialogFragment over = new BuyProDialogFragment();
		over.setArguments(args);
		over.show(host.getSupportFragmentManager(), "over");
		AppTestSupport.idle();
		// With the first use 8 days back, the dialog shows the time-limit-over message instead of
		// days left.
		assertEquals(host.getString(R.string.dropbox_time_limit_over),
				((TextView) over.getDialog().findViewById(R.id.buymessage)).getText().toString());
		((android.app.AlertDialog) over.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		assertTrue(host.isFinishing());
	}

	@Test
	public void bannerAndHouseAdGoOncePaid() {
		AboutActivity about = AppTestSupport.start(AboutActivity.class);
		// initAdInstance creates the banner view that purchaseDone later removes.
		about.initAdInstance("unit");
		assertNotNull(about.adView);

		// A one-element array lets the anonymous listener hand the received view back to the test.
		final View[] shown = new View[1];
		CustomEventBannerListener listener = new CustomEventBannerListener() {
			public void onReceivedAd(View view) { shown[0] = view; }
			public void onFailedToReceiveAd() { }
			public void onClick() { }
			public void onPresentScreen() { }
			public void onLeaveApplication() { }
		};
		// Asks the house-ad event for a banner described by JSON in the parameter string; its "t"
		// field becomes the title shown.
		new ProAdmobAd().requestBannerAd(listener, about, "house",
				"{\"t\":\"Go pro\",\"m\":\"No ads\",\"p\":100,\"c\":\"red\"}", AdSize.BANNER,
				new MediationAdRequest(), null);
		assertEquals("Go pro", ((TextView) shown[0].findViewById(R.id.title)).getText().toString());
		// Clicking the house ad sends a broadcast with the STARTPURCHASE action rather than
		// starting a screen.
		shown[0].performClick();
		assertEquals("com.veltevex.efatura.STARTPURCHASE",
				Shadows.shadowOf(about.getApplication()).getBroadcastIntents().get(0).getAction());

		payPro();
		// Once pro, purchaseDone must drop the banner, leaving adView null.
		about.purchaseDone();
		assertNull(about.adView);
	}

	@Test
	public void houseAdWithAnUnknownColourReportsNoAd() {
		final boolean[] failed = new boolean[1];
		CustomEventBannerListener listener = new CustomEventBannerListener() {
			public void onReceivedAd(View view) { }
			public void onFailedToReceiveAd() { failed[0] = true; }
			public void onClick() { }
			public void onPresentScreen() { }
			public void onLeaveApplication() { }
		};
		// The same request with colour "sky" instead of "red" must end in onFailedToReceiveAd.
		new ProAdmobAd().requestBannerAd(listener, AppTestSupport.start(AboutActivity.class), "house",
				"{\"t\":\"Go pro\",\"m\":\"No ads\",\"p\":100,\"c\":\"sky\"}", AdSize.BANNER,
				new MediationAdRequest(), null);
		assertTrue(failed[0]);
	}

	@Test
	public void installReferrerPingsTheOfferWall() {
		// Sends the install-referrer broadcast with the referrer "boredo;42".
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "boredo;42");
		AppTestSupport.context().sendBroadcast(install);
		// Waits up to 100 idles for the offer wall on the server to record a pingback, which must
		// carry the referrer string unchanged.
		for (int i = 0; i < 100 && server.offerWall.pingbacks.isEmpty(); i++) {
			AppTestSupport.idle();
		}
		assertEquals("boredo;42", server.offerWall.pingbacks.get(0));

		// A session started with affiliate key "aff" loads the offers page from the test server,
		// with the key in the query and "&receiver=Y" at the end.
		BoredoWebView wall = new BoredoWebView(AppTestSupport.context());
		wall.setAffiliateKey("aff");
		wall.startSession(null);
		String offers = Shadows.shadowOf(wall).getLastLoadedUrl();
		assertTrue(offers.startsWith(server.url("/boredo/m/offers?key=aff")));
		assertTrue(offers.endsWith("&receiver=Y"));
	}
}
