/*
 * Shows the Dropbox login form and drives sign-in. Opening the screen signs out any current
 * session, clears the stored Dropbox keys and pre-fills the e-mail from the preferred account. If
 * PreferencesActivity.authenticate succeeds, the account request starts at once. getAccountInfo
 * either reuses the authenticated API or checks the typed e-mail and password, then runs
 * LoginAsyncTask with the shared config. Session state (api, mLoggedIn, mConfig) lives in static
 * fields of PreferencesActivity, which the public success, failure, account-display and setConfig
 * methods read or update.
 */
package com.veltevex.cloudprint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client.DropboxAPI;
import com.veltevex.cloudprint.dropbox.LoginAsyncTask;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;

import java.util.List;

public class DropBoxLoginActivity extends Activity {

	public static final String TAG = "cloudprint:"
			+ DropBoxLoginActivity.class.getSimpleName();

	private EditText mLoginEmail;
	private EditText mLoginPassword;
	private Button mSubmit;
	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDropBoxLoginScreenContent();
	}

	/**
	 * Runs once from onCreate. The views are looked up before any listener or setLoggedIn call
	 * uses them.
	 */
	private void setDropBoxLoginScreenContent() {
		Log.i(TAG, "starting setDropBoxLoginScreenContent");
		setContentView(R.layout.dropbox_login);

		CloudPrint.setFirstTimeDropBoxOffer(this);

		mLoginEmail = (EditText) findViewById(R.id.login_email);
		mLoginPassword = (EditText) findViewById(R.id.login_password);
		mSubmit = (Button) findViewById(R.id.login_submit);
		mSubmit.setText(getString(R.string.next));

		Button b = (Button) findViewById(R.id.no);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining opens the preferences screen, drops any stored Dropbox keys and
				// finishes this activity, so Back does not return to the form.
				startActivity(new Intent(DropBoxLoginActivity.this,
						PreferencesActivity.class));

				PreferencesActivity
						.clearDropBoxKeys(DropBoxLoginActivity.this);

				DropBoxLoginActivity.this.finish();
			}
		});

		mText = ((TextView) findViewById(R.id.text));
		// A session left from before is ended here and the input fields are re-enabled, so the
		// form starts signed out.
		if (PreferencesActivity.mLoggedIn) {
			PreferencesActivity.api.deauthenticate();
			setLoggedIn(false);
		}

		mLoginEmail.setText(CurrentPreferencesUtils
				.getPreferedAccountName(this));

		PreferencesActivity.clearDropBoxKeys(this);

		mText.setText(getString(R.string.why_dropbox));

		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The spinner and status text may be absent from the layout, hence the null
				// checks.
				ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
				if (progress_bar != null) {
					progress_bar.setVisibility(ProgressBar.VISIBLE);
				}
				TextView connecting_text = (TextView) findViewById(R.id.connecting_text);
				if (connecting_text != null) {
					connecting_text.setVisibility(TextView.VISIBLE);
				}
				getAccountInfo();

			}
		});

		String[] keys = PreferencesActivity.getKeys(this);
		if (keys != null) {
			setLoggedIn(true);
			Log.i(TAG, "Logged in already");
		}

		if (PreferencesActivity.authenticate(this)) {
			getAccountInfo();
		}
	}

	// Querying APIs

	private void getAccountInfo() {
		Log.i(TAG, "getAccountInfoapi.isAuthenticated()->"
				+ PreferencesActivity.api.isAuthenticated());

		if (PreferencesActivity.api.isAuthenticated()) {
			// With an already authenticated API, e-mail and password are passed as null and only
			// the config is given.
			new LoginAsyncTask(this, null, null,
					PreferencesActivity.getConfig()).execute();
		} else {
			String email = mLoginEmail.getText().toString();
			if (email.length() < 5 || email.indexOf("@") < 0
					|| email.indexOf(".") < 0) {
				showToast("Error, invalid e-mail");
				setFailureOnAuthenticationOnDropbox(0);
			} else {
				String pwd = mLoginPassword.getText().toString();

				// Passwords under six characters are rejected locally, before any LoginAsyncTask
				// is started.
				if (pwd.length() < 6) {
					showToast("Error, password too short");
					setFailureOnAuthenticationOnDropbox(0);
				} else {
					ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

					if (progress_bar != null) {
						progress_bar.setVisibility(ProgressBar.VISIBLE);
					}
					TextView connecting_text = (TextView) findViewById(R.id.connecting_text);
					if (connecting_text != null) {
						connecting_text.setVisibility(TextView.VISIBLE);
						connecting_text
								.setText(getString(R.string.dropbox_connecting));
					}

					new LoginAsyncTask(this, email, pwd,
							PreferencesActivity.getConfig()).execute();
				}
			}
		}

	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The fields are read-only while signed in and editable otherwise; the flag itself is kept by
	 * PreferencesActivity.
	 */
	public void setLoggedIn(boolean loggedIn) {
		mLoginEmail.setEnabled(!loggedIn);
		mLoginPassword.setEnabled(!loggedIn);
		PreferencesActivity.setLoggedIn(loggedIn);
	}

	public void setAuthenticatedOnDropbox() {
		ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		if (progress_bar != null) {
			progress_bar.setVisibility(ProgressBar.INVISIBLE);
		}
		TextView connecting_text = (TextView) findViewById(R.id.connecting_text);
		if (connecting_text != null) {
			connecting_text.setVisibility(TextView.INVISIBLE);
		}

		startActivity(new Intent(this, PreferencesActivity.class));
		finish();
		showToast(getString(R.string.logged_into_dropbox));
	}

	public void setFailureOnAuthenticationOnDropbox(Integer code) {

		// Code 2 is reported as a network error followed by mConfig.authDetail. Any other value,
		// including the 0 used for local validation failures, gives the generic message. The
		// Integer is unboxed here, so a null code throws NullPointerException.
		if (code == 2) {
			showToast(getString(R.string.network_error)
					+ PreferencesActivity.mConfig.authDetail);
		} else {
			showToast(getString(R.string.unsuccessfull_login));
		}
		ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		if (progress_bar != null) {
			progress_bar.setVisibility(ProgressBar.INVISIBLE);
		}
		TextView connecting_text = (TextView) findViewById(R.id.connecting_text);
		if (connecting_text != null) {
			connecting_text.setVisibility(TextView.INVISIBLE);
		}
	}

	/**
	 * Replaces the explanation text with a four-line summary (name, e-mail, user id, quota). A
	 * null account leaves the text as it was.
	 */
	public void displayAccountInfo(DropboxAPI.Account account) {
		if (account != null) {
			StringBuilder text = new StringBuilder();
			text.append("Name: ").append(account.displayName).append("\n");
			text.append("E-mail: ").append(account.email).append("\n");
			text.append("User ID: ").append(account.uid).append("\n");
			text.append("Quota: ").append(account.quotaQuota);

			mText.setText(text.toString());

		}
	}

	/**
	 * Stores the config in PreferencesActivity's static field, where
	 * setFailureOnAuthenticationOnDropbox reads authDetail.
	 */
	public void setConfig(DropboxAPI.Config conf) {
		PreferencesActivity.mConfig = conf;
	}

	/**
	 * True until the key exists in the simplecloudprint preferences, whatever value it holds.
	 */
	private boolean isFirstTimeDropBoxOffer() {
		return !getSharedPreferences("simplecloudprint",
				MODE_PRIVATE).contains("firsttimedropboxoffer");
	}

	/**
	 * Scans the installed packages and returns true as soon as one has the given package name;
	 * false when none matches.
	 */
	private boolean getHasPaidNoAds() {

		List<PackageInfo> packs = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ("com.veltevex.cloudprintpaid".equals(p.packageName)) {
				return true;
			}
		}
		return false;
	}

}
