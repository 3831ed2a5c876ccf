/*
 * Refreshes the printer cache on a background thread by building a PrinterCacheManager and asking
 * it for all printers. The returned map is not stored or passed to any caller, and onPostExecute
 * only logs that the update finished.
 */
package com.veltevex.cloudprint.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Printer;

import java.util.HashMap;

public class PrinterUpdaterAsyncTask extends
		AsyncTask<Void, Void, HashMap<String, Printer>> {

	public static final String TAG = "cloudprint:"
			+ CloudPrint.class.getSimpleName();

	private Context ctx = null;

	public PrinterUpdaterAsyncTask(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	protected HashMap<String, Printer> doInBackground(Void... arg0) {
		return new PrinterCacheManager(ctx).getAllPrinters(null, true);
	}

	@Override
	protected void onPostExecute(HashMap<String, Printer> printers) {
		Log.i(TAG, "Printers updated");
	}
}
