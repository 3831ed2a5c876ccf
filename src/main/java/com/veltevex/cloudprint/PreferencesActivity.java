package com.veltevex.cloudprint;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;

/**
 * Settings screen with two actions: add a Google account, and wipe all stored app data after the
 * user confirms.
 */
public class PreferencesActivity extends PreferenceActivity {
    public static final String TAG = "cloudprint:" + PreferencesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Log is set up before the first Log.i call below.
        Log.initLog(getApplicationContext());
        Log.i(TAG, "*********************** Starting preferences activity");
        addPreferencesFromResource(R.layout.preferences);

        // Passing the activity lets AccountManager launch its own add-account screens for the
        // "com.google" type. Returning true marks the click as handled.
        findPreference("addaccountpref")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AccountManager accountManager = AccountManager.get(PreferencesActivity.this);
                        accountManager.addAccount("com.google", null, null, null, PreferencesActivity.this, null, null);
                        return true;
                    }
                });
        // The reset goes through a custom yes/no dialog, so nothing is wiped on a single tap.
        findPreference("resetpref")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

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
                                // Preferences are cleared before this screen closes and the intro
                                // screen starts, so the intro screen opens with the cleared state.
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
}
