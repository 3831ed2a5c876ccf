/*
 * Shows a help menu whose rows either start other activities, open web pages, or replace this
 * activity's content view with a sub-screen: two image step-through guides, an FAQ page and a
 * contributor page. Every sub-screen returns to the menu by calling setWhatToPrintScreen again,
 * which re-inflates the menu layout and re-binds its listeners. The two guides share the
 * selectresource counter, which each resets to 0 on entry. Contributor verification runs a network
 * lookup on a background thread, packs the answer into a Bundle keyed by the APPLY_CONTRIB
 * constants and posts it to handler. On the UI thread, handler closes the progress dialog and
 * either stores the contributor data and refreshes the status text or shows an error alert.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.veltevex.cloudprint.adapter.IconStringAdapter;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * HelpActivity. Handles the app help screens
 * 
 */
public class HelpActivity extends BaseActivity {

	public static final String TAG = "cloudprint:"
			+ HelpActivity.class.getSimpleName();

	// Request code for the standalone YouTube player
	private static final int REQ_START_STANDALONE_PLAYER = 1;

	String log;

	// Progress shown while verifying the contributor status
	ProgressDialog progressDialog = null;

	/**
	 * Index of the image currently shown in whichever step-through guide is open; it indexes Imgid
	 * or webshare, so it must stay below that array's length.
	 */
	int selectresource = 0;

	/**
	 * Images of the other-apps guide in display order; the array length decides how many Next
	 * presses lead back to the menu.
	 */
	private Integer[] Imgid = { R.drawable.device_share_70,
			R.drawable.devicesend_70};

	/**
	 * Images of the browser guide, used the same way as Imgid.
	 */
	private Integer[] webshare = { R.drawable.web_share1, R.drawable.web_share2 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity always opens on the menu, so any sub-screen that was showing is not
		// restored when onCreate runs again.
		setWhatToPrintScreen();
	}

	@Override
	public void onPause() {
		
		super.onPause();
	}

	/**
	 * 
	 * 
	 * Method that sets the main screen with the help options
	 * 
	 */
	public void setWhatToPrintScreen() {

		Log.i(TAG, "Showing view setWhatToPrintScreen");
		// Sub-screens swap the whole content view, so the list, adapter and click listener must be
		// rebuilt each time the menu is shown.
		setContentView(R.layout.helpwhattoprint);

		ListView lv = (ListView) findViewById(R.id.select_account);
		// Entry order must match the case numbers in the click switch below: position 0 is the
		// test page, 7 the contributor screen, 8 the about screen.
		String[] main_help = { getString(R.string.help_print_testpage),
				getString(R.string.see_how_to_configure_chrome_help),
				getString(R.string.help_printer_configuration),
				getString(R.string.help_print_fromwebpage),
				getString(R.string.help_print_otherapps),
				getString(R.string.help_print_gcphelp),
				getString(R.string.jobs_activity),
				getString(R.string.contributors), getString(R.string.help) };

		// IconStringAdapter pairs these icons with the labels by position, so reordering the
		// labels means reordering the icons too.
		List<Integer> icons = new ArrayList<Integer>();
		icons.add(R.drawable.action_help);
		icons.add(R.drawable.other_apps);
		icons.add(R.drawable.app_icon);
		icons.add(R.drawable.web);
		icons.add(R.drawable.other_apps);
		icons.add(R.drawable.ic_printer);
		icons.add(R.drawable.job_inprogress);
		icons.add(R.drawable.action_help);
		icons.add(R.drawable.other_apps);
		icons.add(R.drawable.app_icon);

		List<String> status1 = new ArrayList<String>();
		;
		List<String> statusList = Arrays.asList(main_help);

		lv.setAdapter(new IconStringAdapter(getApplicationContext(), statusList,
				icons));

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {
				case 0:

					// PrintingActivity receives the test page URL, a display file name and the
					// test-page type marker, and prints that page instead of user content.
					Intent i = new Intent(HelpActivity.this,
							PrintingActivity.class);

					Bundle b = new Bundle();
					b.putString("urlfromapp",
							Utilities.TEST_PAGE);
					b.putString("filenamefromapp", "Cloud Print test page");
					b.putInt(ItemToPrint.TYPE_PRINT,ItemToPrint.TYPE_TESTPAGE);
					i.putExtras(b);
					startActivity(i);

					break;
				case 1:
					showCloudprintConfigurationVideo();
					break;
				case 2:
					setShowFAQScreen();
					break;
				case 3:
					setHowToPrintFromBrowser();
					break;
				case 4:
					setHowToPrintFromOtherApps();
					break;
				case 5:
					startActivity(new Intent("android.intent.action.VIEW",
							Uri.parse(Utilities.getCloudPrintHelpUrl())));
					break;
				case 6:
					startActivity(new Intent(HelpActivity.this,
							JobsActivity.class));
					break;
				case 7:

					// Unlike most rows, this one stays in this activity and replaces the menu view
					// with the contributor layout.
					setContribScreen();

					break;
				case 8:

					startActivity(new Intent(HelpActivity.this,
							AboutActivity.class));
					break;

				}
				Log.i(TAG, "Position uis " + position + " id:" + id);

			}

		});
	}

	private void setHowToPrintFromOtherApps() {
		
		Log.i(TAG, "Showing view setHowToPrintFromOtherApps");
		selectresource = 0;
		setContentView(R.layout.howtoprinfromotherapps);
		TextView header = (TextView) findViewById(R.id.header);
		header.setText(getString(R.string.print_from_other_apps_1));
		final ImageView imgView = (ImageView) findViewById(R.id.imageview);
		imgView.setImageResource(Imgid[selectresource]);
		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setWhatToPrintScreen();

			}
		});

		Button nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// With two images: on entry the index is 0; the first Next makes it 1 and shows
				// the second image; the second Next makes it 2, which equals the length, so it
				// resets to 0 and goes back to the menu.
				selectresource = selectresource + 1;
				if (selectresource == Imgid.length) {
					selectresource = 0;
					setWhatToPrintScreen();
				} else {
					imgView.setImageResource(Imgid[selectresource]);
				}
				TextView tv = (TextView) findViewById(R.id.header);
				// Only step 1 has its own header text. After the return to the menu the index is
				// already 0, so the header lookup above is never used on the menu layout.
				if (selectresource == 1) {
					tv.setText(getString(R.string.print_from_other_apps_2));
				}
				Log.i(TAG, "-->" + selectresource);
			}
		});
	}

	private void setHowToPrintFromBrowser() {
		
		Log.i(TAG, "Showing view setHowToPrintFromBrowser");
		selectresource = 0;
		setContentView(R.layout.howtoprinfrombrowser);
		TextView header = (TextView) findViewById(R.id.header);
		header.setText(getString(R.string.print_from_browser_1));
		final ImageView imgView = (ImageView) findViewById(R.id.imageview);
		imgView.setImageResource(webshare[selectresource]);
		Button backButton = (Button) findViewById(R.id.back);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setWhatToPrintScreen();

			}
		});

		Button nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same stepping as the other-apps guide. With two images, the second Next press
				// returns to the menu.
				selectresource = selectresource + 1;
				if (selectresource == webshare.length) {
					selectresource = 0;
					setWhatToPrintScreen();
				} else {
					imgView.setImageResource(webshare[selectresource]);
				}
				TextView tv = (TextView) findViewById(R.id.header);
				if (selectresource == 1) {
					tv.setText(getString(R.string.print_from_browser_2));
				}
			}
		});
	}

	

	// ---------------------------------------------FAQ----------------------------------------------------------------------------

	private void setShowFAQScreen() {

		
		Log.i(TAG, "Showing view setShowFAQScreen");

		Log.i(TAG, "Showing view setSelectLearnPrinterScreenContent");
		// Done returns to the menu; the more-help button opens the help URL in whatever app
		// handles VIEW.
		setContentView(R.layout.printer_howto);

		Button butt = (Button) findViewById(R.id.done_how_to1);
		butt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "donefaq click");
				setWhatToPrintScreen();
			}
		});

		final Button morehelpButton = (Button) findViewById(R.id.morehelpbutton1);
		morehelpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "morehelpButton click");
				startActivity(new Intent("android.intent.action.VIEW",
						Uri.parse(Utilities.getCloudPrintHelpUrl())));
			}
		});

	}

	private void setContribScreen() {

		

		Log.i(TAG, "Showing view setShowFAQScreen");

		Log.i(TAG, "Showing view setSelectLearnPrinterScreenContent");
		setContentView(R.layout.contributors);
		// Fills the status line from stored preferences at once, before any verification is run.
		setContributorStatus();
		Button apply = (Button) findViewById(R.id.apply);
		apply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						HelpActivity.this);

				builder.setTitle(R.string.apply_dialog_title);
				builder.setMessage(R.string.apply_dialog_message);

				// A five-line text field becomes the dialog's custom view; its text is read only
				// when OK is pressed.
				final EditText input = new EditText(HelpActivity.this);
				input.setLines(5);

				builder.setView(input);

				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String desc = input.getText().toString();
								// Descriptions of five characters or fewer are refused with a
								// toast. For example, "hello" (5) is rejected and "hello!" (6) is
								// sent.
								if (desc == null || desc.length() <= 5) {
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.please_enter_a_description),
											Toast.LENGTH_SHORT).show();
								} else {
									// The description is placed in an email intent built by
									// Utilities with the "Contrib" label, and a chooser lets the
									// user pick the mail app.
									HelpActivity.this.startActivity(Intent
											.createChooser(
													Utilities.getEmailIntent(
															HelpActivity.this,
															desc, "Contrib",
															false),
													"Send email using:"));
								}

							}
						});

				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});

				builder.show();
			}
		});

		Button verify = (Button) findViewById(R.id.verify);
		verify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				verifyContrib();
			}
		});

		Button exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exit closes the whole activity rather than returning to the help menu.
				HelpActivity.this.finish();
			}
		});
		setContributorStatus();

	}

	private void verifyContrib() {

		
		Log.i(TAG, "verifyContrib");
		// Kept in a field so handler can cancel it later; it is not cancelable, so the user waits
		// for the result.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(this.getString(R.string.loading));
		progressDialog.setMessage(this.getString(R.string.verifying_if)
				+ "  \""
				+ CurrentPreferencesUtils.getPreferedAccountName(this) + "\"  "
				+ this.getString(R.string.is_contributor));

		progressDialog.setCancelable(false);
		progressDialog.show();
		// The lookup runs off the UI thread; results travel back through handler because views may
		// only be changed on the UI thread.
		new Thread() {
			@Override
			public void run() {

				try {
					// The device is described as manufacturer and model joined by " - " and sent
					// along with the preferred account name.
					JSONObject json = CloudPrintManager.getContribInfo(HelpActivity.this
							.getApplicationContext(),
							CurrentPreferencesUtils
									.getPreferedAccountName(HelpActivity.this),
							Build.MANUFACTURER + " - " + Build.MODEL);

					Message msg = new Message();
					Bundle b = new Bundle();

					// A null reply is reported as the error marker, which handler turns into the
					// invalid-status alert.
					if (json != null) {
						b.putString("applycontrib",
								HelpActivity.APPLY_CONTRIB_END);
						if (json.has("activations")) {
							b.putString("applycontribactivations",
									json.getString("activations"));
						}
						// optString with a null fallback stores null when the reply has no "email"
						// key.
						b.putString("applycontribemail", json.optString("email", null));
						if (json.has("version")) {
							b.putString("applycontribversion",
									json.getString("version"));
						}
						// An absent "valid" reads as false, so the handler still closes the
						// progress dialog and shows the invalid-status alert.
						b.putBoolean("applycontribvalid", json.optBoolean("valid"));
					} else {
						b.putString("applycontrib",
								HelpActivity.APPLY_CONTRIB_ERROR);
					}

					msg.setData(b);
					handler.sendMessage(msg);

				} catch (Exception e) {
					// Any exception, including a JSONException from getString, ends the thread
					// after logging, and no message is posted.
					Log.i(TAG, "Silently logging jobs error");
				}

			};
		}.start();
	}

	/**
	 * The worker thread writes these keys as string literals with the same values, so changing a
	 * constant's value means changing those literals too.
	 */
	public static final String APPLY_CONTRIB_END = "applycontribend";

	public static final String APPLY_CONTRIB_ERROR = "applycontriberror";

	public static final String APPLY_CONTRIB_ACTIVATIONS = "applycontribactivations";

	public static final String APPLY_CONTRIB_EMAIL = "applycontribemail";

	public static final String APPLY_CONTRIB_VERSION = "applycontribversion";

	public static final String APPLY_CONTRIB_VALID = "applycontribvalid";

	public static final String APPLY_CONTRIB = "applycontrib";

	// Handles the result of the contributor verification
	final Handler handler = new Handler() {

		// There are three outcomes: the end marker with valid true saves the data, the end marker
		// with valid false shows an alert, and anything else, such as the error marker, also shows
		// an alert.
		@Override
		public void handleMessage(Message msg) {

			Bundle b = msg.getData();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					HelpActivity.this);
			if (b.containsKey(HelpActivity.APPLY_CONTRIB)
					&& HelpActivity.APPLY_CONTRIB_END.equals(b
							.getString(HelpActivity.APPLY_CONTRIB))) {

				// getBoolean returns false for a missing key, so a bundle without the flag is
				// treated as invalid.
				if (b.getBoolean(HelpActivity.APPLY_CONTRIB_VALID)) {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					// Stores the email and version, then refreshes the status line, which also
					// disables the apply and verify buttons.
					CurrentPreferencesUtils.setContributor(HelpActivity.this,
							b.getString(HelpActivity.APPLY_CONTRIB_EMAIL),
							b.getString(HelpActivity.APPLY_CONTRIB_VERSION));
					setContributorStatus();
				} else {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					// When the reply had an "activations" value, its count is appended in
					// parentheses after the invalid text; otherwise only the invalid text is
					// shown.
					builder.setMessage(HelpActivity.this
							.getString(R.string.invalid)
							+ ((b
									.containsKey(HelpActivity.APPLY_CONTRIB_ACTIVATIONS)) ? " ( to many activations : "
									+ b.getString(HelpActivity.APPLY_CONTRIB_ACTIVATIONS)
									+ ")"
									: ""))
							.setCancelable(false)
							.setTitle(R.string.error)
							.setPositiveButton(
									"Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}

			} else {
				// The error bundle never carries activations, so this alert shows only the plain
				// invalid text.
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				builder.setMessage(
						HelpActivity.this.getString(R.string.invalid)
								+ ((b
										.containsKey(HelpActivity.APPLY_CONTRIB_ACTIVATIONS)) ? " ( to many activations : "
										+ b.getString(HelpActivity.APPLY_CONTRIB_ACTIVATIONS)
										+ ")"
										: ""))
						.setCancelable(false)
						.setTitle(R.string.error)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

	};

	/**
	 * findViewById returns null while another layout is shown, so calling this away from the
	 * contributor screen changes nothing.
	 */
	public void setContributorStatus() {
		TextView status = (TextView) findViewById(R.id.status);

		if (status != null) {
			// A contributor sees blue text with the account and the stored version, and apply and
			// verify are disabled. Everyone else sees the invalid text in red.
			if (CurrentPreferencesUtils.isContributor(this)) {

				status.setTextColor(Color.BLUE);
				status.setText(CurrentPreferencesUtils
						.getContributorAccountName(this)
						+ " "
						+ this.getString(R.string.valid_since)
						+ CurrentPreferencesUtils.getContributorVersion(this));

				Button apply = (Button) findViewById(R.id.apply);
				if (apply != null) {
					apply.setEnabled(false);
				}
				Button verify = (Button) findViewById(R.id.verify);
				if (verify != null) {
					verify.setEnabled(false);
				}
			} else {
				status.setTextColor(Color.RED);
				status.setText(this.getString(R.string.invalid));
			}
		}
	}

	private void showCloudprintConfigurationVideo() {
		
		// Asks the standalone player to start the configuration video at 0 ms, with autoplay and
		// lightbox mode on.
		Intent intent = YouTubeStandalonePlayer.createVideoIntent(this,
				"YOUR_YOUTUBE_API_KEY",
				"rUjlaLtUCfA", 0, true, true);
		if (intent != null) {
			// When no installed activity can handle the player intent, the video is opened as a
			// web URL instead.
			if (canResolveIntent(intent)) {
				startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
			} else {
				// Could not resolve the intent - must need to install or update
				// the YouTube API service.
				// Open a web browser.
				startActivity(new Intent("android.intent.action.VIEW", Uri
						.parse("http://www.youtube.com/watch?v=rUjlaLtUCfA")));
			}
		}

	}

	private boolean canResolveIntent(Intent intent) {
		// Flag 0 applies no extra match filtering; any result at all means the intent can be
		// started.
		List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(
				intent, 0);
		return resolveInfo != null && !resolveInfo.isEmpty();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Marks the action bar as the help section before the base class builds the menu.
		getSupportActionBar().setSubtitle(getString(R.string.help));
		return super.onCreateOptionsMenu(menu);
	}

}
