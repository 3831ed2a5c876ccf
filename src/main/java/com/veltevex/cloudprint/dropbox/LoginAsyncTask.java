package com.veltevex.cloudprint.dropbox;

import android.os.AsyncTask;

import com.dropbox.client.DropboxAPI;
import com.veltevex.cloudprint.DropBoxLoginActivity;
import com.veltevex.cloudprint.PreferencesActivity;
import com.veltevex.cloudprint.utils.Log;

/**
 * Signs in to Dropbox for DropBoxLoginActivity: with the e-mail and password, or (both null) with
 * the session the api already has. It then reads the account, stores the token pair and reports
 * back; a failure gives the api's status code (2 for a network error).
 */
public class LoginAsyncTask extends AsyncTask<Void, Void, Integer> {

    private final DropBoxLoginActivity act;
    private final String email;
    private final String password;
    private DropboxAPI.Config config;
    private DropboxAPI.Account account;

    public LoginAsyncTask(DropBoxLoginActivity act, String email, String password, DropboxAPI.Config config) {
        this.act = act;
        this.email = email;
        this.password = password;
        this.config = config;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if (email != null) {
                config = PreferencesActivity.api.authenticate(config, email, password);
                if (config.authStatus != DropboxAPI.STATUS_SUCCESS) {
                    return config.authStatus;
                }
            }
            account = PreferencesActivity.api.accountInfo();
            PreferencesActivity.storeKeys(act, config.accessTokenKey, config.accessTokenSecret);
            return DropboxAPI.STATUS_SUCCESS;
        } catch (Exception e) {
            Log.i(DropBoxLoginActivity.TAG, "Dropbox login failed", e);
            config.authDetail = " " + e.getMessage();
            return DropboxAPI.STATUS_NETWORK_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        act.setConfig(config);
        if (status == DropboxAPI.STATUS_SUCCESS) {
            act.setLoggedIn(true);
            act.displayAccountInfo(account);
            act.setAuthenticatedOnDropbox();
        } else {
            act.setFailureOnAuthenticationOnDropbox(status);
        }
    }
}
