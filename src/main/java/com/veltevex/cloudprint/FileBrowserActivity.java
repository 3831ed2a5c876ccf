/*
 * Each screen lists one folder, named by the PATH extra, which may be null. FileSystemProvider
 * lists it and gives the names shown and, by the same position, whether an entry is a folder and
 * its full path. A folder opens as a new screen on top of this one, so back returns to the parent
 * listing. A file is printed only after a yes in the confirmation dialog.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltevex.cloudprint.adapter.FileIconStringAdapter;
import com.veltevex.cloudprint.fileprovider.FileSystemProvider;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

/**
 * Local file browser: one screen a folder, listed by FileSystemProvider. A folder opens a new
 * screen with its PATH; a file is printed through PrintingActivity after a confirmation.
 */
public class FileBrowserActivity extends BaseActivity {

	public final static String TAG = "cloudprint:"+FileBrowserActivity.class.getSimpleName();
	/**
	 * This mutable static is used as the intent extra key, both when launching a folder and when
	 * reading it here.
	 */
	public static String PATH = "path";
	private FileSystemProvider man = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		getSupportActionBar().setSubtitle(R.string.files);
		String path = getIntent().getStringExtra(PATH);
		Log.i(TAG, "PATH TO START :"+path);
		man = new FileSystemProvider();
		// listFiles must run before any getter, since the names, folder flags and paths used below
		// all come from this listing.
		man.listFiles(path);
		ListView listView = (ListView) findViewById(R.id.select_account);
		listView.setAdapter(new FileIconStringAdapter(this, man.getOrderedNames(), null));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (man.isDir(position)) {
					Intent intent = new Intent(FileBrowserActivity.this, FileBrowserActivity.class);
					intent.putExtra(PATH, man.getFilePathAtPosition(position));
					startActivity(intent);
				} else {
					// The display name at the same position is used in the dialog and sent to
					// PrintingActivity as shared_name.
					confirmPrint(man.getFilePathAtPosition(position), man.getOrderedNames().get(position));
				}
			}
		});
		initAdInstance(Utilities.AD_FILES);
	}

	private void confirmPrint(final String path, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) means only Yes or No closes the dialog. Yes starts printing and
		// leaves this screen in place.
		builder.setMessage(getString(R.string.do_you_want_to_print)+" "+name+" ?")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(FileBrowserActivity.this, PrintingActivity.class);
						Bundle bld = new Bundle();
						bld.putString("filefromapp", path);
						bld.putString("shared_name", name);
						bld.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_FILEFROMAPP);
						intent.putExtras(bld);
						startActivity(intent);
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}
}
