/*
 * Picks a Google account and fetches an auth token for it. onCreate reads the service id and token
 * type from the intent that getAuthorizationIntent builds, and presets a cancelled result. It then
 * either goes straight to getToken with the preferred account or lists the device's accounts for
 * the user to pick. getToken asks AccountManager asynchronously, and its callback stores the token
 * with an expiry one hour ahead. The callback also records the account when it differs from the
 * preferred one, then finishes with the OK result.
 */
package com.veltevex.cloudprint;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.adapter.IconStringAdapter;
import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets an AccountManager token of the asked type for a Google account of the device and stores it
 * in CredentialsDB under the service id. Answers RESULT_OK with "authtokenresult" = 1, or
 * RESULT_CANCELED with 0.
 */
public class AuthDialogActivity extends BaseActivity {

	public static final String TAG = "cloudprint:" + AuthDialogActivity.class.getSimpleName();

	/** How long a stored AccountManager token is taken as valid, in ms. */
	public static final long TOKENEXPIRESIN = 60L * 60L * 1000L;

	private static final String SERVICEID = "serviceid";
	private static final String TOKENTYPE = "tokentype";
	private static final String CHOOSEACCOUNT = "chooseaccount";

	private String serviceId;
	private String tokenType;

	public static Intent getAuthorizationIntent(Context ctx, String serviceId, String oauthScope, String authTokenType) {
		return getAuthorizationIntent(ctx, serviceId, oauthScope, authTokenType, false);
	}

	/**
	 * chooseAccount shows the account list even when a preferred account is set.
	 */
	public static Intent getAuthorizationIntent(Context ctx, String serviceId, String oauthScope, String authTokenType,
			boolean chooseAccount) {
		Intent intent = new Intent(ctx, AuthDialogActivity.class);
		intent.putExtra(SERVICEID, serviceId);
		intent.putExtra(TOKENTYPE, authTokenType);
		intent.putExtra(CHOOSEACCOUNT, chooseAccount);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceId = getIntent().getStringExtra(SERVICEID);
		tokenType = getIntent().getStringExtra(TOKENTYPE);
		// This is preset so that leaving by back, or by any failed path, reports RESULT_CANCELED
		// with 0. Only a stored token replaces it.
		setResult(RESULT_CANCELED, new Intent().putExtra("authtokenresult", 0));
		setContentView(R.layout.select_account);

		Account prefered = Utilities.getGoogleAccountByName(this, CurrentPreferencesUtils.getPreferedAccount(this));
		// The list is skipped only when the preferred account still exists on the device and the
		// caller did not ask to choose. The layout is shown in either case while the token is
		// fetched.
		if (prefered != null && !getIntent().getBooleanExtra(CHOOSEACCOUNT, false)) {
			getToken(prefered);
			return;
		}
		final List<String> names = new ArrayList<String>();
		for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
			names.add(account.name);
		}
		TextView text = (TextView) findViewById(R.id.choose_account_text);
		// With no Google accounts the list stays empty and the text says so. Going back then
		// leaves the cancelled result.
		text.setText(names.isEmpty() ? R.string.no_accounts : R.string.choose_account_text);
		ListView list = (ListView) findViewById(R.id.select_account);
		list.setAdapter(new IconStringAdapter(this, names, R.drawable.navigation_next_item));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// names is final and holds the accounts in the adapter's order, so position gives
				// the chosen account name. The Account object is looked up again by that name.
				getToken(Utilities.getGoogleAccountByName(AuthDialogActivity.this, names.get(position)));
			}
		});
	}

	private void getToken(final Account account) {
		findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.connecting_text)).setText(R.string.authorizing_accounts);
		// Passing this activity lets AccountManager show its own prompt when the account needs
		// one. With a null handler the callback runs on the main thread, so the toast and finish
		// below are done there.
		AccountManager.get(this).getAuthToken(account, tokenType, null, this, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				String token = null;
				try {
					// getResult throws when the request failed or was cancelled. The error is
					// logged and token stays null, which the check below turns into a toast and
					// the cancelled result.
					token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
				} catch (Exception e) {
					Log.e(TAG, "Error getting token ", e);
				}
				if (token == null) {
					Toast.makeText(AuthDialogActivity.this, R.string.not_possible_to_authorize, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				// A new account drops the old account's authorizations and printers.
				if (!account.name.equals(CurrentPreferencesUtils.getPreferedAccount(AuthDialogActivity.this))) {
					CurrentPreferencesUtils.setGoogleAccount(AuthDialogActivity.this, account.name);
				}
				// The expiry is an absolute time in ms. For example, a token obtained at 1,000,000
				// ms is stored with 1,000,000 + 3,600,000 = 4,600,000.
				CredentialsDB.getInstance(AuthDialogActivity.this).addOrUpdateAuthorization(new AuthTokenObject(serviceId,
						token, account.name, AuthTokenObject.AUTH_TOKEN_TYPE_ACCOUNTMANAGER,
						System.currentTimeMillis() + TOKENEXPIRESIN, null));
				setResult(RESULT_OK, new Intent().putExtra("authtokenresult", 1));
				finish();
			}
		}, null);
	}
}
