/*
 * Shows either the printers of the selected account or the details of one printer, and lets the
 * user add, rename, delete, share and set a default printer. onCreate chooses the screen from the
 * launching intent's extras; onResume then loads printers through PrinterUpdaterAsyncTask, which
 * fills printerMap and rebuilds the list via setScreenPrinterManagment, or first asks for
 * authorization when no account is selected. Rename, delete, share and add run on worker threads
 * that post a Bundle to the shared handler, keyed by the string constants below, and the handler
 * closes the progress dialog and reports the outcome. Shared-printer invitations are fetched by
 * SharedPrinterInvitesTask into printersShared and then accepted or declined in bulk by
 * ProcessingPrinterShareInviteAsyncTask, which ends with a forced refresh.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.adapter.CompletePrinterAdapter;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.CloudPrintResponse;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.PrinterInvitation;
import com.veltevex.cloudprint.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * PrinterManagmentActivity.java : Activity for managing (Add, Delete, Share) printer into user account.
 */
public class PrinterManagmentActivity extends BaseActivity implements UserInfoUpdate{

	/**
	 * Prefix for every log line written by this activity and its inner tasks.
	 */
	public static final String TAG = "cloudprint:"+PrinterManagmentActivity.class.getSimpleName();
	/**
	 * Intent extra holding a printer id; when present, onCreate opens the details screen for that
	 * printer instead of the list. List item clicks start this same activity with this extra.
	 */
	public static final String SHOWPRINTER = "showprinter";
	/**
	 * Read by onCreate only when SHOWPRINTER is absent; its value goes to the first
	 * PrinterUpdaterAsyncTask run and is then reset to false.
	 */
	public static final String FORCEPRINTERREFRESH = "forceprinterrefresh";//if true forces a printer refresh
	/**
	 * Compared case-insensitively with the names of the refreshed printers, and only while no
	 * printer is selected.
	 */
	public static final String PRINTERNAMEAFTERREFRESH = "printernameafterrefresh";//used to select one printer after refresh
	/**
	 * Extra key under which the shown printer's id is passed to JobsActivity.
	 */
	public static final String PRINTER_ID = "printerid";
	
	/**
	 * Request code for the contact picker; the authorization request uses 1001, and
	 * onActivityResult switches on both values.
	 */
	public static final int PICK_CONTACT = 1;
	/**
	 * Menu item ids, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_REFRESH_PRINTERS = 1;
	private static final int MENU_REFRESH_INVITES = 2;
	private static final int MEMU_ADD_HP_EPRINT = 3;
	private static final int MENU_GET_HELP = 4;
	
	//screen being shown: printer list or single printer
	private static final int STEPPRINT_LIST = 1;
	/**
	 * Set by onCreate when SHOWPRINTER is given; onCreateOptionsMenu adds search and actions only
	 * while step is STEPPRINT_LIST.
	 */
	private static final int STEPPRINT_ITEM = 2;
	
	/**
	 * Created in onCreateOptionsMenu; until then setScreenPrinterManagment filters with a null
	 * query.
	 */
	private SearchView searchView = null;
	/**
	 * True only between onResume and onPause. SharedPrinterInvitesTask checks it before showing its
	 * dialog.
	 */
	private boolean activityUp = false;
	
	/**
	 * Non-null means the details screen is shown; onResume then skips loading the printer list.
	 */
	private Printer showingPrinter = null;
	private boolean forceRefresh = false;//check if printers will force a refresh or not
	private String suggestedprintername = null; //if a printer name is sent after refresh created printers task should try to select one 
	
	/**
	 * Keeps the last warning dialog so showWarningMessageDialog can cancel it before showing a new
	 * one, leaving at most one on screen.
	 */
	private AlertDialog alertWarningMessage = null;
	/**
	 * Used by the rename and delete worker threads; a new instance is made in onCreate and again
	 * on every onResume.
	 */
	private PrinterCacheManager cacheManager = null;
	
	/**
	 * Replaced as a whole by the updater tasks, and only when they return a non-null map, so a
	 * failed refresh keeps the printers already shown.
	 */
	private HashMap<String, Printer> printerMap = new HashMap<String, Printer>();//printers to show on screen
		
	private ProgressDialog waitingDialog = null;//show when several action are happening
	/**
	 * Shown by addEprint and cancelled by the handler branch that receives ADDEPRINTSUCCESS.
	 */
	private ProgressDialog loadindScreen = null;//show when are waiting for the initial screen
	
	//dialog for printer updater task
	private ProgressDialog dialog = null;
	
	/**
	 * Starts as the list screen; onCreate changes it only for the SHOWPRINTER extra.
	 */
	private int step = STEPPRINT_LIST;
	
	/**
	 * Handler keys: most senders put a key with itself as value, and the handler tests equals
	 * against getString of that key, so each Bundle matches only the branch for its operation.
	 */
	private static final String SHARED_PRINTER = "sharedprinter";//on handler
	private static final String SHARED_PRINTER_SUCCESS = "sharedprintersuccess";//on handler
	
	/**
	 * RENAME_PRINTER_NEWNAME carries the trimmed new name so the handler can update the name on
	 * screen without reloading.
	 */
	private static final String RENAME_PRINTER = "renameprinter";//on handler
	private static final String RENAME_PRINTER_SUCCESS = "renameprintersuccess";//on handler
	private static final String RENAME_PRINTER_NEWNAME = "renameprinternewname";//on handler
	
	private static final String DELETE_PRINTER = "deleteprinter";//on handler
	private static final String DELETE_PRINTER_SUCCESS = "deleteprintersuccess";//on handler
	
	/**
	 * INVITE_SHARED_PRINTER holds either the START or the END value, which show or hide the
	 * loading banner for invitations.
	 */
	private static final String INVITE_SHARED_PRINTER = "invitesharedprinter";//on handler 
	private static final String INVITE_SHARED_PRINTER_START = "invitesharedprinterstart";//on handler 
	private static final String INVITE_SHARED_PRINTER_END = "invitesharedprinterend";//on handler 
	/**
	 * REFRESH_PRINTERS with the ERROR value makes the handler show a refresh failure toast.
	 */
	private static final String REFRESH_PRINTERS = "refreshprinters";//on handler
	private static final String REFRESH_PRINTERS_ERROR = "refreshprinterserror";//on handler
	
	//used to force a refresh for printer list after one of they was deleted.
	public static final String REFRESH_PRINTERS_NOW = "refreshprintersnow";
	
	//for addinf printers
	private static final String ADDEPRINTSUCCESS = "addeprintsuccess";//on handler
	/**
	 * Server text for the add result; when present the handler shows it instead of the generic
	 * success or error text.
	 */
	private static final String ADDEPRINTMESSAGE = "addeprintmessage";//on handler
	
	//The shared printer invitations found that should be accepted
	private ArrayList<PrinterInvitation> printersShared = new ArrayList<PrinterInvitation>();
	//used to look for shared printers only on the first printer list screen
	public boolean comingFromOnCreate = true;
	
	/*
	 * On where another class is running a async task(managing shared printers) means to this activity
	 * it has to handle actions...
	 * 
	 */
	final Handler handler = new Handler() {
		// Created as a field during construction, so it is bound to the main thread's looper;
		// worker threads post here to touch views and dialogs. Branches are tested in order and
		// the first match wins.
		public void handleMessage(Message msg){
			// getData returns an empty Bundle when the sender set none, so every getString below
			// yields null rather than failing.
			Bundle bundle = msg.getData();
			// findViewById returns null when the current layout lacks these ids, such as on the
			// details screen, so each view is checked before use.
			if(INVITE_SHARED_PRINTER_START.equals(bundle.getString(INVITE_SHARED_PRINTER))){
				Log.i(TAG, "Activity handler message "+INVITE_SHARED_PRINTER+" "+bundle.getString(INVITE_SHARED_PRINTER));
				LinearLayout sharedLayout = (LinearLayout) findViewById(R.id.loading_sharedlayout);
				if(sharedLayout!=null){
					sharedLayout.setVisibility(View.VISIBLE);
				}
				
				TextView loadingshared =  (TextView)findViewById(R.id.loadingshared);
				if(loadingshared!=null){
					loadingshared.setVisibility(View.VISIBLE);
					loadingshared.setText(getString(R.string.looking_for_shared_printers));
				}
			}else if(INVITE_SHARED_PRINTER_END.equals(bundle.getString(INVITE_SHARED_PRINTER))){
				Log.i(TAG, "Activity handler message "+INVITE_SHARED_PRINTER_END+" "+bundle.getString(INVITE_SHARED_PRINTER));
				LinearLayout sharedLayout = (LinearLayout) findViewById(R.id.loading_sharedlayout);
				if(sharedLayout!=null){
					sharedLayout.setVisibility(View.GONE);
				}
				
				TextView loadingshared =  (TextView)findViewById(R.id.loadingshared);
				if(loadingshared!=null){
					loadingshared.setVisibility(View.GONE);
				}
			}else if(REFRESH_PRINTERS_ERROR.equals(bundle.getString(REFRESH_PRINTERS))){
				Log.i(TAG, "Activity handler message "+REFRESH_PRINTERS+" "+bundle.getString(REFRESH_PRINTERS));
				// Toast with a duration argument of 5 instead of a LENGTH constant.
				Toast.makeText(PrinterManagmentActivity.this, getString(R.string.error_refreshing_printers), 5).show();
			}else if(SHARED_PRINTER.equals(bundle.getString(SHARED_PRINTER))){
				Log.i(TAG, "Activity handler message "+SHARED_PRINTER+" "+bundle.getString(SHARED_PRINTER));
				// Closes the progress dialog opened by makeShare before reporting the result.
				if(waitingDialog!=null){
					waitingDialog.cancel();
				}
				
				String message = getString(R.string.sharing_Printers_failed);
				// Defaults to false when the key is missing, so a Bundle without the flag is
				// reported as a failure.
				boolean success = bundle.getBoolean(SHARED_PRINTER_SUCCESS, false);
				if(success){
					message = getString(R.string.sharing_Printers_done);
				}				
				AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
				builder.setMessage(message)
				       .setCancelable(false)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
				           }
				       });
				builder.show();
			}else if(DELETE_PRINTER.equals(bundle.getString(DELETE_PRINTER))){
				Log.i(TAG, "Activity handler message "+DELETE_PRINTER+" "+bundle.getString(DELETE_PRINTER));
				if(waitingDialog!=null){
					waitingDialog.cancel();
				}
				String message = getString(R.string.deleting_printer_failed);
				boolean success = bundle.getBoolean(DELETE_PRINTER_SUCCESS, false);
				if(success){
					message = getString(R.string.deleting_printer_success);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
				builder.setMessage(message)
				       .setCancelable(false)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();		        	   
				        	   PrinterManagmentActivity.this.finish();
				           }
				       });
				// show is wrapped because the delete result can arrive after the window has gone;
				// the error is only logged.
				try{
					builder.show();
				}catch (Exception e) {
					Log.e(TAG, "Error: loading dialog on closed window ",e);
				}
			}else if(RENAME_PRINTER.equals(bundle.getString(RENAME_PRINTER))){
				Log.i(TAG, "Activity handler message "+RENAME_PRINTER+" "+bundle.getString(RENAME_PRINTER));
				if(waitingDialog!=null){
					waitingDialog.cancel();
				}			
				Log.i(TAG, "RENAME_PRINTER_SUCCESS : "+bundle.getBoolean(RENAME_PRINTER_SUCCESS, false));
				if(bundle.getBoolean(RENAME_PRINTER_SUCCESS, false)){
					String newNamePrinter = bundle.getString(RENAME_PRINTER_NEWNAME);
					TextView namePrinterTextView =(TextView)findViewById(R.id.printer_name_value);
					// The label is changed only for a non-empty new name and when the details
					// layout is the one on screen.
					if(namePrinterTextView!=null && newNamePrinter!=null && newNamePrinter.length()>0){
						namePrinterTextView.setText(newNamePrinter);
					}
				}else{		
					AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
					builder.setMessage(getString(R.string.rename_printer_error))
					       .setCancelable(false)
					       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.cancel();		        	   
					        	   PrinterManagmentActivity.this.finish();
					           }
					       });					
					builder.show();
				}
				
			}else if(bundle.containsKey(ADDEPRINTSUCCESS)){
				if(loadindScreen!=null){
					loadindScreen.cancel();
				}
				boolean success = bundle.getBoolean(ADDEPRINTSUCCESS);
				String message = bundle.getString(ADDEPRINTMESSAGE);	
				
				AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
				builder.setTitle(PrinterManagmentActivity.this.getString(R.string.addhpeprint));
				// A server message takes priority over the success flag and is shown with a hint
				// to correct the address.
				if(message!=null){
					builder.setMessage(message+" "+PrinterManagmentActivity.this.getString(R.string.addinghpeprintmessage_error_correct_address));
				}else{
					if(success){					
						builder.setMessage(PrinterManagmentActivity.this.getString(R.string.addinghpeprintmessage_success));
					}else{
						builder.setMessage(PrinterManagmentActivity.this.getString(R.string.addinghpeprintmessage_error));
					}
				}
				// OK always starts a forced refresh, so a newly added printer shows up in the
				// rebuilt list.
				builder.setPositiveButton(PrinterManagmentActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {		        	   
			        	   //refresh printers
			        	   new PrinterUpdaterAsyncTask(PrinterManagmentActivity.this).execute(true);
			           }
			       });
						
				builder.show();
			}
		}
	};
	
	
	/**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No content view is set here; the details screen sets its own, and the list layout is set
        // when the updater task finishes.
        super.onCreate(savedInstanceState);
        //init dialogs
        dialog = new ProgressDialog(PrinterManagmentActivity.this);
        dialog.setTitle(getString(R.string.please_wait));
        dialog.setMessage(getString(R.string.loading_printers));
        dialog.setIndeterminate(true);
        //do not force printer refresh here...
        forceRefresh = false;
        cacheManager = new PrinterCacheManager(this);
        //check if should show single printer info 
        if(getIntent()!=null && getIntent().getExtras()!=null){
        	if(getIntent().getExtras().get(SHOWPRINTER)!=null){
        		String printerId = getIntent().getExtras().getString(SHOWPRINTER);
        		Log.i(TAG, "showPrinter from intent is :"+printerId);
        		// Looked up from the cache only; a null result still switches to the details step,
        		// and showPrinterDetails then shows the error dialog.
        		showingPrinter = cacheManager.getPrinterById(printerId);
        		
        		if(showingPrinter!=null){
        			Log.i(TAG, "Showing printer:"+showingPrinter.getPrinterName());
        		}else{
        			Log.i(TAG, "No printer found");
        		}
        		// step is set before showPrinterDetails so the options menu is built for the
        		// details screen.
        		step = STEPPRINT_ITEM;  
        		showPrinterDetails();
        	}else if(getIntent().getExtras().get(FORCEPRINTERREFRESH)!=null){
        		// Only the first load uses this value; onResume and the 1001 result both clear it
        		// after starting a task.
        		forceRefresh = getIntent().getExtras().getBoolean(FORCEPRINTERREFRESH);    
        		step = STEPPRINT_LIST;   
        		if(getIntent().getExtras().get(PRINTERNAMEAFTERREFRESH)!=null){
        			suggestedprintername = getIntent().getExtras().getString(PRINTERNAMEAFTERREFRESH);
        		}
        		showingPrinter = null;
        	}
        }else{
        	step = STEPPRINT_LIST;  
        	showingPrinter = null;
        }   
        
    }
    
    /**
     * Loads the printers, asking for authorization first when no account is selected
     */
	@Override
	public void onResume(){
		// Runs on every return to the activity, so the printer list is reloaded each time the list
		// screen comes back.
		super.onResume();
		// Cleared again in onPause; SharedPrinterInvitesTask reads it so a late result does not
		// open a dialog on a hidden activity.
		activityUp = true;
		cacheManager = new PrinterCacheManager(this);
		
		//Just check for show one printer screen
		if(showingPrinter==null){
			if(CurrentPreferencesUtils.hasAccountSelected(this)){
				// forceRefresh becomes ids[0] in doInBackground and tells the cache manager
				// whether to fetch again.
				new PrinterUpdaterAsyncTask(this).execute(forceRefresh);	
				//make sure that only first call of on resume will force one refresh
				forceRefresh = false;	
			}else{
				//pick the token.
				Intent authIntent = AuthDialogActivity.getAuthorizationIntent(this, "cloudprint", "https://www.googleapis.com/auth/cloudprint", "cloudprint", true);
				// The result comes back to onActivityResult under request code 1001.
				startActivityForResult(authIntent, 1001);
			}
		}
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Checked by SharedPrinterInvitesTask before showing its dialog.
		activityUp = false;
	}
	
	@Override
	protected void onStop(){
		// Dismisses any of the three progress dialogs still showing, so none stays attached to a
		// stopped window; the logs before and after record their state.
		super.onStop();
		//dismiss dialogs so they do not leak
		Log.i(TAG, "closing dialog on rotattation isshowing:"+(waitingDialog==null?"false":waitingDialog.isShowing()));
		Log.i(TAG, "closing dialog on rotattation isshowing:"+(loadindScreen==null?"false":loadindScreen.isShowing()));
		Log.i(TAG, "closing dialog on rotattation isshowing:"+(dialog==null?"false":dialog.isShowing()));
		if(waitingDialog!=null&&waitingDialog.isShowing()){
			waitingDialog.dismiss();
			
		}
		if(loadindScreen!=null&&loadindScreen.isShowing()){
			loadindScreen.dismiss();
		}			
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		
		Log.i(TAG, "closing dialog on rotattation isshowing:"+(waitingDialog==null?"false":waitingDialog.isShowing()));
		Log.i(TAG, "closing dialog on rotattation isshowing:"+(loadindScreen==null?"false":loadindScreen.isShowing()));
		Log.i(TAG, "closing dialog on rotattation isshowing:"+(dialog==null?"false":dialog.isShowing()));		
		
	}
	
	/**
	 * Puts the preferred account, or a not-configured text when there is none, in the action bar
	 * subtitle; any exception from the action bar is printed and ignored.
	 */
	private void updateAccountInfo(){		
		//just a helper text
		StringBuilder textBuider = new StringBuilder();
		//update account name or not account name color...
		String account = CurrentPreferencesUtils.getPreferedAccount(this);
		if(account!=null){			
			textBuider.append(account);	
		}else{
			textBuider.append(getString(R.string.account_not_configured));
		}
		try{
			//update actionbar if available
			if(getSupportActionBar()!=null){								
				getSupportActionBar().setSubtitle(textBuider.toString());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a progress dialog and calls addEprinter on a worker thread with the stored
	 * "cloudprint" authorization; the handler's ADDEPRINTSUCCESS branch closes the dialog and
	 * reports.
	 */
	private void addEprint(final String eprinter){
		Log.i(TAG, "add Eprint ");
		loadindScreen  = ProgressDialog.show(this, "",getString(R.string.addinghpeprintmessage)+":"+eprinter+"  . "+getString(R.string.please_wait), true);
		loadindScreen.show();

		// A plain thread, so the network call stays off the main thread; only the handler touches
		// the UI.
		new Thread(){
			public void run(){
				CloudPrintResponse response;
				try {
					response = CloudPrintManager.addEprinter(CredentialsDB.getInstance(PrinterManagmentActivity.this).getAuthorization("cloudprint"), eprinter);
				
					// A result is posted when the call returns. When it throws, a failure is
					// posted so the handler still closes the loading dialog.
					Message msg = new Message();
					Bundle bundle = new Bundle();
					// The result flag and the server message go together so the handler can choose
					// the text to show.
					bundle.putBoolean(ADDEPRINTSUCCESS, response.isSuccess());
					bundle.putString(ADDEPRINTMESSAGE, response.getMessage());
					msg.setData(bundle);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean(ADDEPRINTSUCCESS, false);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}		
		}.start();
	}
	
    /**
     * Rebuilds the whole list screen from printerMap; it runs after each printer load and on every
     * search submit or text change.
     */
    public void setScreenPrinterManagment()
    {
    	Log.i(TAG, "setScreenPrinterManagment ");
    	updateAccountInfo();
    	//main layout
		setContentView(R.layout.printer_management_list);	
		
		// The query is read from the action bar view, which outlives setContentView, so typed text
		// survives the rebuild.
		String query = null;
		if(searchView!=null){
			query = searchView.getQuery().toString();
		}
		
		// The action bar count and the list both use this filtered list, so the count matches what
		// is shown.
		List<Printer> printers = Utilities.getFilteredPrinters(printerMap, query);
		
		// A bold white custom view in the action bar shows the number of printers left after
		// filtering.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(100, 0, 0, 0);
		textView.setTextColor(Color.WHITE);
        textView.setTypeface(null, android.graphics.Typeface.BOLD);
        textView.setTextSize(34);//primary text size
        textView.setText(String.valueOf(printers.size()));
        getSupportActionBar().setCustomView(textView);
		//List printers
    	List<Printer> orderedPrinters = Utilities.getOrderedPrinters(printers, false);    
    	final ListView listView =  (ListView)findViewById(R.id.select_printer);
    	listView.setAdapter(new CompletePrinterAdapter(PrinterManagmentActivity.this, Utilities.getOrderedPrinters(orderedPrinters,false)));
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);    	
    	//open the details of the selected printer
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {  
    			// The item comes from the adapter at the clicked position, so it refers to the
    			// filtered and ordered list, not to printerMap.
    			Printer selectedPrinter = (Printer)listView.getAdapter().getItem(position);
    			if(selectedPrinter!=null){
    				Log.i(TAG, "Printer id from List is :"+selectedPrinter.getId()+" name :"+selectedPrinter.getPrinterName());
    			}else{
    				Log.i(TAG, "Printer from list is null");
    			}
    			// Details open in a new instance of this activity with the SHOWPRINTER extra; this
    			// list instance stays underneath.
    			Intent i = new Intent(PrinterManagmentActivity.this, PrinterManagmentActivity.class);
    			Bundle extras = new Bundle();
    			extras.putString(SHOWPRINTER, selectedPrinter.getId());
    			i.putExtras(extras);
    			PrinterManagmentActivity.this.startActivity(i);
    		}
    	});
    	
    	//Looking for share invites only the first time
    	if(comingFromOnCreate){
    		new SharedPrinterInvitesTask().execute();
    		comingFromOnCreate = false;
    	}
    	
		initAdInstance("AD_UNIT_ID_PRINTER_LIST");
    }
    
    /**
     * Fills the details layout for showingPrinter and wires each action row; with a null printer
     * it shows an error dialog that offers to send a log or to return to the list.
     */
    public void showPrinterDetails(){	
    	// Pattern for the created, updated and accessed times, year first down to minutes, fixed
    	// to the US locale.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    	//set details for the selected printer
    	if(showingPrinter==null){
    		Log.i(TAG, "Printer is null");
    		AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
		   builder.setMessage(getString(R.string.error_opening_printer_detail))
		          .setCancelable(false)		          
		          .setPositiveButton(getString(R.string.send_log), new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
		            	  Intent j = new Intent(PrinterManagmentActivity.this, SendLogActivity.class);
		        		   Bundle extras = new Bundle();
		        		   extras.putString("appinfo", "showingPrinter in printer detail was null");
		        		    j.putExtras(extras);
		        		    PrinterManagmentActivity.this.startActivity(j);
		              }
		          }).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		               // OK forces a refresh, whose result replaces this screen with the printer
		               // list.
		               public void onClick(DialogInterface dialog, int id) {		            	 
		            	   dialog.cancel();
		            	   //refresh and go to printer list
		              	  new PrinterUpdaterAsyncTask(PrinterManagmentActivity.this).execute(true);
		               }
		           }); ;
		    AlertDialog alert = builder.create();
		    alert.show();    		
    	}else{
    		Log.i(TAG, "Printer is NOT NULL");    		
    		//set account info
    		updateAccountInfo();
    		
    		// The content view is set before any lookup below, because findViewById only searches
    		// the current layout.
    		setContentView(R.layout.show_printer_info);
    		TextView namePrinterTextView =(TextView)findViewById(R.id.printer_name_value);
    		namePrinterTextView.setText(showingPrinter.getPrinterName());
    		TextView createdTextView =(TextView)findViewById(R.id.printer_created_value);
    		// The stored times are passed to the Date constructor, which takes milliseconds since
    		// the epoch.
    		createdTextView.setText(sdf.format(new Date(showingPrinter.getCreateTime())));
    		TextView updatedTextView =(TextView)findViewById(R.id.printer_updated_value);
    		updatedTextView.setText(sdf.format(new Date(showingPrinter.getUpdateTime())));
    		TextView acessTextView =(TextView)findViewById(R.id.printer_accessed_value);
    		acessTextView.setText(sdf.format(new Date(showingPrinter.getAccessTime())));
    		
    		TextView connectionStatusTextView =(TextView)findViewById(R.id.connectionstatus);
    		// Concatenating with an empty string turns the status into text whatever its type.
    		connectionStatusTextView.setText("" + showingPrinter.getConnectionStatus());
    		
    		TextView eprintaddressTextView =(TextView)findViewById(R.id.eprintaddress);
    		// The address row appears only for printers with an "email" tag; otherwise both the
    		// value and its label are hidden.
    		if(showingPrinter.hasTagValue("email")){    			
    			eprintaddressTextView.setVisibility(View.VISIBLE);
    			eprintaddressTextView.setText("" + showingPrinter.getTagValue("email"));
    		}else{
    			TextView eprintaddressTextViewText =(TextView)findViewById(R.id.eprintaddress_text);
    			eprintaddressTextView.setVisibility(View.GONE);
    			eprintaddressTextViewText.setVisibility(View.GONE);
    		}
    		
    		
    		
    		// Sharing starts with the system contact picker; if no app handles ACTION_PICK, a
    		// dialog asks for the address to be typed instead.
    		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.share_printer);	
    		shareLayout.setOnClickListener(new View.OnClickListener() {				
  				public void onClick(View v) {
  					try{
  						 Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);    					
  	    					PrinterManagmentActivity.this.startActivityForResult(intent, PICK_CONTACT);    					
  	    					Toast.makeText(getApplicationContext(),getString(R.string.choose_a_contact_to_share_with),Toast.LENGTH_LONG).show();
  					}catch (ActivityNotFoundException e) {						
						AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
						builder.setTitle(getString(R.string.email_share_printer_with));
						builder.setMessage(getString(R.string.please_insert_email_to_share));
						final EditText input = new EditText(PrinterManagmentActivity.this);  				
						builder.setView(input); 
						//It means that contact app is not available...
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {						        	   						        	   
					        	   String tempShareEmail = input.getText().toString();     					        	   
					        	   // Validation is left to makeShare, which rejects a malformed or
					        	   // empty address with an error dialog.
					        	   if(tempShareEmail!=null){
					        		   makeShare(tempShareEmail);
					        	   }
					           }
					     });
						 builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {					        	   					        	   
					           }
					     });
						 
						builder.show();   
					}
  				}
  		});
    		
    		
    		// Stores the shown printer as preferred and sets the static flag in CloudPrint after
    		// the user confirms.
    		LinearLayout setPrinterDefaultLayout = (LinearLayout) findViewById(R.id.setprinterdefault);	
    		setPrinterDefaultLayout.setOnClickListener(new View.OnClickListener() {				
  				public void onClick(View v) {  					
  					Log.i(TAG, "printer choosen:"+showingPrinter.getPrinterName());	
  					AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
  				builder.setMessage(getString(R.string.choose_default_printer1)+" \""+showingPrinter.getPrinterName()+"\" " +getString(R.string.choose_default_printer2))
  				       .setCancelable(false)
  				       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
  				           public void onClick(DialogInterface dialog, int id) {
  				        	   CurrentPreferencesUtils.setPreferedPrinter(PrinterManagmentActivity.this, showingPrinter);
  				        	   CloudPrint.hasPrinterSelected = true;

  				        	   // The try block only writes a log line.
  				        	   try{
  				        		   Log.i(TAG, "Refresh printer info");
  				        	   }catch (Exception e) {
  				        		   Log.i(TAG, "Refresh printer info err :",e);
  							}
  				           }
  				       })
  				       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
  				           public void onClick(DialogInterface dialog, int id) {
  				                dialog.cancel();
  				           }
  				       });
  				AlertDialog alert = builder.create();
				alert.show();
  				}
  		});
    		
    		// Opens a dialog prefilled with the current name; the rename runs on a worker thread
    		// and the handler's RENAME_PRINTER branch reports it.
    		LinearLayout renamePrinterLayout = (LinearLayout) findViewById(R.id.rename_printer);	
    		
    		renamePrinterLayout.setOnClickListener(new View.OnClickListener() {				
  				public void onClick(View v) {
  					AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
    					builder.setTitle(getString(R.string.rename_printer));
    					builder.setMessage(getString(R.string.rename_printer_message));
    					final EditText input = new EditText(PrinterManagmentActivity.this);   					
    					input.setText(showingPrinter.getPrinterName());
    					builder.setView(input);    					
    					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
   					           public void onClick(DialogInterface dialog, int id) {
   					        	   final String newName = input.getText().toString();     					        	   
   					        	   // Names shorter than 2 characters get a toast and no request is
   					        	   // sent.
   					        	   if(newName!=null &&newName.length()>=2){
   					        		  waitingDialog = ProgressDialog.show(PrinterManagmentActivity.this, 
   					        				  "",getString(R.string.renaming_printer)+" \""+showingPrinter.getPrinterName()+"\" "
   					        				  +"to"+" \""+newName.trim()+"\" "+getString(R.string.please_wait), true);
   					        		waitingDialog.show();
   					        		
   					        		new Thread(){
   					    				public void run(){		
   					    					//perform the server request
   					    					boolean success = cacheManager.renamePrinter(showingPrinter.getId(), newName.trim());
   					    					Log.i(TAG, "boolean success: "+success);
   					    					
   					    					Message msgSuccessRename = new Message();
   					    					Bundle bundle = new Bundle();
   					    					bundle.putString(RENAME_PRINTER, RENAME_PRINTER);
   					    					bundle.putBoolean(RENAME_PRINTER_SUCCESS, success);
   					    					bundle.putString(RENAME_PRINTER_NEWNAME, newName.trim());
   					    					msgSuccessRename.setData(bundle);
   					    					handler.sendMessage(msgSuccessRename);
   					    				}		
   					    			}.start();   					        		
   					        	   }else{
   					        		Toast.makeText(PrinterManagmentActivity.this, getString(R.string.invalid_printer_name), Toast.LENGTH_LONG).show();
   					        	   }
   					           }
   					     });
    					 builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    					           public void onClick(DialogInterface dialog, int id) {
    					                dialog.cancel();
    					           }
    					     });
    				builder.show();
  				}
  		});
    		
		
    		// Opens JobsActivity for the shown printer, passing its id under PRINTER_ID.
    		LinearLayout printJobs = (LinearLayout)findViewById(R.id.printjobs);
    		printJobs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent j = new Intent(PrinterManagmentActivity.this, JobsActivity.class);
				   Bundle extras = new Bundle();
				   extras.putString(PRINTER_ID, showingPrinter.getId());
				    j.putExtras(extras);
				    PrinterManagmentActivity.this.startActivity(j);
			}
		});
	
    		// Deletion asks for confirmation, then runs deletePrinterById on a worker thread; the
    		// handler reports the result and finishes the activity.
    		LinearLayout deletePrinter = (LinearLayout)findViewById(R.id.delete_printer);
    		deletePrinter.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
					builder.setMessage(getString(R.string.delete_printer_part1)+" \""
							+ showingPrinter.getPrinterName()
							+"\" . "+getString(R.string.delete_printer_part2))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();	
				              	  waitingDialog = ProgressDialog.show(PrinterManagmentActivity.this, 
		  					        				  "",getString(R.string.deleting)+" \""+showingPrinter.getPrinterName()+"\" . "+getString(R.string.please_wait), true);
		  					  waitingDialog.show();
		  					  new Thread(){
		  		    				public void run(){		    					
		  		    					// Runs off the main thread because deletePrinterById may
		  		    					// contact the server.
		  		    					boolean success = cacheManager.deletePrinterById(showingPrinter.getId());
		  		    					
		  		    					Message msg2 = new Message();
		  		    					Bundle bundle =  new Bundle();
		  		    					bundle.putString(DELETE_PRINTER, DELETE_PRINTER);
		  		    					bundle.putBoolean(DELETE_PRINTER_SUCCESS, success);
		  		    					msg2.setData(bundle);		  		    					
		  		    					handler.sendMessage(msg2);
		  		    				}		
		  		    			}.start();  					    										    
				           }
				       })
				       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	    dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
    		});
    		
    		//if not shared change and allow share and edit
    		TextView sharedTextValue =(TextView)findViewById(R.id.shared_value);    		
    		// For a printer the user does not own, the delete, share and rename rows get a
    		// listener that only shows a toast; set-default and print jobs keep their normal
    		// actions.
    		if(!showingPrinter.isMine()){
    			
    			sharedTextValue.setText(getString(R.string.isshared));
    			View.OnClickListener shareListener = new View.OnClickListener() {				
					
					@Override
					public void onClick(View v) {
						Toast.makeText(PrinterManagmentActivity.this, getString(R.string.isshared), Toast.LENGTH_LONG).show();						
					}
				};
				
				deletePrinter.setOnClickListener(shareListener);
				shareLayout.setOnClickListener(shareListener);
				renamePrinterLayout.setOnClickListener(shareListener);
    		}else{
    			// INVISIBLE hides the shared label but keeps its space in the layout.
    			sharedTextValue.setVisibility(View.INVISIBLE);
    			deletePrinter.setEnabled(true);
    			shareLayout.setEnabled(true);
    			renamePrinterLayout.setEnabled(true);
    		}
    		
			initAdInstance("AD_UNIT_ID_PRINTER_DETAILS");
    	}
    }
    
    /**
     * Handles the contact picker result (PICK_CONTACT) and the authorization result (1001); other
     * request codes are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "requestcode:"+requestCode);
        Log.i(TAG, "resultcode:"+resultCode);
        if(data!=null){
        	Log.i(TAG, "resultcode:"+data.getExtras());
        }
        
        switch (requestCode) {
	        case PICK_CONTACT:
	            if(RESULT_OK==resultCode){
	            	// The last segment of the picked contact's URI is its contact id, used to
	            	// select that contact's email rows.
	            	Uri contactData = data.getData();
	            	Cursor cursor = getContentResolver().query(
	            	        Email.CONTENT_URI,
	            	        null,
	            	        Email.CONTACT_ID + " = ?",
	            	        new String[] { contactData.getLastPathSegment() },
	            	        null);
	            	
	            	// The array is sized from the row count and filled in cursor order, one
	            	// address per row.
	            	final  String[] items = new String[cursor.getCount()];
	            	int i = 0;
	            	while(cursor.moveToNext()){
	            		String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
	            		String emailType = cursor.getString(cursor.getColumnIndex(Email.TYPE));
	            		Log.i(TAG, "email:"+(email!=null?email.length():"null"));
	            		Log.i(TAG, "emailtype:"+emailType);
	            		items[i] = email;
	            		i++;
	            	}
	            	cursor.close();
	            	
	            	// A contact without email rows gets a warning instead of a choice list.
	            	if(items.length==0){
	            		showWarningMessageDialog(getString(R.string.this_contact_has_no_emails));
	            	}else{
	            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            		builder.setTitle(getString(R.string.email_share_printer_with));
	            		// Choosing an address closes the list and shares the shown printer with it
	            		// through makeShare.
	            		builder.setItems(items, new DialogInterface.OnClickListener() {
		    			    public void onClick(DialogInterface dialog, int item) {
		    			    	dialog.cancel();
		    			    	makeShare(items[item]);
		    			    }
	            		});
	            		builder.show();
	            	}
	            }
	        	break;
	        
    	   case 1001:
	            // Loading starts only when the auth activity returns RESULT_OK with an
	            // "authtokenresult" extra equal to 1.
	            if (RESULT_OK == resultCode && requestCode == 1001 && data!=null && data.getExtras()!=null && data.getExtras().containsKey("authtokenresult") && data.getExtras().getInt("authtokenresult") == 1) {
	            	Log.i(TAG, "Token is available !");
	            	 // The same single-use forceRefresh rule as in onResume applies here.
	            	 new PrinterUpdaterAsyncTask(this).execute(forceRefresh);
	            	 //make sure that only one call will force a refresh
	  				forceRefresh = false;	
	            	
	            }else{
	            	Log.i(TAG, "No token is available !");
		        	   // Yes starts the authorization again under 1001, with the four-argument
		        	   // overload; No only closes the dialog.
		        	   AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
					builder.setMessage(R.string.unssuccessful_authorization)
						       .setCancelable(false)
						       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {				        	
						        	   //retry since the auth failed
						        	   Intent authIntent = AuthDialogActivity.getAuthorizationIntent(PrinterManagmentActivity.this, "cloudprint", "https://www.googleapis.com/auth/cloudprint", "cloudprint");
				        		    	startActivityForResult(authIntent, 1001);
						           }
						       })
						       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						            	dialog.cancel();
						           }
						       });
					AlertDialog alert = builder.create();
					alert.show();	            	
	            }
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Shares the shown printer with the given email
     */
    private void makeShare(final String tempShareEmail){
    	// The trimmed address must pass Utilities.checkEmail; otherwise an error dialog is shown
    	// and nothing is sent.
    	if(Utilities.checkEmail(tempShareEmail.toString().trim())){
			Log.i(TAG, "Valid email...");
			//start sharing the printer
	  		 waitingDialog = ProgressDialog.show(PrinterManagmentActivity.this, 
	  			        				  "",getString(R.string.sharing_Printers_wait_message)+" \""+showingPrinter.getPrinterName()+"\" "
	  			        				  +getString(R.string.with)+" \""+tempShareEmail+"\" . "+getString(R.string.please_wait), true);
	  			    waitingDialog.show();
	  		 			    
				new Thread(){
    				public void run(){
    					
    					// Runs on a worker thread with the stored "cloudprint" authorization; the
    					// handler's SHARED_PRINTER branch reports the boolean result.
    					boolean success = CloudPrintManager.sharePrinter(CredentialsDB.getInstance(PrinterManagmentActivity.this).getAuthorization("cloudprint"),showingPrinter.getId(), tempShareEmail.toString().trim());
    					
    					Message msg2 = new Message();
    					Bundle bundle =  new Bundle();
    					bundle.putString(SHARED_PRINTER, SHARED_PRINTER);
    					bundle.putBoolean(SHARED_PRINTER_SUCCESS, success);
    					msg2.setData(bundle);
    					
    					handler.sendMessage(msg2);
    				}		
    			}.start();
			
			
		}else{
			Log.i(TAG, "Invalid email...");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
			builder.setMessage(getString(R.string.email_not_valid))
			       .setCancelable(false)							      
			       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {										        	
			        	   //just cancel
			        	   dialog.cancel();
			           }
			       });
			
			AlertDialog futureAlertWarningMessage = builder.create();
			futureAlertWarningMessage.show();		
			
		}
    }
    
    
    
    /**
     * Shows a one-button message dialog, cancelling the previous warning first so only one is
     * shown.
     */
    private void showWarningMessageDialog(String message){
 	   if(alertWarningMessage!=null){
 		  alertWarningMessage.cancel();
 	   }	   
 	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   builder.setMessage(message)
 	          .setCancelable(false)
 	          .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
 	              public void onClick(DialogInterface dialog, int id) {
 	            	  dialog.cancel();
 	              }
 	          });
 	       alertWarningMessage = builder.create();
 	       alertWarningMessage.show();        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Only calls the superclass.
    	super.onConfigurationChanged(newConfig);
    }
    
    private HashMap<String,List<Printer>> getPrinterListByProxy(){
    	HashMap<String,List<Printer>> printersByProxy =  new HashMap<String, List<Printer>>();
    	for(String k:printerMap.keySet()){
    		Printer p =  printerMap.get(k);
    		List<Printer> temp =  null;
    		// A new list is created the first time a proxy value is met.
    		if(!printersByProxy.containsKey(p.getProxy())){
    			temp =  new ArrayList<Printer>();
    		}else{
    			temp =  printersByProxy.get(k);
    		}    		
    		temp.add(p);
    		   		
    		printersByProxy.put(p.getProxy(), temp);
    	}    	
    	return printersByProxy;
    }
    
    /**
     * Search and actions are added only on the list screen; the details screen gets only what the
     * superclass adds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         
    	//Add search and actions for the printer list
    	if(step == STEPPRINT_LIST){  
    		
    		// Built with the action bar's themed context so the search field matches the bar's
    		// style.
    		searchView = new SearchView(getSupportActionBar()
    		        .getThemedContext());
    		
    		searchView
    		        .setQueryHint("Search for printers...");
    		searchView.setIconified(true);
    		
    		// Both callbacks rebuild the list with the current query and return false, leaving the
    		// SearchView's default handling in place.
    		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {					
					System.err.println("query:"+ query);
					setScreenPrinterManagment();
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					setScreenPrinterManagment();
					System.err.println("query2:"+ newText);
					return false;
				}
			});
    		
    		    		
	        // The search item always stays in the action bar with the SearchView as its action
	        // view.
	        menu.add("Search")
            .setIcon(R.drawable.abs__ic_search)
            .setActionView(searchView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	         
	        // Add items to the action bar.
	    	menu.add(Menu.NONE, MENU_REFRESH_PRINTERS, Menu.NONE,getString(R.string.refreshprinters))
	              .setIcon(R.drawable.navigation_refresh)              
	              .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    	menu.add(Menu.NONE, MENU_REFRESH_INVITES, Menu.NONE,getString(R.string.receivedsharedprinters))
	              .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    	menu.add(Menu.NONE, MEMU_ADD_HP_EPRINT, Menu.NONE,getString(R.string.addhpeprint))    	
	              .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
	    	menu.add(Menu.NONE, MENU_GET_HELP, Menu.NONE,getString(R.string.helpaddprinters))              
	              .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	}
	         
         return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {       
		case MENU_REFRESH_PRINTERS:
			//always redo printers
    		new PrinterUpdaterAsyncTask(this).execute(true);
			return true;
		case MENU_REFRESH_INVITES:
			// Fetches invitations again on demand; a dialog appears only if some are found and the
			// activity is resumed.
			new SharedPrinterInvitesTask().execute();
			return true;
		case MEMU_ADD_HP_EPRINT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.addhpeprint));
			builder.setMessage(getString(R.string.addhpeprintdialogmessage));
			final EditText input = new EditText(PrinterManagmentActivity.this);			
			builder.setView(input); 
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
			         	String eprinter = input.getText().toString(); 
			         	// The suffix test lowercases the input, so an address already ending in
			         	// the suffix in any case is left unchanged; otherwise, for example,
			         	// "office" becomes "office" plus the suffix.
			         	if(eprinter!=null&&!eprinter.toLowerCase().endsWith("@hpeprint.com")){
			         		Log.i(TAG, "Fixing email adding @hpeprint.com to "+eprinter);
			         		eprinter = eprinter+"@hpeprint.com";
			         	}
			         	addEprint(eprinter);
			         }
			     });
			 builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
			         	
			         }
			     });
			builder.show();
			return true;
		case MENU_GET_HELP:
			startActivity(new Intent(this,HelpActivity.class));
    		return true;
		default:
			break;
    	}
       // Unknown item ids fall through to false so other handlers can process them.
       return false;
    }


	/**
	 * Loads printers in the background; ids[0] is the force-refresh flag passed on to
	 * PrinterCacheManager.getAllPrinters.
	 */
	class PrinterUpdaterAsyncTask extends AsyncTask<Boolean, Void, HashMap<String,Printer>>{
    	
    	private Context ctx =  null;
    	
    	public PrinterUpdaterAsyncTask(Context ctx){
    		this.ctx =  ctx;
    	}
    	
    	/**
    	 * The title and message are reset each time because the invitation task may have replaced
    	 * the message of the shared dialog.
    	 */
    	protected void onPreExecute() { 
    		Log.i(TAG, "Starting to update printers");
			dialog.setTitle(getString(R.string.please_wait));
			dialog.setMessage(getString(R.string.loading_printers));
    		dialog.show();    		
    	}
    	
    	
        protected HashMap<String,Printer> doInBackground(Boolean... ids) {
        	// A separate cache manager is made for the background thread, built from the context
        	// given to the task.
        	PrinterCacheManager printManager =  new PrinterCacheManager(ctx);
			return printManager.getAllPrinters(null,ids[0]);
        }
        
        protected void onPostExecute(HashMap<String,Printer> printerMapTemp) {
        	Log.i(TAG, "Printers updated");
        	// A null result means loading failed: a network toast is shown and the previous
        	// printerMap stays.
        	if(printerMapTemp!=null){
        		printerMap = printerMapTemp;
        	}else{
        		Toast.makeText(ctx, ctx.getString(R.string.network_error), Toast.LENGTH_LONG).show();
        	}
        	
        	//try to select printer
        	if(suggestedprintername!=null && CloudPrint.printerSelected==null && printerMap!=null){
        		Log.i(TAG, "Trying to guess selected printer from new list");
        		for(String p:printerMap.keySet()){
        			Printer potential = printerMap.get(p);
        			if(potential!=null && suggestedprintername.equalsIgnoreCase(potential.getPrinterName())){
        				//do match select as printer
        				CurrentPreferencesUtils.setPreferedPrinter(PrinterManagmentActivity.this, potential);
        			}
        		}
        	}
        	
        	// cancel is wrapped because the window may already be detached, for example during a
        	// rotation.
        	if(dialog!=null){
    			try{
    				dialog.cancel();
    			}catch (Exception e) {
        			Log.i(TAG, "window not attacched error",e);
				}
        	}
        	
    		// The list is rebuilt even after a failure, showing the previous printers.
    		setScreenPrinterManagment();
        }
   }
    
    
   /**
    * Accepts (true) or declines (false) every invitation in printersShared, then starts a forced
    * refresh.
    */
   class ProcessingPrinterShareInviteAsyncTask extends AsyncTask<Boolean, Void, Void>{
    
    String loadingMessage =  null;
    
    public ProcessingPrinterShareInviteAsyncTask(String loadingMessage) {
		super();
		this.loadingMessage = loadingMessage;
	}
    	
    	protected void onPreExecute() { 
    		Log.i(TAG, "Starting to ProcessingPrinterShareInvite");
    		// The title comes from a resource; the message is replaced only when one was given,
    		// otherwise the last text stays.
    		dialog.setTitle(R.string.please_wait);
    		if(loadingMessage!=null){
    			dialog.setMessage(loadingMessage);
    		}
    		dialog.show();
    	}
    	
    	
        protected Void doInBackground(Boolean... ids) {
        	// Iterates the list stored by SharedPrinterInvitesTask; the result of each call is not
        	// checked.
        	for(PrinterInvitation p: printersShared){
        		CloudPrintManager.processPrinterInvitation(CredentialsDB.getInstance(PrinterManagmentActivity.this).getAuthorization("cloudprint"), p.getSharedPrinter().getId(), ids[0]);
        	}
			return null;
        }
        
        protected void onPostExecute(Void result) {
        	if(dialog!=null){
    			try{
    				//sometimes due lag in fast rotation window not to be attached yet
    				dialog.cancel();
    			}catch (Exception e) {
    				Log.i(TAG, "window not attacched error",e);
				}
        	}
        	// A forced refresh makes accepted printers show in the rebuilt list.
        	new PrinterUpdaterAsyncTask(PrinterManagmentActivity.this).execute(true);
        	super.onPostExecute(result);
        }
   }
   
   /**
    * Same loading steps as PrinterUpdaterAsyncTask, except that onPreExecute shows the shared
    * dialog without resetting its title or message.
    */
   class PrinterShareAsyncTask extends AsyncTask<Boolean, Void, HashMap<String,Printer>>{
   	
	   	private Context ctx =  null;
	   	
	   	public PrinterShareAsyncTask(Context ctx){
	   		this.ctx =  ctx;
	   	}
	   	
	   	protected void onPreExecute() { 
	   		Log.i(TAG, "Starting to update printers");	   		
	   		dialog.show();
	   	}
	   	
	   	
	    protected HashMap<String,Printer> doInBackground(Boolean... ids) {
	    	PrinterCacheManager printManager =  new PrinterCacheManager(ctx);
	    	return printManager.getAllPrinters(null,ids[0]);
	    }
	    
	    protected void onPostExecute(HashMap<String,Printer> printerMapTemp) {
	    	Log.i(TAG, "Printers updated");
	    	if(printerMapTemp!=null){
	    		printerMap = printerMapTemp;
	    	}else{
	    		Toast.makeText(ctx, ctx.getString(R.string.network_error), Toast.LENGTH_LONG).show();
	    	}
	    	
	    	//try to select printer
	    	if(suggestedprintername!=null && CloudPrint.printerSelected==null && printerMap!=null){
	    		Log.i(TAG, "Trying to guess selected printer from new list");
	    		for(String p:printerMap.keySet()){
	    			Printer potential = printerMap.get(p);
	    			if(potential!=null && suggestedprintername.equalsIgnoreCase(potential.getPrinterName())){
	    				//do match select as printer
	    				CurrentPreferencesUtils.setPreferedPrinter(PrinterManagmentActivity.this, potential);
	    			}
	    		}
	    	}
	    	
	    	if(dialog!=null){
				try{
					dialog.cancel();
				}catch (Exception e) {
					Log.i(TAG, "window not attacched error",e);
			}
	    	}
	    	
			setScreenPrinterManagment();
	    }
	}
   
   
   /**
    * Fetches the invitations for printers shared with the user; the handler shows and hides the
    * loading banner around the fetch, and invitations found are offered in a yes/no dialog.
    */
   private class SharedPrinterInvitesTask extends AsyncTask<Void, Void, Integer> {
	   
	   protected Integer doInBackground(Void... params) {
		   
		   // Posted from the background thread; the handler shows the banner on the main thread.
		   Message loadingInviteMessage = new Message();
		   Bundle bundle =  new Bundle();
		   bundle.putString(INVITE_SHARED_PRINTER, INVITE_SHARED_PRINTER_START);
		   loadingInviteMessage.setData(bundle);
		   handler.sendMessage(loadingInviteMessage);
		   
		   try{
			   Log.i(TAG, "Looking for shared printers started...");
			   // The field is written here on the background thread and read in onPostExecute,
			   // which AsyncTask runs after this method returns.
			   printersShared = CloudPrintManager.getPrintersSharedWithMe(CredentialsDB.getInstance(PrinterManagmentActivity.this).getAuthorization("cloudprint"));		   		   
			   Log.i(TAG, "Looking for shared printers ended, printers found:"+printersShared.size());
			   return printersShared.size();
		   }catch (Exception e) {
			   Log.i(TAG, "Error getting shared printers ",e);
		   }
		   return 0;	   
	   }


	@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Hides the loading banner before deciding whether to show any dialog.
			Message loadingInviteMessage = new Message();
			Bundle bundle =  new Bundle();
			bundle.putString(INVITE_SHARED_PRINTER, INVITE_SHARED_PRINTER_END);
			loadingInviteMessage.setData(bundle);
			handler.sendMessage(loadingInviteMessage);
			Log.i(TAG, "Printers shared with me, found: "+result);			
			
			//printers found to be shared
			boolean showInvites = false;
			// The dialog lists each invitation as printer name and sender address, one per line.
			if(printersShared!=null &&printersShared.size()>0){
				showInvites = true;    		
			}
			
			StringBuffer buffer = new StringBuffer();
			if(showInvites){
				buffer.append(getString(R.string.looking_for_shared_printers_accept_printers_found));
				for(PrinterInvitation p:printersShared){
					buffer.append("\n"+p.getSharedPrinter().getPrinterName()+" ( "+p.getSenderEmail()+" )");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(PrinterManagmentActivity.this);
				// Always true inside this branch, so both buttons start the processing task.
				final boolean success = showInvites;
				builder.setMessage(buffer.toString())
		       			       .setCancelable(true)
		       			       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		       			           public void onClick(DialogInterface dialog, int id) {				        	   
		       			            	dialog.cancel();		        	   
		       			              	if(success){
		       			        			new ProcessingPrinterShareInviteAsyncTask(getString(R.string.looking_for_shared_printers_accepting)).execute(true);	       			        			
		       			        		}
		       			           }
		       			      });
				if(showInvites){
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			       	           public void onClick(DialogInterface dialog, int id) {			        	   
			       			   	  dialog.cancel();
			       			   	  if(success){
			       	        			new ProcessingPrinterShareInviteAsyncTask(getString(R.string.looking_for_shared_printers_accepting)).execute(false);
			       	        		}
			       			   	  dialog.cancel();
			       			  	}
						});
				}
				// The dialog is shown only while the activity is resumed; otherwise it is dropped
				// and only logged.
				if(activityUp){
					builder.show();
				}else{
					Log.i(TAG, "Wont show window since activity is down");
				}
			}
		}
	   }

	/**
	 * Callback of UserInfoUpdate; its body is empty.
	 */
	@Override
	public void updateAccountAndPrinter(int accountSize, int printerSize) {
		
	}   

   
}
