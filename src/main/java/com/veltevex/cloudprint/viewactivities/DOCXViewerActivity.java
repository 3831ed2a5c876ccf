/*
 * Forwards an incoming view or share intent to PrintingActivity as a Word document, after
 * MainViewerActivity confirms a URI is present; otherwise the base class shows its error dialog
 * instead.
 */
package com.veltevex.cloudprint.viewactivities;

import android.content.Intent;
import android.os.Bundle;

import com.veltevex.cloudprint.PrintingActivity;

public class DOCXViewerActivity extends MainViewerActivity {
	public static final String TAG = "cloudprint:"
			+ DOCXViewerActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isIntentOk(getIntent(), TAG)) {

			Intent i = new Intent(this, PrintingActivity.class);
			i.setData(getIntent().getData());
			if(getIntent().getExtras() != null){
				i.putExtras(getIntent().getExtras());
			}
			// Added after the copied extras, so it overwrites any extra of the same name.
			i.putExtra("filetypefromviewer",
					"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			startActivity(i);
			finish();
		}
	}
}
