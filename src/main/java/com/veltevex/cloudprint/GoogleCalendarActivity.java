/*
 * Gets Google Calendar authorization through AuthDialogActivity, then shows a form for choosing
 * calendars, a time range, font size, orientation and print flags. It turns those choices into a
 * printable-calendar URL, downloads that URL on a worker thread and opens PrintingActivity with
 * the saved file path. Worker threads report back only through the handler, by putting the
 * DOWNLOAD_CAL or REFRESHED_CAL key in the message bundle. The calendar map, the two selection
 * lists and the dates, textsize and orientation fields are written by callbacks and threads and
 * read by getUrl. The order is: onCreate asks for authorization, a successful onActivityResult
 * builds the form, and the Print menu item starts the download.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.GoogleCalendarManager;
import com.veltevex.cloudprint.utils.Base64;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class GoogleCalendarActivity extends BaseActivity {
	
	public static final String	TAG			= "cloudprint:" + GoogleCalendarActivity.class.getSimpleName(); 
	public static final int REQUEST_AUTHENTICATE_GOOGLE_CALENDAR = 1;
	
	/**
	 * Bundle keys that tell the handler which worker finished. The handler tests each key on its
	 * own, so one message could trigger both branches.
	 */
	private static final String DOWNLOAD_CAL = "downloadcal";
	private static final String REFRESHED_CAL = "refreshedcal";
	/**
	 * Opened by refreshCALSBrowser and closed by the handler once the calendar chooser is showing.
	 */
	private ProgressDialog loadCalendarsdialog = null;

	// configs
	private String dates = null;
	/**
	 * Calendar ids and their display names, kept in two parallel lists by the chooser dialog.
	 * getSelectedCalls reads the ids and the label reads the names.
	 */
	private List<String> selectedCals = new ArrayList<String>();
	private List<String> selectedCalsNames = new ArrayList<String>();
	/**
	 * Maps calendar id to display name. refreshCALSBrowser replaces the whole map on its worker
	 * thread.
	 */
	private HashMap<String,String> calendars = new HashMap<String,String>();
	/**
	 * textsize and orientation are set by the spinner listeners. The two flags below are
	 * overwritten from their checkboxes each time getUrl runs.
	 */
	private String textsize = null;
	private String orientation = null;
	private boolean showdeclined = true;
	private boolean blackandwhite = false;
	// constants
	private static final String SMALLEST = "SMALLEST";
	private static final String SMALLER = "SMALLER";
	private static final String SMALL = "SMALL";
	private static final String NORMAL = "NORMAL";
	private static final String BIG = "BIG";
	private static final String BIGGER = "BIGGER";
	private static final String BIGGEST = "BIGGEST";
	private static final String AUTO = "AUTO";
	private static final String LANDSCAPE = "LANDSCAPE";
	private static final String PORTRAIT = "PORTRAIT";
	
	/**
	 * Made with the no-argument constructor while the activity is being constructed, so it runs on
	 * the main looper and may touch dialogs and views.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if( bundle.containsKey( DOWNLOAD_CAL ) ){
				Log.i(TAG, "Activity handler message " + DOWNLOAD_CAL);
				String filepath = bundle.getString(DOWNLOAD_CAL);
				Log.i(TAG, "filepath:" + filepath);
				// A null path, such as the one sent after a download exception, or any path
				// shorter than four characters counts as a failure and shows the error dialog.
				if( filepath != null && filepath.length() > 3 ){
					Intent i = new Intent(GoogleCalendarActivity.this, PrintingActivity.class);
					Bundle bundleToPassToPrinting = new Bundle();
					bundleToPassToPrinting.putString("filefromapp", filepath);
					// it will tirgger GDocs
					bundleToPassToPrinting.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_GDOCS);
					i.putExtras(bundleToPassToPrinting);
					startActivity(i);
				}
				else{
					// The OK button has an empty listener, so pressing it only closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(GoogleCalendarActivity.this);
					builder.setMessage( getString(R.string.notpossibletogeneratepdf) ).setTitle(getString(R.string.error)).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.create().show();
				}
			}
			if( bundle.containsKey( REFRESHED_CAL ) ){
				Log.i(TAG, "Activity handler message " + REFRESHED_CAL);
				// Clears the selection because the chooser opens with nothing checked (the
				// checked-items array is null). The label keeps its old text until the positive
				// button is pressed.
				selectedCals = new ArrayList<String>();
				selectedCalsNames = new ArrayList<String>();
						
				// Copies the map into two arrays in the same keySet order, so index which in items
				// and ids refers to the same calendar. The order follows HashMap iteration, not
				// names.
				int i = 0;
				Set<String> set = calendars.keySet();
				final CharSequence[] items = new CharSequence[set.size()];
				final CharSequence[] ids = new CharSequence[set.size()];
				for (String item : set) {
					items[i] = calendars.get(item);
					ids[i] = item;
					i++;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(GoogleCalendarActivity.this);
				builder.setTitle(getString(R.string.selectcalendars))
				.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if( isChecked )
							addSelectedCall(ids[which].toString(), items[which].toString());
						else
							removeSelectedCall(ids[which].toString(), items[which].toString());					
					}})
				.setPositiveButton(getString(R.string.select_acc), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The selected-names label is refreshed only here. Checking and unchecking
						// in the dialog changes the lists right away.
						updateSelectedCalendars();
					}
				});
				builder.create().show();
				
				// Closed after the chooser is built, so the loading spinner covers the whole
				// network fetch.
				if( loadCalendarsdialog != null )
					loadCalendarsdialog.cancel();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The form is not built here. It appears only after authorization succeeds in
		// onActivityResult.
		setRoutingScreen();
	}
	
	public void setRoutingScreen(){
		// Request code 1001 must match the check in onActivityResult. The "cl" key is the same one
		// later used to read the token from CredentialsDB.
		startActivityForResult(AuthDialogActivity.getAuthorizationIntent( 
				GoogleCalendarActivity.this, 
				"cl",
				"https://www.googleapis.com/auth/calendar",
				"cl"), 
				1001);	
	}
	
	private void addSelectedCall(String selectedCal, String selectedCalName ){
		selectedCals.add(selectedCal);
		selectedCalsNames.add(selectedCalName);
	}
	
	/**
	 * List.remove(Object) removes the first equal entry, so if two calendars share a display name,
	 * unchecking either one removes the first matching name.
	 */
	private void removeSelectedCall(String selectedCal, String selectedCalName){
		selectedCals.remove(selectedCal);
		selectedCalsNames.remove(selectedCalName);
	}
	
	private void updateSelectedCalendars(){
		TextView selectedcalnames = (TextView) findViewById(R.id.selectedcalnames);
		if( selectedcalnames != null )
			selectedcalnames.setText( getSelectedCallNames() );
	}

	/**
	 * Joins names with a leading space and a comma between entries: ["Work","Home"] gives " Work,
	 * Home". The comma is skipped after the last index (i == size-1). An empty list gives the
	 * nocalendarsselected text.
	 */
	private String getSelectedCallNames(){
		StringBuilder calnamesBuilder = new StringBuilder();
		if( selectedCalsNames.size() > 0 ){
			for( int i=0 ; i < selectedCalsNames.size() ; i++ ){
				calnamesBuilder.append(" ");
				calnamesBuilder.append(selectedCalsNames.get(i));
				Log.i(TAG,"i:"+i+" size:"+selectedCalsNames.size());
				if( i < selectedCalsNames.size()-1 )
					calnamesBuilder.append(",");
			}
		}
		else
			calnamesBuilder.append(getString(R.string.nocalendarsselected));
		return calnamesBuilder.toString();		
	}
	
	/**
	 * Two selected ids give "src=A&src=B&", where A and B are the encoded forms.
	 */
	private String getSelectedCalls(){
		StringBuilder calBuilder = new StringBuilder();
		for( String calname : selectedCals ){
			// The id is URL-decoded before Base64 encoding, and the Base64 text URL-encoded. Every
			// entry ends in "&", so an empty selection yields an empty string. Printing is refused
			// before that case in onOptionsItemSelected.
			String encoded = URLEncoder.encode(new String(Base64.encode(URLDecoder.decode(calname).getBytes())));
			calBuilder.append("src=" + encoded + "&");
		}
		return calBuilder.toString(); 
	}
	
	private void setSelectGcalendarBrowserScreen(){
    	Log.i(TAG,"Showing view setSelectFileBrowserScreem");
        // The layout has to be set before any findViewById below. getUrl and onOptionsItemSelected
        // look up these same views and handle null when the form was never shown.
        setContentView(R.layout.google_calendar);
        initAdInstance( "YOUR_AD_UNIT_ID" );
        
        Button cal_btn = (Button) findViewById(R.id.choosecalendars);
        // Loads the calendar list from the network. The chooser dialog comes back through the
        // REFRESHED_CAL message.
        cal_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshCALSBrowser();
			}
		});
        
        // time screen items
        String[] timerangeitens = new String[] { getString(R.string.today), getString(R.string.thisweek), getString(R.string.thismonth)  };
        Spinner timerange = (Spinner) findViewById(R.id.timerange);
        ArrayAdapter<String> timerangeadapter = new ArrayAdapter<String>(GoogleCalendarActivity.this, android.R.layout.simple_spinner_item, timerangeitens);
        timerangeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timerange.setAdapter(timerangeadapter);
        timerange.setSelection(0);
        // Positions 0, 1 and 2 match the today, this week and this month labels and set dates from
        // the matching Utilities helper.
        timerange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				switch(position){
				case 0 : setDates( Utilities.getTodayParameters() ); break;
				case 1 : setDates( Utilities.getThisWeekParameters() ); break;
				case 2 : setDates( Utilities.getThisMonthParameters() ); break;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
        
        String[] fontsizeitens = new String[] { 
        		getString(R.string.smallest), 
        		getString(R.string.smaller), 
        		getString(R.string.small), 
        		getString(R.string.normal), 
        		getString(R.string.big), 
        		getString(R.string.bigger),
        		getString(R.string.biggest)
        		};
        Spinner fontsize = (Spinner) findViewById(R.id.fontsize);
        ArrayAdapter<String> fontsizeadapter = new ArrayAdapter<String>(GoogleCalendarActivity.this, android.R.layout.simple_spinner_item, fontsizeitens);
        fontsizeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontsize.setAdapter(fontsizeadapter);
        // Positions 0 to 6 map one-to-one onto the seven font-size constants, in the same order as
        // fontsizeitens.
        fontsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				switch(position){
				case 0 : textsize = SMALLEST; break;
				case 1 : textsize = SMALLER; break;
				case 2 : textsize = SMALL; break;
				case 3 : textsize = NORMAL; break;
				case 4 : textsize = BIG; break;
				case 5 : textsize = BIGGER; break;
				case 6 : textsize = BIGGEST; break;
				}
			}
        	public void onNothingSelected(AdapterView<?> arg0) { }
        });
        // Index 3 is NORMAL. It is selected after the listener is attached, so the listener
        // receives the selection.
        fontsize.setSelection(3);
        
        String[] orientationitens = new String[]{ getString(R.string.auto), getString(R.string.landscape), getString(R.string.portrait) };
        Spinner orientation = (Spinner) findViewById(R.id.orientation);
        ArrayAdapter<String> orientationadapter = new ArrayAdapter<String>(GoogleCalendarActivity.this, android.R.layout.simple_spinner_item, orientationitens);
        orientationadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orientation.setAdapter(orientationadapter);
        timerange.setSelection(0);
        orientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				switch(position){
				// Qualified with the outer instance because the local Spinner variable named
				// orientation hides the field.
				case 0: GoogleCalendarActivity.this.orientation = AUTO; break;
				case 1: GoogleCalendarActivity.this.orientation = LANDSCAPE; break;
				case 2: GoogleCalendarActivity.this.orientation = PORTRAIT; break;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
        
        CheckBox custom = (CheckBox) findViewById(R.id.customtimerange);
        // When checked, the date pickers replace the range spinner, because getUrl then builds
        // dates from the pickers. The spinner is disabled, but its last value stays in dates until
        // then.
        custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked ){
					((TextView) findViewById(R.id.textView1)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView2)).setVisibility(View.VISIBLE);
					((DatePicker) findViewById(R.id.starttime)).setVisibility(View.VISIBLE);
					((DatePicker) findViewById(R.id.endtime)).setVisibility(View.VISIBLE);
					((Spinner) findViewById(R.id.timerange)).setEnabled(false);
				}
				else{
					((TextView) findViewById(R.id.textView1)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView2)).setVisibility(View.GONE);
					((DatePicker) findViewById(R.id.starttime)).setVisibility(View.GONE);
					((DatePicker) findViewById(R.id.endtime)).setVisibility(View.GONE);
					((Spinner) findViewById(R.id.timerange)).setEnabled(true);
				}
			}
		});
        
	}
	
	public void setDates( String dates ) { this.dates = dates; } 
	
	/**
	 * Builds the printable URL from the current fields. With a custom range, it first rebuilds
	 * dates from the pickers and then reads both checkboxes.
	 */
	private String getUrl(){
		CheckBox customcheckbox = (CheckBox) findViewById(R.id.customtimerange);
		if( customcheckbox != null && customcheckbox.isChecked() ){
			DatePicker startdate = (DatePicker) findViewById(R.id.starttime);
			DatePicker endate = (DatePicker) findViewById(R.id.endtime);
			
			// Starts at the current instant. Only year, month and day are overwritten, and only
			// those fields are read afterwards. DatePicker and Calendar both count months from 0.
			Calendar enddatetuned = new GregorianCalendar();
			enddatetuned.set(Calendar.YEAR, endate.getYear() );
			enddatetuned.set(Calendar.MONTH, endate.getMonth());
			enddatetuned.set(Calendar.DAY_OF_MONTH, endate.getDayOfMonth());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.US);
			String date_before = sdf.format(enddatetuned.getTime());
			Log.i(TAG,"antes:" + date_before);
			// Moves the end one day forward, so the chosen end day is passed one day later; the
			// last day of a month rolls into day 1 of the next month, and the last day of the year
			// into January of the next year. The formatted before and after strings are only
			// logged.
			enddatetuned.add(Calendar.DAY_OF_YEAR, 1);
			String date_after = sdf.format(enddatetuned.getTime());
			Log.i(TAG,"depois:" + date_after);
			
			dates = Utilities.getCustomTimeParameters(startdate.getYear(), startdate.getMonth(), startdate.getDayOfMonth(), enddatetuned.get(Calendar.YEAR),enddatetuned.get(Calendar.MONTH),enddatetuned.get(Calendar.DAY_OF_MONTH));
		}
		CheckBox refusedCheck = (CheckBox) findViewById(R.id.showrefused);
		CheckBox backandwhiteCheck = (CheckBox) findViewById(R.id.backandwhite);
		
		if( refusedCheck != null )
			showdeclined = refusedCheck.isChecked();
		if( backandwhiteCheck != null )
			blackandwhite = backandwhiteCheck.isChecked();

		StringBuilder urlbuilder = new StringBuilder();
		// The base host can be replaced through the gcalendar.url system property. dates is
		// appended straight after "?", so it must not start with "&".
		urlbuilder.append(System.getProperty("gcalendar.url", "https://www.google.com") + "/calendar/b/0/printable?");
		urlbuilder.append(dates);
		urlbuilder.append("&pgsz=letter");
		urlbuilder.append("&wkst=2");
		// The locale and time-zone IDs are URL-encoded because they may contain characters such as
		// "/".
		urlbuilder.append("&hl=" + URLEncoder.encode(Locale.getDefault().toString()) );
		urlbuilder.append("&ctz=" + URLEncoder.encode(TimeZone.getDefault().getID() ));
		urlbuilder.append("&pfs=" + textsize);
		urlbuilder.append("&po=" + orientation);
		urlbuilder.append("&psdec=" + showdeclined);
		urlbuilder.append("&pbw=" + blackandwhite);
		urlbuilder.append("&pjs=false");
		// The current time in milliseconds makes each generated URL different.
		urlbuilder.append("&rand=" + System.currentTimeMillis());
		urlbuilder.append("&pda=true" );
		// getSelectedCalls ends every entry with "&", so the finished URL ends in "&".
		urlbuilder.append("&" + getSelectedCalls() );
		return urlbuilder.toString();
	}
	
	/**
	 * The first argument is passed straight to GoogleCalendarManager.downloadFileFromWeb together
	 * with the URL and the stored "cl" token.
	 */
	private void downloadFileAsPDF(final String calname_or_id, final String urltodownload){
		Log.i(TAG,"downloading file");
		final ProgressDialog downloadingdialog = ProgressDialog.show(this, this.getString(R.string.converting_to_pdf), this.getString(R.string.please_wait), true);
    	// The network work runs off the UI thread. On any exception a null path is sent, which the
    	// handler shows as an error, and the finally block still closes the progress dialog.
    	new Thread() {
			public void run() {
				try{
					final CredentialsDB credentialsDB = CredentialsDB.getInstance( GoogleCalendarActivity.this );
					AuthTokenObject authorization = credentialsDB.getAuthorization( "cl" );
					String pathtofile = GoogleCalendarManager.downloadFileFromWeb(authorization, calname_or_id, urltodownload, GoogleCalendarActivity.this);
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString(DOWNLOAD_CAL, pathtofile);
					msg.setData(bundle);
					handler.sendMessage(msg);
			        if (downloadingdialog != null) { downloadingdialog.cancel(); }
				}catch(Exception error){
					Log.i(TAG,"Silently logging get log error");
					Message msg = new Message();
					// getData() creates an empty bundle when none is set. The key is then present
					// with a null value, which the handler treats as a failed download.
					msg.getData().putString(DOWNLOAD_CAL, null);
					handler.sendMessage(msg);
				} finally {
			        if (downloadingdialog != null) { downloadingdialog.cancel(); }
				}
			}
		}.start();
	}

	/**
	 * Fetches the calendar list with the stored "cl" token on a worker thread, replaces calendars,
	 * and then posts REFRESHED_CAL so the handler builds the chooser on the main thread.
	 */
	private void refreshCALSBrowser(){
		loadCalendarsdialog = ProgressDialog.show(this, "", getString(R.string.loading_cal), true);
		loadCalendarsdialog.show();
		new Thread() {
			public void run() {
				final CredentialsDB credentialsDB = CredentialsDB.getInstance( GoogleCalendarActivity.this );
				AuthTokenObject authorization = credentialsDB.getAuthorization( "cl" );
				// The new map is written here and read by the handler after the message below
				// arrives.
				calendars = GoogleCalendarManager.getallCalsString( authorization );
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString(REFRESHED_CAL, REFRESHED_CAL);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one Print item with id Menu.FIRST, shown in the action bar when there is room.
		getSupportActionBar().setSubtitle( getString(R.string.googlecalendar) + " - " + getString(R.string.selectcalendars) );
		menu.add(0, Menu.FIRST, 1, R.string.print).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// isgoodtime is true when no custom range is used or when the end date is strictly later
		// by year, then month, then day. For example, the same year, month and day for start and
		// end fails every branch and leaves it false.
		if(id==Menu.FIRST){
			boolean isgoodtime = false;
			CheckBox customcheckbox = (CheckBox) findViewById(R.id.customtimerange);
			DatePicker startdate = (DatePicker) findViewById(R.id.starttime);
			DatePicker endate = (DatePicker) findViewById(R.id.endtime);
			if( startdate == null || endate == null ) isgoodtime = false;
			else if( customcheckbox == null || !customcheckbox.isChecked() ) isgoodtime = true;
			else if( endate.getYear() > startdate.getYear() ) isgoodtime = true;
			else if( endate.getYear() == startdate.getYear() && endate.getMonth() > startdate.getMonth() ) isgoodtime = true;
			else if( endate.getYear() == startdate.getYear() && endate.getMonth() == startdate.getMonth() && endate.getDayOfMonth() > startdate.getDayOfMonth() ) isgoodtime = true;
			
			// An empty selection is checked first, so getUrl never runs with no src parameters.
			// The date check applies only when the custom box is ticked.
			if( selectedCals.size() == 0 ){
				Toast.makeText(GoogleCalendarActivity.this, getString(R.string.nocalendarsselected), Toast.LENGTH_LONG).show();
			}
			else if( isgoodtime == false && customcheckbox != null && customcheckbox.isChecked() ){
				Toast.makeText(GoogleCalendarActivity.this, getString(R.string.enddateisafter), Toast.LENGTH_LONG).show();
			}
			else{
				downloadFileAsPDF("calendario", getUrl() );
			}
		}
		// Returns true for every item id, so no menu selection is passed on to the superclass.
		return true;		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG,"resultcode:"+resultCode+" requestCode:"+requestCode+" expected:"+1001);
		// Success needs RESULT_OK, request code 1001 and an authtokenresult extra equal to 1.
		// Anything else shows the retry prompt.
		if (RESULT_OK == resultCode && 1001 == requestCode && data != null &&
				data.getExtras() != null && data.getExtras().containsKey("authtokenresult") && 
				data.getExtras().getInt("authtokenresult") == 1) {
			Log.i(TAG,"Token is available !");
			setSelectGcalendarBrowserScreen();
		}
		else{
			Log.i(TAG,"No token is available !");
			AlertDialog.Builder builder = new AlertDialog.Builder(GoogleCalendarActivity.this);
			builder.setMessage( R.string.unssuccessful_authorization).setCancelable(false)
			.setPositiveButton( getString(R.string.yes), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Yes repeats the same authorization request, so a later result comes back
						// to this method. No only closes the prompt, and the form is not built.
						GoogleCalendarActivity.this.startActivityForResult(
							AuthDialogActivity.getAuthorizationIntent( 
								GoogleCalendarActivity.this, 
								"cl",
								"https://www.googleapis.com/auth/calendar",
								"cl"), 
								1001);
					}
				})
			.setNegativeButton( getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
			});
			builder.create().show();
		}
		// The superclass is called after handling, whatever the outcome.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
