/*
 * Shared check for the type-specific viewer activities: it starts logging, records the intent's
 * action and type, and returns whether a URI can be taken from the intent. On failure it shows a
 * blocking error dialog and returns false, leaving the calling activity open until a dialog button
 * finishes it.
 */
package com.veltevex.cloudprint.viewactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.SendLogActivity;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

public class MainViewerActivity extends Activity {
	/**
	 * lastTag only labels the log lines, so each subclass's entries carry its own tag.
	 */
	protected boolean isIntentOk(Intent intent, String lastTag) {

		Log.initLog(getApplicationContext());
		if (intent != null) {
			Log.i(lastTag, "isIntentOk getAction : " + intent.getAction());
			Log.i(lastTag, "isIntentOk getType   : " + intent.getType());
		}
		if (intent == null || Utilities.getUriFromIntent(intent) == null) {
			Log.i(lastTag, "intent==null or intent.getdata==null");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// setCancelable(false) stops back presses and outside taps from dismissing the dialog,
			// so one of the two buttons is what ends the activity.
			builder.setMessage(getString(R.string.shared_notsuported))
					.setTitle(R.string.error).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							MainViewerActivity.this.finish();

						}
					})
					.setNegativeButton(getString(R.string.send_log), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
							MainViewerActivity.this.finish();
							// Opens SendLogActivity with an appinfo note describing this failure,
							// so the sent log carries that context.
							Intent i = new Intent(MainViewerActivity.this, SendLogActivity.class);
							Bundle b = new Bundle();
							b.putString("appinfo", "Issue: error opening the shared data from view");
							i.putExtras(b);
							startActivity(i);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

			return false;
		}
		return true;
	}
}
