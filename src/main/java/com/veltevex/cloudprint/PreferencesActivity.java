/*
 * A preferences screen with two click actions plus static Dropbox sign-in state. "Add account"
 * asks the system AccountManager for a new Google account, and "Reset" opens a confirmation dialog
 * that wipes stored preferences and restarts at the intro screen. The static half shares one
 * DropboxAPI instance, a lazily created config and a logged-in flag across callers. It also keeps
 * a key/secret pair in the "simplecloudprint" preferences. authenticate ties these together: it
 * reads the pair with getKeys and signs the shared api in with getConfig.
 */
package com.veltevex.cloudprint;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client.DropboxAPI;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;

public class PreferencesActivity extends PreferenceActivity {
    public static final String TAG = "cloudprint:" + PreferencesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logging helper is initialised with the application context before its first message
        // is written.
        Log.initLog(getApplicationContext());
        Log.i(TAG, "*********************** Starting preferences activity");
        // Both preference keys looked up below must exist in this resource; findPreference returns
        // null for an unknown key and the chained listener call would then throw.
        addPreferencesFromResource(R.layout.preferences);

        findPreference("addaccountpref")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AccountManager accountManager = AccountManager.get(PreferencesActivity.this);
                        // The activity is passed so the system can launch its account-adding
                        // screen from here; no callback is given, so the result is not observed,
                        // and returning true marks the click as handled.
                        accountManager.addAccount("com.google", null, null, null, PreferencesActivity.this, null, null);
                        return true;
                    }
                });
        findPreference("resetpref")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The dialog_reset layout must provide the text, image, no and yes ids,
                        // since each findViewById result is used without a null check.
                        final Dialog dialog = new Dialog(PreferencesActivity.this);
                        dialog.setContentView(R.layout.dialog_reset);
                        dialog.setTitle(getString(R.string.reset));
                        TextView text = (TextView) dialog.findViewById(R.id.text);
                        text.setText(getString(R.string.remove_all_info));
                        ImageView image = (ImageView) dialog.findViewById(R.id.image);
                        image.setImageResource(R.drawable.warning);

                        Button no = (Button) dialog.findViewById(R.id.no);
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });

                        Button yes = (Button) dialog.findViewById(R.id.yes);
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Preferences are cleaned before the dialog closes and this screen
                                // finishes, so the intro screen started next reads the emptied
                                // state.
                                CurrentPreferencesUtils.cleanPreferences(PreferencesActivity.this, true);
                                dialog.cancel();
                                finish();
                                Intent intent = new Intent(PreferencesActivity.this, IntroScreenActivity.class);
                                PreferencesActivity.this.startActivity(intent);
                            }
                        });
                        dialog.show();

                        return true;
                    }
                });
    }

    // Dropbox sign-in kept for DropBoxLoginActivity: the API, its config and the token pair stored
    // in the "simplecloudprint" preferences (the same keys DropboxActivity uses).
    public static DropboxAPI api = new DropboxAPI();
    /**
     * Static and shared by every caller; created on first use by getConfig.
     */
    public static DropboxAPI.Config mConfig;
    /**
     * Only written through setLoggedIn; nothing in this class reads it.
     */
    public static boolean mLoggedIn = false;

    public static void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    public static DropboxAPI.Config getConfig() {
        if (mConfig == null) {
            mConfig = new DropboxAPI.Config();
        }
        return mConfig;
    }

    /** The stored [key, secret], or null unless both are stored. */
    public static String[] getKeys(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; the same file name and key names are used by storeKeys
        // and clearDropBoxKeys.
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        String key = prefs.getString("ACCESS_KEY_NAME", null);
        String secret = prefs.getString("ACCESS_SECRET_NAME", null);
        return key != null && secret != null ? new String[]{key, secret} : null;
    }

    /**
     * Both values go in one edit and commit writes them synchronously; a null value acts as a
     * removal, so getKeys would then return null.
     */
    public static void storeKeys(Context context, String key, String secret) {
        context.getSharedPreferences("simplecloudprint", 0).edit().putString("ACCESS_KEY_NAME", key)
                .putString("ACCESS_SECRET_NAME", secret).commit();
    }

    /**
     * After this, getKeys returns null and authenticate returns false without contacting Dropbox.
     */
    public static void clearDropBoxKeys(Context context) {
        context.getSharedPreferences("simplecloudprint", 0).edit().remove("ACCESS_KEY_NAME")
                .remove("ACCESS_SECRET_NAME").commit();
    }

    /** Signs the api in with the stored token pair; false when none is stored. */
    public static boolean authenticate(Context context) {
        // The && short-circuits, so authenticateToken runs only when both values are stored; the
        // result is true only when its authStatus equals STATUS_SUCCESS.
        String[] keys = getKeys(context);
        return keys != null && api.authenticateToken(keys[0], keys[1], getConfig()).authStatus == DropboxAPI.STATUS_SUCCESS;
    }
}
