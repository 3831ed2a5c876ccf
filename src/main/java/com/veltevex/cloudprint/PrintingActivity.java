/*
 * Takes an item handed over by an intent, saves it as a cached file, URL or text through
 * CurrentPreferencesUtils, and submits it to Cloud Print. onCreate classifies the intent, and
 * onResume and onActivityResult route through setRoutingscreen to the intro, the authorization
 * activity (request 1001) or setPrintingScreen, where a background task fills the printer spinner.
 * The print button leads, possibly through a printer-type warning, to printFile, whose worker
 * thread submits the job and posts Bundles to handler, which updates the screen and ends in
 * setAfterPrintScreen. Upload callbacks share the static fileupload size and the stopUpload flag
 * with that thread, while printingStatus, inError and commingFromFailedAuth gate onResume.
 */
package com.veltevex.cloudprint;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltevex.cloudprint.adapter.SimplePrinterAdapter;
import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.db.PrintersDB;
import com.veltevex.cloudprint.dialog.ChoosePrinterSettingsDialog;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.BuildProperties;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemSharedFromOtherApp;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.PrintJobResult;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Receives items shared from other apps (or from this app)
 * and sends them to Google Cloud Print.
 */
public class PrintingActivity extends BaseActivity implements CountingRequestEntity.ProgressListener  {

	public final static String TAG =  "cloudprint:"+PrintingActivity.class.getSimpleName();

	/**
	 * Bundle keys and values exchanged with handler: the worker puts PRINTING_START or
	 * PRINTING_END under PRINTING, and handleMessage compares the strings under REFRESH_ACCOUNTS
	 * and PRINTING with the matching start and end values to show or hide the progress views.
	 */
	private static final String REFRESH_ACCOUNTS = "refreshaccounts";
	private static final String REFRESH_ACCOUNTS_START = "startrefreshaccounts";
	private static final String REFRESH_ACCOUNTS_END = "endrefreshaccounts";
	private static final String PRINTING = "printing";
	private static final String PRINTING_END = "printingend";
	private static final String PRINTING_START = "printingstart";
	/**
	 * Written into the end-of-print Bundle with the result's message and error type; handleMessage
	 * only logs PRINTING_ERROR and takes the texts shown to the user from the serialized
	 * PrintJobResult instead.
	 */
	private static final String PRINTING_MESSAGE = "printingmessage";
	private static final String PRINTING_ERROR = "printingerror";
	/**
	 * The presence of this key in a Bundle, not its value, makes handleMessage show the
	 * print-error dialog; the int stored under it is ERROR_DURING_PRINT_GENERIC or
	 * ERROR_DURING_PRINT_NO_STORAGE.
	 */
	private static final String ERROR_DURING_PRINT = "errorduringprint";

	/**
	 * Key under which CredentialsDB stores the Cloud Print token, and the token type requested
	 * from AccountManager in doLoginOnCloudprint.
	 */
	public static final String AUTH_TOKEN_TYPE_CLOUD_PRINT = "cloudprint";
	public static final int REQUEST_AUTHENTICATE = 0;


	public static boolean hasPrinterSelected = false;
	/**
	 * Preference keys for the don't-ask-again check box in showWarningPrinterType, one for each
	 * printer type that triggers the warning.
	 */
	public final static String DONTASKMEAGAINFORPRINTERTYPEDRIVE  = "dontaskmeagaintoprintertypedrive";
	public final static String DONTASKMEAGAINFORPRINTERTYPEANDROID  = "dontaskmeagaintoprintertypeandroid";

	/**
	 * Byte count the upload progress is measured against. printFile resets it to 0 and sets it to
	 * the item's file size for file items, setFullRequestSize may overwrite it with the whole
	 * request size, and transferred compares each reported count with it. Being static, it is
	 * shared by every instance of this activity.
	 */
	public static long fileupload =0;
	public static String authToken =null;

	public static HashMap<String,Printer> printerList = new HashMap<String,Printer>();
	public static HashMap<String,String> tokenMap = new HashMap<String,String>();
	int selectresource =0;	 

	/**
	 * Created in onCreate; supplies the printer list for the spinner task and the printer lookup
	 * by id on the after-print screen.
	 */
	private PrinterCacheManager printerCacheManager =null;

	/**
	 * If we are to stop the upload
	 */
	private boolean stopUpload = false;

	/**
	 * Static handle assigned in onCreate and used by doLoginOnCloudprint, which runs on the
	 * printing thread, to invalidate and fetch tokens.
	 */
	public static AccountManager accountManager;

	//********************* ACTIVITY VARS START *********************
	/**
	 * Status of printing
	 * 0 -> before print
	 * 1 -> on print
	 * 2 -> after print
	 */
	private static int PRINTING_STATUS_BEFORE_PRINT = 0;
	private static int PRINTING_STATUS_ON_PRINT = 1;
	private static int PRINTING_STATUS_AFTER_PRINT = 2;
	/**
	 * Reset in onCreate and moved forward by handler: PRINTING_START sets ON_PRINT and
	 * PRINTING_END sets AFTER_PRINT. onResume acts only while it is still BEFORE_PRINT, so coming
	 * back to the activity during or after a print keeps the current screen instead of re-routing.
	 */
	private int printingStatus = PRINTING_STATUS_BEFORE_PRINT;

	/**
	 * Set by setAfterPrintScreen; onCreateOptionsMenu adds the cancel item only while this is
	 * false, and supportInvalidateOptionsMenu makes the menu be rebuilt so the item disappears
	 * once the result is shown.
	 */
	private boolean printingFinished = false;

	/**
	 * Values posted under ERROR_DURING_PRINT: an IOException during submission sends NO_STORAGE
	 * and any other exception sends GENERIC, though handleMessage shows the same dialog for both.
	 */
	private static final int ERROR_DURING_PRINT_GENERIC = 0;
	private static final int ERROR_DURING_PRINT_NO_STORAGE = 1;
	/**
	 * Set by showErrorOnSharing so that onResume, finding no stored item while the error dialog is
	 * up, does not jump back to the main menu and hide the dialog.
	 */
	private boolean inError = false;

	/**
	 * Printers shown in the spinner, in spinner order; the spinner task appends the cached
	 * printers and then replaces the list with its ordered copy, and the selection listener maps a
	 * spinner position straight to an index here.
	 */
	private List<Printer> printerFullList = new ArrayList<Printer>();

	//********************* ACTIVITY VARS END *********************

	AlertDialog whatsnew;


	boolean mIsBound;

	Messenger mService = null;

	public static final String SERVICE_STATUS="servicestatus";
	public static final String SERVICE_STARTING="servicestatusstarting";
	public static final String SERVICE_UP = "servicestatusup";
	public static final String SERVICE_STOPPING = "servicestatusstopping";

	/**
	 * Bundle key whose value is the item's file size as a decimal string; handleMessage parses it
	 * with Integer.valueOf and uses it as the progress bar maximum.
	 */
	public static final String SERVICE_REQUESTSERVINGUPLOADSIZE = "servicestatusrequestservinguploadsize";
	/**
	 * Bundle key whose value is the transferred byte count as a decimal string, posted by
	 * transferred while the count is above 0 and below fileupload.
	 */
	public static final String SERVICE_REQUESTSERVINGUPLOADSTATUS = "servicestatusrequestservinguploadstatus";

	/**
	 * Posted by transferred once the count reaches fileupload; handleMessage then replaces the
	 * progress text with the print-request message.
	 */
	public static final String SERVICE_REQUEST_PRINT = "servicestatusprintrequest";
	/**
	 * Posted by loadingPrinters; handleMessage only changes the progress text to the
	 * refreshing-printers message.
	 */
	public static final String SERVICE_REFRESHPRINTERSAFTERFAILEDUPLOADPRINT = "refreshprintersafterfailedprint";

	public static String PAID_PACKAGE = "com.veltevex.cloudprintpro";
	/**
	 * Value of the activityfrom extra, read in onCreate when the intent carries it.
	 */
	private String methodFrom = "";

	private long fileUpload = 0;

	/**
	 * Set by onActivityResult when authorization did not produce a token; while it is true
	 * onResume skips routing, so the retry dialog stays up instead of another authorization screen
	 * being opened.
	 */
	private boolean commingFromFailedAuth = false;

	//********************* LIFE CYCLE START **********************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Classifies the launching intent into a path, a display name, three flags and a printing
		// type, stores them with CurrentPreferencesUtils.setPrintingInfo, and leaves routing to
		// onResume; any exception while reading the item ends in showErrorOnSharing.
		super.onCreate(savedInstanceState);
		// Logging is initialized before the first Log call below.
		Log.initLog(getApplicationContext());

		// A non-null saved state means the system is recreating the activity; the shared item is
		// not read again, the user is sent to the CloudPrint main screen and onCreate returns
		// before touching the intent.
		if(savedInstanceState ==null){
			Log.i(TAG , "OOOOOOOOOOOOOOOOOo> this activity is running for the first time");
		}else{
			android.util.Log.e(TAG , "OOOOOOOOOOOOOOOOOo> back from a second try intent.. will exit now to main menu");	
			Log.i(TAG , "OOOOOOOOOOOOOOOOOo> back from a second try intent.. will exit now to main menu");	
			final Intent intent = new Intent(this,CloudPrint.class);
			this.startActivity(intent);
			finish();
			return;
		}

		printingFinished = false;
		accountManager = AccountManager.get(this);
		printingStatus = PRINTING_STATUS_BEFORE_PRINT;
		if (this.getIntent() == null || this.getIntent().getExtras() == null
				|| !this.getIntent().getExtras().containsKey("activityfrom")) {
			// ok no valued key
		} else {
			methodFrom = this.getIntent().getExtras()
					.getString("activityfrom");
		}

		printerCacheManager  = new PrinterCacheManager(this);
		if (this.getIntent() != null) {
			Log.i(TAG, "Intent getAction : " + this.getIntent().getAction());
			Log.i(TAG, "Intent getType   : " + this.getIntent().getType());
		}
		// Results of the classification below: path is a cached file path, a URL or mail text;
		// isfile, iswepage and isUrl describe it; printingtype is an ItemToPrint type, left at 0
		// for the test page. All of them go to setPrintingInfo or to showErrorOnSharing.
		String path = null;
		boolean isfile = true;
		boolean iswepage = false;
		boolean isUrl = false;
		int printingtype = 0;
		String type = null;
		String name = null;

		try {
			Intent intent = null;

			// Only intents with extras are classified here; an intent that carries just data skips
			// to the data-stream fallback further down.
			if (this.getIntent() != null && this.getIntent().getExtras()!=null && this.getIntent().getExtras().size()>0 ) {
				Bundle extras = this.getIntent().getExtras();
				Set<String> keys = extras.keySet();
				Log.i(TAG,"Intent extras===========");
				for (String key : keys) {
					// Each key is logged in its own try because a null value makes getClass throw;
					// the failure is logged and the loop goes on with the next key.
					try {
						Log.i(TAG,"Name:"+key);
						Log.i(TAG,"Type:"+extras.get(key).getClass().getName());
						Log.i(TAG,"Value:"+extras.get(key));
					} catch (Exception e) {
						Log.i(TAG,"Problem reading extras : "+e.getMessage());
					}
				}
				Log.i(TAG,"Intent extras===========");
				// A subject or text without recipient addresses is treated as a web page share,
				// unless a stream is attached as well, in which case the stream is what gets
				// printed.
				if((this.getIntent().getExtras().get(Intent.EXTRA_SUBJECT)!=null
						|| this.getIntent().getExtras().get(Intent.EXTRA_TEXT)!=null
						)&&
						(this.getIntent().getExtras().get(Intent.EXTRA_EMAIL)==null)){//Web Page
					if(this.getIntent().getExtras().get(Intent.EXTRA_STREAM)!=null){
						Log.i(TAG,"Webpage with stream.. adobe reader etc");
						// getParcelableExtra yields null when EXTRA_STREAM holds a list, as with
						// several shared items, so the first Uri of the list is used and any
						// further items are ignored.
						Uri imageUri  = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
						Log.i(TAG,"ImageUri before:"+imageUri);
						if(imageUri == null){
							ArrayList<Parcelable> imageUris = this.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
							if(imageUris!=null){
								Log.i(TAG,"ImageUris present:"+imageUris.size());
								if ( imageUris.size()>0){
									imageUri = (Uri) imageUris.get(0);
								}
							}else{
								Log.i(TAG,"ImageUris from parcelable extra is null");
							}											
						}else{
							Log.i(TAG,"ImageUri is null");
						}
						// Resolves the shared Uri, with the intent's MIME type, into the Uri to
						// read plus whatever name and content type could be determined.
						ItemSharedFromOtherApp isfoa = Utilities.getItemSharedFromOtherApps(this,imageUri, this.getIntent().getType());

						Uri uri = isfoa.getUri();
						name= isfoa.getName();
						// A missing or forbidden Uri throws here; the outer catch passes the
						// exception to showErrorOnSharing, which recognizes FileNotFoundException
						// and SecurityException in the trace.
						InputStream fIS = this.getApplicationContext().getContentResolver()
								.openInputStream(uri);
						Log.i(TAG,"Stream opened!! ");
						Log.i(TAG,"imageUri: "+uri + " name :"+name);
						// Without a name the last segment of the Uri string is used, e.g. a Uri
						// ending in /files/report.pdf gives report.pdf.
						if(uri!=null && name == null){
							try{
								String urlEncoded = uri.toString();
								name = urlEncoded.substring(urlEncoded.lastIndexOf("/")+1,urlEncoded.length());
							}catch(Exception e){
								e.printStackTrace();
								Log.i(TAG,"error on getting name: "+Utilities.getStrackTraceFromException(e));
							}
						}
						String contentType = isfoa.getContentType();
						Log.i(TAG,"Type before :"+contentType);
						// A wildcard image type or the mail type is replaced by the type derived
						// from the file name's extension, when a name is known, so the upload
						// carries a concrete type.
						if("image/*".equals(contentType)){
							if(name!= null){
								contentType = Utilities.getMimeTypeFromFile(name);
							}
						}else if("message/rfc822".equals(contentType)){ //its an email
							if(name!= null){
								contentType = Utilities.getMimeTypeFromFile(name);
							}
						}

						Log.i(TAG,"Type after:"+contentType);
						type = contentType;

						// Copies the stream into the cache directory; a null result leaves path
						// null, which later shows the sharing error.
						path = Utilities.saveToCloudprintFolderFromStreamWithContentType(fIS, contentType,getCacheDir().getAbsolutePath());

						Log.i(TAG,"File saved to:  "+path);
						if(path != null){
							// Falls back to the saved file's own name, the part after the last
							// slash.
							if(name == null){
								name = path.substring(path.lastIndexOf("/")+1,path.length());
							}
							printingtype = ItemToPrint.TYPE_FILEFROMSHARE;
						}
					}else{
						// Text or subject without a stream is handed to WebPagePrintingActivity
						// with all extras; iswepage keeps the rest of onCreate from storing an
						// item or reporting a missing path. finish does not stop onCreate, so the
						// account check at its end still runs.
						Log.i(TAG,"Forwarding to webpage activity..");
						intent = new Intent(this, WebPagePrintingActivity.class);
						iswepage = true;
						intent.putExtras(this.getIntent().getExtras());
						this.startActivity(intent);
						finish();
					}
				}else{
					// Reached when recipient addresses are present or when neither subject nor
					// text is set.
					Log.i(TAG,"ENTER ELSE---");
					// Same stream handling as in the web page branch: take the first Uri, resolve
					// name and type, and copy the stream into the cache.
					if(this.getIntent().getExtras().get(Intent.EXTRA_STREAM)!=null){
						Log.i(TAG,"File EXTRA_STREAM");
						Uri imageUri  = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
						Log.i(TAG,"ImageUri before:"+imageUri);
						if(imageUri == null){
							ArrayList<Parcelable> imageUris = this.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
							if(imageUris!=null){
								Log.i(TAG,"ImageUris present:"+imageUris.size());
								if ( imageUris.size()>0){
									imageUri = (Uri) imageUris.get(0);
								}
							}else{
								Log.i(TAG,"ImageUris from parcelable extra is null");
							}											
						}else{
							Log.i(TAG,"ImageUri is null");
						}
						ItemSharedFromOtherApp isfoa = Utilities.getItemSharedFromOtherApps(this,imageUri, this.getIntent().getType());

						Uri uri = isfoa.getUri();
						name= isfoa.getName();	
						InputStream fIS = this.getApplicationContext().getContentResolver()
								.openInputStream(uri);
						Log.i(TAG,"Stream opened!! ");
						Log.i(TAG,"imageUri: "+uri + " name :" + name);
						if(uri!=null && name == null){
							try{
								String urlEncoded = uri.toString();
								name = urlEncoded.substring(urlEncoded.lastIndexOf("/")+1,urlEncoded.length());
							}catch(Exception e){
								e.printStackTrace();
								Log.i(TAG,"error on getting name: "+Utilities.getStrackTraceFromException(e));
							}
						}
						String contentType = isfoa.getContentType();
						Log.i(TAG,"Type before :"+contentType);
						if("image/*".equals(contentType)){
							if(name!= null){
								contentType = Utilities.getMimeTypeFromFile(name);
							}
						}else if("message/rfc822".equals(contentType)){ //its an email
							if(name!= null){
								contentType = Utilities.getMimeTypeFromFile(name);
							}
						}

						Log.i(TAG,"Type after:"+contentType);
						type = contentType;
						path = Utilities.saveToCloudprintFolderFromStreamWithContentType(fIS, contentType, getCacheDir().getAbsolutePath());


						Log.i(TAG,"File saved to:  "+path);
						if(path != null){
							if(name == null){
								name = path.substring(path.lastIndexOf("/")+1,path.length());
							}
							printingtype = ItemToPrint.TYPE_FILEFROMSHARE;
						}
					}else if(this.getIntent().getExtras().get(Intent.EXTRA_SUBJECT)!=null
							&& this.getIntent().getExtras().get(Intent.EXTRA_TEXT)!=null){
						Log.i(TAG,"Webpage or email");
						if(this.getIntent().getExtras().get(Intent.EXTRA_EMAIL)!=null){
							Log.i(TAG,"Email");
							path = this.getIntent().getExtras().getString(Intent.EXTRA_TEXT);

							// The intent's MIME type is kept only when longer than four
							// characters, e.g. text/html (nine) stays while a missing type falls
							// back to text/plain.
							if(this.getIntent().getType() != null && this.getIntent().getType() .length() > 4){
								type = this.getIntent().getType() ;
							}else{
								type = "text/plain";
							}
							// An HTML body is written with an html extension and any other body
							// through the plain overload; the file name is mail_ plus the current
							// time in milliseconds, which keeps repeated shares apart.
							if(type!=null && type.equalsIgnoreCase("text/html")){
								path = Utilities.saveStringToFile("mail_"+System.currentTimeMillis(),"html",path,getCacheDir().getAbsolutePath());
							}else{
								path = Utilities.saveStringToFile("mail_"+System.currentTimeMillis(),path,getCacheDir());
							}
								String subjectExtra = this.getIntent().getExtras().getString(Intent.EXTRA_SUBJECT);
								// The subject becomes the display name; an empty or missing
								// subject gives mail_ followed by the current date string.
								if(subjectExtra==null || subjectExtra.length() == 0){
									name = "mail_"+Utilities.getStringDate();
								}else{
									name = subjectExtra;
								}
								printingtype = ItemToPrint.TYPE_MAILFROMK9;
								isfile = true;
						}
					}else if(this.getIntent().getExtras().get("filefromapp") !=null){
						path = this.getIntent().getExtras().getString("filefromapp");
						name = this.getIntent().getExtras().getString("shared_name");
						if(path != null){
							printingtype = ItemToPrint.TYPE_FILEFROMAPP;
						}
						isfile = true;
						Log.i(TAG , "FILE_FROM_APP :"+path);
						if(name == null){
							name = path.substring(path.lastIndexOf("/")+1,path.length());
						}
					}else if(this.getIntent().getExtras().get("filefrom3rdpartyapp") !=null){
						path = this.getIntent().getExtras().getString("filefrom3rdpartyapp");
						String contentType  = this.getIntent().getExtras().getString("contenttypefrom3rdpartyapp");
						type = contentType;
						String nameOf3rdPartyApp = this.getIntent().getExtras().getString("nameof3rdpartyapp");
						String nameOfFile = this.getIntent().getExtras().getString("filenamefrom3rdpartyapp");
						name = nameOfFile;
						if(path != null){
							printingtype = ItemToPrint.TYPE_FILEFROMAPP;
						}
						isfile = true;
						Log.i(TAG , "3rd party app:"+nameOf3rdPartyApp);
						Log.i(TAG , "Content type :"+contentType);
						Log.i(TAG , "Filename     :"+name);
						Log.i(TAG , "Path         :"+path);
						if(name == null){
							name = path.substring(path.lastIndexOf("/")+1,path.length());
						}
					}else if(this.getIntent().getExtras().get("urlfromapp") !=null){
						path = this.getIntent().getExtras().getString("urlfromapp");
						name = this.getIntent().getExtras().getString("filenamefromapp");
						if(path != null){
							isfile =false;
							isUrl = true;
							if (Utilities.TEST_PAGE.equals(path) ){
								name = "Cloud Print test page";
								printingtype = 0;
								isfile = false;
							}else{
								printingtype = ItemToPrint.TYPE_WEBPAGE;
								isfile =false;
							}
						}else{
							name = null;
						}
					}else if(this.getIntent().getExtras().get("directwebpageprint") !=null){
						path = this.getIntent().getExtras().getString("directwebpageprint");
						name = this.getIntent().getExtras().getString("filenamefromapp");
						if(path != null){
							printingtype = ItemToPrint.TYPE_WEBPAGE_DIRECT;
							isfile =false;
							isUrl = true;
						}else{
							name = null;
						}
					}else if(this.getIntent().getExtras().get("threadfromgmail") !=null){
						path = this.getIntent().getExtras().getString("threadfromgmail");
						name = this.getIntent().getExtras().getString("filenamefromapp");
						if(path != null){
							printingtype = ItemToPrint.TYPE_GMAIL_THREAD;
							isfile =false;
						}else{
							name = null;
						}
					}else if(this.getIntent().getExtras().get("filetypefromviewer") !=null){
						type = this.getIntent().getExtras().getString("filetypefromviewer");
						Log.i(TAG , "File from viewer content type: "+type);

						ItemSharedFromOtherApp isfoa = Utilities.getItemSharedFromOtherApps(this, this.getIntent().getData(), type);

						name = isfoa.getName();
						isfoa.setContentType(type);
						try{
							if(name == null || name.length() == 0 ){
								name = "file_"+Utilities.getStringDate() + "."+Utilities.getExtentionFromMimeType(this.getIntent().getExtras().getString("filetypefromviewer"));
							}
						}catch(Exception e ){
							Log.i(TAG,"No file from the stream...");
						}
						path  = Utilities.saveToCloudprintFolderFromStream(this.getApplicationContext().getContentResolver()
								.openInputStream(this.getIntent().getData()), name,getCacheDir().getAbsolutePath());
						printingtype = ItemToPrint.TYPE_GMAIL;
						Log.i(TAG,"Saved file:"+path);
						// Clearing the data keeps the data-stream fallback below from copying the
						// same Uri a second time, even when the copy above returned no path.
						this.getIntent().setData(null);
					}
					// the sender may force the print type
					if(this.getIntent().getExtras().get(ItemToPrint.TYPE_PRINT) != null){
						printingtype = this.getIntent().getExtras().getInt(ItemToPrint.TYPE_PRINT);
					}
				}
			}
			// Fallback for intents whose data Uri is the item, such as a view action; it runs only
			// when nothing above produced a path.
			if((this.getIntent().getData() == null || path != null)){
				Log.i(TAG,"Path is :"+path+" so no need to read "+this.getIntent().getData());
			}else{//if data then uri
				Log.i(TAG,"Received file from stream, Gmail? : data not null");
				Log.i(TAG,"mimetype:" +this.getIntent().getType());
				Log.i(TAG, "current pathdata:" +this.getIntent().getData());
				Log.i(TAG, "current pathdatastring:" +this.getIntent().getData().toString());
				if(name==null){
					try{
						// The name is the URL-decoded last segment of the data Uri, e.g.
						// my%20file.pdf gives my file.pdf; an empty result, the literal false, or
						// a decoding error falls back to file_ plus the date and the extension for
						// the intent type.
						String urlEncoded = this.getIntent().getData().toString();
						name = urlEncoded.substring(urlEncoded.lastIndexOf("/")+1,urlEncoded.length());
						name = URLDecoder.decode(name);
						Log.i(TAG, "Name:" +name);
						if(name == null || "".equals(name) || "false".equals(name)){
							name = "file_"+Utilities.getStringDate() + "."+Utilities.getExtentionFromMimeType(this.getIntent().getType());
						}
					} catch(Exception e){
						name = "file_"+Utilities.getStringDate() + "."+Utilities.getExtentionFromMimeType(this.getIntent().getType());
					}
				}

				path  = Utilities.saveToCloudprintFolderFromStream(this.getApplicationContext().getContentResolver()
						.openInputStream(this.getIntent().getData()), name,getCacheDir().getAbsolutePath());


				// This extra only changes the display name; the cached file was already saved
				// under the name chosen above.
				if(this.getIntent().getExtras()!=null && this.getIntent().getExtras().containsKey("com.flipdog.extra.DOCUMENT_NAME")){
					name = this.getIntent().getExtras().getString("com.flipdog.extra.DOCUMENT_NAME");
				}

				printingtype = ItemToPrint.TYPE_GMAIL;
				iswepage =false;
				Log.i(TAG,"Saved file:"+path);
				isfile = true;
			}

			Log.i(TAG, "path  :" +path);
			Log.i(TAG, "isfile:" +isfile);
			Log.i(TAG, "iswepage:" + iswepage);
			Log.i(TAG, "isUrl:" + isUrl);
			Log.i(TAG, "printtype:" + printingtype);
			// A missing path is an error unless the intent was forwarded to the web page activity;
			// otherwise the item is stored for onResume, except when it was forwarded.
			if(path == null && (!iswepage)){
				showErrorOnSharing(path,isfile,iswepage,isUrl,printingtype,null);
			}else{
				if(!iswepage){
					CurrentPreferencesUtils.setPrintingInfo(path, name , isfile, iswepage, isUrl,  printingtype, type,this);
				}
			}
		}catch(Exception e){
			showErrorOnSharing(path,isfile,iswepage,isUrl,printingtype,e);
		}
		// Without a preferred account any stored item is cleared and the user is sent to
		// SelectPrinterActivity; this also runs after a forward or an error dialog.
		if(CurrentPreferencesUtils.getPreferedAccountName(this) == null){
			CurrentPreferencesUtils.cleanPrintingInfo("printFile", this);

			Log.i(TAG,"Account does not exist, exiting...");
			Intent intent = new Intent(this,SelectPrinterActivity.class);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * Flags the error for onResume, builds a plain-text report of the classification state and the
	 * exception trace, and picks the dialog text by searching the lower-cased trace; the report is
	 * what the send-log button passes to SendLogActivity.
	 */
	private void showErrorOnSharing(String path, boolean isfile, boolean iswepage, boolean isUrl, int printingtype,Exception e){
		inError = true;
		StringBuilder appinfoSB = new StringBuilder();
		String traceToPrint = Utilities.getStrackTraceFromException(e);
		appinfoSB.append("\nERROR OPENNING FILE FROM SHARE\n");
		appinfoSB.append("\npath  :" +path);
		appinfoSB.append("\nisfile:" +isfile);
		appinfoSB.append("\niswepage:" + iswepage);
		appinfoSB.append("\nisUrl:" + isUrl);
		appinfoSB.append("\nprinttype:" + printingtype);
		appinfoSB.append("\nException:" + traceToPrint);

		Log.e(TAG ,"Exception to be logged:" + traceToPrint);
		String message = getString(R.string.shared_notsuported);
		boolean nosendlog = true;
		// Permission and missing-file traces get an app-specific message, tested in order so the
		// specific apps match before the generic mail check, and no send-log button; an
		// out-of-space trace gets the storage message, also without it. Any other trace, or none,
		// keeps the not-supported message and offers the log.
		if(traceToPrint!=null){
			String traceToPrintLc = traceToPrint.toLowerCase();
			if(traceToPrintLc.contains("java.lang.securityexception") || traceToPrintLc.contains("java.io.filenotfoundexception")){
				if(traceToPrintLc.contains("com.google.android.gm.permission.read_gmail") || traceToPrintLc.contains("com.google.android.gm.permission.write_gmail")){
					message = getString(R.string.gmail);
				}else if(traceToPrintLc.contains("yahoo")){
					message = getString(R.string.yahoo);
				}else if(traceToPrintLc.contains("k9")){
					message = getString(R.string.k9);
				}else if(traceToPrintLc.contains("polaris")){
					message = getString(R.string.polaris);
				}else if(traceToPrintLc.contains("mail")){
					message = getString(R.string.mail_app);
				}else{
					message = getString(R.string.some_app);
				}
			}else if(traceToPrintLc.contains("no space left on device")) {
				message = this.getString(R.string.error_printing_file_oos);
			}else{
				nosendlog = false;
			}
		}else{
			nosendlog = false;
		}
		showDialog(message,nosendlog,appinfoSB.toString());
	}

	/**
	 * Shows a non-cancelable error dialog whose OK button finishes the activity. Unless nosendlog
	 * is set, a second button also finishes and opens SendLogActivity with sharingState, prefixed
	 * with Issue:, as its appinfo extra. handleMessage reuses this dialog for print errors.
	 */
	private void showDialog(String message,boolean nosendlog, final String sharingState){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setTitle(R.string.error)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		if(!nosendlog){
			builder.setNegativeButton(this.getString(R.string.send_log), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
					Intent intent = new Intent(PrintingActivity.this,SendLogActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("appinfo", "Issue: "+sharingState);	
					intent.putExtras(bundle);
					PrintingActivity.this.startActivity(intent);
				}
			});       		
		}
		builder.create().show(); 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the cancel entry; it is added only until the result screen is shown, since
		// printingFinished is set there before the menu is invalidated.
		if(!printingFinished){
			MenuItem cancelItem = menu.add(Menu.NONE, 3, 3, this.getString(R.string.cancel));
			cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 2 finishes without touching the stored item.
		if(item.getItemId() ==  2){
			finish();
		}

		// Cancel clears the stored item and sets stopUpload, which transferred hands back to the
		// upload on its next progress report, then finishes.
		if(item.getItemId() ==  3){
			CurrentPreferencesUtils.cleanPrintingInfo("setPrintingScreen", this);            		
			stopUpload = true;
			finish();
		}
		return true;
	}
	@Override
	public void onPause() {
		Log.d(TAG, "OOOOOOOOOOOOOOOOOo>onPause");
		super.onPause();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "OOOOOOOOOOOOOOOOOo>onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "OOOOOOOOOOOOOOOOOo>onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "OOOOOOOOOOOOOOOOOo>onDestroy");
		// Pending log entries are written out before the activity goes away.
		Log.flushToFile();
		super.onDestroy();
	}
	@Override
	protected void onRestart() {
		Log.d(TAG, "OOOOOOOOOOOOOOOOOo>onRestart");
		super.onRestart();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "OOOOOOOOOOOOOOOOOo>onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.i("TAG", "resultcode:" + resultCode + " requestCode:"
				+ requestCode);
		// Only request 1001 returning RESULT_OK with authtokenresult 1 counts as a successful
		// authorization and re-routes; any other result, including other request codes, sets
		// commingFromFailedAuth and asks whether to retry. Yes starts the authorization again
		// under 1001, no finishes. The flag matters because onResume runs right after this and
		// would otherwise route again.
		if (RESULT_OK == resultCode && 1001 == requestCode && data != null
				&& data.getExtras() != null
				&& data.getExtras().containsKey("authtokenresult")
				&& data.getExtras().getInt("authtokenresult") == 1) {
			Log.i(TAG, "Token is available");
			commingFromFailedAuth = false;
			setRoutingscreen("Authenticaton",false);
		} else {
			commingFromFailedAuth = true;
			Log.i(TAG, "No token is available !");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.unssuccessful_authorization)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivityForResult(
							AuthDialogActivity
							.getAuthorizationIntent(
									PrintingActivity.this,
									PrintingActivity.AUTH_TOKEN_TYPE_CLOUD_PRINT,
									"https://www.googleapis.com/auth/cloudprint" , "cloudprint"),
									1001);
				}
			})
			.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			builder.create().show();
		}
		super.onActivityResult(requestCode, resultCode, data);

	}


	@Override
	public void onResume() {
		Log.i(TAG, "OOOOOOOOOOOOOOOOOo>onResume"+"commingFromFailedAuth: "+commingFromFailedAuth);
		// Routing happens only while nothing has been printed: with no stored item and no pending
		// sharing error the user goes back to CloudPrint, and with a stored item setRoutingscreen
		// picks the next screen. super.onResume is called before the early return because the
		// framework requires it.
		if(!commingFromFailedAuth){
			Log.i(TAG, "isconnected:"+Utilities.isConnectedToInternet(this));
			Log.i(TAG, "hasitemtoPrint: "+CurrentPreferencesUtils.hasItemToPrint(this));
			Log.i(TAG, "printingStatus: "+printingStatus);
			if (printingStatus == PRINTING_STATUS_BEFORE_PRINT
					&& !CurrentPreferencesUtils.hasItemToPrint(this) && (!inError)) {
				super.onResume();
				Log.i(TAG, "OOOOOOOOOOOOOOOOOo> Does not have item to print.. going back to menu");
				Intent intent = new Intent(this, CloudPrint.class);
				startActivity(intent);
				finish();
				return;
			} else if (printingStatus == PRINTING_STATUS_BEFORE_PRINT
					&& CurrentPreferencesUtils.hasItemToPrint(this)) {

				setRoutingscreen("onResume",false);
			}
		}
		super.onResume();
	}

	//********************* LIFE CYCLE END **********************

	//********************* SETTING SCREEN START **********************

	public void setRoutingscreen(String fromOrigin,boolean fromSettings){
		Log.i(TAG, "Routing screen================ ");
		Log.i(TAG, "Comming from "+fromOrigin );
		Log.i(TAG, "stopUpload "+stopUpload );
		Log.i(TAG, "Auth valid until: "+CredentialsDB.getInstance(this).getAuthTokenValidityTime(AUTH_TOKEN_TYPE_CLOUD_PRINT) );
		Log.i(TAG, "hasFileToPrint  "+ CurrentPreferencesUtils.hasItemToPrint(this));
		Log.i(TAG, "isFirstTimeOnApp  "+ CurrentPreferencesUtils.isFirstTimeOnApp(this));
		Log.i(TAG, "hasPrinterSelected  "+ hasPrinterSelected);
		Log.i(TAG, "Routing screen================ ");

		// Sends the user to the intro screen on first use, to the authorization activity when the
		// stored Cloud Print token is not valid, and otherwise to the printing screen. The
		// authorization result comes back in onActivityResult under 1001, and onResume calls this
		// again whenever the activity returns with the item still stored.
		if (CurrentPreferencesUtils.isFirstTimeOnApp(this)) {
			Log.i(TAG, "Going to setIntroScreenContent");
			startActivity(new Intent(this,IntroScreenActivity.class));
		}  else if (!CredentialsDB.getInstance(this).isTokenValid(AUTH_TOKEN_TYPE_CLOUD_PRINT)){
			Log.i(TAG, "Going to dologin");
			startActivityForResult(  AuthDialogActivity.getAuthorizationIntent(this, AUTH_TOKEN_TYPE_CLOUD_PRINT, "https://www.googleapis.com/auth/cloudprint","cloudprint"), 1001);
		} else {
			setPrintingScreen();
		}
	}


	/**
	 * Shows the item to print together with
	 * the printer selection
	 */
	private void setPrintingScreen(){
		Log.i(TAG,"Showing view setPrintingScreen");
		// The stored item drives the whole screen; printFile reads it again when printing starts.
		ItemToPrint itp = CurrentPreferencesUtils.getItemToPrint(this);
		Log.i(TAG,"Showing itpgetName:"+ itp.getName());
		Log.i(TAG,"Showing itpgetFileSize:"+ itp.getFileSize());
		Log.i(TAG,"Showing itpgetPath:"+ itp.getPath());
		Log.i(TAG,"Showing itpisFile:"+ itp.isFile());
		Log.i(TAG,"Showing itpisWebpage:"+ itp.isWebpage());
		Log.i(TAG,"Showing itpisTestPage:"+ itp.isTestPage());


		Log.i(TAG,"Showing view setPrintingScreen");		

		// Replaces the whole content view; the spinner then shows a loading entry until
		// UpdatePrintersSpinnerTask installs the real list.
		setContentView(R.layout.printing_screen);

		initAdInstance("ca-app-pub-0000000000000000/PRINTING_SCREEN_AD_UNIT");

		TextView doctoprint = (TextView)this.findViewById(R.id.document_to_print);
		doctoprint.setText(itp.getName());
		ImageView imgview = (ImageView)this.findViewById(R.id.fileicon);
		imgview.setImageResource(Utilities.getIconByFilename(itp.getName(),itp.getPrintType()));
		TextView text = (TextView)this.findViewById(R.id.printerdown);
		text.setText(itp.getSubtitleDisplay());
		
		ImageButton configureprinter = (ImageButton)this.findViewById(R.id.configureprinter);
		
		configureprinter.setEnabled(true);
		configureprinter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				new ChoosePrinterSettingsDialog(PrintingActivity.this).show();
			}	
		});
		Button printbutton = (Button)this.findViewById(R.id.printbutton);
		printbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				// The preferred printer's type is looked up in PrintersDB; any failure, such as
				// having no preferred printer, is logged and leaves p null so printing starts
				// without a warning.
				Printer p = null;
				try{
					PrintersDB printersDB = PrintersDB.getInstance(PrintingActivity.this);
					p = printersDB.getPrinter(CurrentPreferencesUtils.getPreferedPrinter(PrintingActivity.this).getId());
				}catch(Exception e){
					Log.i(TAG,"Error getting printer type",e);
				}
				
				// ANDROID_CHROME_SNAPSHOT and DRIVE printers go through the warning dialog; any
				// other type prints straight away.
				if(p!= null && ("ANDROID_CHROME_SNAPSHOT".equals(p.getType()) || "DRIVE".equals(p.getType()))){
					Log.i(TAG, "Printer type is:"+p.getType());
					showWarningPrinterType(p);
				}else{
					startPrinting();
				}
			}
		});
		// Loads the printers off the main thread and fills the spinner.
		new UpdatePrintersSpinnerTask().execute();
	}
	
	private void startPrinting(){
		// Locks the printing screen so the job cannot be started twice: both buttons are disabled
		// and the button row is swapped for the progress layout, which is only looked up when the
		// button row exists.
		Button printbutton = (Button)this.findViewById(R.id.printbutton);
		printbutton.setEnabled(false);		
		((ImageButton)this.findViewById(R.id.configureprinter)).setEnabled(false);
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.printbuttons);
		if (ll != null) {
			ll.setVisibility(View.GONE);
			ll = (LinearLayout)this.findViewById(R.id.progresslayout);
			if (ll != null) {
				ll.setVisibility(View.VISIBLE);
			}
		}
		printFile();
	}


	private void showWarningPrinterType(Printer p){
		// Asks, per printer type, whether to go on printing to an ANDROID_CHROME_SNAPSHOT or DRIVE
		// printer, unless the matching don't-ask-again flag is set. Yes stores the flag when the
		// box is ticked and starts printing; no only closes the dialog and leaves the printing
		// screen ready. Other types and a null printer print directly.
		Log.i(TAG, "showWarningPrinterType ");
		if(p!= null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String type = "";
			if(p != null ){
				type = p.getType();
			}

			Log.i(TAG, "showWarningPrinterType type :"+p.getType());
			Log.i(TAG, "DONTASKMEAGAINFORPRINTERTYPEANDROID :"+CurrentPreferencesUtils.getPropertyStatus(this, DONTASKMEAGAINFORPRINTERTYPEANDROID ));
			Log.i(TAG, "DONTASKMEAGAINFORPRINTERTYPEDRIVE   :"+CurrentPreferencesUtils.getPropertyStatus(this, DONTASKMEAGAINFORPRINTERTYPEDRIVE   ));
			if(
					("ANDROID_CHROME_SNAPSHOT".equals(type) && !CurrentPreferencesUtils.getPropertyStatus(this, DONTASKMEAGAINFORPRINTERTYPEANDROID )) || 
					("DRIVE".equals(type) && !CurrentPreferencesUtils.getPropertyStatus(this, DONTASKMEAGAINFORPRINTERTYPEDRIVE ))
					){
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.customdiagwithcheckbox,
						null);

				// The snapshot warning is formatted with the printer's name; the other warning has
				// no name to fill in.
				if("ANDROID_CHROME_SNAPSHOT".equals(type)){
					TextView titleinfo = (TextView)layout.findViewById(R.id.defaultprinter);
					titleinfo.setText(String.format(getString(R.string.strangeprintertype_android), p.getPrinterName()));
				}else{
					TextView titleinfo = (TextView)layout.findViewById(R.id.defaultprinter);
					titleinfo.setText(getString(R.string.strangeprintertype_googledrive));
				}
				final CheckBox checkBox1 = (CheckBox)layout.findViewById(R.id.checkBox1);
				final String printerType = type;
				checkBox1 .setText(this.getString(R.string.dontaskmeagain));
				builder.setView(layout);	
				builder.setTitle(R.string.printer)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//go on
						if(checkBox1.isChecked()){
							if("ANDROID_CHROME_SNAPSHOT".equals(printerType)){
								CurrentPreferencesUtils.setPropertyStatus(PrintingActivity.this, DONTASKMEAGAINFORPRINTERTYPEANDROID, true);
							}
							if("DRIVE".equals(printerType)){
								CurrentPreferencesUtils.setPropertyStatus(PrintingActivity.this, DONTASKMEAGAINFORPRINTERTYPEDRIVE, true);
							}
						}
						startPrinting();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.create().show();      	
			}else{
				startPrinting();
			}
		}else{
			startPrinting();
		}

	}

	//********************* SETTING SCREEN END **********************

	//********************* PRINTING START *************************
	private void printFile(){
		// Submits the stored item on a new thread. The item is read and then removed from the
		// preferences at once, so onResume no longer sees an item to print; every screen update
		// goes through handler because the worker thread may not touch views.
		ItemToPrint itp = CurrentPreferencesUtils.getItemToPrint(this);
		CurrentPreferencesUtils.cleanPrintingInfo("printFile", this);
		Log.i(TAG,"Printing file "+itp.getPath());
		Log.i(TAG,"is file "+itp.isFile());
		Log.i(TAG,"is url "+itp.isUrl());
		stopUpload = false;
		Log.i(TAG, "Stop upload "+stopUpload);

		new Thread() {
			public void run() {
				try{
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString(PRINTING,PRINTING_START);
					message.setData(bundle);	           
					handler.sendMessage(message); 

					// Reset before each job so a size left from an earlier print is not used; file
					// items replace it with their size inside the loop.
					fileupload = 0;
					// At most three submissions are made: an unauthorized result with fewer than
					// three tries logs in again and repeats, e.g. tries 1 and 2 unauthorized and
					// try 3 authorized send one end message; a third unauthorized result is
					// reported like any other result.
					int tries = 0;
					boolean tryagain = false;
					String methodUsed = "";
					do{
						tries++;
						tryagain  = false;
						PrintJobResult cpt = null;
						try{
							// The printer id comes from the static CloudPrint.printerSelected, and
							// the capabilities stored for that id are sent with each job.
							Log.i(TAG, "Will print to printer: "+CloudPrint.printerSelected.getPrinterName()+ " try:"+tries+" tryagain:"+tryagain);
							if(itp.isFile()){
								fileupload = itp.getFileSize();
							}
							Log.i(TAG, "Stop upload "+stopUpload);
							// Dispatch: non-test URLs go by print type to the TYPE_GDOCS, direct
							// web page, TYPE_GMAIL or plain URL submission; a mail thread uses
							// submitGmailThread; anything else is uploaded as a file with its
							// content type. A test page is sent by URL unless its type is a direct
							// web page.
							if(!itp.isTestPage()){
								if(itp.isUrl()){
									if(ItemToPrint.TYPE_GDOCS == itp.getPrintType()){
										Log.i(TAG, "Printing Gdocs by id ...");		
										methodUsed ="Gdocs knix";
										cpt = CloudPrintManager.submitPrintJobByGdocsId(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT),
												CloudPrint.printerSelected.getId(),itp.getName(),itp.getPath(),CurrentPreferencesUtils.getPrinterCapabilities(getApplicationContext(),CloudPrint.printerSelected.getId()),PrintingActivity.this,getApplicationContext());
									}else if(ItemToPrint.TYPE_WEBPAGE_DIRECT == itp.getPrintType()){
										Log.i(TAG, "Printing webpage directly...");
										methodUsed = "DIRECT WEBPAGE PRINT";
										cpt = CloudPrintManager.submitPrintJobByWebpageUrl(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT),
												CloudPrint.printerSelected.getId(),itp.getName(),itp.getPath(),CurrentPreferencesUtils.getPrinterCapabilities(getApplicationContext(),CloudPrint.printerSelected.getId()),PrintingActivity.this,getApplicationContext());
									}else if(ItemToPrint.TYPE_GMAIL == itp.getPrintType()){
										Log.i(TAG, "Printing Gmail to google...");		
										methodUsed ="URL PAGE";
										cpt = CloudPrintManager.submitGmailPrint(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT),
												CloudPrint.printerSelected.getId(),itp.getName(),itp.getPath(),CurrentPreferencesUtils.getPrinterCapabilities(getApplicationContext(),CloudPrint.printerSelected.getId()),PrintingActivity.this,getApplicationContext());
									}else{
										Log.i(TAG, "Printing URL to google...");		
										methodUsed ="URL PAGE";
										cpt = CloudPrintManager.submitPrintJobByUrl(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT),
												CloudPrint.printerSelected.getId(),itp.getName(),itp.getPath(),CurrentPreferencesUtils.getPrinterCapabilities(getApplicationContext(),CloudPrint.printerSelected.getId()),PrintingActivity.this,getApplicationContext());
									}
								}else if(itp.getPrintType() == ItemToPrint.TYPE_GMAIL_THREAD){
									Log.i(TAG, "Printing Gmail thread");
									methodUsed = "GMAIL TREAD";
									cpt = CloudPrintManager.submitGmailThread(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT),
											CloudPrint.printerSelected.getId(),itp.getName(),itp.getPath(),CurrentPreferencesUtils.getPrinterCapabilities(getApplicationContext(),CloudPrint.printerSelected.getId()),PrintingActivity.this,getApplicationContext());
								}else{
									Log.i(TAG, "Printing directly to google...");	
									methodUsed = "DIRECT UPLOAD";

									// Before a file upload handler gets the file size, so the
									// progress bar becomes determinate with that maximum.
									Message message2 = new Message();
									bundle = new Bundle();
									bundle.putString(SERVICE_REQUESTSERVINGUPLOADSIZE,""+itp.getFileSize());
									message2.setData(bundle);	           
									handler.sendMessage(message2); 

									Log.i(TAG, "Printing to "+CloudPrint.printerSelected.getId()+" with stopUpload:"+stopUpload);
									Log.i(TAG, "name: "+CloudPrint.printerSelected.getId()+""+" path: "+itp.getPath());
									// This activity is passed as the progress listener, which is
									// how transferred and setFullRequestSize receive the upload's
									// byte counts.
									cpt = CloudPrintManager.submitPrintJobByFile(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT),
											CloudPrint.printerSelected.getId(),itp.getName(),itp.getPath(),itp.getContentType(),PrintingActivity.this,CurrentPreferencesUtils.getPrinterCapabilities(getApplicationContext(),CloudPrint.printerSelected.getId()),getApplicationContext());
								}
							}else{
								if(ItemToPrint.TYPE_WEBPAGE_DIRECT == itp.getPrintType()){
									Log.i(TAG, "Printing webpage directly...");
									methodUsed = "DIRECT WEBPAGE PRINT";
									cpt = CloudPrintManager.submitPrintJobByWebpageUrl(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT),
											CloudPrint.printerSelected.getId(),itp.getName(),itp.getPath(),CurrentPreferencesUtils.getPrinterCapabilities(getApplicationContext(),CloudPrint.printerSelected.getId()),PrintingActivity.this,getApplicationContext());
								}else{
									Log.i(TAG, "Printing test page...");
									methodUsed = "TEST PAGE";
									cpt = CloudPrintManager.submitPrintJobByUrl(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT),
											CloudPrint.printerSelected.getId(),itp.getName(),itp.getPath(),CurrentPreferencesUtils.getPrinterCapabilities(getApplicationContext(),CloudPrint.printerSelected.getId()),PrintingActivity.this,getApplicationContext());
								}
							}
							if(cpt!=null && cpt.getPrintJob()!=null){
							Log.i(TAG, "getId           :" + cpt.getPrintJob().getId());
							Log.i(TAG, "getContentType  :" + cpt.getPrintJob().getContentType());
							Log.i(TAG, "getCreateTime   :" + cpt.getPrintJob().getCreateTime());
							Log.i(TAG, "getErrorCode    :" + cpt.getPrintJob().getErrorCode());
							Log.i(TAG, "getFileUrl      :" + cpt.getPrintJob().getFileUrl());
							Log.i(TAG, "getMessage      :" + cpt.getPrintJob().getMessage());
							Log.i(TAG, "getNumberOfPages:" + cpt.getPrintJob().getNumberOfPages());
							Log.i(TAG, "getPrinterid    :" + cpt.getPrintJob().getPrinterid());
							Log.i(TAG, "getStatus       :" + cpt.getPrintJob().getStatus());
							Log.i(TAG, "getTicketUrl    :" + cpt.getPrintJob().getTicketUrl());
							Log.i(TAG, "getTitle        :" + cpt.getPrintJob().getTitle());
							Log.i(TAG, "getUpdateTime   :" + cpt.getPrintJob().getUpdateTime());
							Log.i(TAG, "getTags         :" + cpt.getPrintJob().getTags().toString());
							}

							// continue in a do-while jumps to the loop test, which sees tryagain
							// true, so the end message, the cleanup and the stopUpload reset are
							// skipped for this attempt.
							if(cpt != null && !cpt.isAuthorized() && tries < 3){ 	//NOT AUTHORIZED
								Log.i(TAG, "-------Not authorized--------- , loggin in");
								tryagain = true;
								doLoginOnCloudprint();
								continue;
							}
							
							
							message = new Message();
							bundle = new Bundle();

							bundle.putString("filenameitemtoprint","\nPath:"+itp.getPath());
							bundle.putString("filenamemethodtoprint",methodUsed);
							// A null result still ends the print: status false, error type WE and
							// no serialized result, so setAfterPrintScreen receives null and falls
							// back to its generic texts.
							if(cpt == null ){
								bundle.putString(PRINTING,PRINTING_END);
								bundle.putBoolean("printingstatus",false);
								bundle.putString(PRINTING_ERROR,"WE");
								bundle.putString(PRINTING_MESSAGE,"Generic error");
								bundle.putString("stacktrace","no trace");
								bundle.putInt("codeaftertoprint",1337);
								bundle.putString("messageafterprint","no message");	
							}else{
							// The serialized result carries everything the after-print screen
							// shows; of the other keys only the path and method are passed on, for
							// the issue report, and the rest are logged.
							bundle.putString(PRINTING,PRINTING_END);
							bundle.putBoolean("printingstatus",cpt!=null?cpt.isStatus():false);
							bundle.putString(PRINTING_ERROR,cpt.getErrorType());
							bundle.putString(PRINTING_MESSAGE,cpt.getMessage());
							bundle.putInt("codeaftertoprint",cpt.getGoogleResponseCode());
							bundle.putString("messageafterprint",cpt.getGoogleResponseMessage());
							bundle.putString("stacktrace",cpt.getStackTrace());
							bundle.putSerializable("serializedprintjobresult", cpt);
							}
							
							message.setData(bundle);	           
							handler.sendMessage(message);
						}catch (IOException e) {
							Log.i(TAG, "Error printing file io: "+Utilities.getStrackTraceFromException(e));
							Message message2 = new Message();
							Bundle bundle2 = new Bundle();
							bundle2.putInt(ERROR_DURING_PRINT,ERROR_DURING_PRINT_NO_STORAGE);
							message2.setData(bundle2);	           
							handler.sendMessage(message2); 
						} catch (Exception e) {
							Log.i(TAG, "Error on print file generic: "+Utilities.getStrackTraceFromException(e));
							Message message2 = new Message();
							Bundle bundle2 = new Bundle();
							bundle2.putInt(ERROR_DURING_PRINT,ERROR_DURING_PRINT_GENERIC);
							message2.setData(bundle2);	           
							handler.sendMessage(message2); 
						}
						Log.i(TAG, "Item printed was type:"+itp.getPrintType()+ " with status :"+(cpt!=null?cpt.isStatus():false));
						if(itp.isUrl() || itp.isUrl()){
							Log.i(TAG, "ITP is a url, therefore there is no filesize check");
						}else{
							// These checks only log the recorded and on-disk sizes; a failure here
							// is logged and ignored.
							try{
								if(itp!=null){
									Log.i(TAG, "file size of itp is:"+itp.getFileSize());
								}
								if(itp.getPath() != null){
									Log.i(TAG, "File path :"+itp.getPath());
									File file = new File(itp.getPath());
									Log.i(TAG, "File size on disk is :"+file.length());
								}else{
									Log.i(TAG, "Itp get path is null ");
								}
							}catch(Exception e){
								Log.i(TAG, "Error checking file before delete:",e);

							}
						}
						// Reset after each attempt so a cancel from this job does not stop the
						// next upload; the stored item is cleared again as well.
						stopUpload = false;
						CurrentPreferencesUtils.cleanPrintingInfo("finally print file", PrintingActivity.this);

					}while(tryagain);

				}catch(Exception e){
					Log.i(TAG, "Error printing file : "+Utilities.getStrackTraceFromException(e));
					e.printStackTrace();
				} finally{
					// Cached files are deleted once the loop ends, whether it finished normally or
					// threw.
					Utilities.deleteCachedFiles(PrintingActivity.this);
				}
			}
		}.start();
	}



	@Override
	public boolean transferred(long num) {
		// Called with the bytes sent so far. A count above 0 and below fileupload moves the
		// progress bar; a count at or above it switches the text to the print-request message,
		// e.g. with fileupload 1000 a count of 400 moves the bar and 1000 posts the print request.
		// With fileupload 0 any count, even 0, posts the print request. The return value is
		// stopUpload, the cancel flag.
		Message message = new Message();
		Bundle bundle = new Bundle();
		if (num > 0 && num < fileupload) {
			bundle.putString(SERVICE_REQUESTSERVINGUPLOADSTATUS,
					""+num);	
			message.setData(bundle);	           
			handler.sendMessage(message);  
		}
		if (num >= fileupload) {
			bundle.putString(SERVICE_REQUEST_PRINT,
					""+num);
			message.setData(bundle);	           
			handler.sendMessage(message);

		}
		return stopUpload;
	}

	@Override
	public void stoppinPrintOnError(long transferedBytes) {
		Log.i(TAG, "Stopped upload at: "+transferedBytes+"/"+fileupload);		
	}

	@Override
	public void setFullRequestSize(long size) {
		// Replaces fileupload with the full request size, so transferred measures against the
		// request rather than the file size posted as the progress bar maximum.
		Log.i(TAG, "Total size of the request:"+size);		
		fileupload = size;
	}

	@Override
	public void loadingPrinters() {
		// Only changes the progress text; the printing screen stays as it is.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(SERVICE_REFRESHPRINTERSAFTERFAILEDUPLOADPRINT, SERVICE_REFRESHPRINTERSAFTERFAILEDUPLOADPRINT);	
		message.setData(bundle);	           
		handler.sendMessage(message); 
	}

	@Override
	public void restartingPrinting() {
		// Posts PRINTING_START again, so handleMessage shows the printing text and keeps
		// printingStatus at ON_PRINT.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(PRINTING, PRINTING_START);	
		message.setData(bundle);	           
		handler.sendMessage(message);
	}

	private String getMainTitleAfterPrint(PrintJobResult cpt){
		// Chooses the result headline: on success, and on failure when a message is present, the
		// result's own message; otherwise a string per error type, with service_unavailable for
		// unknown types. GOOGLE_UNAUTHORIZED also deletes the stored token, so the next routing
		// asks for authorization. A null result throws, which setAfterPrintScreen turns into
		// Generic error.
		if(cpt.isStatus()){
			return cpt.getMessage();
		}else{
			if(cpt.getMessage()!= null){
				return cpt.getMessage();
			}else{
				Log.i(TAG,"ERROR:"+cpt.getErrorType());
				
				if("GOOGLE_COULD_NOT_CONVERT".equals(cpt.getErrorType())){
					return getString(R.string.conversion_error);
				}else if("WE".equals(cpt.getErrorType())){
					return getString(R.string.upload_failure);
				}else if("CONNECTION".equals(cpt.getErrorType())){
					return getString(R.string.connection_error);
				}else if("INTERNAL_GOOGLE_ERROR".equals(cpt.getErrorType())){
					return getString(R.string.google_internal_error_main);
				}else if("GENERIC".equals(cpt.getErrorType())){
					return getString(R.string.unknown_error);
				}else if("GOOGLE_UNKNOWN_PRINTER".equals(cpt.getErrorType())){
					return getString(R.string.unknown_printer);
				}else if("GOOGLE_UNAUTHORIZED".equals(cpt.getErrorType())){
					CredentialsDB.getInstance(this).deleteAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT);
					return getString(R.string.user_unauthorized);
				}else if("UNABLE_TO_SUBMIT_TO_HP".equals(cpt.getErrorType())){
					return getString(R.string.unabletosubmittohp_title);
				}else{
					return getString(R.string.service_unavailable);
				}
			}
		}
	}

	private String getMainMessageAfterPrint(PrintJobResult cpt){
		// Chooses the explanatory text: on success the text for the job's status, or a
		// status-error text when there is no job; on failure a string per error type with
		// google_unavailable_error as default. As in the title, GOOGLE_UNAUTHORIZED deletes the
		// stored token.
		if(cpt.isStatus()){
			if(cpt !=null && cpt.getPrintJob() != null){
				return getString(Utilities.getMessageResourceForJobStatus(cpt.getPrintJob().getStatus()));
			}else{
				return getString(R.string.explain_job_status_error);
			}
		}else{
			if("GOOGLE_COULD_NOT_CONVERT".equals(cpt.getErrorType())){
				return getString(R.string.google_conversion_error);
			}else if("WE".equals(cpt.getErrorType())){
				return getString(R.string.google_unavailable_error);
			}else if("CONNECTION".equals(cpt.getErrorType())){
				return getString(R.string.app_connection_error);
			}else if("INTERNAL_GOOGLE_ERROR".equals(cpt.getErrorType())){
				return getString(R.string.google_internal_error);
			}else if("GENERIC".equals(cpt.getErrorType())){
				return getString(R.string.google_unavailable_error);
			}else if("GOOGLE_UNKNOWN_PRINTER".equals(cpt.getErrorType())){
				return getString(R.string.error_unknown_printer);
			}else if("GOOGLE_UNAUTHORIZED".equals(cpt.getErrorType())){
				CredentialsDB.getInstance(this).deleteAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT);
				return getString(R.string.error_user_unauthorized);
			}else if("UNABLE_TO_SUBMIT_TO_HP".equals(cpt.getErrorType())){
				return getString(R.string.unabletosubmittohp_message);
			}else  if("PRINTNOTIFICATIONERROR".equals(cpt.getErrorType())){
				return getString(R.string.explain_notification_error);
			}else if("URLFETCHERROR".equals(cpt.getErrorType())){
				return getString(R.string.explain_url_fetch_error);
			}else{
				return getString(R.string.google_unavailable_error);
			}
		}
	}


	/**
	 * Updates the screen from the messages sent
	 * by the printing thread and the upload listener
	 */
	final Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created with the activity, so messages run on the main thread. The
			// refresh, printing and error checks form one chain, while the upload keys and the
			// message key are each tested on their own, so one Bundle is acted on by every block
			// whose key it carries.
			Bundle bundle = msg.getData();
			if (REFRESH_ACCOUNTS_START.equals(bundle
					.getString(REFRESH_ACCOUNTS))) {
				Log.i(TAG, "Activity handler message "
						+ REFRESH_ACCOUNTS + " "
						+ bundle.getString(REFRESH_ACCOUNTS));
				ProgressBar pb = (ProgressBar)findViewById(R.id.progress_bar);
				pb.setVisibility(View.VISIBLE);
				TextView tv = (TextView)findViewById(R.id.connecting_text);
				tv.setVisibility(View.VISIBLE);
				tv.setText(PrintingActivity.this.getString(R.string.authorizing_accounts));
			}else if (REFRESH_ACCOUNTS_END.equals(bundle
					.getString(REFRESH_ACCOUNTS))) {
				Log.i(TAG, "Activity handler message "
						+ REFRESH_ACCOUNTS + " "
						+ bundle.getString(REFRESH_ACCOUNTS));
				ProgressBar pb = (ProgressBar)findViewById(R.id.progress_bar);
				pb.setVisibility(View.INVISIBLE);
				TextView tv = (TextView)findViewById(R.id.connecting_text);
				tv.setVisibility(View.INVISIBLE);		                    
			}
			if (PRINTING_START.equals(bundle
					.getString(PRINTING))) {
				// Views may be missing when the printing screen is not the current layout, hence
				// the null checks around them.
				printingStatus = PRINTING_STATUS_ON_PRINT;
				Log.i(TAG, "Activity handler message "
						+ PRINTING + " "
						+ bundle.getString(PRINTING));
				ProgressBar pb = (ProgressBar)findViewById(R.id.progress_bar);
				if(pb!= null){
					pb.setVisibility(View.VISIBLE);
				}
				TextView tv = (TextView)findViewById(R.id.connecting_text);
				if(tv!=null){
					tv.setVisibility(View.VISIBLE);
					tv.setText(PrintingActivity.this.getString(R.string.printing_file));
				}
			}else if (PRINTING_END.equals(bundle
					.getString(PRINTING))) {
				Log.i(TAG, "Activity handler message "
						+ PRINTING + " "
						+ bundle.getString(PRINTING));
				// From here on onResume no longer routes; the progress views are hidden and the
				// result screen replaces the layout.
				printingStatus =PRINTING_STATUS_AFTER_PRINT; 
				Log.i(TAG, "errorcode:"
						+ bundle.getInt("codeaftertoprint"));
				Log.i(TAG, "errortype:"
						+ bundle.getString(PRINTING_ERROR));
				Log.i(TAG, "printstatus:"
						+ bundle.getBoolean("printingstatus"));


				ProgressBar pb = (ProgressBar)findViewById(R.id.progress_bar);
				if(pb!= null){
					pb.setVisibility(View.INVISIBLE);
				}
				TextView tv = (TextView)findViewById(R.id.connecting_text);
				if(tv!=null){
					tv.setVisibility(View.INVISIBLE);		                   
				}
				PrintingActivity.this.setAfterPrintScreen(bundle.getString("filenameitemtoprint"),bundle.getString("filenamemethodtoprint"),(PrintJobResult)bundle.getSerializable("serializedprintjobresult"));
			}else if(bundle.containsKey(ERROR_DURING_PRINT)){
				// Reached only when the Bundle has no start or end value under PRINTING; the
				// dialog's OK finishes the activity.
				PrintingActivity.this.showDialog(PrintingActivity.this.getString(R.string.error_printing_file),false,"Error printing file : generic  ");
			}


			if (msg.getData().containsKey(SERVICE_REQUESTSERVINGUPLOADSIZE)) {
				Log.i(TAG,
						"Message from SERVICE_REQUESTSERVINGUPLOADSIZE : "
								+ msg.getData().getString(
										SERVICE_REQUESTSERVINGUPLOADSIZE));
				ProgressBar pb = (ProgressBar)findViewById(R.id.progress_bar);
				pb.setVisibility(View.VISIBLE);
				// The size arrives as a decimal string and must fit an int, e.g. a 5000-byte file
				// gives a maximum of 5000 with progress restarting at 0.
				int maxsize = Integer.valueOf(msg.getData().getString(
						SERVICE_REQUESTSERVINGUPLOADSIZE));
				pb.setMax(maxsize);
				pb.setProgress(0);	
				pb.setIndeterminate(false);
				Log.i(TAG,"Progress bar started with max:"+maxsize);
			}
			if (msg.getData().containsKey(SERVICE_REFRESHPRINTERSAFTERFAILEDUPLOADPRINT)) {
				TextView tv = (TextView)findViewById(R.id.connecting_text);
				if(tv!=null){
					tv.setText(PrintingActivity.this.getString(R.string.refreshing_printers));
				}
			}
			if (msg.getData().containsKey(SERVICE_REQUESTSERVINGUPLOADSTATUS)) {
				// Parse and view errors are caught so a late progress message after leaving the
				// screen cannot end the activity.
				try{
					ProgressBar pb = (ProgressBar)findViewById(R.id.progress_bar);
					int progressstatus = Integer.valueOf(msg.getData().getString(
							SERVICE_REQUESTSERVINGUPLOADSTATUS));
					if (pb != null) {
						pb.setProgress(progressstatus);
					} else {
						//activity changed.. progress 
						//is not shown anymore
						Log.i(TAG,"Null progress bar, already left screen");
					}
				}catch(Exception e){
					Log.i(TAG,"Error setting value for progress bar"+Utilities.getStrackTraceFromException(e));
					e.printStackTrace();
				}

			}

			if (msg.getData().containsKey(SERVICE_REQUEST_PRINT)) {
				Log.i(TAG,
						"Message from SERVICE_REQUEST_PRINT : "
								+ msg.getData().getString(
										SERVICE_REQUEST_PRINT));

				TextView tv = (TextView)findViewById(R.id.connecting_text);
				tv.setText(PrintingActivity.this.getString(R.string.servicestatusprintrequest));
			}

			// A message value of finished opens PreferencesActivity; any other value is shown in
			// TextView01.
			if (bundle.containsKey("message")) {
				if ("finished".equals(bundle.getString("message"))){
					Intent intent = new Intent(PrintingActivity.this,
							PreferencesActivity.class);
					startActivity(intent);
					Log.i(TAG,"MESSGE:"+bundle.getString("finished"));
				}else{                    	
					TextView t = (TextView)findViewById(R.id.TextView01);
					t.setText(bundle.getString("message"));
					Log.i(TAG,"MESSGE:"+bundle.getString("message"));
				}	                
			}
		}
	};

	/**
	 * Fills the printer spinner: onPreExecute shows one placeholder entry, doInBackground collects
	 * and orders the cached printers, and onPostExecute installs them and preselects the preferred
	 * printer. Selecting an entry stores it as the preferred printer, which the print button then
	 * looks up.
	 */
	private class UpdatePrintersSpinnerTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected void onPreExecute() {
			Log.i(TAG,"Updating printers spinner");
			Spinner spinner1;
			List<Printer> loadingList = new ArrayList<Printer>();

			// The placeholder has a null id and is shown until onPostExecute replaces the adapter.
			final Printer printer = new Printer();
			printer.setId(null);
			printer.setPrinterName("Loading printers...");

			loadingList.add(printer);


			spinner1 = (Spinner)findViewById(R.id.spinner1);
			spinner1.setAdapter(new SimplePrinterAdapter(PrintingActivity.this, loadingList) );

			spinner1.setSelection(0);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... urls) {
			String accountName =  CurrentPreferencesUtils.getPreferedAccountName(PrintingActivity.this);
			Spinner spinner1 = (Spinner)findViewById(R.id.spinner1);

			Log.i(TAG, "man: "+printerCacheManager);
			Log.i(TAG, "spinner : "+spinner1);
			Log.i(TAG, "accountName: "+accountName);

			// Nothing is loaded without a cache manager, the spinner or a preferred account,
			// leaving printerFullList as it was.
			if ( printerCacheManager  != null && spinner1 != null
					&& accountName != null) {

				// Printers come keyed by id, one entry per id; their map order is then replaced by
				// the order from Utilities.getOrderedPrinters.
				HashMap<String,Printer> duplicatelist =printerCacheManager.getAllPrinters(null,false);

				if(duplicatelist!=null){
					Set<String> printerIdList =duplicatelist.keySet();
					for(String s : printerIdList){            	
						printerFullList.add(duplicatelist.get(s));
					}
				}else{
					Log.i(TAG, "printerList is null in updateSpinner method: ");
				}
				Log.i(TAG, "printerFullList1: "+printerFullList.size());
				printerFullList = Utilities.getOrderedPrinters(printerFullList,false);

			}
			return null;
		}
		protected void onPostExecute(Void result) {

			Log.i(TAG, "Updating printers spinner");
			Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
			Printer p = CurrentPreferencesUtils.getPreferedPrinter(PrintingActivity.this);

			// The preferred printer is matched by id, e.g. with ordered printers A, B, C and
			// preferred id B the spinner starts at 1; no match or no preferred printer selects 0.
			int printerSelected = -1;
			for (int i = 0; i < printerFullList.size(); i++) {
				Printer printer = printerFullList.get(i);
				if (printer != null && printer.getId() != null && p != null) {
					if (printer.getId().equals(p.getId())) {
						printerSelected = i;
						Log.i(TAG, "Printer Selected is :"+printer.getId() +" - "+printer.getPrinterName());
						break;
					}
				}
			}if(printerSelected == -1){
				printerSelected = 0;
			}			
			Log.i(TAG, "printerFullList2: "+printerFullList.size()+" selected is :"+printerSelected);


			spinner1.setAdapter(new SimplePrinterAdapter(PrintingActivity.this, printerFullList) );
			spinner1.setSelection(printerSelected);

			spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes printerFullList directly because the adapter was built from
					// the same list.
					Printer selected = printerFullList.get(position);
					Log.i(TAG, "Selecting printer=: "+(selected!=null?selected.getPrinterName():"NULL"));
					CurrentPreferencesUtils.setPreferedPrinter(PrintingActivity.this, selected);

				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {				
				}
			});

			// Once the list is installed the print button is enabled and the loading view is
			// swapped for the loaded one.
			Button b = (Button) findViewById(R.id.printbutton);
			if (b != null) {
				b.setEnabled(true);
			}
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.printersloaded);
			if (rl != null) {
				rl.setVisibility(View.VISIBLE);
			}
			LinearLayout ll = (LinearLayout)findViewById(R.id.printersloading);
			if (ll != null) {
				ll.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}

	}

	//********************* PRINTING END *************************

	//********************* LOGGING IN START ***************************	
	private void doLoginOnCloudprint(){

		// Runs on the printing thread between tries. The stored token is invalidated in
		// AccountManager and deleted, then a new one is fetched with blockingGetAuthToken, which
		// blocks and so must stay off the main thread, and saved with an expiry of now plus
		// TOKENEXPIRESIN. Failures are only logged, so the next try goes ahead with whatever token
		// is stored.
		Log.i(TAG, "Starting login since there is no valid token for "+AUTH_TOKEN_TYPE_CLOUD_PRINT);

		AuthTokenObject oldToken = CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT);
		if (oldToken != null) {
			try{
				Log.i(TAG, "Invalidating token...");
				accountManager.invalidateAuthToken("com.google", oldToken.getValue());
				Log.i(TAG, "Removing old token...");
				CredentialsDB.getInstance(PrintingActivity.this).deleteAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT);
			}catch(Exception e){
				Log.i(TAG, "Error invalidating token ",e);
			}

		}else{
			Log.i(TAG, "Old token does not exist anymore...");
		}

		String currentAccount = CurrentPreferencesUtils.getPreferedAccountName(PrintingActivity.this);
		Log.i(TAG, "Authentication starts for :"+currentAccount);

		// Without a preferred account no new token is fetched; the caller still retries.
		if(currentAccount == null){
			return;
		}
		try {
			Log.i(TAG, "Authentication starts for :"+currentAccount);

			// With notifyAuthFailure false no notification is posted when the account needs user
			// interaction, and the token may come back null.
			String token = accountManager.blockingGetAuthToken(Utilities.getGoogleAccountByName(this, CurrentPreferencesUtils.getPreferedAccountName(this)),AUTH_TOKEN_TYPE_CLOUD_PRINT,false);
			Log.i(TAG, "Token aquired... :"+((token!= null)?token.length():"not"));

			CredentialsDB.getInstance(PrintingActivity.this).addOrUpdateAuthorization(new AuthTokenObject(AUTH_TOKEN_TYPE_CLOUD_PRINT, token, currentAccount,1, System.currentTimeMillis()+AuthDialogActivity.TOKENEXPIRESIN, null));

		} catch (OperationCanceledException e) {
			Log.i(TAG, "Action Canceled ",e);
		} catch (IOException e) {
			Log.i(TAG, "doLoginOnCloudprint  ",e);
		} catch (AuthenticatorException e) {
			Log.i(TAG, "doLoginOnCloudprint  ",e);
		}               
		Log.i(TAG, "Token aquired, and saved...");
	}

	//********************* LOGGING IN END ***************************

	//********************* AFTER PRINTING START *************************
	/**
	 * Shows the result of the print job
	 * @param filenameitemtoprint path of the printed item, for the issue report
	 * @param filenamemethodtoprint method used to print, for the issue report
	 * @param cpt result of the print job, null if the job could not be submitted
	 */
	private void setAfterPrintScreen(String filenameitemtoprint , String filenamemethodtoprint,PrintJobResult  cpt ) {

		// Each text falls back to Generic error when its mapping throws, as it does for a null
		// result.
		String title = "Generic error";
		try{
			title = getMainTitleAfterPrint(cpt);
		}catch(Exception e){
			title = "Generic error";
		}
		String message = "Generic error";
		try{
			message = getMainMessageAfterPrint(cpt);
		}catch(Exception e){
			message = "Generic error";
		}

		// Marking the print finished before invalidating removes the cancel item from the rebuilt
		// menu.
		printingFinished = true;
		supportInvalidateOptionsMenu();
		Log.i(TAG,"Showing view setAfterPrintScreen");		
		setContentView(R.layout.printed_menu);

		Button buyfullversion = (Button)this.findViewById(R.id.noads);
		buyfullversion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrintingActivity.this,CloudPrintStore.class);
				Bundle extras = new Bundle();
				extras.putString("goto", "gotostore");
				intent.putExtras(extras);
				startActivity(intent);

			}

		});

		// The store button is shown only to non-pro users on builds that support the store, and is
		// hidden again below when the print failed.
		if(!CurrentPreferencesUtils.isPro(this)){
			buyfullversion.setVisibility(View.VISIBLE);
		}else{
			buyfullversion.setVisibility(View.GONE);
		}
		if(!BuildProperties.supportsStore()){
			buyfullversion.setVisibility(View.GONE);

		}

		TextView tv = (TextView)findViewById(R.id.text);
		tv.setText(title);

		TextView mi  =(TextView)findViewById(R.id.more_info_text);
		mi.setText(message);

		final Button reportissue = (Button)this.findViewById(R.id.reportissue);
		// A failed or missing result shows the report button; its report gathers the response
		// code, the response JSON, the item path, the method used and the trace.
		if(cpt == null || !cpt.isStatus() ){
			buyfullversion.setVisibility(View.GONE);
			reportissue.setVisibility(View.VISIBLE);
			reportissue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PrintingActivity.this,SendLogActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("appinfo", "Issue:"+
							"\nResponse code from google   :"+(cpt!=null?cpt.getGoogleResponseCode():"")+
							"\nResponse json from google:"+(cpt!=null?cpt.getJsonResponse():"")+
							"\nPrinting item\n"+filenameitemtoprint+
							"\nMethod          :"+filenamemethodtoprint+
							"\nError Trace:"+(cpt!=null?cpt.getStackTrace():""));
					intent.putExtras(bundle);
					startActivity(intent);
				}

			});
		}else{
			reportissue.setVisibility(View.GONE);
		}


		LinearLayout ll = (LinearLayout)this.findViewById(R.id.ratemarketreportissue);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The app is marked as rated before the store page from the build's resource
				// string is opened.
				CurrentPreferencesUtils.setRated(PrintingActivity.this);
				Intent intent = new Intent(
						android.content.Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.buildappstoreurl)));
				 startActivity(intent);	
			}
		});

		ll = (LinearLayout)this.findViewById(R.id.troubleshooting);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(Utilities.getCloudPrintHelpUrl()));
				startActivity(viewIntent);
			}
		});

		ll = (LinearLayout)this.findViewById(R.id.Button03);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing");
				sendIntent.putExtra(Intent.EXTRA_TEXT, PrintingActivity.this.getString(R.string.checkout_app)+" @ https://play.google.com/store/apps/details?id=com.veltevex.cloudprint ");
				PrintingActivity.this.startActivity(Intent.createChooser(sendIntent,PrintingActivity.this.getString(R.string.share_using)));
				// The share is recorded when the chooser opens, whether or not the user completes
				// it.
				CurrentPreferencesUtils.setSharedWithFriends(PrintingActivity.this);
			}
		});


		ll = (LinearLayout)this.findViewById(R.id.printjobs);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PrintingActivity.this,JobsActivity.class);
				PrintingActivity.this.startActivity(intent);
				// The jobs screen replaces this one.
				PrintingActivity.this.finish();	
			}
		});

		final TextView moreinfoactivatortext = (TextView)this.findViewById(R.id.moreinfoactivatortext);
		// Toggles the detailed message and switches the link text between more and less info.
		moreinfoactivatortext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView mi  =(TextView)PrintingActivity.this.findViewById(R.id.more_info_text);
				if(mi.getVisibility() == View.GONE){
					mi.setVisibility(View.VISIBLE);
					moreinfoactivatortext.setText(PrintingActivity.this.getString(R.string.less_info));
				}else{
					mi.setVisibility(View.GONE);
					moreinfoactivatortext.setText(PrintingActivity.this.getString(R.string.more_info));
				}
			}
		});

		// The printer is taken from the job's printer id through the cache, falling back to the
		// preferred printer when the job names none or the cache has no entry with an id.
		Printer p = null;
		if(cpt!= null && cpt.getPrintJob()!= null && cpt.getPrintJob().getPrinterid() != null){
			p = printerCacheManager.getPrinterById(cpt.getPrintJob().getPrinterid());
		}
		if (p == null || p.getId() == null) {
			p = CurrentPreferencesUtils.getPreferedPrinter(PrintingActivity.this);
		}
		String printerName = null;
		if (p != null) {
			printerName = p.getPrinterName();
		} 
		
		final String printerNameForRefresh = printerName;
		final TextView seeprinterinfo = (TextView)this.findViewById(R.id.see_printer_info_text);
		seeprinterinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PrintingActivity.this,PrinterManagmentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("forceprinterrefresh", true);
				// The printer management screen is asked to refresh and is given this printer's
				// name.
				bundle.putString("printernameafterrefresh", printerNameForRefresh);
				intent.putExtras(bundle);
				PrintingActivity.this.startActivity(intent);
			}
		});
		ll = (LinearLayout)this.findViewById(R.id.checkprinterlayout);
		// The printer-check section appears on failure except for authorization errors; for an
		// unknown printer the link offers another printer and the preferred printer is removed.
		if (cpt != null && !cpt.isStatus()) {
			if (!"GOOGLE_UNAUTHORIZED".equals(cpt.getErrorType())) {
				ll.setVisibility(View.VISIBLE);
				if ("GOOGLE_UNKNOWN_PRINTER".equals(cpt.getErrorType())) {
					seeprinterinfo.setText(getString(R.string.choose_another_printer));
					CurrentPreferencesUtils.removePreferedPrinter(this);
				}
			}
		} 
			
		TextView pagenumber  =(TextView)findViewById(R.id.pagenumber);
		int numberOfPages = 0;
		if(cpt!= null && cpt.getPrintJob()!= null ){
			numberOfPages =cpt.getPrintJob().getNumberOfPages();
		}
		String text = getString(R.string.printed_pages);
		// The printed_pages string carries a {pagenumber} marker, e.g. 3 pages put 3 there,
		// followed by the quoted printer name or no printer selected.
		text = text.replace("{pagenumber}", String.valueOf(numberOfPages));
		pagenumber.setText(text+" \""+(p!=null?p.getPrinterName():"no printer selected")+" \"");
		TextView jobstatus = (TextView)findViewById(R.id.job_status);
		jobstatus.setText(getString(R.string.job_status)+" :"+(cpt!= null && cpt.getPrintJob()!= null ? cpt.getPrintJob().getStatus() : ""));

		
		initAdInstance("ca-app-pub-0000000000000000/PRINTED_SCREEN_AD_UNIT");
	}

	/**
	 * Downloads a file in the background with the stored Cloud Print token: params[0] and
	 * params[1] go to CloudPrintManager.downloadFileUrl with this activity as context, while a
	 * cancelable progress dialog is shown and then dismissed.
	 */
	private class DownloadJobasPdf extends AsyncTask<String, Integer, Void> {
        private ProgressDialog dialog = null;
        
        private Context context = null;

        public DownloadJobasPdf( ) {
        		context  = PrintingActivity.this;
              
          }
        @Override
        protected void onPreExecute() {
             Log.i(TAG,"downloading file");
        	 dialog = ProgressDialog.show(PrintingActivity.this,getString(R.string.downloading_file) , getString(R.string.please_wait), true, true);
             dialog.show();
             super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
              CloudPrintManager.downloadFileUrl(CredentialsDB.getInstance(PrintingActivity.this).getAuthorization(AUTH_TOKEN_TYPE_CLOUD_PRINT), params[0],params[1], context);
              return null;
        }

        @Override
        protected void onPostExecute(Void result) {
              // The dialog is dismissed only if still showing, since the user may have cancelled
              // it.
              if(dialog!=null){
                   if (dialog.isShowing()) {
                        dialog.dismiss();
                   }
              }
              super.onPostExecute(result);
        }
  }
}
