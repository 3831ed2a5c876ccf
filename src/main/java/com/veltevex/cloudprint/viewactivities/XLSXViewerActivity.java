/*
 * Forwards an incoming view or share intent to PrintingActivity as an Excel spreadsheet when
 * MainViewerActivity finds a URI; the original data and any extras are passed along with it.
 */
package com.veltevex.cloudprint.viewactivities;

import android.content.Intent;
import android.os.Bundle;

import com.veltevex.cloudprint.PrintingActivity;

public class XLSXViewerActivity extends MainViewerActivity{
	public static final String TAG = "cloudprint:"
			+ XLSXViewerActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isIntentOk(getIntent(), TAG)) {

			Intent i = new Intent(this, PrintingActivity.class);
			i.setData(getIntent().getData());
			// getExtras returns null when the intent carries no extras, and copying is then
			// skipped.
			if(getIntent().getExtras() != null){
				i.putExtras(getIntent().getExtras());
			}
			i.putExtra("filetypefromviewer",
					"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			startActivity(i);
			finish();
		}
	}
}
