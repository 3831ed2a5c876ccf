/*
 * Supplies list rows for printers, inflating the printer_item_complete layout only when no
 * recycled row is passed in. Each row gets an icon from the printer's ownership and type, a name
 * shown in gray when the printer is "DORMANT", and an ownership line built from the preferred
 * account name. A row gets a tinted background when its printer's id equals the id of the shared
 * CloudPrint.printerSelected. The printer list is kept by reference, so the caller must notify the
 * adapter when it changes.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.List;

public class CompletePrinterAdapter extends BaseAdapter {

	public static final String TAG = "cloudprint:" + PrintJobAdapter.class.getSimpleName();
	
	private FragmentActivity activity = null;
	private List<Printer> printers = null;

	/**
	 * Create adapter from a list of printers.
	 * 
	 * @param nameList List of printers.
	 */
	public CompletePrinterAdapter(FragmentActivity activity, List<Printer> nameList) {
		printers = nameList;
		this.activity = activity;
	}

	/**
	 * Get count.
	 * 
	 * @return Number of printers in adapter.
	 */
	
	public int getCount() {
		return printers.size();
	}

	/**
	 * Get item at position.
	 * 
	 * @param pos  Position.
	 * 
	 * @return Item at specified position.
	 */
	
	public Object getItem(int pos) {
		return printers.get(pos);
	}

	/**
	 * Get view at position.
	 * 
	 * @param position     Position
	 * @param convertView  View at position; null if none.
	 * @param parent       Parent view group.
	 * 
	 * @return View for position. 
	 */
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Printer at position.
		Printer printer = (Printer) getItem(position);
		
		// View for position.
		View view = convertView;
		// A new row is inflated only when none is recycled, so the steps below must overwrite
		// anything a row may still show from an earlier printer.
		if (view == null) {

			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = li.inflate(R.layout.printer_item_complete, null);
		}

        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        
        if (printer.getProxy() != null){
        	TextView tv = (TextView) view.findViewById(R.id.printer_name);
        	tv.setText(printer.getPrinterName());
        }
        
        TextView tv = (TextView) view.findViewById(R.id.proxy);
        tv.setBackgroundColor(printer.getProxyColor());
        // The proxy label takes the printer's proxy color but is then always hidden, so it never
        // shows in this list.
        tv.setVisibility(View.GONE);
        
        iv.setImageResource(Utilities.getPrinterIcon(printer.isMine(),printer.getType()));
        
        tv = (TextView) view.findViewById(R.id.selectedprinter);
        tv.setVisibility(View.GONE);
        // The selected printer is matched by id, not by object, so a fresh Printer with the same
        // id is still highlighted, and a selection with a null id highlights nothing.
        if (CloudPrint.printerSelected != null &&
        	CloudPrint.printerSelected.getId() != null && 
        	CloudPrint.printerSelected.getId().equals(printer.getId())){
        	
        	if (tv != null){
        		view.setBackgroundColor(Color.parseColor("#11ff0000"));
        	}
        	
        } else {
        	if (tv != null){
        		// The opaque white background is set explicitly so that a recycled row that was
        		// once the selected printer loses its tint.
        		view.setBackgroundColor(Color.parseColor("#ffffffff"));
        	}
        }
        
        if (printer.getPrinterName() != null){
                    
        	tv = (TextView) view.findViewById(R.id.printer_name);
        	tv.setText(printer.getPrinterName());
        	
        	// Both colors are set on every call because a recycled row may still carry gray from
        	// an earlier dormant printer.
        	if ("DORMANT".equals(printer.getConnectionStatus())){
        		tv.setTextColor(Color.LTGRAY);
            } else {
            	tv.setTextColor(Color.BLACK);
            }
        }

        tv = (TextView) view.findViewById(R.id.printer_description);
        tv.setVisibility(View.GONE);

        tv = (TextView) view.findViewById(R.id.printer_type);
        if (printer.getOwner() != null){
        	// The owner is compared with the preferred account ignoring case, so owners that
        	// differ only in letter case still count as the user's own printer.
        	if (printer.getOwner().equalsIgnoreCase(CurrentPreferencesUtils.getPreferedAccountName(activity))){
        		tv.setText(activity.getString(R.string.belongtome));
        	} else {
        		tv.setText(activity.getString(R.string.belongto) + " " +  printer.getOwner());
        	}
        } else {
            // A printer with no owner is shown as the user's own, using fixed English text rather
            // than a string resource.
            tv.setText("Belongs to me");
        }
        
        if ("DORMANT".equals(printer.getConnectionStatus())){
        	tv.setTextColor(Color.LTGRAY);
        } else {
        	tv.setTextColor(Color.BLACK);
        }
		
		return view;
	}

	/**
	 * Get item ID.
	 * 
	 * @param position  Item position.
	 * 
	 * @return Position.
	 */
	
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with a printer when the list is reordered.
		return position;
	}
}
