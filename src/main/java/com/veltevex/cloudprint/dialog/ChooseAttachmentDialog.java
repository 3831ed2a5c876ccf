/*
 * Lists Gmail attachments and, when one is tapped, gets its bytes into the app cache and starts
 * printing. The bytes come from the first source that works: a matching file already in the
 * external download folder, a stream from the Gmail content URI, or a download the code starts and
 * then polls for. Polling runs on a background thread, which reports progress and the final path
 * as Bundles to handler on the UI thread. sendToPrinter stores the file as the item to print and
 * opens the CloudPrint activity. The downloadDialog field is shared between downloadAttachment,
 * its thread and the handler.
 */
package com.veltevex.cloudprint.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.adapter.AttachmentAdapter;
import com.veltevex.cloudprint.manager.GmailManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.GmailAttachment;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ChooseAttachmentDialog extends Dialog {

	/**
	 * Bundle keys for handler messages: a path entry triggers printing, a progress entry moves the
	 * bar; the name travels with the path.
	 */
	private static final String DOWWNLOADPROGRESS = "downloadprogress";
	private static final String DOWNLOADNAME = "downloadname";
	private static final String DOWNLOADPATH = "downloadpath";
	public static final String TAG = "cloudprint:"
			+ ChooseAttachmentDialog.class.getSimpleName();
	private ArrayList<GmailAttachment> attachments = null;

	/**
	 * Replaced on each downloadAttachment call; the handler and thread always act on the most
	 * recent one.
	 */
	private ProgressDialog downloadDialog;

	public ChooseAttachmentDialog(Context context,
			ArrayList<GmailAttachment> attachments) {
		super(context);
		this.attachments = attachments;
		setContentView(R.layout.url_link_list);
		setTitle(context.getString(R.string.click_att_to_print));
		// Filled in the constructor, after the layout exists, so the list is ready when shown.
		loadAttachments();
	}

	public void loadAttachments() {

		// Read once per list load; every click builds its content URIs with this account.
		final String account = CurrentPreferencesUtils
				.getGmailAccount(getContext());

		ListView listView = (ListView) this.findViewById(R.id.select_sms);
		listView.setAdapter(new AttachmentAdapter(getContext(), attachments));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				GmailAttachment item = attachments.get(position);
				// First looks in the download folder for a file already saved under one of the
				// candidate names.
				File fileBeeingDownloaded = getFileBeeingDownloaded(item
						.getAtt().name, item.getAtt().size);

				if (fileBeeingDownloaded != null) {
					// Only the non-null-ness of this file matters to the thread: it skips its
					// first lookup and finds the file again inside the polling loop.
					downloadAttachment(fileBeeingDownloaded, item);
				} else {
					Log.i(TAG, "File  does not exist yet. Starting download");
					Uri uri = GmailManager.getAttachmentUri(account,
							item.getMessageid(), item.getAtt(),
							GmailManager.AttachmentRendition.BEST, true);

					Log.i(TAG,
							"Checking if the attacht has been downloaded by gmail app at:"
									+ uri.toString());

					Cursor cr = getContext().getContentResolver().query(uri,
							null, null, null, null);
					cr.moveToFirst();

					try {
						// If the provider can serve the attachment as a stream, it is copied into
						// the cache folder and printed at once; any exception falls through to the
						// download path.
						InputStream is = getContext().getContentResolver()
								.openInputStream(uri);
						String localPath = Utilities
								.saveToCloudprintFolderFromStream(is,
										item.getAtt().name, getContext().getCacheDir().getAbsolutePath());
						sendToPrinter(localPath, item.getName());
					} catch (Exception e) {
						Log.i(TAG,
								"File had not been downloaded by gmail app");
						Log.i(TAG, "Starting download...");
						// The download URI is derived from the same attachment URI and queried,
						// then downloadAttachment with null waits for the file to show up in the
						// download folder.
						uri = GmailManager.getAttachmentDownloadUri(GmailManager
								.getAttachmentUri(account,
										item.getMessageid(), item.getAtt(),
										GmailManager.AttachmentRendition.BEST, true));

						Log.i(TAG,"Query downloadurl :" + uri.toString());

						getContext().getContentResolver().query(uri, null,
								null, null, null).moveToFirst();

						downloadAttachment(null, item);
					}
				}

				Log.i(TAG, "Position is " + position + " item:"
						+ item.getName());

				// The dialog closes right after a path has started; a running download thread
				// still reports to this object's handler.
				cancel();
			}
		});

	}

	/**
	 * The print item goes through preferences as a TYPE_FILEFROMAPP entry; the Intent carries no
	 * extras of its own.
	 */
	private void sendToPrinter(String filepath, String printjobname) {

		CurrentPreferencesUtils.setPrintingInfo(filepath, printjobname, true,
				false, false, ItemToPrint.TYPE_FILEFROMAPP, null,
				getContext());

		Intent intent = new Intent(getContext(), CloudPrint.class);
		getContext().startActivity(intent);
	}

	private void downloadAttachment(final File fileBeeingDownloaded,
			final GmailAttachment item) {
		Log.i(TAG, "downloadAttachment :" + fileBeeingDownloaded);

		// Shown on the calling thread before the worker starts; the worker closes it in its
		// finally block.
		downloadDialog = new ProgressDialog(getContext());
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setMessage("Loading...");
		downloadDialog.setCancelable(true);
		downloadDialog.show();

		Thread downloadThread = new Thread() {

			@Override
			public void run() {
				try {
					boolean finished = false;
					File file = null;

					if (fileBeeingDownloaded == null) {
						file = getFileBeeingDownloaded(item.getAtt().name, item
								.getAtt().size);
					}

					// A file already at the attachment's exact size needs no polling.
					if (file == null || file.length() != item.getAtt().size) {

						if (file != null) {
							// The File object is kept after delete, so the loop keeps watching
							// that path; its length reads 0 until it is written again.
							file.delete();
						}

						// A missing or empty file, or one that has not grown since the last check,
						// counts toward the limit: 5 checks at 3000 ms gives up after about 15 s.
						// While bytes keep arriving, the interval is 1000 ms and the count starts
						// again.
						int tryesWithZero = 0;
						int timeout = 3000;
						long lastLength = -1;

						// Poll the download folder until the file reaches its full size
						while ((!finished) && (tryesWithZero < 5)) {

							if (file == null) {
								Log.i(TAG, "File has no been created yet : "
										+ tryesWithZero);
								file = getFileBeeingDownloaded(
										item.getAtt().name, item.getAtt().size);
							}

							if (file == null) {
								tryesWithZero++;
							} else {
								if (file.length() == item.getAtt().size) {
									finished = true;
								} else {

									if (file.length() == 0 || file.length() == lastLength) {
										tryesWithZero++;
									} else {
										timeout = 1000;
										tryesWithZero = 0;
									}
									lastLength = file.length();

									// Integer percentage, truncated: 256000 bytes of a
									// 1024000-byte item gives 25.
									Long percentCompleted = ((file.length() * 100L) / item
											.getSize());

									Log.i(TAG, "Downloading... " + file.getPath()
											+ " ,downloaded: " + file.length()
											+ "/" + item.getAtt().size);

									Message msg = new Message();
									Bundle bd = new Bundle();

									bd.putInt(DOWWNLOADPROGRESS,
											percentCompleted.intValue());
									msg.setData(bd);
									// handler is bound to the thread that built the dialog, so the
									// progress update runs there, not on this worker.
									handler.sendMessage(msg);
								}
							}

							try {
								// Sleeps after every pass, including one that has just found the
								// file complete.
								Thread.sleep(timeout);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					} else {
						Log.i(TAG, "Will be considered the same file");
					}

					// Reached when polling ends, whether or not the file completed. A null file, or
					// one not of the attachment's size, throws here and lands in the catch below,
					// so nothing incomplete is printed.
					Log.i(TAG, "final checking size on :" + file.getPath()
							+ " : " + file.length());
					if (file.length() != item.getAtt().size) {
						throw new IOException("Download did not complete: " + file.getPath());
					}
					// Only a complete file reaches here; its cache copy's path and the item name
					// go to the handler, which prints on the UI thread.
					String tempPath = Utilities
							.saveToCloudprintFolderFromStream(file, getContext().getCacheDir().getAbsolutePath());

					Message msg = new Message();
					Bundle bd = new Bundle();
					bd.putString(DOWNLOADPATH, tempPath);
					bd.putString(DOWNLOADNAME, item.getName());

					msg.setData(bd);
					handler.sendMessage(msg);

				} catch (Exception e) {
					// Every failure, including a timed-out download, is only logged, and nothing
					// is printed.
					Log.i(TAG, "Silently logging get log error:", e);
				} finally {
					// Closes the progress dialog on success and failure alike.
					downloadDialog.cancel();
				}
			}

		};

		downloadThread.start();
	}

	/**
	 * Canonical paths resolve ".." and links, and the trailing separator stops a sibling such as
	 * "/download2/x" matching "/download/". A name like "../a.pdf" therefore fails, and an
	 * IOException also counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Tries up to three names in the download folder: the name as given, a sanitized form, and a
	 * sanitized form with a substitute extension. It returns the first that exists inside the
	 * folder, else null; size is only logged.
	 */
	private static File getFileBeeingDownloaded(String name, int size) {

		File downloadFolder = new File(Environment.getExternalStorageDirectory()
				+ "/download/");

		File file = new File(Environment.getExternalStorageDirectory()
				+ "/download/" + name);

		Log.i(TAG, "1 Trying file:" + file.getPath());

		if (isInsideFolder(downloadFolder, file) && file.exists()) {
			Log.i(TAG,
					"Download of the attachment has already started to "
							+ file.getPath()
							+ ". Downloaded " + file.length() + "/" + size);
			return file;
		} else {
			Log.i(TAG, file.getPath() + " does not exist yet");
		}

		// Every character other than letters, digits, '-' and '.' becomes '_', so "my report"
		// becomes "my_report".
		String sanitizedName = Utilities.getNameFromFileName(name).replaceAll(
				"[^a-zA-Z0-9-.]", "_");
		String space2underScore = sanitizedName.replaceAll(" ", "_");

		file = new File(Environment.getExternalStorageDirectory()
				+ "/download/" + space2underScore
				+ "."
				+ Utilities.getExtentionFromName(name));

		Log.i(TAG, "2 Trying file:" + file.getPath());

		if (isInsideFolder(downloadFolder, file) && file.exists()) {
			Log.i(TAG,
					"Download of the attachment has already started to "
							+ file.getPath()
							+ ". Downloaded " + file.length() + "/" + size);
			return file;
		} else {
			Log.i(TAG, file.getPath() + " does not exist yet");
		}

		// Reset so a failed second candidate is not returned when no replacement extension
		// applies.
		file = null;

		// Try the name with a replaced extension
		HashMap<String, String> replacements = new HashMap<String, String>();
		replacements.put("log", "txt");
		replacements.put("tif", "tiff");

		String ext = Utilities.getExtentionFromName(name);

		if (ext != null) {
			// Lower-cased lookup, so both "TIF" and "tif" try ".tiff", and "log" tries ".txt".
			if (replacements.containsKey(ext.toLowerCase())) {

				sanitizedName = Utilities.getNameFromFileName(name).replaceAll("[^a-zA-Z0-9-.]",
						"_");
				space2underScore = sanitizedName.replaceAll(" ", "_");

				file = new File(Environment.getExternalStorageDirectory()
						+ "/download/" + space2underScore
						+ "."
						+ replacements.get(ext.toLowerCase()));

				Log.i(TAG, "3 Trying file:" + file.getPath());

				if (isInsideFolder(downloadFolder, file) && file.exists()) {
					Log.i(TAG,
							"Download of the attachment has already started to "
									+ file.getPath() + ". Downloaded "
									+ file.length() + "/" + size);
					return file;
				}

				file = null;
			}
		}

		return file;
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that constructed the dialog. The
	 * two keys are checked independently, so one message could carry both.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			if (bd.containsKey(DOWNLOADPATH)) {
				Log.i(TAG, "Activity handler message downloadpath");
				sendToPrinter(bd.getString(DOWNLOADPATH),
						bd.getString(DOWNLOADNAME));
			}
			if (bd.containsKey(DOWWNLOADPROGRESS)) {
				Log.i(TAG, "Activity handler message downloadprogress");
				// The maximum is set to 100 on each update because the values sent are
				// percentages.
				downloadDialog.setMax(100);	
				downloadDialog.setProgress(bd.getInt(DOWWNLOADPROGRESS));
			}
		}
	};

}
