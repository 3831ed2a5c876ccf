package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.List;

/**
 * Printer row with name, description and type, all greyed when the printer is DORMANT.
 */
public class SimplePrinterAdapter extends BaseAdapter {

	public static final String TAG = "cloudprint:" + PrintJobAdapter.class.getSimpleName();

	private List<Printer> printers = null;
	private Context context = null;

	/**
	 * Create adapter from a list of printers.
	 * 
	 * @param nameList
	 *            List of printers.
	 */
	public SimplePrinterAdapter(Context context, List<Printer> nameList) {
		printers = nameList;
		this.context = context;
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
	 * @param pos
	 *            Position.
	 * @return Item at specified position.
	 */

	public Object getItem(int pos) {
		return printers.get(pos);
	}

	/**
	 * Get view at position.
	 * 
	 * @param position
	 *            Position
	 * @param convertView
	 *            View at position; null if none.
	 * @param parent
	 *            Parent view group.
	 * @return View for position.
	 */

	public View getView(int position, View convertView, ViewGroup parent) {
		// Printer at position.
		Printer printer = (Printer) getItem(position);

		// View for position.
		View view = convertView;
		if (view == null) {

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Uses the same printer_item_complete layout as CompletePrinterAdapter.
			view = li.inflate(R.layout.printer_item_complete, null);
		}

		ImageView iv = (ImageView) view.findViewById(R.id.icon);

		if (printer.getProxy() != null) {
			TextView tv = (TextView) view.findViewById(R.id.printer_name);
			tv.setText(printer.getPrinterName());
		}

		TextView tv = (TextView) view.findViewById(R.id.proxy);
		// Unlike CompletePrinterAdapter, the coloured proxy badge is left visible here.
		tv.setBackgroundColor(printer.getProxyColor());

		iv.setImageResource(Utilities.getPrinterIcon(printer.isMine(), printer.getType()));

		// One colour for all three text fields: light grey for DORMANT, black for any other or
		// null status.
		int textColor = Color.BLACK;
		if ("DORMANT".equals(printer.getConnectionStatus())) {
			textColor = Color.LTGRAY;
		}

		if (printer.getPrinterName() != null) {
			tv = (TextView) view.findViewById(R.id.printer_name);
			tv.setText(printer.getPrinterName());
			tv.setTextColor(textColor);
		}

		tv = (TextView) view.findViewById(R.id.printer_description);
		// A missing description hides the field instead of leaving it blank.
		if (printer.getDescription() != null) {
			tv.setText(printer.getDescription());
			tv.setTextColor(textColor);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}

		// The raw type string is shown; the same value also picks the icon above.
		if (printer.getType() != null) {
			tv = (TextView) view.findViewById(R.id.printer_type);
			tv.setText(printer.getType());
			tv.setTextColor(textColor);
		}

		return view;
	}

	/**
	 * Get item ID.
	 * 
	 * @param position
	 *            Item position.
	 * @return Position.
	 */

	public long getItemId(int position) {
		return position;
	}
}
