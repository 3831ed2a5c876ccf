package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.GdocsItem;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;

/**
 * One row per document, showing a type icon, the title and the last-viewed date.
 */
public class GdocsIconStringAdapter extends BaseAdapter {


	private ArrayList<GdocsItem> gdocsItemList = null;
	private Context context = null;

	/**
	 * Create adapter from a list of documents.
	 * 
	 * @param nameList List of documents.
	 */
	public GdocsIconStringAdapter(Context context, ArrayList<GdocsItem> nameList) {
		gdocsItemList = nameList;
		this.context = context;
	}

	/**
	 * Get count.
	 * 
	 * @return Number of documents in adapter.
	 */
	
	public int getCount() {
		return gdocsItemList.size();
	}

	/**
	 * Get item at position.
	 * 
	 * @param pos  Position.
	 * 
	 * @return Item at specified position.
	 */
	
	public Object getItem(int pos) {
		return gdocsItemList.get(pos);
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
		// Document at position.
		GdocsItem gdocsItem = gdocsItemList.get(position);
		
		// View for position.
		View view = convertView;
		// Reuses the recycled row when given and inflates gdocs_file_item only otherwise.
		if (view == null) {

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = li.inflate(R.layout.gdocs_file_item, null);
		}

		
		// Set mode appropriate name.
		String name = gdocsItem.getTitle();
		

		// Icon.
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        // The icon is chosen from the document item itself, not from the title.
        iv.setImageResource(Utilities.getIconByDocumentType(gdocsItem));
		
		// Set name.
		TextView tv = (TextView) view.findViewById(R.id.select_text);
		tv.setText(name);

		// Set last viewed date.
		tv = (TextView) view.findViewById(R.id.updated_date);
		// A null last-viewed date clears the date field, so a recycled row shows no earlier date.
		// toLocaleString formats in the device's default locale and time zone.
		if (gdocsItem.getLastViewed() != null){
			tv.setText(gdocsItem.getLastViewed().toLocaleString());
		} else {
			tv.setText("");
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
		// Ids are positions, not document ids.
		return position;
	}
}
