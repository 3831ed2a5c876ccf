/*
 * Drives printer selection once authorization has run: onCreate requests a token through
 * AuthDialogActivity with request code 1001, and onActivityResult either shows the printer list
 * layout or offers a retry. Printer loading runs on a worker thread that replaces printerMap and
 * posts a Bundle-tagged Message to the main-thread handler. The handler toggles the progress
 * widgets and buttons, warns when the only entry is the special docs printer, and fills the list.
 * The options menu depends on showingPrinter and printerMap, so both layout switches call
 * supportInvalidateOptionsMenu. Adding an emailed printer and printing a test page share one
 * pattern: a progress dialog kept in loadindScreen, background work, then a result dialog.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.veltevex.cloudprint.adapter.SimplePrinterAdapter;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.CloudPrintResponse;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.PrintJobResult;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * The ProgressListener callbacks receive upload progress from print-job submission, because
 * PrintTestPage passes this activity as the listener. The activity-level onClick stays empty
 * because each view gets its own anonymous listener.
 */
public class SelectPrinterActivity extends BaseActivity implements CountingRequestEntity.ProgressListener, OnClickListener{

	public static final String TAG = "cloudprint:"+SelectPrinterActivity.class.getSimpleName();
	/** Boolean indicating if the printer list screen is showing
	 * Set inside the setSelectPrinterScreenContent and setIntroScreenStep Methods*/
	private boolean showingPrinter = false;

	/**
	 * Created in onCreate before authorization starts, so it exists by the time a successful
	 * result leads to refreshPrinters.
	 */
	private PrinterCacheManager cacheManager = null;
	/** Needed for placing the printers into the account selector */
	private HashMap<String,Printer> printerMap = new HashMap<String,Printer>();
	/**
	 * Shared by addEprint and PrintTestPage; the handler cancels it when the add-printer result
	 * arrives.
	 */
	private ProgressDialog loadindScreen = null;
	/**
	 * REFRESH_PRINTERS is the Bundle key whose value is one of the three following constants; the
	 * add-printer result is recognised instead by the presence of the ADDEPRINTSUCCESS key.
	 */
	private static final String REFRESH_PRINTERS = "refreshprinters";
    private static final String REFRESH_PRINTERS_START = "startrefreshprinters";
    private static final String REFRESH_PRINTERS_END = "endrefreshprinters";
    private static final String REFRESH_PRINTERS_ERROR = "refreshprinterserror";
	private static final String ADDEPRINTSUCCESS = "addeprintsuccess";
	private static final String ADDEPRINTMESSAGE = "addeprintmessage";

	//Handler to this and actions from other threads
	final Handler handler = new Handler() {
		// The no-argument Handler binds to the thread that builds the activity, so this runs on
		// the main thread and may touch views. It dispatches on the REFRESH_PRINTERS value in the
		// order START, END, ERROR, then on the ADDEPRINTSUCCESS key; a message matching none of
		// these is ignored.
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if(REFRESH_PRINTERS_START.equals(data.getString(REFRESH_PRINTERS))){
				Log.i(TAG,"Activity handler message refreshprinters "+ data.getString(REFRESH_PRINTERS));
				// progress_bar and connecting_text are used without null checks, so this branch
				// needs the select_printer layout to be showing already; the three buttons are
				// checked because they may be absent.
				ProgressBar progressbar = (ProgressBar)findViewById(R.id.progress_bar);
				progressbar.setVisibility(View.VISIBLE);
				TextView progressbartex = (TextView)findViewById(R.id.connecting_text);
				progressbartex.setVisibility(View.VISIBLE);
				progressbartex.setText(getString(R.string.loading_printers));
				Button nextbutton = (Button) findViewById(R.id.next);
				if (nextbutton != null)
					nextbutton.setEnabled(false);
				Button backbutton = (Button) findViewById(R.id.back);
				if(backbutton != null)
				backbutton.setEnabled(false);
                Button refreshprinters = (Button) findViewById(R.id.refresh_printers);
                if(refreshprinters != null)
                    refreshprinters.setEnabled(false);
			}else if(REFRESH_PRINTERS_END.equals(data.getString(REFRESH_PRINTERS))){
				Log.i(TAG,"Activity handler message refreshprinters "+ data.getString(REFRESH_PRINTERS));
				endRefreshLoading();
                // Worked example: a map with a single entry whose Printer id is "__google__docs"
                // sets this to true, while two entries or a different id leave it false. Any
                // exception while reading that entry also counts as false.
                boolean onlyGoogleDocs = false;
                try{
                    if(printerMap!= null
                            && printerMap.size() == 1
                            && "__google__docs".equals(printerMap.get(printerMap.keySet().toArray()[0]).getId()) ){
                        onlyGoogleDocs = true;
                    }
                }catch(Exception ex){
                    onlyGoogleDocs = false;
                }
                if(onlyGoogleDocs){
                    //Popup for adding printers, only if not configured...
                    AlertDialog.Builder builder = new AlertDialog.Builder(SelectPrinterActivity.this);
                    // String.format fills the resource's format slots with underline tags, and
                    // Html.fromHtml then renders them.
                    builder.setMessage(Html.fromHtml(String.format(getString(R.string.youstillhaventaddedprinters),"<u>","</u>")))
                            .setCancelable(false)
                            .setTitle(getString(R.string.warning))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            ;
                    AlertDialog alert = builder.create();
                    // BadTokenException is raised when the activity's window is already gone, for
                    // example when the worker finishes after the user left. The list update below
                    // still runs.
                    try{
                        alert.show();
                    }catch(WindowManager.BadTokenException ex){
                        //Ignoring not showing window too.
                        Log.i(TAG, "Not showing window since act is off");
                    }
                }
			    // Runs whether or not the warning showed, so the lone docs printer is still
			    // listed.
			    updatePrinterList();
			}else if(REFRESH_PRINTERS_ERROR.equals(data.getString(REFRESH_PRINTERS))){
				Log.i(TAG,"Activity handler message refreshprinters "+ data.getString(REFRESH_PRINTERS));
				// Reached when the cache manager returned a null map. The loading state ends as on END.
				endRefreshLoading();
				// The error dialog only closes itself; the user can retry through the refresh menu
				// item or button.
				AlertDialog.Builder builder = new AlertDialog.Builder(SelectPrinterActivity.this);
				builder.setMessage(getString(R.string.error_refreshing_printers))
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
                                //Just close dialog...
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}else if(data.containsKey(ADDEPRINTSUCCESS)){
				if(loadindScreen != null)
					loadindScreen.cancel();
				// getBoolean returns false if the key is missing, but the branch is only reached
				// when the key is present.
				boolean result = data.getBoolean(ADDEPRINTSUCCESS);
				String eprintMessage = data.getString(ADDEPRINTMESSAGE);
				AlertDialog.Builder builder = new AlertDialog.Builder(SelectPrinterActivity.this);
				builder.setTitle(getString(R.string.addhpeprint));
				// A non-null response message takes precedence over the success flag. Example:
				// result true with message "x" shows "x" followed by the correct-address hint.
				// Only a null message falls through to the plain success or error text.
				if(eprintMessage != null)
					builder.setMessage(eprintMessage + " " + getString(R.string.addinghpeprintmessage_error_correct_address));
				else if(result)
					builder.setMessage(getString(R.string.addinghpeprintmessage_success));
				else
					builder.setMessage(getString(R.string.addinghpeprintmessage_error));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        //Just close dialog...
					}
				});
				builder.show();
			}
		}
	};

	/** Ends the loading state of a printer refresh: hides the progress and enables the buttons. */
	private void endRefreshLoading() {
		// The same layout precondition as the START branch applies here, because the progress
		// widgets are not null-checked.
		ProgressBar progressbar = (ProgressBar)findViewById(R.id.progress_bar);
		progressbar.setVisibility(View.GONE);
		TextView progressbartex = (TextView)findViewById(R.id.connecting_text);
		progressbartex.setVisibility(View.GONE);
		Button nextbutton = (Button) findViewById(R.id.next);
		if(nextbutton != null)
			nextbutton.setEnabled(true);
		Button backbutton = (Button) findViewById(R.id.back);
		if(backbutton != null)
			backbutton.setEnabled(true);
		Button refreshprinters = (Button) findViewById(R.id.refresh_printers);
		if(refreshprinters != null)
			refreshprinters.setEnabled(true);
	}


	@Override
    public void loadingPrinters() {
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must exist before any printer refresh, because refreshPrinters reads it from its worker
		// thread.
		cacheManager = new PrinterCacheManager(this);
		Log.i(TAG,"starting authorization step");
		performAuthorization();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
	}


	private void performAuthorization(){
		// Clears the static selection and the stored preferences, so a newly authorized account
		// starts with no printer; goToMainScreen sets the flag back to true.
		CloudPrint.hasPrinterSelected = false;
		CloudPrint.printerSelected = null;
		CurrentPreferencesUtils.cleanPreferences(this,false);
		// Request code 1001 must match the check in onActivityResult and the retry launched from
		// its dialog.
		startActivityForResult(AuthDialogActivity.getAuthorizationIntent(this, "cloudprint", "https://www.googleapis.com/auth/cloudprint", "cloudprint")
                , 1001);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1001 == requestCode) {
			Log.e(TAG, "resultcode:"+resultCode+" requestCode:"+requestCode+" expected:1001");
			// A token counts only when the result is RESULT_OK and the extras carry
			// authtokenresult equal to 1. Example: RESULT_OK with authtokenresult 0, missing
			// extras, or a cancelled result all lead to the retry dialog.
			if (RESULT_OK == resultCode && null != data && null != data.getExtras()
					&& data.getExtras().containsKey("authtokenresult")
					&& data.getExtras().getInt("authtokenresult") == 1) {
                //Authorization permission is granted by the user
                Log.i(TAG, "Token is available !");
				setSelectPrinterScreenContent();
			}else{
                Log.i(TAG, "No token is available !");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.unssuccessful_authorization)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Relaunches the same request with code 1001, so its result
                                // returns to this method and can loop until success or No.
                                startActivityForResult(AuthDialogActivity.getAuthorizationIntent(SelectPrinterActivity.this, "cloudprint", "https://www.googleapis.com/auth/cloudprint", "cloudprint")
                                        , 1001);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Declining ends the activity, because nothing on this screen
                                // works without a token.
                                finish();
                            }
                        })
                ;
                AlertDialog alert = builder.create();
                alert.show();
			}
		}
		// Called for every request code, including REQ_START_STANDALONE_PLAYER, whose result is
		// not otherwise handled.
		super.onActivityResult(requestCode, resultCode, data);
	}


	private void setSelectPrinterScreenContent() {
		Log.i(TAG,"Showing view setSelectPrinterScreenContent");
		// The layout must be set before refreshPrinters, because the START message looks up the
		// progress widgets inside it.
		setContentView(R.layout.select_printer);
		// Set before the menu is invalidated, since onCreateOptionsMenu reads it.
		showingPrinter = true;
		supportInvalidateOptionsMenu();
		refreshPrinters(true);


	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Worked cases: on the list screen with three printers, only item 4 is shown; on the list
        // screen with a null or empty map, items 1 and 2 are shown; on the intro screen, item 3 is
        // shown. onOptionsItemSelected maps these ids.
        if(showingPrinter){
            // During the first build after a layout switch, the map may still hold the previous
            // load; showPrinters invalidates the menu again once the list is filled.
            if(printerMap != null && printerMap.size() > 0){
                menu.add(0, 4, 4, R.string.select_acc).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }else{
	            menu.add(0, 1, 1, R.string.change_account).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	            menu.add(0, 2, 2, R.string.refresh_printers).setIcon(R.drawable.navigation_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }else{
            menu.add(0, 3, 3, R.string.select_acc).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 and 3 re-show the list and reload it, 2 reloads only, and 4 leaves for the main
        // screen. The method returns true for every id, so unknown items are consumed too.
        switch (item.getItemId()) {
            case 1:
            case 3:
                //Change account
                setSelectPrinterScreenContent();
                break;
            case 2:
                //Refresh printers
                refreshPrinters(true);
                break;
            case 4:
                goToMainScreen();
            break;
        }
        return true;
    }


    /**
     * Marks a printer as selected before leaving. FLAG_ACTIVITY_CLEAR_TOP means that if
     * CloudPrint is already in the task, the activities above it are closed.
     */
    public void goToMainScreen(){
    	// Sets the static flag that performAuthorization clears, so the printer chosen through the
    	// list is marked as selected.
    	CloudPrint.hasPrinterSelected = true;
		Intent mainScreen = new Intent(this,CloudPrint.class);
		Bundle extras = new Bundle();
        // Tags the launch with the name of the caller.
        extras.putString("activityfrom", "SelectPrinterActivity.setScreenPrinterIsConfigured");
        mainScreen.putExtras(extras);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainScreen);
    }

	/**
	 * Builds the intro layout, which offers three printer-type explanations and a button back to
	 * the list. Setting showingPrinter to false makes the menu show only item 3.
	 */
	private void setIntroScreenStep(){
		showingPrinter = false;
        supportInvalidateOptionsMenu();
		setContentView(R.layout.intro_step2);
		Button ac1 = (Button) findViewById(R.id.button1);
		ac1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setSelectPrinterScreenContent();
			}
		});

		TextView ifnothingelseworks = (TextView)findViewById(R.id.ifnothingelseworks);
		// The format slots in the resource are filled with bold tags before the text is rendered
		// as HTML.
		ifnothingelseworks.setText(Html.fromHtml(String.format(getString(R.string.anyissuegotosite),"<b>","</b>")));

		LinearLayout gcpprinters = (LinearLayout) findViewById(R.id.gcp_printers);
		gcpprinters.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = getBuilder(getString(R.string.my_printer_is_gcp), getString(R.string.adding_gcp_printers));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertGPC = builder.create();
				alertGPC.show();
			}
		});

		LinearLayout hpeprint = (LinearLayout) findViewById(R.id.hpeprint);
		hpeprint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = getBuilder(getString(R.string.my_printer_is_hp_eprint), getString(R.string.adding_hp_eprint));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.setNeutralButton(getString(R.string.addhpeprint), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AlertDialog.Builder alert = new AlertDialog.Builder(SelectPrinterActivity.this);
						alert.setTitle(getString(R.string.addhpeprint));
						alert.setMessage(getString(R.string.addhpeprintdialogmessage));
						final EditText input = new EditText(SelectPrinterActivity.this);
						alert.setView(input);
						alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
						  String value = input.getText().toString();
						  // Worked example: "office" gets the fixed domain suffix appended. Input
						  // that already ends with the suffix in any letter case is kept, because
						  // the comparison lowercases it first. Empty input becomes the suffix
						  // alone.
						  if(value != null && !value.toLowerCase().endsWith("@hpeprint.com")){
							  Log.i(TAG, "Fixing email adding @hpeprint.com to "+value);
							  value = value+"@hpeprint.com";
						  }
					      addEprint(value);
						  
						  }
						});

						alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
						    // Canceled.
						  }
						});
						// The outer dialog may be dismissed and the window closed before this
						// nested dialog appears; the failure is logged instead of crashing.
						try{
						    alert.show();
						}catch(WindowManager.BadTokenException e){
						    Log.i(TAG, "Error: Trying to show dialog on closed window...");
						}
					}
				});
				AlertDialog alertGPC = builder.create();
				alertGPC.show();
			}
		});

		LinearLayout otherprinters = (LinearLayout) findViewById(R.id.other_printers);
		otherprinters.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = getBuilder(getString(R.string.my_printer_is_other), getString(R.string.adding_other_printers));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.setNeutralButton(getString(R.string.see_how_to_configure_chrome), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int idbutton) {
						showCLoudprintCOnfigurationVideo();
					}
				});
				AlertDialog alertGPC = builder.create();
				alertGPC.show();
			}
		});
	}

	/**
	 * The message is used as a format string whose two slots receive bold tags, and it is shown in
	 * a custom inflated view. The dialog is not cancelable, so it closes only through the buttons
	 * that callers add.
	 */
	private AlertDialog.Builder getBuilder(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(SelectPrinterActivity.this);
		LayoutInflater factory = getLayoutInflater();
		// Inflated with a null parent because the dialog supplies the container when setView
		// attaches it.
		View myView = factory.inflate(R.layout.customdialogaddprinters, null);
		Spanned finalMessage = Html.fromHtml(String.format(message,"<b>","</b>"));
		TextView gcpexplanation = (TextView)myView.findViewById(R.id.printerexp);
		gcpexplanation.setText(finalMessage);
		builder.setView(myView);
		builder.setTitle(title)
		.setCancelable(false)
		;
		return builder;
	}

	
	/*
	 * Showing video about configuration
	 */
	private void showCLoudprintCOnfigurationVideo(){
		 // The library arguments are the activity, a developer key, a video id, a start time of 0
		 // ms, autoplay and lightbox mode. The intent is checked for null before use.
		 Intent intent = YouTubeStandalonePlayer.createVideoIntent(
		      this, "YOUR_YOUTUBE_API_KEY", "rUjlaLtUCfA", 0, true, true);
		    if (intent != null) {
		      // When no activity can handle the player intent, the same video opens through a
		      // plain ACTION_VIEW web URL instead.
		      if (canResolveIntent(intent)) {
		        startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
		      } else {
		        // Could not resolve the intent - must need to install or update the YouTube API service.
		    	  startActivity(new Intent(
					android.content.Intent.ACTION_VIEW, 
						Uri.parse("http://www.youtube.com/watch?v=rUjlaLtUCfA")));
		      }
		    }
	}
	private boolean canResolveIntent(Intent intent) {
	    // With flags 0, an empty result means no installed activity can handle the intent.
	    List<ResolveInfo> resolveInfo = this.getPackageManager().queryIntentActivities(intent, 0);
	    return resolveInfo != null && !resolveInfo.isEmpty();
	  }
	/**
	 * This request code is separate from 1001, so onActivityResult never mistakes the player's
	 * result for an authorization result.
	 */
	private static final int REQ_START_STANDALONE_PLAYER = 1;


	/**
	 * The flag is passed through to PrinterCacheManager.getAllPrinters; every call here passes
	 * true.
	 */
	private void refreshPrinters(final boolean allprinters) {
		//Getting the printers from the account, either from google API or cache
		Log.i(TAG,"Refreshing pinter list ");
		final Message msgStartRefreshPrinters = new Message();
		Bundle b = new Bundle();
		b.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_START);
		msgStartRefreshPrinters.setData(b);
		// START is queued before the worker begins, and the handler processes messages in queue
		// order, so START is always handled before the worker's END or ERROR.
		handler.sendMessage(msgStartRefreshPrinters);
		new Thread() {
			@Override
			public void run() {
				try {
					// Assigned on the worker thread; the main thread reads it only after receiving
					// the END message. A null map is reported as ERROR.
					printerMap = cacheManager.getAllPrinters(null, allprinters);
					Message msgPRinterRefreshed = new Message();
					Bundle b = new Bundle();
					if(printerMap  != null)
						b.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_END);
					else
						b.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_ERROR);
					msgPRinterRefreshed.setData(b);
					handler.sendMessage(msgPRinterRefreshed);

				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();

	}

	private void updatePrinterList() {
		Log.i(TAG,"Update printers list with items:");
		TextView selectText = (TextView) findViewById(R.id.select_text);
		// A null or empty map shows the no_printers HTML text instead of touching the list view.
		if ( printerMap == null || printerMap.size() == 0) {
			Log.i(TAG,"There are no printers ");
			String noprintermsg = getString(R.string.no_printers);
			if(selectText != null){
				selectText.setVisibility(View.VISIBLE);
				selectText.setText(Html.fromHtml(noprintermsg));
				// LinkMovementMethod makes the links in the rendered HTML clickable.
				selectText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}else{
			showPrinters();
		}
	}

	/** Adds a list of printers to the list view. */
	private void showPrinters() {
		
		Log.i(TAG,"Printers found: account: "+CurrentPreferencesUtils.getPreferedAccount(this));
		Log.i(TAG,"Printers found: account: "+CurrentPreferencesUtils.getPreferedAccount(this));
		Log.i(TAG,"Printers on map:"+printerMap.size());
		List<Printer> printersToAdapter = Utilities.getFilteredPrinters(printerMap, null);
		Log.i(TAG,"Printers on printersToAdapter:"+printersToAdapter.size());
		String printersPrint[] = new String[printersToAdapter.size()];
		int cont = 0;
		for(Printer p: printersToAdapter) printersPrint[cont++] = p.getId();

	    ListView simpleList = (ListView)findViewById(R.id.select_account);
	    // The filtered list is ordered before it reaches the adapter, so the adapter shows
	    // printers in that order.
	    List<Printer> orderedPrinters = Utilities.getOrderedPrinters(printersToAdapter, false);
	    SimplePrinterAdapter adapter = new SimplePrinterAdapter(this, orderedPrinters);
	    simpleList.setAdapter(adapter);
	    // Rebuilds the menu now that printerMap is non-empty, which swaps items 1 and 2 for item
	    // 4.
	    invalidateOptionsMenu();
	}

	/**
	 * Shows a non-cancelable progress dialog, then a worker adds the printer by email using the
	 * stored "cloudprint" authorization and posts the outcome to the handler, which closes the
	 * dialog.
	 */
	private void addEprint(final String email){
		Log.i(TAG,"add Eprint ");
		loadindScreen = ProgressDialog.show(SelectPrinterActivity.this, "" 
				,getString(R.string.addinghpeprintmessage)+":"+email+"  . "+getString(R.string.please_wait), true);
		loadindScreen.show();
		new Thread() {
			@Override
			public void run() {
				try {
					CloudPrintResponse repcloudprint = CloudPrintManager.addEprinter(
							CredentialsDB.getInstance(SelectPrinterActivity.this)
							.getAuthorization("cloudprint"), email);
					Message msgAddeprintSucces = new Message();
					Bundle b = new Bundle();
					// Both values travel in one Bundle; the handler recognises this message by the
					// ADDEPRINTSUCCESS key alone.
					b.putBoolean(ADDEPRINTSUCCESS, repcloudprint.isSuccess());
					b.putString(ADDEPRINTMESSAGE, repcloudprint.getMessage());
					msgAddeprintSucces.setData(b);
					handler.sendMessage(msgAddeprintSucces);

				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * onPreExecute shows a progress dialog on the main thread, doInBackground submits the test
	 * page to the preferred printer, and onPostExecute closes the dialog and reports the result.
	 * Each step reads the preferred printer from preferences again.
	 */
	private class PrintTestPage extends AsyncTask<Void, Void, PrintJobResult> {
		
		@Override
		protected void onPreExecute() {
			Log.i(TAG,"Printing test page asynctask");
			Printer selectedprinter = CurrentPreferencesUtils.getPreferedPrinter(SelectPrinterActivity.this);
			String msgprinting = getString(R.string.printing_test_page);
			if(selectedprinter != null)
				msgprinting = getString(R.string.printing_test_page)+" "+selectedprinter.getPrinterName();
			// The final true makes this dialog cancelable, unlike the one in addEprint.
			loadindScreen = ProgressDialog.show(SelectPrinterActivity.this, "" 
					, msgprinting, true, true);
			super.onPreExecute();
		}
		/**
		 * @see android.os.AsyncTask#onPostExecute
		 */
		@Override
		protected void onPostExecute(PrintJobResult printResult) {
			Log.i(TAG,"After printing test page");
			try{
				if(loadindScreen != null)
					loadindScreen.cancel();
			}catch(Exception ex){
				Log.i(TAG,"Error closing dialog");
			}
			Printer selectedprinter = CurrentPreferencesUtils.getPreferedPrinter(SelectPrinterActivity.this);
			// A null result means the job could not be submitted
			if (printResult == null || !printResult.isStatus()) {
				// The printer's name is appended in quotes only when a preferred printer is known.
				String message = getString(R.string.errorsendingtestpageto);
				if(selectedprinter != null){
					message = getString(R.string.errorsendingtestpageto)+" \""+selectedprinter.getPrinterName()+"\"";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(SelectPrinterActivity.this);
				builder.setTitle(message);
				builder.setMessage(R.string.issues_printing_text_page)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Both buttons return to the main screen and then finish this activity;
						// the send-issue button also opens SendLogActivity with a short
						// description of the issue.
						goToMainScreen();
						finish();
					}
				})
				.setNegativeButton(getString(R.string.send_issue), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						goToMainScreen();
						//button send issue
						Intent sendLog = new Intent(SelectPrinterActivity.this, SendLogActivity.class);
						Bundle extras = new Bundle();
						extras.putString("appinfo", "Issue printing testpage: ");
						sendLog.putExtras(extras);
						SelectPrinterActivity.this.startActivity(sendLog);
						finish();
					}
					})
				;
				AlertDialog alert = builder.create();
				try{
				    alert.show();
				}catch(WindowManager.BadTokenException e){
				    Log.i(TAG, "Not showing window since act is off");
				}
			}else{
				String message = getString(R.string.testpagesentto);
				if(selectedprinter != null){
					message = getString(R.string.testpagesentto)+" \""+selectedprinter.getPrinterName()+"\"";
				}
				// On success, the result is shown as a toast instead of a dialog, so navigation
				// happens at once.
				Toast.makeText(SelectPrinterActivity.this, message, Toast.LENGTH_LONG).show();
				goToMainScreen();
				finish();
			}
			super.onPostExecute(printResult);
		}


		@Override
		protected PrintJobResult doInBackground(Void... params) {
			Printer selectedprinter = CurrentPreferencesUtils.getPreferedPrinter(SelectPrinterActivity.this);
			PrintJobResult printJobResult = null;
			try {
				// This activity is passed as the progress listener, so its transferred and related
				// callbacks receive the upload progress.
				printJobResult = CloudPrintManager.submitPrintJobByUrl(
						CredentialsDB.getInstance(SelectPrinterActivity.this)
						.getAuthorization("cloudprint")
						, selectedprinter.getId()
						, "Cloud Print test page"
						, Utilities.TEST_PAGE
						, CurrentPreferencesUtils.getPrinterCapabilities(SelectPrinterActivity.this.getApplicationContext(),selectedprinter.getId())
						, SelectPrinterActivity.this
						, SelectPrinterActivity.this.getApplicationContext());
			} catch (FileNotFoundException e) {
				// Only these two exceptions are caught; the result then stays null, which
				// onPostExecute reports as a failed test page.
				Log.i(TAG,Utilities.getStrackTraceFromException(e));
			} catch (UnsupportedEncodingException e) {
				Log.i(TAG,Utilities.getStrackTraceFromException(e));
			} 
			return printJobResult;
		}
	}

	@Override
	public boolean transferred(long transfered) {
		// Logs each byte count it receives and returns false.
		Log.i(TAG,"transfered:"+transfered);
		return false;
	}

	@Override
	public void setFullRequestSize(long rawPostLentgh) {
	}

	@Override
	public void stoppinPrintOnError(long transferedBytes) {
	}

	@Override
	public void restartingPrinting() {
	}

}
