package com.veltevex.cloudprint;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Printer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

import standin.StandInServer;

/**
 * Shared set-up for the tests and the start: one stand-in server per JVM with the app's server
 * settings pointed at it, and the host's part (a Google account with its token on the device).
 */
public final class AppTestSupport {

	public static final String ACCOUNT = "user@example.com";
	public static final String TOKEN = "token-for-user";

	private static StandInServer server;

	static {
		// The app reads some addresses once, when its classes load: point them at the stand-in first.
		server();
	}

	private AppTestSupport() {
	}

	/** The stand-in server, started on first use; its state is cleared for each caller. */
	public static synchronized StandInServer server() {
		if (server == null) {
			try {
				server = new StandInServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.start();
			server.pointSettingsHere();
		}
		server.cloudPrint.reset();
		return server;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts a Google account on the device whose AccountManager hands out TOKEN for every service. */
	public static Account addGoogleAccount() {
		Account account = new Account(ACCOUNT, "com.google");
		AccountManager manager = AccountManager.get(context());
		Shadows.shadowOf(manager).addAccount(account);
		for (String service : new String[] {"cloudprint", "writely", "wise", "cl", "lh2", "mail"}) {
			manager.setAuthToken(account, service, TOKEN);
		}
		return account;
	}

	/** A returning user: privacy policy accepted and the intro seen. */
	public static void pastFirstRun() {
		CurrentPreferencesUtils.setppAceppted(context());
		CurrentPreferencesUtils.setFirstTimeOnApp(context());
	}

	/**
	 * A returning user signed in to Cloud Print, with the printer on the stand-in and chosen as the
	 * preferred one.
	 */
	public static void signedInWithPrinter(String id, String name, String capabilities) {
		addGoogleAccount();
		pastFirstRun();
		server.cloudPrint.addPrinter(id, name, capabilities);
		CurrentPreferencesUtils.setGoogleAccountOnly(context(), ACCOUNT);
		CurrentPreferencesUtils.addOrUpdateToken(context(), "cloudprint", TOKEN);
		Printer printer = new Printer();
		printer.setId(id);
		printer.setPrinterName(name);
		CurrentPreferencesUtils.setPreferedPrinter(context(), printer);
	}

	public static <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(context(), activity));
	}

	public static <T extends Activity> T start(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		idle();
		return controller.get();
	}

	/** Lets the main looper and background work (AsyncTasks, threads posting back) run. */
	public static void idle() {
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The activity the given one started last, as Android would start it. */
	public static Intent nextStarted(Activity from) {
		return Shadows.shadowOf(from).getNextStartedActivity();
	}
}
