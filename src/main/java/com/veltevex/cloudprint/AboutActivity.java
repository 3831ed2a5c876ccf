package com.veltevex.cloudprint;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.veltevex.cloudprint.utils.BuildProperties;

/**
 * About screen: the app's name, version and build date.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        ((TextView) findViewById(R.id.text)).setText(getString(R.string.app_name) + " " + version
                + "\n" + BuildProperties.getBuildDate());
    }
}
