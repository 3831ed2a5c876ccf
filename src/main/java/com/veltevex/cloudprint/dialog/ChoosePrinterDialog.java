/*
 * Shows a dialog that lists the account's printers and saves the one the user taps as the
 * preferred printer. refreshPrinters posts a START message, loads printerMap from
 * PrinterCacheManager on a background thread, and then posts END or ERROR. The handler applies
 * these phases to the views: it shows the progress state, and on END it redraws the refresh-time
 * label and the list. The constructor allows the cache only when a forced refresh time is already
 * stored, while the refresh button always bypasses the cache. Tapping a printer stores it, sets
 * CloudPrint.hasPrinterSelected, notifies the listener and cancels the dialog.
 */
package com.veltevex.cloudprint.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.UserInfoUpdate;
import com.veltevex.cloudprint.adapter.SimplePrinterAdapter;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.Utilities;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ChoosePrinterDialog extends Dialog {

	public static final String TAG = "cloudprint:"	+ ChoosePrinterDialog.class.getSimpleName();
	/**
	 * Bundle key for the refresh phase; the three constants below are its possible values.
	 */
	private static final String REFRESH_PRINTERS = "refreshprinters";
	private static final String REFRESH_PRINTERS_START = "startrefreshprinters";
	private static final String REFRESH_PRINTERS_END = "endrefreshprinters";
	private static final String REFRESH_PRINTERS_ERROR = "refreshprinterserror";
	
	private int mPrinterSelectedPosition = 0;
	private UserInfoUpdate listener = null;

	private PrinterCacheManager cacheManager = null;
	/**
	 * Replaced by the loader thread and read on the handler's thread after END arrives; it can be
	 * null after a failed load.
	 */
	private HashMap<String, Printer> printerMap = new HashMap<String, Printer>();

	public ChoosePrinterDialog(Context context, UserInfoUpdate listener) {
		super(context);
		cacheManager = new PrinterCacheManager(context);
		this.listener = listener;
		setContentView(R.layout.select_printer_dialog);
		setTitle(context.getString(R.string.select_printer_text));

		Button refreshPrintersButton = (Button) findViewById(R.id.refresh_printers);
		refreshPrintersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshPrinters(true);
			}
		});

		// A stored value above 0 means a forced refresh has happened before, so the cached list
		// may be used; otherwise the first load bypasses the cache.
		long lastPrinterRefresh = CurrentPreferencesUtils.getLastForceRefreshPrinterTime(context);
		if (lastPrinterRefresh > 0 ){
			updateRefreshTime();
			refreshPrinters(false);
		}else{
			refreshPrinters(true);
		}
	}
	
	private void updateRefreshTime(){
		long lastPrinterRefresh = CurrentPreferencesUtils.getLastForceRefreshPrinterTime(getContext());
		TextView dateText = (TextView) findViewById(R.id.refresh_date);
		Date dateObj = new Date();
		// Date and time are formatted from the device's locale and 12/24-hour settings.
		DateFormat dateformat = android.text.format.DateFormat.getDateFormat(getContext());
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
		dateObj.setTime(lastPrinterRefresh);
		// A zero timestamp means no forced refresh has been recorded, so the label is hidden
		// rather than showing the epoch.
		if (lastPrinterRefresh > 0){
			dateText.setVisibility(View.VISIBLE);
			dateText.setText(getContext().getString(R.string.printers_refreshed_at) + " " +
					dateformat.format(dateObj) + " " + timeFormat.format(dateObj));
		}else{
			dateText.setVisibility(View.GONE);
		}
	}

	/**
	 * Field initializers run before the constructor body, so this handler exists when the
	 * constructor calls refreshPrinters. The no-argument Handler binds to the looper of the
	 * creating thread, so view updates from the loader thread run there.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (REFRESH_PRINTERS_START.equals(bundle.getString(REFRESH_PRINTERS))){
				Log.i(TAG, "Activity handler message refreshprinters " + 
						bundle.getString(REFRESH_PRINTERS));
				ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
				bar.setVisibility(View.VISIBLE);

				TextView connectingText = (TextView) findViewById(R.id.connecting_text);
				String loadingPrintersText = getContext().getString(R.string.loading_printers);
				connectingText.setVisibility(View.VISIBLE);
				connectingText.setText(loadingPrintersText);

				Button nextButton = (Button) findViewById(R.id.next);
				// The next and back buttons are null-checked because the layout may not contain
				// them; the progress bar and the connecting text are assumed to exist.
				if ( nextButton != null ){
					nextButton.setEnabled(false);
				}

				Button backButton = (Button) findViewById(R.id.back);
				if ( backButton != null ){
					backButton.setEnabled(false);
				}

				Button refreshPrintersButton = (Button) findViewById(R.id.refresh_printers);
				if ( refreshPrintersButton != null ){
					refreshPrintersButton.setEnabled(false);
				}
			}else if (REFRESH_PRINTERS_END.equals(bundle.getString(REFRESH_PRINTERS))){
				Log.i(TAG, "Activity handler message refreshprinters " + 
						bundle.getString(REFRESH_PRINTERS));
				endRefreshLoading();
				// The label and list are rebuilt only on END. ERROR shows a toast and only ends
				// the loading state.
				updateRefreshTime();
				updatePrinterList();
			}else if (REFRESH_PRINTERS_ERROR.equals(bundle.getString(REFRESH_PRINTERS))){
				Log.i(TAG, "Activity handler message refreshprinters " + 
						bundle.getString(REFRESH_PRINTERS));
				Toast.makeText(getContext(),
						getContext().getString(R.string.error_refreshing_printers),
						Toast.LENGTH_LONG).show();
				// Ends the loading state as END does, so the user can refresh again.
				endRefreshLoading();
			}
		}
	};

	/** Ends the loading state of a printer refresh: hides the progress and enables the buttons. */
	private void endRefreshLoading() {
		ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
		bar.setVisibility(View.GONE);

		TextView connectingText = (TextView) findViewById(R.id.connecting_text);
		connectingText.setVisibility(View.GONE);

		Button nextButton = (Button) findViewById(R.id.next);
		if ( nextButton != null ){
			nextButton.setEnabled(true);
		}

		Button backButton = (Button) findViewById(R.id.back);
		if ( backButton != null ){
			backButton.setEnabled(true);
		}

		Button refreshPrintersButton = (Button) findViewById(R.id.refresh_printers);
		if ( refreshPrintersButton != null ){
			refreshPrintersButton.setEnabled(true);
		}
	}

	/**
	 * noCache is passed straight to getAllPrinters; true forces a fresh load and false allows the
	 * cached list.
	 */
	private void refreshPrinters(final boolean noCache) {
		Log.i(TAG, "Refreshing pinter list ");

		Message msg = new Message();
		Bundle bundle = new Bundle();

		bundle.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_START);
		msg.setData(bundle);
		// START is queued before the thread starts, so it is always handled before that thread's
		// END or ERROR message.
		handler.sendMessage(msg);

		Thread processThread = new Thread(){
			public void run(){
				Message msg = new Message();
				Bundle bundle = new Bundle();
				try{
					// The field is overwritten even with null, so a failed load also clears any
					// previously loaded map.
					printerMap = cacheManager
							.getAllPrinters(null, noCache);

					// Only a null map counts as an error; an empty map ends normally and makes
					// updatePrinterList show the no-printers text.
					if (printerMap == null){
						bundle.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_ERROR);
					}else{
						bundle.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_END);
					}
				}catch (Exception e){
					Log.i(TAG, "Error refreshing printers:" + Utilities.getStrackTraceFromException(e));
					bundle.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_ERROR);
				}finally{
					// Posting in finally guarantees the dialog leaves its loading state whichever
					// phase was recorded, including after a caught exception.
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		};
		processThread.start();
	}

	private void updatePrinterList(){
		// The no-printers text is rendered as HTML with clickable links. The list view is left
		// unchanged, so a list from an earlier load stays visible.
		if (printerMap == null || printerMap.size() == 0 ) {
			String noPrinters = getContext().getString(R.string.no_printers);
			TextView tv = (TextView) findViewById(R.id.select_text);
			if (tv != null)	{
				tv.setVisibility(View.VISIBLE);
				tv.setText(Html.fromHtml(noPrinters));
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}
		} else {
			Set<String> printerIds = printerMap.keySet();
			List<Printer> printers = new ArrayList<Printer>();
			// The map's iteration order is arbitrary; getOrderedPrinters decides the order the
			// user sees.
			for (String printerId : printerIds) {
				printers.add(printerMap.get(printerId));
			}
			final ListView listView = (ListView) findViewById(R.id.select_account);
			SimplePrinterAdapter adapter = new SimplePrinterAdapter(
					getContext(),
					Utilities.getOrderedPrinters(printers, false));
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The item is read back from the adapter, so the position refers to the
					// ordered list rather than to the map.
					Printer mCurrentPrinter = (Printer) listView.getAdapter()
							.getItem(position);
					Log.i(TAG, "printer choosen:" + mCurrentPrinter.getPrinterName());
					CurrentPreferencesUtils.setPreferedPrinter(getContext(), mCurrentPrinter);
					CloudPrint.hasPrinterSelected = true;
					// A failing listener is only logged, so the selection is still saved and the
					// dialog still closes.
					try{
						Log.i(TAG, "Refresh printer info");
						updateListener();
					}catch (Exception e){
						Log.i(TAG, "Refresh printer info err :", e);
					}
					// We are done with printer selection, dismiss the dialog
					ChoosePrinterDialog.this.cancel();
				}
			});
		}
	}
	
	private void updateListener(){
		// listener must be non-null here; the constructor stores whatever it is given without a
		// check.
		listener.updateAccountAndPrinter(2, 0);
	}
}
