package com.veltevex.cloudprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veltevex.cloudprint.utils.Utilities;

/**
 * Mails the app's log, with the "appinfo" text of the caller as the message, then closes.
 */
public class SendLogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appInfo = getIntent().getStringExtra(Utilities.LOG_APPINFO);
		Intent mail = Utilities.getEmailIntent(this, appInfo, "Log", true);
		startActivity(Intent.createChooser(mail, getString(R.string.send_log)));
		finish();
	}
}
