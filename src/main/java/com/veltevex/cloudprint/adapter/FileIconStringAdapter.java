/*
 * Feeds a list view with one row per file name, each row showing an icon and the name. getView
 * first looks up the icon from the name alone and only then falls back to the MIME type at the
 * same position. Rows are inflated once and reused.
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
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.List;

/**
 * Rows of a file listing: an icon chosen by the name, or by the MIME type where the name has no
 * known extension, and the name. mimeTypes runs parallel to names and may be null.
 */
public class FileIconStringAdapter extends BaseAdapter {

	private List<String> names = null;
	private List<String> mimeTypes = null;
	private Context context = null;

	public FileIconStringAdapter(Context context, List<String> names, List<String> mimeTypes) {
		this.context = context;
		this.names = names;
		this.mimeTypes = mimeTypes;
	}

	/**
	 * The row count follows names alone, so a shorter or null mimeTypes list never changes how
	 * many rows appear.
	 */
	public int getCount() {
		return names.size();
	}

	public Object getItem(int position) {
		return names.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		String name = names.get(position);
		View view = convertView;
		// A recycled row is reused as it is, and both its icon and its text are overwritten below,
		// so no stale content stays on screen.
		if (view == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.file_item, null);
		}
		int icon = Utilities.getIconByFilename(name, ItemToPrint.TYPE_FILEFROMAPP);
		// The fallback runs only when the name lookup gave R.drawable.app_icon. The size and null
		// checks let mimeTypes be shorter than names or hold gaps. The extension gets a leading
		// "." so the same filename lookup can read it.
		if (icon == R.drawable.app_icon && mimeTypes != null && mimeTypes.size() > position && mimeTypes.get(position) != null) {
			icon = Utilities.getIconByFilename("." + Utilities.getExtentionFromMimeType(mimeTypes.get(position)), ItemToPrint.TYPE_FILEFROMAPP);
		}
		((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
		((TextView) view.findViewById(R.id.select_text)).setText(name);
		return view;
	}
}
