/*
 * Presents WebPagePrintService choices in the same url_text_item row layout used for shared text.
 * Icon, title and description come from each service object. Rows are recycled when the list view
 * supplies one, and every field is rewritten, so nothing carries over between positions.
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
import com.veltevex.cloudprint.utils.WebPagePrintService;

import java.util.List;

public class WebpagePrintTypeAdapter extends BaseAdapter {

	public static final String TAG = "cloudprint:"+UrlTextAdapter.class.getSimpleName();
	/**
	 * Held by reference and read live by getCount and getItem, so it must be non-null.
	 */
	private List<WebPagePrintService> printOptions = null;
	private Context context = null;

	public WebpagePrintTypeAdapter(Context context,List<WebPagePrintService> printOptions ) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		WebPagePrintService wps= printOptions.get(position);
		View row = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.url_text_item, null);
		} else {
			row = convertView;
		}

		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		TextView sender = (TextView) row.findViewById(R.id.sender);
		// getIconId must return a drawable resource id; name and description take the place of the
		// fixed captions used by the text adapter.
		icon.setImageResource(wps.getIconId());
		sender.setText(wps.getName());
		TextView tv = (TextView) row.findViewById(R.id.text);
		tv.setText(wps.getDescription());
		return row;
	}

}
