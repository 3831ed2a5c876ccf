package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Text rows with an optional icon each; draws runs parallel to namesList by index.
 */
public class IconStringAdapter extends BaseAdapter {


	private List<String> namesList = null;
	private List<Integer> draws = null;
	private Context context = null;

	/**
	 * Create adapter from a list of names, all shown with the same icon.
	 * 
	 * @param nameList List of names.
	 */
	public IconStringAdapter(Context context, List<String> nameList, int drawable) {
		namesList = nameList;
		this.context = context;
		// One copy of the same drawable per name, so draws matches the list size at construction.
		// Names added later show no icon.
		draws = new ArrayList<Integer>();
		for (int i = 0; i<namesList.size(); i++){
			draws.add(drawable);
		}
	}
	
	/**
	 * Create adapter from a list of names and a matching list of icons.
	 * 
	 * @param nameList List of names.
	 */
	public IconStringAdapter(Context context, List<String> nameList, List<Integer> drawable) {
		namesList = nameList;
		this.context = context;
		// The icon list may be null or shorter than the names; rows beyond it show no icon.
		draws = drawable;
	}

	/**
	 * Get count.
	 * 
	 * @return Number of strings in adapter.
	 */
	
	public int getCount() {
		return namesList.size();
	}

	/**
	 * Get item at position.
	 * 
	 * @param pos  Position.
	 * 
	 * @return Item at specified position.
	 */
	
	public Object getItem(int pos) {
		return namesList.get(pos);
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
		// Name at position.
		String name = namesList.get(position);
		// -1 marks a row without an icon.
		int draw = -1;
		
		if (draws != null && draws.size() > position){
			draw = draws.get(position);
		}
		
		// View for position.
		View view = convertView;
		if (view == null) {

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is chosen only when inflating; getItemViewType keeps arrow and plain rows
			// apart, so a recycled row always has the layout of its own kind.
			if (draw == R.drawable.navigation_next_item){
				view = li.inflate(R.layout.arrow_item, null);
			} else {
				view = li.inflate(R.layout.file_item, null);
			}
		}
		
		// Icon.
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
		// Set icon
        if (draw != -1){
            iv.setVisibility(View.VISIBLE);
        	iv.setImageResource(draws.get(position));
        } else {
        	// Hidden explicitly because a recycled row may have shown an icon before.
        	iv.setVisibility(View.GONE);
        }
		
		// Set name.
		TextView tv = (TextView) view.findViewById(R.id.select_text);
		tv.setText(name);

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (draws != null && draws.size() > position && draws.get(position) == R.drawable.navigation_next_item) ? 1 : 0;
	}

	/**
	 * Get item ID.
	 * 
	 * @param position  Item position.
	 * 
	 * @return Position.
	 */
	
	public long getItemId(int position) {
		return position;
	}
}
