/*
 * Lets the user pick SMS messages and hand them to printing, using one activity for two screens
 * chosen in onCreate by whether a "threadid" extra is present. Without it, conversations load on a
 * worker thread, and the shared handler binds them to the list and closes the progress dialog.
 * Tapping a conversation relaunches this activity with that thread's id, which shows its messages
 * with multiple selection. The options menu is built from the threadid field and the conversation
 * adapter's printable count, and handler "selectionchange" messages rebuild it. Selected items are
 * written to a cache file and passed to PrintingActivity.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltevex.cloudprint.adapter.SMSAdapter;
import com.veltevex.cloudprint.adapter.SMSConversationAdapter;
import com.veltevex.cloudprint.manager.SMSManager;
import com.veltevex.cloudprint.manager.sms.ThreadSMSConversation;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.HashMap;

public class SMSActivity extends BaseActivity  {

	public static final String TAG = "cloudprint:"
			+ SMSActivity.class.getSimpleName();

	private SMSManager smsMan = new SMSManager();

	private ProgressDialog loadsmsdialog = null;
	private boolean asHtml = false;
	/**
	 * -1 marks the conversation list screen; any other value is the open conversation, and
	 * onCreateOptionsMenu branches on it.
	 */
	private long threadid = -1;

	/**
	 * Keyed conversations, replaced whole by the loader thread; an empty map is what makes
	 * refreshSmsBrowser load again.
	 */
	private HashMap<String, ThreadSMSConversation> smsMap = new HashMap<String, ThreadSMSConversation>();
	

	/**
	 * Built with the no-argument constructor during activity construction, so messages are handled
	 * on the main thread. The two bundle keys are checked independently, so one message could
	 * trigger both branches.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bld = msg.getData();
			if (bld.containsKey("selectionchange")) {
				Log.i(TAG, "Activity handler message selectionchange");
				// Rebuilding the menu refreshes the select all/none choice and the print count
				// after the selection changes.
				supportInvalidateOptionsMenu();
			}
			if (bld.containsKey("refreshedsms")) {
				Log.i(TAG, "Activity handler message refreshedsms");

				final ListView listView = (ListView) findViewById(R.id.select_sms);

			
				Log.i(TAG, "Message size handler :" + smsMap.size());
				// Rebinds from the map the worker just replaced; doing it here keeps view changes
				// on the main thread.
				listView.setAdapter(new SMSAdapter(getApplicationContext(),
						smsMap,  getString(R.string.no_sms)));
				listView.setEmptyView(findViewById(android.R.id.empty));

				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {

						ThreadSMSConversation conversation = (ThreadSMSConversation) listView
								.getAdapter().getItem(position);
						Log.i(TAG, "threadid selected:" + conversation.getThreadId());
						// Starting a new instance with the id makes onCreate pick the conversation
						// screen, leaving the list on the back stack.
						Intent intent = new Intent(SMSActivity.this,
								SMSActivity.class);
						Bundle bld = new Bundle();
						bld.putLong("threadid", conversation.getThreadId());
						intent.putExtras(bld);
						startActivity(intent);
					}
				});

				// The load can finish after the activity is gone, so cancel is wrapped and its
				// failure only logged.
				if (loadsmsdialog != null) {
					try{
					loadsmsdialog.cancel();
					} catch (Exception e){
						Log.i(TAG,"Dialog closed when act is down");
					}
				}
				
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Presence is tested with get rather than getLong, since getLong yields 0 for a missing
		// key and that would hide the list screen.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().get("threadid") != null) {
			long threadid = getIntent().getExtras().getLong("threadid");
			Log.i(TAG, "threadid :" + threadid);
			Log.i(TAG, "Message size onCreate :" + smsMap.size());
			this.threadid = threadid;
			setShowSmsThreadScreen(threadid);
		} else {
			setSelectSmsBrowserScreen();
			this.threadid = -1;
		}
		
	}
	
	@Override
    public void onResume() {

        super.onResume();

        Log.i(TAG, "resumeMessage list size:" + smsMap.size());
    }

	private void setSelectSmsBrowserScreen() {
		Log.i(TAG, "Showing view setSelectSmsBrowserScreen");
		Log.i(TAG, "Message size setSelectSmsBrowserScreen :" + smsMap.size());
		PackageManager pm = getPackageManager();
		
		Log.i(TAG,"has thelephony:" + pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
		// Without telephony no layout is set; the non-cancelable dialog's only button finishes the
		// activity.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sms_no_supported)
					.setTitle(R.string.sms_no_supported_title)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {

			setContentView(com.veltevex.cloudprint.R.layout.sms_list);

			initAdInstance("ca-app-pub-0000000000000000/0000000000");

			refreshSmsBrowser(false);

		}
	}

	private void refreshSmsBrowser(boolean force) {
		Log.i(TAG, "Message list size:" + smsMap.size() + " force:" + force);
		// Loads only when nothing is cached or the caller forces it: the menu refresh (item 2)
		// passes true, while the first screen setup passes false.
		if (smsMap.size() == 0 || force) {
			// The dialog is created once and reused by later forced refreshes.
			if (loadsmsdialog == null) {
				loadsmsdialog = ProgressDialog.show(this, "",
						getString(R.string.loading_sms), true);
			}
			loadsmsdialog.show();
			Thread thr = new Thread() {
				public void run() {

					// Runs off the main thread; the result reaches the UI only through the handler
					// message below.
					smsMap = smsMan.refreshSmsMap(getApplicationContext());

					Message mess = new Message();
					Bundle bld = new Bundle();
					bld.putString("refreshedsms", "refreshedsms");
					mess.setData(bld);
					handler.sendMessage(mess);

				}
			};
			thr.start();

		}
	}

	private void setShowSmsThreadScreen(long threadid) {
		Log.i(TAG, "Message size setShowSmsThreadScreen :" + smsMap.size());
		setContentView(R.layout.show_sms_screen);

		final ListView listView = (ListView) findViewById(R.id.showsmsvonversation);

		Log.i(TAG, "Message size handler :" + smsMap.size());
		listView.setAdapter(new SMSConversationAdapter(getApplicationContext(),
				smsMan.getThread(this, threadid), handler));

		// Multiple choice lets several messages be marked for printing.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportActionBar().setSubtitle(getString(R.string.sms));

		// Item ids: 2 refresh, 4 plain print before an adapter exists, 5 select all, 6 select
		// none, 7 print selected.
		if (threadid == -1) {
			menu.add(Menu.NONE, 2, 2, R.string.refresh_sms)
					.setIcon(R.drawable.navigation_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		} else {
			final ListView listView = (ListView) findViewById(R.id.showsmsvonversation);
			if (listView.getAdapter() != null) {

				// If every message is already printable, offer select none; otherwise select all.
				// Example: 3 printable of 5 shows select all.
				if (((SMSConversationAdapter) listView.getAdapter())
						.getNumberOfPrintableMessages() == ((SMSConversationAdapter) listView
						.getAdapter()).getCount()) {
					menu.add(Menu.NONE, 6, 6,
							getString(R.string.select_none_sms))
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				} else {
					menu.add(Menu.NONE, 5, 5,
							getString(R.string.select_all_sms))
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}

				// The print item carries the count, e.g. "Print (3)", and is omitted when nothing
				// is printable.
				if (((SMSConversationAdapter) listView.getAdapter())
						.getNumberOfPrintableMessages() > 0) {
					menu.add(
							Menu.NONE,
							7,
							7,
							getString(R.string.print)
									+ " ("
									+ ((SMSConversationAdapter) listView
											.getAdapter())
											.getNumberOfPrintableMessages()
									+ ")").setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}

			} else {
				menu.add(Menu.NONE, 4, 4, getString(R.string.print))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}

		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == 2) {

			refreshSmsBrowser(true);

		} else if (item.getItemId() == 7) {

			final ListView listView = (ListView) findViewById(R.id.showsmsvonversation);

			// Writes the adapter's message list to a file under the cache directory; its path goes
			// to PrintingActivity as "filefromapp", typed as SMS.
			String path = Utilities.saveSMSMessagesToSdCard(
					((SMSConversationAdapter) listView.getAdapter())
							.getMessageList(), this.getCacheDir()
							.getAbsolutePath());
			Intent intent = new Intent(SMSActivity.this, PrintingActivity.class);
			Bundle bld = new Bundle();
			bld.putString("filefromapp", path);
			bld.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_SMS);
			intent.putExtras(bld);

			startActivity(intent);

		} else if (item.getItemId() == 5 || item.getItemId() == 6) {

			final ListView listView = (ListView) findViewById(R.id.showsmsvonversation);

			((SMSConversationAdapter) listView.getAdapter())
					.setPrintableStatusToAll((5 == item.getItemId()));
		}

		// Returns true for every item, including 4, which has no action here.
		return true;
	}
}
