/*
 * Dialog for sharing one of the user's cloud printers with a given e-mail address. Construction
 * and the refresh button call refreshPrinters. It posts START to the handler and fetches the
 * printers on a worker thread into the static CloudPrint.printerList, then posts END or ERROR. END
 * rebuilds the list sorted by display name, with idArray holding each row's printer id. The Next
 * button resolves the checked row through idArray, validates the e-mail, and shares the printer on
 * another worker thread; the result returns as a SHARED_PRINTER message. Worker threads only post
 * messages, and every view change happens in the handler.
 */
package com.veltevex.cloudprint.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.UserInfoUpdate;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseSharePrinterDialog extends Dialog {

	public static final String TAG = "cloudprint:"
			+ ChooseSharePrinterDialog.class.getSimpleName();
	/**
	 * Bundle key for refresh progress; the next three constants are its values for start, end and
	 * error.
	 */
	private static final String REFRESH_PRINTERS = "refreshprinters";
	private static final String REFRESH_PRINTERS_START = "startrefreshprinters";
	private static final String REFRESH_PRINTERS_END = "endrefreshprinters";
	private static final String REFRESH_PRINTERS_ERROR = "refreshprinterserror";
	/**
	 * Key marking a share result. It is stored with itself as the value, and the handler matches
	 * on that.
	 */
	private static final String SHARED_PRINTER = "sharedprinter";
	/**
	 * Boolean key for whether the share call succeeded; a missing value reads as false.
	 */
	private static final String SHARED_PRINTER_SUCCESS = "sharedprintersuccess";
	/**
	 * Row to check in the list. It is set from the selected printer's name when the list is
	 * rebuilt, and from the checked row when Next is pressed, where -1 means no row is checked.
	 */
	private int mPrinterSelectedPosition = 0;
	/** Ids of the listed printers, at the positions of their names. */
	private String idArray[] = null;

	/**
	 * Held so the handler can close the wait dialog when the share result arrives.
	 */
	private ProgressDialog sharingPrinter = null;
	private String emailToShare = null;

	public ChooseSharePrinterDialog(Context context, UserInfoUpdate updater,
			String email_to_share) {
		super(context);

		this.emailToShare = email_to_share;

		setContentView(R.layout.share_printer_dialog);
		setTitle(context.getString(R.string.share_printer_with) + " "
				+ email_to_share);

		Button refreshList = (Button) this.findViewById(R.id.refresh_printers);
		refreshList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshPrinters();
			}
		});

		Button okbutton = (Button) this.findViewById(R.id.next);
		final String tempShareEmail = emailToShare;
		okbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			ListView listView = ((ListView) findViewById(R.id.select_account));
			mPrinterSelectedPosition = listView.getCheckedItemPosition();
			// Nothing happens when no row is checked.
			if (mPrinterSelectedPosition > -1) {
				// The list holds only display names, so the printer is taken by the id kept at the
				// same position.
				final Printer pr = CloudPrint.printerList.get(idArray[mPrinterSelectedPosition]);
				// share the printer to the target email
					Log.i(ChooseSharePrinterDialog.TAG,
							"Validating email...");
					// The same trimmed address that passes this check is the one sent to
					// sharePrinter.
					if (Utilities.checkEmail(tempShareEmail.toString().trim())) {
						Log.i(ChooseSharePrinterDialog.TAG,
								"Valid email...");
						sharingPrinter = ProgressDialog.show(getContext(),
								"",
								getContext().getString(
										R.string.sharing_Printers_wait_message)
										+ " \""
										+ pr.getPrinterName()
										+ "\" " + getContext().getString(R.string.with)
										+ " \""
										+ tempShareEmail
										+ "\" . "
										+ getContext().getString(
												R.string.please_wait), true);
						sharingPrinter.show();

						// The share request runs off the UI thread; only its boolean result comes
						// back, as a SHARED_PRINTER message for the handler.
						new Thread() {
							@Override
							public void run() { boolean success = CloudPrintManager
							.sharePrinter(CredentialsDB.getInstance(getContext()).getAuthorization("cloudprint"),
									pr.getId(), tempShareEmail
													.toString().trim());
								Message mess = new Message();
								Bundle bld = new Bundle();
								bld.putString(SHARED_PRINTER, SHARED_PRINTER);
								bld.putBoolean(SHARED_PRINTER_SUCCESS, success);
						mess.setData(bld); handler.sendMessage(mess); };
						}.start();
				} else {
						Log.i(ChooseSharePrinterDialog.TAG,
								"Invalid email...");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getContext());

						builder.setMessage(
								getContext().getString(
										R.string.email_not_valid))
								.setCancelable(false)
								.setPositiveButton(
										getContext()
												.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

						AlertDialog alert = builder.create();

						alert.show();
					}
				}
			}
		});

		// The list loads as soon as the dialog is built, without a tap on refresh.
		refreshPrinters();
	}

	private void refreshPrinters() {
		Log.i(TAG, "Refreshing pinter list ");
		// START is queued before the worker starts, so on the same queue the handler disables the
		// buttons before it can see END or ERROR.
		Message mess = new Message();
		Bundle bld = new Bundle();
		bld.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_START);
		mess.setData(bld);
		handler.sendMessage(mess);

		// If fetching throws, the stack trace is printed and ERROR is sent, as for a null list.
		new Thread() {
			public void run() {
				try {
					// The fetched map replaces the static CloudPrint.printerList, which
					// updatePrinterList and the Next button read. It is saved to preferences
					// before the outcome is posted.
					CloudPrint.printerList = CloudPrintManager
							.getPrinters(CredentialsDB.getInstance(getContext())
									.getAuthorization("cloudprint"), true);

					CurrentPreferencesUtils.savePrintersInfo(getContext(),
							CloudPrint.printerList);

					Message mess = new Message();
					Bundle bld = new Bundle();
					if (CloudPrint.printerList != null) {
						bld.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_END);
					} else {
						bld.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_ERROR);
					}
					mess.setData(bld);
					handler.sendMessage(mess);
				} catch (Exception e) {
					e.printStackTrace();
					Message mess = new Message();
					// getData creates an empty Bundle on demand, so the key can be put directly.
					mess.getData().putString(REFRESH_PRINTERS, REFRESH_PRINTERS_ERROR);
					handler.sendMessage(mess);
				}

			};
		}.start();
	}

	/**
	 * Messages are told apart by bundle contents alone. A share result has no REFRESH_PRINTERS
	 * key, so getString returns null, the refresh checks fail and the SHARED_PRINTER branch is
	 * reached.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bld = msg.getData();
			if (REFRESH_PRINTERS_START.equals(bld.getString(REFRESH_PRINTERS))) {
				Log.i(ChooseSharePrinterDialog.TAG,
						"Activity handler message " + REFRESH_PRINTERS + " "
								+ bld.getString(REFRESH_PRINTERS));

				// While loading, Next, Back and refresh are disabled, so neither a share nor a
				// second refresh can start until END arrives.
				ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
				progress_bar.setVisibility(ProgressBar.VISIBLE);
				TextView connecting_text = (TextView) findViewById(R.id.connecting_text);
				connecting_text.setVisibility(TextView.VISIBLE);
				connecting_text.setText(getContext().getString(
						R.string.loading_printers));
				Button btn = (Button) findViewById(R.id.next);
				if (btn != null) {
					btn.setEnabled(false);
				}
				btn = (Button) findViewById(R.id.back);
				if (btn != null) {
					btn.setEnabled(false);
				}
				btn = (Button) findViewById(R.id.refresh_printers);
				if (btn != null) {
					btn.setEnabled(false);
				}
			} else if (REFRESH_PRINTERS_END.equals(bld
					.getString(REFRESH_PRINTERS))) {
				Log.i(ChooseSharePrinterDialog.TAG,
						"Activity handler message " + REFRESH_PRINTERS + " "
								+ bld.getString(REFRESH_PRINTERS));
				ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
				progress_bar.setVisibility(ProgressBar.INVISIBLE);
				TextView connecting_text = (TextView) findViewById(R.id.connecting_text);
				connecting_text.setVisibility(TextView.INVISIBLE);
				Button btn = (Button) findViewById(R.id.next);
				if (btn != null) {
					btn.setEnabled(true);
				}
				btn = (Button) findViewById(R.id.back);
				if (btn != null) {
					btn.setEnabled(true);
				}
				btn = (Button) findViewById(R.id.refresh_printers);
				if (btn != null) {
					btn.setEnabled(true);
				}

				// Buttons come back only on END; updatePrinterList then rebuilds the rows.
				updatePrinterList();
			} else if (SHARED_PRINTER.equals(bld.getString(SHARED_PRINTER))) {
				Log.i(ChooseSharePrinterDialog.TAG,
						"Activity handler message " + SHARED_PRINTER + " "
								+ bld.getString(SHARED_PRINTER));
				if (sharingPrinter != null) {
					sharingPrinter.cancel();
				}
				// Failure is the default text; only an explicit true flag switches to the done
				// message.
				String endMessage = getContext().getString(
						R.string.sharing_Printers_failed);
				;
				if (bld.getBoolean(SHARED_PRINTER_SUCCESS, false)) {
					endMessage = getContext().getString(
							R.string.sharing_Printers_done);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());

				builder.setMessage(endMessage)
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// Confirming the result closes both the alert and this
										// share dialog.
										dialog.cancel();
										cancel();
									}
								});

				builder.show();
			} else if (REFRESH_PRINTERS_ERROR.equals(bld
					.getString(REFRESH_PRINTERS))) {
				Log.i(ChooseSharePrinterDialog.TAG,
						"Activity handler message " + REFRESH_PRINTERS + " "
								+ bld.getString(REFRESH_PRINTERS));
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());

				builder.setMessage(
						getContext().getString(R.string.error_refreshing_printers))
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// TODO revert to default printer
									}
								});
				builder.show();
				// After a failed refresh this dialog is closed at once, leaving only the error
				// alert.
				cancel();
			}
		}
	};

	private void updatePrinterList() {
		// With no printers, the prompt becomes the no_printers text rendered as HTML with
		// clickable links, and the list view keeps whatever adapter it had.
		if ((CloudPrint.printerList == null)
				|| (CloudPrint.printerList.size() == 0)) {
			String text = getContext().getString(R.string.no_printers);

			TextView noPrintersTextView = (TextView) findViewById(R.id.select_text);
			noPrintersTextView.setText(Html.fromHtml(text));
			noPrintersTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
		} else {
			// Ids are sorted by display name, so names and ids keep the same positions.
			List<String> ids = new ArrayList<String>(CloudPrint.printerList.keySet());
			Collections.sort(ids, new Comparator<String>() {
				public int compare(String a, String b) {
					return CloudPrint.printerList.get(a).getPrinterName()
							.compareTo(CloudPrint.printerList.get(b).getPrinterName());
				}
			});

			// For ids p1 named Office and p2 named Attic, the rows become [Attic, Office] and
			// idArray becomes [p2, p1], so row i resolves to idArray[i].
			String printers[] = new String[CloudPrint.printerList.size()];
			idArray = new String[CloudPrint.printerList.size()];

			int i = 0;
			for (String st : ids) {
				printers[i] = CloudPrint.printerList.get(st).getPrinterName();
				idArray[i] = CloudPrint.printerList.get(st).getId();
				i++;
			}

			// With a selected printer, the row whose name matches is pre-checked. The loop does
			// not stop, so with duplicate names the last match wins. With no match, the previous
			// position is kept.
			if (CloudPrint.printerSelected != null) {
				for (i = 0; i < printers.length; i++) {
					if (CloudPrint.printerSelected.getPrinterName().equals(printers[i])) {
						mPrinterSelectedPosition = i;
					}
				}
			}

			ListView listView = (ListView) findViewById(R.id.select_account);
			listView.setAdapter(new ArrayAdapter<String>(this.getContext(),
					R.layout.account, printers));
			// Single-choice mode is what lets the Next button read one row back with
			// getCheckedItemPosition.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Pre-checking the row lets Next work without a tap.
			listView.setItemChecked(mPrinterSelectedPosition, true);
		}
	}
}
