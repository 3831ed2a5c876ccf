/*
 * Forwards an incoming view or share intent to PrintingActivity as a PowerPoint presentation once
 * MainViewerActivity finds a URI in it; without one, the inherited error dialog appears and
 * nothing is forwarded.
 */
package com.veltevex.cloudprint.viewactivities;

import android.content.Intent;
import android.os.Bundle;

import com.veltevex.cloudprint.PrintingActivity;

public class PPTXViewerActivity extends MainViewerActivity {
	public static final String TAG = "cloudprint:"
			+ PPTXViewerActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isIntentOk(getIntent(), TAG)) {

			Intent i = new Intent(this, PrintingActivity.class);
			i.setData(getIntent().getData());
			if(getIntent().getExtras() != null){
				i.putExtras(getIntent().getExtras());
			}
			i.putExtra("filetypefromviewer",
					"application/vnd.openxmlformats-officedocument.presentationml.presentation");
			startActivity(i);
			// Finishing right after the launch removes this pass-through screen, so going back
			// from printing does not return here.
			finish();

		}
	}
}
