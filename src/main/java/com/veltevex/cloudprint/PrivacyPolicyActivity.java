/*
 * Shows the privacy policy string resource rendered as HTML in a text view.
 */
package com.veltevex.cloudprint;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class PrivacyPolicyActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setTitle("Privacy Policy");

        // From Android N the flags overload is used; older versions only have the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.pp)).setText(Html.fromHtml(getString(R.string.pp), Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            ((TextView) findViewById(R.id.pp)).setText(Html.fromHtml(getString(R.string.pp)));
        }

    }
}
