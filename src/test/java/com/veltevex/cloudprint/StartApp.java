/*
 * Starts one app activity, follows the activities it hands on to, answers sign-in requests and
 * then renders the final screen. Printers and the account are set up first. Unless -Dfresh=true, a
 * signed-in returning user is also prepared. The final screen is drawn into a PNG, and its visible
 * text is printed with collectText.
 */
package com.veltevex.cloudprint;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start: runs an activity of the app (the launcher CloudPrint by default, or -Dactivity=Name)
 * under Robolectric with the stand-ins up, follows the screens it hands on to, saves a PNG of the
 * last screen under target/ and prints what the screen shows.
 * mvn -q test -Dtest=StartApp [-Dactivity=CloudPrint] [-Dfresh=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = AppTestSupport.server();
		// Two printers without capabilities (null), enough to fill printer lists.
		server.cloudPrint.addPrinter("printer-office", "Office printer", null);
		server.cloudPrint.addPrinter("printer-home", "Home printer", null);
		AppTestSupport.addGoogleAccount();
		// Boolean.getBoolean is true only when the system property is the string "true", so the
		// returning-user setup is the default.
		if (!Boolean.getBoolean("fresh")) {
			// A returning user: past the first run and signed in to Cloud Print.
			AppTestSupport.pastFirstRun();
			CurrentPreferencesUtils.setGoogleAccountOnly(AppTestSupport.context(), AppTestSupport.ACCOUNT);
			// The token expires one hour after the run starts.
			CredentialsDB.getInstance(AppTestSupport.context()).addOrUpdateAuthorization(new AuthTokenObject("cloudprint",
					AppTestSupport.TOKEN, AppTestSupport.ACCOUNT, 1, System.currentTimeMillis() + 3600000L, null));
		}
		String name = System.getProperty("activity", "CloudPrint");
		String pkg = AppTestSupport.context().getPackageName();
		// ".Foo" becomes package + ".Foo", a dotted name is used as is, and a bare name gets the
		// package prefix. For example, "CloudPrint" becomes the package followed by ".CloudPrint".
		Intent intent = new Intent().setComponent(new ComponentName(pkg,
				name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name));
		Activity activity = AppTestSupport.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		// Follows at most 5 hand-offs, moving on only while the current activity is finishing. It
		// stops when no next intent with an explicit component was started.
		for (int hop = 0; hop < 5 && activity.isFinishing(); hop++) {
			Intent next = AppTestSupport.nextStarted(activity);
			if (next == null || next.getComponent() == null) {
				break;
			}
			activity = AppTestSupport.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		}
		// A screen that asks for a sign-in gets AuthDialogActivity's answer, as Android hands it back.
		for (int hop = 0; hop < 5 && Shadows.shadowOf(activity).peekNextStartedActivity() != null && AuthDialogActivity.class.getName()
				.equals(Shadows.shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()); hop++) {
			// Runs AuthDialogActivity with the captured request. Its result code and intent are
			// delivered back to the waiting activity, and the loop then idles.
			Intent next = AppTestSupport.nextStarted(activity);
			ShadowActivity auth = Shadows.shadowOf(AppTestSupport.start(AuthDialogActivity.class, next));
			Shadows.shadowOf(activity).receiveResult(next, auth.getResultCode(), auth.getResultIntent());
			AppTestSupport.idle();
		}
		for (int i = 0; i < 5; i++) {
			AppTestSupport.idle(); // background loads (lists from the stand-ins) come in
		}
		View root = activity.getWindow().getDecorView();
		// Measures and lays out the decor view at a fixed 1080x1920 pixels before drawing, so the
		// PNG always has those dimensions.
		int width = 1080, height = 1920;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The name is taken from the activity's simple class name, relative to the working
		// directory. A later run overwrites the file.
		File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder text = new StringBuilder();
		collectText(root, text);
		System.out.println("Screen " + activity.getClass().getName() + " saved as " + png.getAbsolutePath()
				+ "\nTitle: " + activity.getTitle() + "\n" + text);
	}

	/**
	 * Walks the view tree depth first and appends each visible TextView with non-empty text, which
	 * includes buttons since they are TextViews. A view that is not VISIBLE is skipped together
	 * with all its children.
	 */
	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
