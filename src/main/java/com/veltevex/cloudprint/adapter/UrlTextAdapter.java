/*
 * Fills rows of the url_text_item layout from SharedItem entries. Each row gets a web or text icon
 * and a matching caption chosen by the item's type, with the item's text shown below. The adapter
 * keeps only the list and context it was given. Each getView call inflates a row or reuses the
 * recycled one, then overwrites every field, so nothing from an earlier item remains.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.SharedItem;

import java.util.ArrayList;

public class UrlTextAdapter extends BaseAdapter {
	public static final String TAG = "cloudprint:"
			+ UrlTextAdapter.class.getSimpleName();
	private ArrayList<SharedItem> printOptions = null;
	private Context context = null;

	public UrlTextAdapter(Context context, ArrayList<SharedItem> printOptions) {
		this.printOptions = printOptions;
		this.context = context;
	}

	@Override
	public int getCount() {
		return printOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return printOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids are not stable if the list changes.
		return position;
	}

	public View getView(int position, View convertView,
			final ViewGroup parent) {
		final SharedItem printOption = printOptions.get(position);
		View row = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so layout parameters from the parent view are not
			// applied.
			row = inflater.inflate(R.layout.url_text_item, null);
		} else {
			row = convertView;
		}

		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		TextView sender = (TextView) row.findViewById(R.id.sender);
		// type 1 is a web page, anything else is plain text
		if(printOption.getType() == 1){
			icon.setImageResource(R.drawable.web);
			sender.setText(context.getString(R.string.print_this_webpage));
		}else{
			sender.setText(context.getString(R.string.print_this_text));
			icon.setImageResource(R.drawable.txt);
		}
		TextView tv = (TextView) row.findViewById(R.id.text);
		tv.setText(printOption.getTextrepresentation());
		return row;
	}

}
