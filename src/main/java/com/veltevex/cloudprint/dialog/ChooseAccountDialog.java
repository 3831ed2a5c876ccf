/*
 * Shows a dialog listing the device's Google accounts and turns the user's pick into a stored
 * preferred account and a "cloudprint" auth token. The constructor builds the list through
 * showAccountDialog and getGoogleAccountNames. A click goes to setPreferedAccount, which either
 * reports straight back or saves the name and calls doLogin. doLogin requests the token
 * asynchronously, and its callback stores the token and closes the dialog. The hosting activity
 * must implement UserInfoUpdate, since every outcome is reported through that cast.
 */
package com.veltevex.cloudprint.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.UserInfoUpdate;
import com.veltevex.cloudprint.adapter.IconStringAdapter;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Utilities;
import com.veltevex.cloudprint.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ChooseAccountDialog extends Dialog {

	public static final String TAG = "cloudprint:" + ChooseAccountDialog.class.getSimpleName();
	/**
	 * Hosting activity: context for AccountManager lookups and prompts, and the target of the
	 * UserInfoUpdate casts, which throw ClassCastException if it does not implement that
	 * interface.
	 */
	private Activity actv = null;
	
	public ChooseAccountDialog(Activity actv) {
		super(actv);
		this.actv = actv; 
	
		setContentView(R.layout.select_account_dialog);
		setTitle(actv.getApplicationContext().getString(
				R.string.select_account_text));
		// Runs after setContentView because every findViewById below looks inside the
		// select_account_dialog layout.
		showAccountDialog();
	}

	private void showAccountDialog() {

		List<String> accounts = null;
		// A failed lookup leaves accounts null, which takes the same "no accounts" branch as an
		// empty list.
		try {
			accounts = getGoogleAccountNames();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Button nextButton = (Button) findViewById(R.id.next);
		// With no Google account, the next button is turned into an add-account button instead of
		// showing an empty list.
		if (accounts == null || accounts.size() == 0) {
			((TextView) findViewById(R.id.select_text)).setText(R.string.no_accounts);
			TextView nextText = (TextView) findViewById(R.id.connecting_text);
			nextText.setVisibility(View.INVISIBLE);
			TextView chooseAccountText = (TextView) findViewById(R.id.choose_account_text);
			chooseAccountText.setVisibility(View.INVISIBLE);
			
			nextButton.setText(R.string.add_google_account);
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog closes first; addAccount gets the activity so the system can open
					// its own sign-in screen, and with a null callback the result is not observed
					// here.
					cancel();
	
					AccountManager accountMgr = AccountManager.get(getContext());
					accountMgr.addAccount("com.google", null, null, null, actv,
							null, null);
				}
			});
		} else {
			// With accounts present, the list is the only control and the first entry starts
			// checked.
			nextButton.setVisibility(View.GONE);

			TextView promptText = (TextView) findViewById(R.id.select_text);
			promptText.setVisibility(View.GONE);

			ListView listView = (ListView) this.findViewById(R.id.select_account);
			listView.setAdapter(new IconStringAdapter(getContext(), accounts, R.drawable.navigation_next_item));
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemChecked(0, true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The cast relies on the adapter handing back the account name strings it was
					// built from.
					String accountname = (String) parent
							.getItemAtPosition(position);

					Log.i(TAG, "account selected is :" + accountname);
					if (accountname != null) {
						// Progress and status text stay visible until the token callback closes
						// the dialog; on failure they remain shown.
						ProgressBar progress = (ProgressBar) findViewById(R.id.progress_bar);
						progress.setVisibility(View.VISIBLE);

						TextView textView = (TextView) findViewById(R.id.connecting_text);
						textView.setVisibility(View.VISIBLE);
						textView.setText(getContext().getString(R.string.authorizing_accounts));

						TextView chooseAccountText = (TextView) findViewById(R.id.choose_account_text);
						chooseAccountText.setVisibility(View.VISIBLE);
						
						setPreferedAccount(accountname);
					}
				}

			});

		}
	}

	@SuppressWarnings("deprecation")
	private ArrayList<String> getGoogleAccountNames() throws Exception {
		ArrayList<String> accountNames = new ArrayList<String>();

		Account[] accounts;

		// Uses the shared CloudPrint.accountManager when one is set, otherwise one obtained for
		// this activity.
		if(CloudPrint.accountManager==null){
			accounts = AccountManager.get(actv).getAccounts();
		}else{
			accounts = CloudPrint.accountManager.getAccounts();
		}
		
		for (Account account : accounts) {
			Log.i(TAG, "accountype:" + account.type);
			// Only accounts of type "com.google" are listed, so a device holding only other
			// account types gets the "no accounts" view.
			if (account.type.equals("com.google")) {
				accountNames.add(account.name);
				Log.i(TAG, "name:" + account.name);
			}
		}
		return accountNames;
	}

	/**
	 * Three cases, keyed on the stored preference. Stored "a@x" and already authenticated, pick
	 * "a@x": report, close, no login. Pick "b@y": report, save "b@y", log in. Nothing stored or
	 * resolvable: save and log in.
	 */
	private void setPreferedAccount(String accountName) {

		Account accountSelected = Utilities.getGoogleAccountByName(getContext(),
				CurrentPreferencesUtils.getPreferedAccount(getContext()));

		Log.i(TAG, "Selecting account "
				+ accountName
				+ " previously selected account was:"
				+ (accountSelected != null ? accountSelected.name : "none"));

		if (accountSelected != null) {
			if (accountName.equals(accountSelected.name)
					&& CurrentPreferencesUtils.isAuthenticatedInCloudPrint(actv)) {

				Log.i(TAG, "The account is the same as before... ");
				//Dont do login again in this case...
				((UserInfoUpdate) actv).updateAccountAndPrinter(1, 0);
				cancel();

			} else {
				
				Log.i(TAG, "Replacing " + accountSelected.name + " with "
						+ accountName + " will log in this account");
				((UserInfoUpdate) actv).updateAccountAndPrinter(0, 0);
				//New account set, do login!
				CurrentPreferencesUtils.setGoogleAccount(getContext(),
						accountName);
				Log.i(TAG, "Account select saved is now: " + accountName);
				doLogin();
			}
		} else {
			Log.i(TAG, "First time authorizing account: " + accountName);
			CurrentPreferencesUtils.setGoogleAccount(getContext(), accountName);
			doLogin();
		}
	}

	/**
	 * Asks AccountManager for a token of type "cloudprint" for the stored account. Passing the
	 * activity lets the system show any consent screen itself; the result arrives later in
	 * myCallback.
	 */
	private void doLogin() {
		Log.e(TAG, "Not logged in, doing it now!");
		AccountManager accountManager = AccountManager.get(actv.getApplicationContext());

		AccountManagerCallback<Bundle> myCallback = new AccountManagerCallback<Bundle>() {

			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					// getResult throws when the request is cancelled or fails, which lands in the
					// catch below; a result without a token shows the same message.
					String authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);			
					if (authToken != null) {
						Log.i(TAG, "New token retrieved:" + authToken.length());
						Account accountSelected = Utilities.getGoogleAccountByName(getContext(), CurrentPreferencesUtils.getPreferedAccount(getContext()));
						Log.e(TAG, "accountSelected for cloud print:"+ accountSelected.name);
						// The token is saved under "cloudprint" before the activity is notified
						// and the dialog closed.
						CurrentPreferencesUtils.addOrUpdateToken(actv,"cloudprint",authToken);
						Log.i(TAG,"Printer selection status:" + CloudPrint.printerSelected);
						((UserInfoUpdate) actv).updateAccountAndPrinter(1, 2);
						cancel();
						
					} else {
						Toast toast = Toast.makeText(actv,actv.getString(R.string.not_possible_to_authorize),Toast.LENGTH_LONG);
						toast.show();
					}
				} catch (Exception e) {
					Log.e(TAG, "Error in get auth token ", e);
					Toast toast = Toast.makeText(actv, actv
							.getString(R.string.not_possible_to_authorize),5);
					toast.show();
				}

			}
		};
		
		// Re-reads the account from preferences, which setPreferedAccount has just written.
		Account accountSelected = Utilities.getGoogleAccountByName(getContext(),
		CurrentPreferencesUtils.getPreferedAccount(getContext()));
		
		Log.i(TAG,"cld selected_"+accountSelected);
		
		accountManager.getAuthToken(accountSelected,
				"cloudprint",
				null, actv, myCallback, null);
	}
}
