/*
 * Shows the privacy policy rendered from an HTML string resource and lets the user accept it once
 * a checkbox is ticked. The accept button's enabled state follows the checkbox. Accepting records
 * the acceptance in preferences, opens the intro screen and finishes this activity, so Back does
 * not return here.
 */
package com.veltevex.cloudprint;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;

public class InitPrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_privacy_policy);
        setTitle("Privacy Policy");
        // API 24 and above use the overload that takes flags, with legacy mode; older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.pp)).setText(Html.fromHtml(getString(R.string.pp), Html.FROM_HTML_MODE_LEGACY)) ;
        } else {
            ((TextView) findViewById(R.id.pp)).setText(Html.fromHtml(getString(R.string.pp))) ;

        }
        ((CheckBox)findViewById(R.id.checkedTextView)).
                setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((Button)findViewById(R.id.button4)).setEnabled(isChecked);
            }
        });

        ((Button)findViewById(R.id.button4)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The acceptance is saved before the intro screen opens, so the flag is already
                // stored when the next screen starts.
                CurrentPreferencesUtils.setppAceppted(InitPrivacyPolicyActivity.this);
                startActivity(new Intent(InitPrivacyPolicyActivity.this, IntroScreenActivity.class));
                InitPrivacyPolicyActivity.this.finish();
                return;
            }
        });
    }
}
