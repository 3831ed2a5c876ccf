/*
 * Exposes a fixed array of Printer objects to list views, using each position as its item id.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltevex.cloudprint.utils.DeleteJobListener;
import com.veltevex.cloudprint.utils.Printer;

public class PrinterAdapter extends BaseAdapter {

	public static final String TAG = "cloudprint:"
			+ PrintJobAdapter.class.getSimpleName();

	private Printer[] printers;
	private Context context = null;
	private DeleteJobListener listener = null;

	public PrinterAdapter(Context context, Printer[] printers) {
		this.printers = printers;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null array passed to the constructor makes getCount and getItem throw
		// NullPointerException.
		return this.printers.length;
	}

	@Override
	public Object getItem(int position) {
		// A position outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
		return this.printers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Printer printer = this.printers[position];
		// TODO create and asign other layout for the printer;

		return convertView;
	}
}
