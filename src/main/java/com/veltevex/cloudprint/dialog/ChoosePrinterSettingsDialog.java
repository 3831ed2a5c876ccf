/*
 * Fetches the selected printer's capabilities on a background thread, builds controls for the
 * capabilities the printer reports, and saves the user's choices as a JSON print ticket. The
 * constructor starts the fetch. The worker thread posts start, end or error messages to a handler
 * on the creating thread, which shows a progress dialog and then either builds the settings layout
 * or closes with an error alert. The fetched printer sits in a static field that the save listener
 * reads, and three flags record which sections the layout offered, so saving writes only those
 * sections. Saving stores the ticket under the selected printer's id and then closes the dialog.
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Printer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Printer settings selection dialog
 */
public class ChoosePrinterSettingsDialog extends Dialog {

	public static final String TAG = "cloudprint:"+ChoosePrinterSettingsDialog.class.getSimpleName();
	/**
	 * Bundle key under which every handler message carries one of the three state values declared
	 * next to it.
	 */
	private static final String REFRESH_PRINTERS = "refreshprinters";
	private static final String REFRESH_PRINTERS_ERROR = "refreshprinterserror";
	private static final String REFRESH_PRINTERS_END = "endrefreshprinters";
	private static final String REFRESH_PRINTERS_START = "startrefreshprinters";
	/**
	 * Static, so it is shared by all instances: each fetch overwrites it from the worker thread,
	 * and the layout code and save listener later read it on the handler's thread.
	 */
	private static Printer printerForSettings = new Printer();
	private int mPrinterSelectedPosition = 0;
	/**
	 * Progress dialog shown while the fetch runs; it is set by the start message and cancelled by
	 * the end or error message.
	 */
	ProgressDialog dialog = null;
	PrinterCacheManager cacheManager = null;
	
	/**
	 * Keys looked up in the "printer" object of the capabilities JSON to decide which sections the
	 * layout shows.
	 */
	private static final String PRINTCOPIES = "copies";
	private static final String REVERSORDER = "reverse_order";
	private static final String COLOR= "color";
	private static final String FITTOPAGE= "fit_to_page";
	private static final String ORIENTATION = "page_orientation";
	private static final String PORTRAIT = "psk:Portrait";
	private static final String LANDSCAPE = "psk:Landscape";
	private static final String LANDSCAPE_ALT ="psk:ReverseLandscape";
	
	/**
	 * Values become the "capabilities" array built by getCurrentSelectedCapabilities; map
	 * iteration gives them no fixed order.
	 */
	private HashMap<String,JSONObject> selectpropsMap  = new HashMap<String,JSONObject>();
	
	/**
	 * Set only by updatePrinterList when the matching key is present; the save listener reads them
	 * to decide which ticket sections to write.
	 */
	private boolean hasOrientation=false;
	private boolean hasColor=false;
	private boolean hasCopies=false;
	
	
	/**
	 * Load settings in background
	 * @param context
	 */
	public ChoosePrinterSettingsDialog(Context context) {
		super(context);
		cacheManager = new PrinterCacheManager(context);
		// Passes false as forceRefresh. Field initializers run before the constructor body
		// whatever their place in the source, so the handler below already exists when this posts
		// to it.
		refreshPrinters(false);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the dialog, so
	 * handleMessage runs there and may touch views, while the worker thread only posts messages.
	 */
	final Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			
			if(REFRESH_PRINTERS_START.equals(bundle.getString(REFRESH_PRINTERS)))
			{
				Log.i(TAG, "Activity handler message refreshprinters "+bundle.getString(REFRESH_PRINTERS));
				
				// The progress dialog is indeterminate and cancelable, so the user can dismiss it;
				// nothing ties that to the worker thread, which keeps running.
				dialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.loading_printer_settings), true, true);
			    dialog.show();
			}
			else if(REFRESH_PRINTERS_END.equals(bundle.getString(REFRESH_PRINTERS)))
			{
				Log.i(TAG, "Activity handler message refreshprinters "+bundle.getString(REFRESH_PRINTERS));
				if(dialog != null)
					dialog.cancel();
				
				
				// The layout is built only after the worker has stored a printer with an id in
				// printerForSettings.
				updatePrinterList();
			}
			else if(REFRESH_PRINTERS_ERROR.equals(bundle.getString(REFRESH_PRINTERS)))
			{
				Log.i(TAG, "Activity handler message refreshprinterserror "+bundle.getString(REFRESH_PRINTERS_ERROR));
				
				// Guarded so that a failure while closing the progress dialog still lets
				// closeInError run.
				try{
					dialog.cancel();
				}catch(Exception e){
					Log.i(TAG, "Error closing dialog");
				}
				
				closeInError();
			}
			
		}
		
	};

	/**
	 * Cancels this dialog first and then shows a separate alert on the same context; the alert's
	 * OK button only dismisses the alert itself.
	 */
	private void closeInError() {
		cancel();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setMessage(getContext().getString(R.string.service_unavailable_check_connection))
			.setTitle(R.string.error)
			.setCancelable(true)
			.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
		});

		AlertDialog alert = builder.create();      
		alert.show();
	}

	/** Loads the selected printer with its capabilities in the background.
	 * @param forceRefresh 
	 * */
	private void refreshPrinters(final boolean forceRefresh){
		Log.i(TAG, "Refreshing pinter settings ");
		
		// The start message is posted before the thread starts, so it is queued ahead of any
		// result message and the progress dialog exists before the end or error message tries to
		// cancel it.
		Message msge = new Message();
		Bundle b = new Bundle();
		b.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_START);
		msge.setData(b);
		handler.sendMessage(msge);
		
		Thread t = new Thread() {
	    	
			
			@Override
			public void run() {
				try {
					// Make network calls in separate thread
					
					printerForSettings = cacheManager.getPrinterWithCapabilities(null, forceRefresh,CloudPrint.printerSelected.getId());
					
					Message msg = new Message();
					Bundle b = new Bundle();
				    
					// A null printer or one without an id counts as a failed load, just as an
					// exception does.
					if(printerForSettings==null || printerForSettings.getId()==null){
						Log.i(TAG, "No printer found, maybe network is down");
						b.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_ERROR);
				    }else
				    {
				    	Log.i(TAG, "No  was found printer found:"+printerForSettings.getId());
				    	Log.i(TAG, "Printer found dialog:"+printerForSettings.getPrinterName());
				    	b.putString(REFRESH_PRINTERS, REFRESH_PRINTERS_END);
				    }
					
					msg.setData(b);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception in the fetch is reported as an error. Message.getData()
					// creates an empty Bundle when none is set, so putString works here.
					Message msg = new Message();
					msg.getData().putString(REFRESH_PRINTERS, REFRESH_PRINTERS_ERROR);
					handler.sendMessage(msg);
				}
			}
	    	
	    };
	    
		t.start();
	}

	
	/** Sets the settings layout and binds it to the printer capabilities */
	private void updatePrinterList() {

		// Replaces the dialog's content with the settings layout; every view lookup below depends
		// on this call coming first.
		setContentView(R.layout.printer_settings_dialog);
		
		LinearLayout view =(LinearLayout) this.findViewById(R.id.middle);
		final EditText copies = (EditText)this.findViewById(R.id.copies);
		final EditText pageRangeText = (EditText)this.findViewById(R.id.pagerangetext);
		final RadioButton landscape = (RadioButton)this.findViewById(R.id.landscape);
		final RadioButton portrait = (RadioButton)this.findViewById(R.id.portrait);
		final RadioButton auto = (RadioButton)this.findViewById(R.id.auto);
		final RadioButton color = (RadioButton)this.findViewById(R.id.rdiocolor);
		final RadioButton bw = (RadioButton)this.findViewById(R.id.rdiobw);
		final RadioButton other = (RadioButton)this.findViewById(R.id.rdioother);
		
		
		try {
			JSONObject propsJson = null;
			Log.i(TAG, "keys 1 --"+printerForSettings.getPrinterJsonCapabilities());
			// A JSONException here, or from getJSONObject on a missing "printer" key, skips the
			// rest of the capability wiring, but the save button below is still wired.
			propsJson = new JSONObject(printerForSettings.getPrinterJsonCapabilities());
			JSONObject p = propsJson.getJSONObject("printer");
			Set<String> keys = printerForSettings.getOrderedCapabilityKeys();
			
			Log.i(TAG,"keys 2 --"+keys.size());
			Log.i(TAG,"Supports orientation "+p.has(ORIENTATION));
			Log.i(TAG,"Supports copies "+p.has(PRINTCOPIES));
			
			if(p.has(ORIENTATION)){
				Log.i(TAG,"Supports orientation ");

			}
			
			// Shows the colour section, then sets the initial radio state from the printer's
			// default colour type.
			if(p.has(COLOR)){
				hasColor=true;
				JSONObject properties = p.getJSONObject(COLOR);
				
				Log.i(TAG,"Supports color: "+ properties);
				Log.i(TAG,"getDefaultColor "+printerForSettings.getDefaultColorType()+" "+printerForSettings.getDefaultColorProperty("vendor_id"));
				
				LinearLayout l = (LinearLayout)this.findViewById(R.id.colorlayout);
				l.setVisibility(View.VISIBLE);
				
				ImageView image = (ImageView)this.findViewById(R.id.colorimage);
				image.setImageResource(R.drawable.app_icon_back);
				

				// The custom choice becomes visible only when the printer has a custom colour and
				// a display name for it.
				if(printerForSettings.getDefaultColorProperty("custom_display_name")!=null && printerForSettings.hasCustomColor()){
					other.setVisibility(View.VISIBLE);
					other.setText(printerForSettings.getDefaultColorProperty("custom_display_name"));
				}
				
				color.setEnabled(true);
				// Each colour listener keeps the three buttons exclusive by checking itself and
				// unchecking the other two, and swaps the preview image to match.
				color.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ImageView image = (ImageView)ChoosePrinterSettingsDialog.this.findViewById(R.id.colorimage);
						image.setImageResource(R.drawable.app_icon);
						color.setChecked(true);
						bw.setChecked(false);
						other.setChecked(false);
						
					}
				});
				
				bw.setEnabled(true);
				bw.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ImageView image = (ImageView)ChoosePrinterSettingsDialog.this.findViewById(R.id.colorimage);
						image.setImageResource(R.drawable.app_icon_back);
						color.setChecked(false);
						bw.setChecked(true);
						other.setChecked(false);
						
					}
				});
				
				other.setEnabled(true);
				other.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ImageView image = (ImageView)ChoosePrinterSettingsDialog.this.findViewById(R.id.colorimage);
						image.setImageResource(R.drawable.app_icon);
						color.setChecked(false);
						bw.setChecked(false);
						other.setChecked(true);
						
					}
				});
				
	            // STANDARD_COLOR checks colour, STANDARD_MONOCHROME checks black and white, and
	            // any other value, null included, checks the custom choice.
	            if("STANDARD_COLOR".equals(printerForSettings.getDefaultColorType())){
					Log.i(TAG, "setting color");

					image = (ImageView)this.findViewById(R.id.colorimage);
					image.setImageResource(R.drawable.app_icon);
					color.setChecked(true);
					bw.setChecked(false);
					other.setChecked(false);
	            }else if("STANDARD_MONOCHROME".equals(printerForSettings.getDefaultColorType())){
					Log.i(TAG, "setting bw");
					image = (ImageView)this.findViewById(R.id.colorimage);
					image.setImageResource(R.drawable.app_icon_back);
					color.setChecked(false);
					bw.setChecked(true);
					other.setChecked(false);
	            }else{

					Log.i(TAG, "setting auto other");
					image = (ImageView)this.findViewById(R.id.colorimage);
					image.setImageResource(R.drawable.app_icon);
					color.setChecked(false);
					bw.setChecked(false);
					other.setChecked(true);
	            };
	            
				
			}
			
			// Shows the copies section and enables the field and the plus and minus buttons.
			if(p.has(PRINTCOPIES)){
				LinearLayout l = (LinearLayout)this.findViewById(R.id.copieslayout);
				l.setVisibility(View.VISIBLE);
				hasCopies=true;
				Button add = (Button)ChoosePrinterSettingsDialog.this.findViewById(R.id.add);
				Button remove = (Button)ChoosePrinterSettingsDialog.this.findViewById(R.id.remove);
				copies.setEnabled(true);
				add.setEnabled(true);
				remove.setEnabled(true);
				
				add.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Text that is not a number resets the field to 1. Otherwise the plus
						// button raises the value only while it is below 98, so "5" becomes "6",
						// "98" stays "98", and a typed "150" stays "150".
						int i=1;
						try
						{
							i = Integer.parseInt(copies.getText().toString());
							
							if (i<98)
							{
								i++;
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						copies.setText(i+"");
					}
				});
				
				remove.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// The minus button lowers the value only while it is above 1, so "2"
						// becomes "1" and "1" stays "1". Text that is not a number becomes "1".
						int i=1;
						try
						{
							i = Integer.parseInt(copies.getText().toString());
							
							if (i>1)
							{
								i--;
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						copies.setText(i+"");
					}
				});
				
			}
			
			
			// Shows the orientation section. The three radio listeners below keep themselves
			// exclusive by hand and swap the preview image.
			if(p.has(ORIENTATION)){
				RadioGroup orientationGroup = (RadioGroup)this.findViewById(R.id.radioGroup1);
				LinearLayout l = (LinearLayout)this.findViewById(R.id.orientationlayout);
				l.setVisibility(View.VISIBLE);
				hasOrientation=true;
				
				JSONObject properties = p.getJSONObject(ORIENTATION); 
				Log.i(TAG,"supports orientation "+properties);
				Log.i(TAG,"getDefaultOrientation "+printerForSettings.getDefaultOrientation());
				
				//portait or landscape
				final ImageView image = (ImageView)this.findViewById(R.id.imageView1);
				Log.i(TAG,"supports orientation");
				orientationGroup.setEnabled(true);
				image.setEnabled(true);
				landscape.setEnabled(true);
				landscape.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						image.setImageResource(R.drawable.app_icon_landscape);
						landscape.setChecked(true);
						portrait.setChecked(false);
						auto.setChecked(false);
						
					}
				});
				
				portrait.setEnabled(true);
				portrait.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						image.setImageResource(R.drawable.app_icon_portrait);
						landscape.setChecked(false);
						portrait.setChecked(true);
						auto.setChecked(false);
						
					}
				});
				
				auto.setEnabled(true);
				auto.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						image.setImageResource(R.drawable.app_icon);
						landscape.setChecked(false);
						portrait.setChecked(false);
						auto.setChecked(true);
						
					}
				});
				
				// A default of PORTRAIT or LANDSCAPE selects that button; anything else, null
				// included, selects auto.
				if("PORTRAIT".equals(printerForSettings.getDefaultOrientation())){
					Log.i(TAG, "setting portrait");
					image.setImageResource(R.drawable.app_icon_portrait);
					portrait.setChecked(true);
					landscape.setChecked(false);
					auto.setChecked(false);
				}else if("LANDSCAPE".equals(printerForSettings.getDefaultOrientation())){
					Log.i(TAG, "setting landscape");
					image.setImageResource(R.drawable.app_icon_landscape);
					portrait.setChecked(false);
					landscape.setChecked(true);
					auto.setChecked(false);
				}else{
					Log.i(TAG, "setting auto orientation");
					image.setImageResource(R.drawable.app_icon);
					portrait.setChecked(false);
					landscape.setChecked(false);
					auto.setChecked(true);
				}
			}
			
			
			
				
			if(p.has(REVERSORDER)){
				JSONObject properties = p.getJSONObject(REVERSORDER); 
				Log.i(TAG,"suppots reverse order  "+properties);
				// Only enables the toggle; whatever state it holds is written by the save listener
				// in every case.
				ToggleButton b = (ToggleButton)this.findViewById(R.id.reverseorderbutton);
				b.setEnabled(true);
			}
			
			// The fit-to-page spinner is enabled only when the printer reports the capability.
			if(p.has(FITTOPAGE)){
				JSONObject properties = p.getJSONObject(FITTOPAGE); 
				Log.i(TAG,"suppots fit  to page  "+properties);
				Spinner b = (Spinner)this.findViewById(R.id.fittopagespinner);
				b.setEnabled(true);
			}else{
				Spinner b = (Spinner)this.findViewById(R.id.fittopagespinner);
				b.setEnabled(false);
			}
			
		    // The spinner is filled with the same five fixed labels whether or not it is enabled.
		    List<String> list = new ArrayList<String>();
		    list.add("None");
		    list.add("Fit to page");
		    list.add("Grow to page");
		    list.add("Shrink to page");
		    list.add("Fill page");
		    Spinner spinner = (Spinner) this.findViewById(R.id.fittopagespinner);
		    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getContext(),
		            android.R.layout.simple_list_item_1, list);
		    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(dataAdapter);
		    
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing properties", e);
		}
		    
		// Builds a ticket of the form {"print":{...},"version":"1.0"}, saves it under the selected
		// printer's id, and closes the dialog.
		Button save = (Button)this.findViewById(R.id.savecapabilities);
		save.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				JSONObject json = new JSONObject();
				JSONObject printData = new JSONObject();
				
				try{
					
					// Colour type codes are 0 for colour, 1 for black and white, and 2 for custom.
					// Each is paired with the printer's vendor id for that colour option.
					if(hasColor){
						JSONObject col = new JSONObject();
						if(color.isChecked()){
							col.put("type", 0);
							col.put("vendor_id", printerForSettings.getPropertyVendorId("STANDARD_COLOR"));
						}else if(bw.isChecked()){
							col.put("vendor_id", printerForSettings.getPropertyVendorId("STANDARD_MONOCHROME"));
							col.put("type", 1);
						}else{
							col.put("vendor_id", printerForSettings.getPropertyVendorId("CUSTOM_COLOR"));
							col.put("type", 2);
						}
						
						printData.put("color",col);
					}
					
					if(hasCopies){
						JSONObject col = new JSONObject();
						// A copies text that is not a number throws NumberFormatException. That
						// exception is caught below, so no ticket is saved.
						col.put("copies",Integer.parseInt(copies.getText().toString()));
						printData.put("copies",col);
					}
					
					JSONObject col = new JSONObject();
					// reverse_order is written every time, even when the printer lacks the
					// capability and the toggle stayed disabled.
					col.put("reverse_order",((ToggleButton)ChoosePrinterSettingsDialog.this.findViewById(R.id.reverseorderbutton)).isChecked());
					printData.put("reverse_order", col);
					
					if(hasOrientation){
						col = new JSONObject();
						// Orientation type codes are 1 for landscape, 0 for portrait, and 2 for
						// auto.
						if(landscape.isChecked()){
							col.put("type", 1);
						}else if(portrait.isChecked()){
							col.put("type", 0);
						}else{
							col.put("type", 2);
						}
						
						printData.put("page_orientation",col);	
					}
					
					
					//page range  ---
					
					String pageRanges = pageRangeText.getText().toString();
					// Each comma-separated piece is either a single page or an "a-b" range, with
					// no trimming. For example, "1,3-5" gives the intervals {1,1} and {3,5}, while
					// " 2" fails both parses and is skipped.
					String[] pages = pageRanges.split(",");
					JSONArray intervalArray = new JSONArray();
					boolean correctPages = false;
					for (String page : pages) {
						col = new JSONObject();
						try
						{
							int value = Integer.parseInt(page);
							
							col.put("start", value);
							col.put("end", value);
							intervalArray.put(col);
							correctPages = true;
						}
						catch(Exception e)//maybe it is a range
						{
							try{
								String[] range = page.split("-");
								// Pieces that do not split into exactly two parts are skipped. For
								// example, "5-" splits into one part, because String.split drops
								// the trailing empty string.
								if (range.length!=2) continue;
								col.put("start", Integer.parseInt(range[0]));
								col.put("end", Integer.parseInt(range[1]));
								intervalArray.put(col);
								correctPages = true;
							}catch (Exception es) {
								es.printStackTrace();
							}
						}
					}
					
					// page_range is written only if at least one piece parsed. Empty input splits
					// to a single "" piece that fails both parses, so it adds no page_range.
					if (correctPages){
						col = new JSONObject();
						col.put("interval", intervalArray);
						printData.put("page_range",col);
					}

					//page range end ---
					json.put("print", printData);
					json.put("version", "1.0");
					
					Log.e(TAG, "Json ticket:"+json.toString(1));
					// Stores the ticket as a string keyed by the selected printer's id.
					CurrentPreferencesUtils.savePrinterCapabilities(getContext(),CloudPrint.printerSelected.getId(),json.toString());
					
				}
				catch(JSONException | NumberFormatException ex){
					ex.printStackTrace();
				}
				// The dialog closes even if building the ticket hit a JSONException or a copies
				// value that is no number, in which case nothing is saved.
				cancel();
				
			}
		});
	}

	/**
	 * Wraps every value of selectpropsMap into {"capabilities":[...]}; if a JSONException occurs,
	 * it returns an empty object instead.
	 */
	private JSONObject getCurrentSelectedCapabilities()
	{
		JSONObject finalCapabilities = new JSONObject();
		JSONArray capabilitiesArray = new JSONArray();
		try {
			Set<String> ids = selectpropsMap.keySet();
			
			for (String id : ids) {
				capabilitiesArray.put(selectpropsMap.get(id));
			}
			
			finalCapabilities.put("capabilities",capabilitiesArray);
			Log.i(TAG, "capabiolities saved are:"+finalCapabilities.toString(1));
			
		} catch (JSONException e) {

			return new JSONObject();
		}
		
		
		
		return finalCapabilities;
	}

	
}
