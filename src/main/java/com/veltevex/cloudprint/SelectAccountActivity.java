/*
 * Lets the user pick one of the device's Google accounts and obtain an auth token of type
 * cloudprint for it before moving on to printer selection. onCreate stores an AccountManager in
 * the shared CloudPrint.accountManager field, which the account listing later reads, and every
 * onResume rebuilds the screen. Tapping an account saves it as the preferred one. If that account
 * is already the authenticated one, the app goes straight to SelectPrinterActivity; otherwise it
 * requests a token asynchronously and saves it before going there. The options menu can wipe
 * preferences and return to the intro screen, or open the system add-account flow.
 */
package com.veltevex.cloudprint;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.adapter.IconStringAdapter;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class SelectAccountActivity extends BaseActivity {
    public static final String TAG;
    static {
        TAG = "cloudprint:" + SelectAccountActivity.class.getSimpleName();
    }
    ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onResume, because getGoogleAccountNames reads this shared field to list
        // accounts.
        CloudPrint.accountManager = AccountManager.get(SelectAccountActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here rather than in onCreate refreshes the list each time the user returns,
        // for example from the add-account screen opened from the menu.
        setSelectAccountScreenContent();
    }

    private void setSelectAccountScreenContent() {
        Log.i(TAG, "Showing view setSelectAccountScreenContent");
        setContentView(R.layout.select_account);

        List<String> acclist = null;
        // Any failure while listing accounts leaves acclist null, which is shown the same way as
        // having no accounts.
        try {
            acclist = getGoogleAccountNames();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no Google account, the connecting text is hidden and the no-accounts message takes
        // its place; no list or click handler is set up.
        if (acclist == null || acclist.size() == 0) {
            ((TextView) findViewById(R.id.connecting_text)).setVisibility(View.INVISIBLE);
            TextView chooseAccountText = (TextView) findViewById(R.id.choose_account_text);
            chooseAccountText.setVisibility(View.VISIBLE);
            chooseAccountText.setText(getString(R.string.no_accounts));

        } else {
            ListView sv = (ListView) findViewById(R.id.select_account);
            sv.setAdapter(new IconStringAdapter(this, acclist,
                R.drawable.navigation_next_item));
            sv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            sv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> myAdapter, View myView, int position,
                        long mylng) {

                    // The clicked item is cast to String and used directly as the account name.
                    final String accounname = (String) myAdapter.getItemAtPosition(position);
                    Log.i(TAG, "account selected is :" + accounname);

                    setPreferedAccount(accounname);
                    // The spinner and authorizing text are shown after setPreferedAccount returns;
                    // any login it starts finishes later in the AccountManager callback.
                    ProgressBar bar = ((ProgressBar) findViewById(R.id.progress_bar));
                    bar.setVisibility(View.VISIBLE);
                    TextView conText = ((TextView) findViewById(R.id.connecting_text));
                    conText.setVisibility(View.VISIBLE);
                    conText.setText(getString(R.string.authorizing_accounts));

                }

            });
        }
    }

    /**
     * Keeps AccountManager order and only accounts whose type is exactly com.google; an empty list
     * means none matched.
     */
    private List<String> getGoogleAccountNames() throws Exception {
        ArrayList<String> lista = new ArrayList<String>();
        Account[] accounts = CloudPrint.accountManager.getAccounts();
        for (Account a : accounts) {
            Log.i(TAG, "accountype:" + a.type);
            if (a.type.equals("com.google")) {
                lista.add(a.name);
                Log.i(TAG, "name:" + a.name);
            }
        }

        return lista;
    }

    /**
     * Stores the chosen account and logs in with it unless it is already
     * the authenticated one.
     *
     * @param accounname
     */
    private void setPreferedAccount(String accounname) {
        // The previously saved account name is resolved back to an Account, and a null result is
        // treated as a first-time choice.
        Account accountSelected = Utilities.getGoogleAccountByName(this, CurrentPreferencesUtils.getPreferedAccount(this));
        Log.i(TAG, "Selecting account " + accounname + " previously selected account was:"
                + (accountSelected != null ? accountSelected.name : "none"));
        if (accountSelected != null) {
            // Only a matching name that is also already authenticated skips login; choosing the
            // same account while not authenticated logs in again.
            if (accounname.equals(accountSelected.name)
                    && CurrentPreferencesUtils.isAuthenticatedInCloudPrint(this)) {
                Log.i(TAG, "The account is the same as before... ");
                Intent myIntent = new Intent(this, SelectPrinterActivity.class);
                startActivity(myIntent);
            } else {
                Log.i(TAG, "Replacing " + (accountSelected != null ? accountSelected.name : "none")
                        + " with " + accounname
                        + " will log in this account");
                // The new name is saved before doLogin, which reads it back through
                // getPreferedAccount to pick the account for the token request.
                CurrentPreferencesUtils.setGoogleAccount(this, accounname);
                doLogin();

            }
        } else {
            Log.i(TAG, "First time authorizing account: " + accounname);
            CurrentPreferencesUtils.setGoogleAccount(this, accounname);
            doLogin();
        }

    }

    private void doLogin() {
        // getAuthToken is given this activity, so AccountManager can show its own consent prompt,
        // and a null handler, so the callback runs on the main thread and may show dialogs and
        // start activities.
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        AccountManagerCallback<Bundle> myCallback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bnd = null;
                    String authtoken = null;

                    // getResult throws if the request failed or was cancelled, and the catch below
                    // turns that into a long toast.
                    bnd = future.getResult();
                    authtoken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                    // A result without a token ends in a non-cancelable dialog whose only button
                    // dismisses it, leaving the user on this screen.
                    if (authtoken == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                SelectAccountActivity.this);
                        builder.setMessage(
                            getString(R.string.not_possible_to_authorize))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Log.i(TAG, "New token retrieved:" + authtoken.length());
                        Account accountSelected =
                                Utilities.getGoogleAccountByName(SelectAccountActivity.this,
                                    CurrentPreferencesUtils.getPreferedAccount(SelectAccountActivity.this));

                        Log.e(TAG, "accountSelected for cloud print:" + accountSelected.name);
                        // The token is stored under the cloudprint key, the same type string
                        // requested below.
                        CurrentPreferencesUtils.addOrUpdateToken(SelectAccountActivity.this,
                            "cloudprint",
                            authtoken);

                        Intent myIntent = new Intent(SelectAccountActivity.this,
                                SelectPrinterActivity.class);
                        startActivity(myIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in get auth token ", e);
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.service_unavailable_check_connection),
                            Toast.LENGTH_LONG).show();
                }

            }
        };

        // The account is looked up again from the preference saved just before doLogin was called.
        accountManager.getAuthToken(
            Utilities.getGoogleAccountByName(SelectAccountActivity.this,
                CurrentPreferencesUtils.getPreferedAccount(SelectAccountActivity.this)),
            "cloudprint",
            null, SelectAccountActivity.this, myCallback, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setSubtitle(getString(R.string.choose_account_text));
        MenuItem reset = menu.add(Menu.NONE, Menu.FIRST, 1,
            R.string.reset);
        reset.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem addgAccount = menu.add(Menu.NONE, Menu.FIRST + 1, 2,
            R.string.add_google_account);
        addgAccount.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            // Preferences are cleaned, then the intro screen opens and this activity finishes so
            // Back does not return to it.
            CurrentPreferencesUtils.cleanPreferences(this, true);
            startActivity(new Intent(this, IntroScreenActivity.class));
            finish();
        } else if (item.getItemId() == Menu.FIRST + 1) {
            AccountManager mgr = AccountManager.get(this);
            // Opens the system flow for adding a Google account; the new account shows up through
            // onResume when the user comes back.
            mgr.addAccount("com.google", null, null, null, this, null, null);

        }
        // Returns true for every item, including ids neither branch handles.
        return true;
    }
}
