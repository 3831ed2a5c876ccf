/*
 * Feeds an ArrayAdapter with display strings while keeping a parallel array of contact ids.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ContactsAdapter extends ArrayAdapter<String> {

	private String[] items = null;
	private String[] keys = null;
	
	public ContactsAdapter(Context context, int textViewResourceId, String[] items, String[] keys) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.keys = keys;
	}
	
	/**
	 * The key is taken at the same index as the shown item, so both arrays must match in order.
	 */
	public String getContactIdAtPosition(int pos){
		return keys[pos];
	}
}
