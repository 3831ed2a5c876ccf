package com.veltevex.cloudprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;

/**
 * Intro shown once on the first run. Continuing marks the first run as done and leads on to the
 * printer setup.
 */
public class IntroScreenActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		findViewById(R.id.intro_continue).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CurrentPreferencesUtils.setFirstTimeOnApp(IntroScreenActivity.this);
				startActivity(new Intent(IntroScreenActivity.this, SelectPrinterActivity.class));
				finish();
			}
		});
	}
}
